package mobi.melvevo.hidevpn.database.reward;

import java.util.ArrayList;

/**
 * The answer of reward (rewarded video) and promotion (sale code check), parsed by Gson:
 * {error, message, data:[RewardData]}.
 */
public class RewardObject {

    private int error;
    private String message;
    private ArrayList<RewardData> data;

    public int getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<RewardData> getData() {
        return data;
    }
}
