package mobi.melvevo.hidevpn.database.notification;

import java.util.ArrayList;

/**
 * The notification centre answer (notify), parsed by Gson: {error, message, data:[NotificationData]}.
 */
public class NotificationObject {

    private int error;
    private String message;
    private ArrayList<NotificationData> data;

    public int getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<NotificationData> getData() {
        return data;
    }
}
