package mobi.melvevo.hidevpn.database.notification;

import java.util.ArrayList;

/**
 * One named block of notifications: {name, data:[NotificationDetail]}.
 */
public class NotificationData {

    private String name;
    private ArrayList<NotificationDetail> data;

    public ArrayList<NotificationDetail> getData() {
        return data;
    }
}
