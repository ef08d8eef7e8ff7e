/*
 * Fills and clears the four ButterKnife-annotated view fields of FragmentNavigationDrawer. The
 * constructor looks each one up by id in the inflated view, and Utils throws when one is missing.
 * unbind nulls them and keeps the target only until the first unbind.
 */
package mobi.melvevo.hidevpn.core;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.melvevo.hidevpn.R;

public class FragmentNavigationDrawer_ViewBinding implements Unbinder {
	private FragmentNavigationDrawer target;

	@UiThread
	public FragmentNavigationDrawer_ViewBinding(FragmentNavigationDrawer target, View source) {
		this.target = target;

		target.userLayout = Utils.findRequiredView(source, R.id.drawer_user_layout, "field 'userLayout'");
		target.userLoading = Utils.findRequiredView(source, R.id.drawer_user_loading, "field 'userLoading'");
		target.userNotification = Utils.findRequiredView(source, R.id.drawer_notification, "field 'userNotification'");
		target.userNotificationCount = Utils.findRequiredViewAsType(source, R.id.drawer_notification_count, "field 'userNotificationCount'", TextView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		FragmentNavigationDrawer target = this.target;
		// A second unbind throws, because the target reference was already cleared.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.userLayout = null;
		target.userLoading = null;
		target.userNotification = null;
		target.userNotificationCount = null;
	}
}
