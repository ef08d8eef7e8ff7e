/*
 * Drives a confirmation panel that is a view inside MainActivity's layout rather than a real
 * dialog. The constructor hides the panel, wires its cancel and accept buttons, and attaches a
 * medium-rectangle AdView whose listener records whether the ad loaded or failed. The ad is
 * requested only for non-VIP users. showDisconnectDialog reveals the panel and shows the ad once
 * it has loaded. Accepting while the VPN is active starts the DisconnectVPN activity with
 * silent_disconnect set to true, and then the panel is hidden.
 */
package mobi.melvevo.hidevpn.ads;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import de.blinkt.openvpn.core.VpnStatus;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.connect.DisconnectVPN;
import mobi.melvevo.hidevpn.core.MainActivity;
import mobi.melvevo.hidevpn.user.UserManager;

public class DisconnectDialog implements View.OnClickListener {

    private static final String TAG = "DisconnectDialog";

    /**
     * Tracks visibility for isDialogShowing; only showDisconnectDialog and dismissDisconnectDialog
     * change it.
     */
    private boolean isDialogShowing = false;

    private View dialogDisconnectVPN;
    private TextView disconnectButton, cancelButton;

    private MainActivity mainActivity;
    private AdView adView;
    private FrameLayout adContainter;
    /**
     * One of AD_LOADING, AD_LOAD_SUCCESS or AD_LOAD_FAIL, written by the ad listener callbacks.
     */
    private int adState;
    private static final int AD_LOADING = 0;
    private static final int AD_LOAD_SUCCESS = 1;
    private static final int AD_LOAD_FAIL = 2;

    private UserManager userManager;

    public DisconnectDialog(MainActivity activity, UserManager userManager) {
        this.mainActivity = activity;
        this.userManager = userManager;

        dialogDisconnectVPN = activity.findViewById(R.id.dialog_disconnect_vpn);
        dialogDisconnectVPN.setVisibility(View.GONE);

        cancelButton = dialogDisconnectVPN.findViewById(R.id.disconnect_cancel);
        disconnectButton = dialogDisconnectVPN.findViewById(R.id.disconnect_accept);
        cancelButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);


        adContainter = activity.findViewById(R.id.adview_disconnect);
        adView = new AdView(activity);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(activity.getString(R.string.admob_disconnect_rectangle_medium));
        adContainter.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adState = AD_LOAD_SUCCESS;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adState = AD_LOAD_FAIL;
            }
        });
        // Set after the listener is attached and before loadAd. For VIP users no request is made,
        // so it stays AD_LOADING.
        adState = AD_LOADING;
        if (!userManager.isVip()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

    }

    public void showDisconnectDialog() {
        isDialogShowing = true;
        // VIP users and failed loads get the ad hidden. While the ad is still loading its
        // visibility is left as it is, and a loaded ad is made visible.
        if (!userManager.isVip() && adState != AD_LOAD_FAIL) {
            if (adState == AD_LOAD_SUCCESS)
                adView.setVisibility(View.VISIBLE);
        } else
            adView.setVisibility(View.GONE);
        dialogDisconnectVPN.setVisibility(View.VISIBLE);
    }

    public void dismissDisconnectDialog() {
        isDialogShowing = false;
        dialogDisconnectVPN.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.disconnect_cancel:
                dismissDisconnectDialog();
                break;
            case R.id.disconnect_accept:
                if (VpnStatus.isVPNActive()) {
                    disconnectVPN(true);
                }
                dismissDisconnectDialog();
                break;
        }
    }

    /**
     * Hands the disconnect to the DisconnectVPN activity; the flag travels as the
     * silent_disconnect extra.
     */
    public void disconnectVPN(boolean silent_disconnect) {
        Intent disconnectVPN = new Intent(mainActivity, DisconnectVPN.class);
        disconnectVPN.putExtra("silent_disconnect", silent_disconnect);
        mainActivity.startActivity(disconnectVPN);
    }

    public boolean isDialogShowing() {
        return isDialogShowing;
    }
}
