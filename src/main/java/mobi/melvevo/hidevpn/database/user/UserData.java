package mobi.melvevo.hidevpn.database.user;

import java.util.ArrayList;

/**
 * One named block of users: {name, data:[UserDetail]}.
 */
public class UserData {

    private String name;
    private ArrayList<UserDetail> data;

    public ArrayList<UserDetail> getData() {
        return data;
    }
}
