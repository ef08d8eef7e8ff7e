package mobi.melvevo.hidevpn.database.referer;

import java.util.ArrayList;

/**
 * The invited friends answer (referer), parsed by Gson: {error, message, data:[RefererData]}.
 */
public class RefererObject {

    private int error;
    private String message;
    private ArrayList<RefererData> data;

    public int getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<RefererData> getData() {
        return data;
    }
}
