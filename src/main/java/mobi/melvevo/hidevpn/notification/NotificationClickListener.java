/*
 * Callbacks for taps on a notification's code action or its row, by adapter position.
 */
package mobi.melvevo.hidevpn.notification;

import android.view.View;

public interface NotificationClickListener {
    void onEnterCode(View view, int position);
    void onItemNotificationClick(View view, int position);
}
