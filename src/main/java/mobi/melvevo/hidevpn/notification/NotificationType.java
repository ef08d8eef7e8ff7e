/*
 * Integer codes for notification kinds; NotificationActivity compares against TYPE_INVITE.
 */
package mobi.melvevo.hidevpn.notification;

public class NotificationType {
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_INVITE = 1;
    public static final int TYPE_PROMOTION = 2;
}
