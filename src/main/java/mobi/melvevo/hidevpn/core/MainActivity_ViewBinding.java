/*
 * Fills and clears the four ButterKnife-annotated view fields of MainActivity. The constructor
 * looks each one up by id in the activity's views, and Utils throws when one is missing or of
 * another type. unbind nulls them and keeps the target only until the first unbind.
 */
package mobi.melvevo.hidevpn.core;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.view.ArcProgress;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    @UiThread
    public MainActivity_ViewBinding(MainActivity target) {
        // The content view must already be set, or the required lookups below throw.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        target.userVipDetailTextView = Utils.findRequiredViewAsType(source, R.id.main_upgrade_vip, "field 'userVipDetailTextView'", TextView.class);
        target.numberNewNotifications = Utils.findRequiredViewAsType(source, R.id.main_notification_number, "field 'numberNewNotifications'", TextView.class);
        target.rewardedVideoButton = Utils.findRequiredView(source, R.id.main_rewarded_video_layout, "field 'rewardedVideoButton'");
        target.totalTrafficSeekbar = Utils.findRequiredViewAsType(source, R.id.main_traffic_left_seekbar1, "field 'totalTrafficSeekbar'", ArcProgress.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MainActivity target = this.target;
        // A second unbind throws, because the target reference was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.userVipDetailTextView = null;
        target.numberNewNotifications = null;
        target.rewardedVideoButton = null;
        target.totalTrafficSeekbar = null;
    }
}
