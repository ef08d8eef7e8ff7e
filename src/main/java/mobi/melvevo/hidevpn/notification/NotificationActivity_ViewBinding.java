/*
 * Fills and clears the three ButterKnife-annotated view fields of NotificationActivity. The
 * constructor looks each one up by id in the activity's views, and Utils throws when one is
 * missing or of another type. unbind nulls them and keeps the target only until the first unbind.
 */
package mobi.melvevo.hidevpn.notification;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.view.RecyclerViewEmptySupport;

public class NotificationActivity_ViewBinding implements Unbinder {
    private NotificationActivity target;

    @UiThread
    public NotificationActivity_ViewBinding(NotificationActivity target) {
        // The content view must already be set, or the required lookups below throw.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public NotificationActivity_ViewBinding(NotificationActivity target, View source) {
        this.target = target;

        target.listNotificationRecycleView = Utils.findRequiredViewAsType(source, R.id.list_notifications, "field 'listNotificationRecycleView'", RecyclerViewEmptySupport.class);
        target.emptyView = Utils.findRequiredView(source, R.id.list_empty, "field 'emptyView'");
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        NotificationActivity target = this.target;
        // A second unbind throws, because the target reference was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.listNotificationRecycleView = null;
        target.emptyView = null;
        target.swipeRefreshLayout = null;
    }
}
