package mobi.melvevo.hidevpn.database.referer;

import java.util.ArrayList;

/**
 * One named block of invited friends: {name, data:[RefererDetail]}.
 */
public class RefererData {

    private String name;
    private ArrayList<RefererDetail> data;

    public ArrayList<RefererDetail> getData() {
        return data;
    }
}
