/*
 * ButterKnife binding for InviteFriendActivity: fills its seven view fields from the layout and
 * sends the clicks of the how-it-works link, the code block, the send and the enter-code buttons
 * to onViewClicked; unbind clears the fields and the listeners again.
 */
package mobi.melvevo.hidevpn.payment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.view.RecyclerViewEmptySupport;

public class InviteFriendActivity_ViewBinding implements Unbinder {
    private InviteFriendActivity target;

    /**
     * The clicked views, kept so unbind() can detach their listeners.
     */
    private View viewHowInvitesWork;
    private View viewCodeLayout;
    private View viewSendCode;
    private View viewEnterCode;

    @UiThread
    public InviteFriendActivity_ViewBinding(InviteFriendActivity target) {
        // Searches the window's decor view, so setContentView must already have run, or every
        // required lookup throws.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public InviteFriendActivity_ViewBinding(final InviteFriendActivity target, View source) {
        this.target = target;

        View view;
        target.inviteFriendCode = Utils.findRequiredViewAsType(source, R.id.invite_friend_code, "field 'inviteFriendCode'", TextView.class);
        // One lookup serves both the field and the click handler. castView then checks the type on
        // its own, so a wrong type yields an error that names the field.
        view = Utils.findRequiredView(source, R.id.invite_friend_code_layout, "field 'inviteFriendCodeLayout' and method 'onViewClicked'");
        target.inviteFriendCodeLayout = Utils.castView(view, R.id.invite_friend_code_layout, "field 'inviteFriendCodeLayout'", RelativeLayout.class);
        viewCodeLayout = view;
        // A DebouncingOnClickListener ignores further clicks until the re-enable it posts after a
        // click has run, so a double tap calls onViewClicked once. Every listener passes the
        // tapped view, so onViewClicked must tell the four apart by id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.invite_friend_send_code, "field 'inviteFriendSendCode' and method 'onViewClicked'");
        target.inviteFriendSendCode = Utils.castView(view, R.id.invite_friend_send_code, "field 'inviteFriendSendCode'", Button.class);
        viewSendCode = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.invite_friend_enter_code, "field 'inviteFriendEnterCode' and method 'onViewClicked'");
        target.inviteFriendEnterCode = Utils.castView(view, R.id.invite_friend_enter_code, "field 'inviteFriendEnterCode'", Button.class);
        viewEnterCode = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.inviteFriendListInvited = Utils.findRequiredViewAsType(source, R.id.invite_friend_list_invited, "field 'inviteFriendListInvited'", RecyclerViewEmptySupport.class);
        target.inviteFriendListInvitedLoading = Utils.findRequiredViewAsType(source, R.id.invite_friend_list_invited_loading, "field 'inviteFriendListInvitedLoading'", ProgressBar.class);
        target.inviteFriendListInvitedNull = Utils.findRequiredViewAsType(source, R.id.invite_friend_list_invited_null, "field 'inviteFriendListInvitedNull'", TextView.class);
        // This view is bound for its click only: the activity has no field for it, so only the
        // reference for unbind is kept.
        view = Utils.findRequiredView(source, R.id.invite_friend_how_invites_work, "method 'onViewClicked'");
        viewHowInvitesWork = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        InviteFriendActivity target = this.target;
        // unbind can run once: the first call clears target, so a second call throws instead of
        // touching the views again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.inviteFriendCode = null;
        target.inviteFriendCodeLayout = null;
        target.inviteFriendSendCode = null;
        target.inviteFriendEnterCode = null;
        target.inviteFriendListInvited = null;
        target.inviteFriendListInvitedLoading = null;
        target.inviteFriendListInvitedNull = null;

        // Detaching the listeners drops the anonymous classes, which capture target, so the views
        // no longer keep the activity reachable.
        viewCodeLayout.setOnClickListener(null);
        viewCodeLayout = null;
        viewSendCode.setOnClickListener(null);
        viewSendCode = null;
        viewEnterCode.setOnClickListener(null);
        viewEnterCode = null;
        viewHowInvitesWork.setOnClickListener(null);
        viewHowInvitesWork = null;
    }
}
