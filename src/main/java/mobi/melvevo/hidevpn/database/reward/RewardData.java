package mobi.melvevo.hidevpn.database.reward;

import java.util.ArrayList;

/**
 * One named block of rewards: {name, data:[RewardDetail]}.
 */
public class RewardData {

    private String name;
    private ArrayList<RewardDetail> data;

    public ArrayList<RewardDetail> getData() {
        return data;
    }
}
