/*
 * ButterKnife binding for the friend row holder: the constructor fills the three TextView fields
 * from the row view, and unbind clears them again.
 */
package mobi.melvevo.hidevpn.payment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.melvevo.hidevpn.R;

public class ListInviteFriendAdapter$FriendViewHodler_ViewBinding implements Unbinder {
  private ListInviteFriendAdapter.FriendViewHodler target;

  @UiThread
  public ListInviteFriendAdapter$FriendViewHodler_ViewBinding(ListInviteFriendAdapter.FriendViewHodler target,
      View source) {
    this.target = target;

    // findRequiredViewAsType fails with an error naming the field if the id is absent or of
    // another view type.
    target.detail = Utils.findRequiredViewAsType(source, R.id.item_friend_invited_detail, "field 'detail'", TextView.class);
    target.time = Utils.findRequiredViewAsType(source, R.id.item_friend_invited_time, "field 'time'", TextView.class);
    target.index = Utils.findRequiredViewAsType(source, R.id.item_friend_invited_index, "field 'index'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ListInviteFriendAdapter.FriendViewHodler target = this.target;
    // Because target is cleared first, a second unbind throws instead of silently repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.detail = null;
    target.time = null;
    target.index = null;
  }
}
