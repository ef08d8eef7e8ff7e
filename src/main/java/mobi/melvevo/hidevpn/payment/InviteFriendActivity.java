/*
 * Shows the user's own invite code and the friends who used it, and offers actions to copy the
 * code, share it, or enter a friend's code. onCreate reads the code and any existing referrer from
 * the user detail and fills the views. It then issues one request whose callbacks switch between
 * the loading, list and empty views. Those callbacks come after the views are bound, because the
 * request starts at the end of onCreate. The referrer string is kept in a field because the
 * enter-code button passes it on to the payment screen.
 */
package mobi.melvevo.hidevpn.payment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.VPNApplication;

import java.util.List;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.core.AppTracker;
import mobi.melvevo.hidevpn.database.referer.RefererData;
import mobi.melvevo.hidevpn.database.referer.RefererDetail;
import mobi.melvevo.hidevpn.database.referer.RefererObject;
import mobi.melvevo.hidevpn.request.Links;
import mobi.melvevo.hidevpn.request.RequestLink;
import mobi.melvevo.hidevpn.request.RequestListener;
import mobi.melvevo.hidevpn.request.RequestStringGet;
import mobi.melvevo.hidevpn.user.UserManager;
import mobi.melvevo.hidevpn.view.RecyclerViewEmptySupport;

public class InviteFriendActivity extends AppCompatActivity implements RequestListener {

    @BindView(R.id.invite_friend_code)
    TextView inviteFriendCode;
    @BindView(R.id.invite_friend_code_layout)
    RelativeLayout inviteFriendCodeLayout;
    @BindView(R.id.invite_friend_send_code)
    Button inviteFriendSendCode;
    @BindView(R.id.invite_friend_enter_code)
    Button inviteFriendEnterCode;
    @BindView(R.id.invite_friend_list_invited)
    RecyclerViewEmptySupport inviteFriendListInvited;
    @BindView(R.id.invite_friend_list_invited_loading)
    ProgressBar inviteFriendListInvitedLoading;
    @BindView(R.id.invite_friend_list_invited_null)
    TextView inviteFriendListInvitedNull;

    /**
     * The user's own invite code, read once in onCreate. It is shown on screen, copied to the
     * clipboard, and inserted into the share text.
     */
    private String code;
    private UserManager userManager;
    private ListInviteFriendAdapter adapter;
    /**
     * The referrer code already stored for the user, or null or empty when there is none. It
     * decides the enter-code button label and is forwarded by goToEnterFriendCode.
     */
    String sreferer;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userManager = VPNApplication.getInstance().getUserManager();
        code = userManager.getUserDetail().getScode();

        setContentView(R.layout.activity_invite_friend);
        // Binding must come after setContentView, since the @BindView fields are looked up in the
        // inflated layout; every view access below depends on it.
        ButterKnife.bind(this);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.drawer_free_vip);

        inviteFriendCode.setText(code);

        sreferer = userManager.getUserDetail().getSreferer();
        // When a referrer is already set, the button shows it through a format string, with
        // all-caps turned off so the code keeps its case.
        if (sreferer != null && !sreferer.isEmpty()) {
            inviteFriendEnterCode.setAllCaps(false);
            inviteFriendEnterCode.setText(getString(R.string.button_exist_friend_code, sreferer));
        }

        adapter = new ListInviteFriendAdapter();
        // Passing null gives the adapter an empty list before it is attached, so getItemCount
        // works while the request is in flight; this first call sends no change notification.
        adapter.setData(null);
        inviteFriendListInvited.setEmptyView(inviteFriendListInvitedNull);
        inviteFriendListInvited.setAdapter(adapter);

        RequestLink requestLink = new RequestLink(Links.getLinkReferer());
        // The URL is built from the referer link and encrypted. Results arrive in requestStart,
        // requestSuccess or requestFail with the tag list_referer, which those callbacks do not
        // check.
        RequestStringGet.newRequest(requestLink.buildEncrypt(), false, "list_referer", this).request();
    }

    @Override
    public void requestStart(final String tag) {
        // Only the spinner is visible while the request runs; both the list and the empty text are
        // hidden.
        inviteFriendListInvitedLoading.setVisibility(View.VISIBLE);
        inviteFriendListInvited.setVisibility(View.GONE);
        inviteFriendListInvitedNull.setVisibility(View.GONE);
    }

    @Override
    public void requestSuccess(final String tag, final String response) {
        inviteFriendListInvitedLoading.setVisibility(View.GONE);
        inviteFriendListInvited.setVisibility(View.GONE);
        inviteFriendListInvitedNull.setVisibility(View.VISIBLE);

        // get list
        RefererObject refererObject = new Gson().fromJson(response, RefererObject.class);
        // Expects a wrapper whose first data entry holds the friend list. An empty body (Gson
        // gives null for an empty string), a null data field or an empty outer list throws inside
        // the try. The error is then reported and listFriends stays null.
        List<RefererDetail> listFriends = null;
        try {
            listFriends = refererObject.getData().get(0).getData();
        } catch (Exception e) {
            AppTracker.error(this, e);
        }

        // The adapter turns a null list into an empty one; because it already holds a list from
        // onCreate, this call always refreshes the view.
        adapter.setData(listFriends);
    }

    @Override
    public void requestFail(final String tag, final VolleyError error) {
        inviteFriendListInvitedLoading.setVisibility(View.GONE);
        inviteFriendListInvited.setVisibility(View.GONE);
        inviteFriendListInvitedNull.setVisibility(View.VISIBLE);
        // Only the empty view is shown, with its text replaced by the no-connection message.
        inviteFriendListInvitedNull.setText(R.string.network_no_connection);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow finishes the screen like back; the call still falls through to
                // super, whose result is returned.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One handler serves four clicks, dispatched by view id; the how-it-works id has no bound
     * field and is used only here.
     */
    @OnClick({R.id.invite_friend_how_invites_work, R.id.invite_friend_code_layout, R.id.invite_friend_send_code, R.id.invite_friend_enter_code})
    public void onViewClicked(final View view) {
        switch (view.getId()) {
            case R.id.invite_friend_how_invites_work:
                Intent intent = new Intent(this, HowInvitesWork.class);
                startActivity(intent);
                break;
            case R.id.invite_friend_code_layout:
                copyToClipboard(code);
                break;
            case R.id.invite_friend_send_code:
                sendCodeToFriend();
                break;
            case R.id.invite_friend_enter_code:
                goToEnterFriendCode();
                break;
            default:
                break;
        }
    }

    private void goToEnterFriendCode() {
        Intent intent = new Intent(this, PaymentActivity.class);
        // The action string and extra key must match what PaymentActivity reads; sreferer is null
        // when no referrer is set, and the extra is then null too.
        intent.setAction("show_dialog_enter_code");
        intent.putExtra("tag_sale_code", sreferer);
        startActivity(intent);
    }

    private void copyToClipboard(final String code) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is fixed and only the code text is copied; a toast confirms the copy.
        ClipData clip = ClipData.newPlainText("label", code);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.invite_friend_code_copy, Toast.LENGTH_SHORT).show();
    }

    private void sendCodeToFriend() {
        // The store page link is built from this app's package name, so it always points at
        // whichever package is running.
        String link = "http://play.google.com/store/apps/details?id=" + getPackageName();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The share text is a template filled with the code and the store link; ACTION_SEND with
        // text/plain lets the system resolve an app that accepts plain text.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_friend_template_invite, code, link));
        sendIntent.setType("text/plain");

        startActivity(sendIntent);
    }
}
