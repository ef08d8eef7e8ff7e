package mobi.melvevo.hidevpn.database.user;

import java.util.ArrayList;

/**
 * The login answer (login.htm), parsed by Gson: {error, message, urlUpdate, data:[UserData]}.
 * error 2 (should update) and 3 (must update) come with the update message and urlUpdate, the
 * package name of the store page.
 */
public class UserObject {

    private int error;
    private String message;
    private String urlUpdate;
    private ArrayList<UserData> data;

    public int getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public String getUrlUpdate() {
        return urlUpdate;
    }

    public ArrayList<UserData> getData() {
        return data;
    }
}
