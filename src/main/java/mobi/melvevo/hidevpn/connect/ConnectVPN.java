/*
 * Runs one VPN connection attempt to a chosen country. Once bound to OpenVPNService, it compares
 * the last connected profile with the requested one: if they match it finishes, if they differ it
 * tears the old one down first, and otherwise it fetches an encrypted server profile for the
 * country. The profile request and, for non-VIP users, an interstitial ad load run side by side,
 * tracked by two REQUEST_* state fields, and handleVPNProfile proceeds only once both have
 * settled. The decrypted config is parsed into a VpnProfile and saved under the long country name,
 * then permission and passwords are gathered and OpenVPN is started. VpnStatus state callbacks
 * then detect the connection by that name and end the screen with a rating popup, the ad, or a
 * launch of the requested app.
 */
package mobi.melvevo.hidevpn.connect;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNService.LocalBinder;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNApplication;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

import java.io.IOException;
import java.io.StringReader;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.ads.RatingPopupActivity;
import mobi.melvevo.hidevpn.core.AppTracker;
import mobi.melvevo.hidevpn.crypto.AESCrypt;
import mobi.melvevo.hidevpn.database.VPNObject;
import mobi.melvevo.hidevpn.payment.PaymentActivity;
import mobi.melvevo.hidevpn.request.Links;
import mobi.melvevo.hidevpn.request.RequestLink;
import mobi.melvevo.hidevpn.request.RequestListener;
import mobi.melvevo.hidevpn.request.RequestStringPost;
import mobi.melvevo.hidevpn.user.TrafficCount;
import mobi.melvevo.hidevpn.user.UserManager;
import mobi.melvevo.hidevpn.util.Constants;
import mobi.melvevo.hidevpn.util.NetworkUtils;
import mobi.melvevo.hidevpn.util.StringUtils;
import mobi.melvevo.hidevpn.util.TimerUtil;

/**
 * Implements VpnStatus.StateListener so that connection changes reported by the VPN layer drive
 * both the post-connect hand-off and the restart after an older VPN drops.
 */
public class ConnectVPN extends AppCompatActivity implements VpnStatus.StateListener {

    /**
     * Intent extra keys read in onCreate: the short country code sent to the server, the long name
     * used as profile name and label, and an optional package launched after connecting.
     */
    public static final String COUNTRY_SHORT = "countryShort";
    public static final String COUNTRY_LONG = "countryLong";
    public static final String PACKAGE_NAME = "packageName";
    public static final String EXTRA_HIDELOG = "de.blinkt.openvpn.showNoLogWindow";
    public static final String CLEARLOG = "clearlogconnect";
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";
    public static final String EXTRA_NAME = "de.blinkt.openvpn.shortcutProfileName";
    /**
     * Progress states shared by stateAd and stateRequestProfile; REQUEST_NOT_NEED marks the ad as
     * skipped for VIP users, which handleVPNProfile accepts like a finished or failed load.
     */
    private static final int REQUEST_NOT_YET = 0;
    private static final int REQUEST_DOING = 1;
    private static final int REQUEST_DONE = 2;
    private static final int REQUEST_FAILED = 3;
    private static final int REQUEST_NOT_NEED = 4;
    /**
     * Request code for the system VPN consent screen; launchVPN and the password dialog also pass
     * it to onActivityResult directly to continue the same path.
     */
    private static final int START_VPN_PROFILE = 70;
    /**
     * Result of checkLastVPN; NOT_CHECK_YET holds until the service binds, so the DIFFERENCE-only
     * reconnect paths in updateState and the network receiver do nothing before then.
     */
    private static final int STATE_LAST_VPN_NOT_CHECK_YET = -1;
    private static final int STATE_LAST_VPN_NULL = 0;
    private static final int STATE_LAST_VPN_DIFFERENCE = 1;
    private static final int STATE_LAST_VPN_SAME = 2;
    protected OpenVPNService mService;
    InterstitialAd mInterstitialAd;
    /**
     * connectTimerUtil is started in handleVPNProfile and stopped in actionAfterConnected to log
     * how long the connection took.
     */
    TimerUtil endActivityTimerUtil = new TimerUtil();
    TimerUtil connectTimerUtil = new TimerUtil();
    private TextView connectTitle;
    private ProgressBar connectProgressbar;
    private int stateAd = REQUEST_NOT_YET;
    private int stateRequestProfile = REQUEST_NOT_YET;
    private VPNObject vpnObject;
    private VpnProfile mSelectedProfile;
    private boolean mhideLog = false;
    /**
     * Set once any su command exits with status 0; after that launchVPN skips the chown step.
     */
    private boolean mCmfixed = false;
    private UserManager userManager;
    private String countryShort;
    private String countryLong;
    private String packageName;
    private int stateLastVPN = STATE_LAST_VPN_NOT_CHECK_YET;
    /**
     * Becomes true when VpnStatus reports NOTCONNECTED after a different old VPN was stopped; with
     * a working network it gates the new profile request.
     */
    private boolean isDisconnectedLastConnectedVPN = false;
    /**
     * Binding to the service is what starts the flow: the last-VPN decision is made here because
     * stopping an old tunnel needs mService.getManagement().
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            mService = binder.getService();
            // Example: last profile "Japan" is active and countryLong is "Japan", giving SAME, and
            // the screen closes; with "Korea" requested it gives DIFFERENCE, and the new request
            // waits for the NOTCONNECTED callback.
            stateLastVPN = checkLastVPN();
            switch (stateLastVPN) {
                case STATE_LAST_VPN_NULL:
                    AppTracker.log(ConnectVPN.this, "STATE_LAST_VPN_NULL");
                    loadVPNProfile(countryShort);
                    break;
                case STATE_LAST_VPN_DIFFERENCE:
                    AppTracker.log(ConnectVPN.this, "STATE_LAST_VPN_DIFFERENCE");
                    disconnectTheLastVPNConnected();
                    break;
                case STATE_LAST_VPN_SAME:
                    AppTracker.log(ConnectVPN.this, "STATE_LAST_VPN_SAME");
                    finish();
                    break;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        AppTracker.trackerScreen(this);
        AppTracker.log(this, "Create new Connect!");
        userManager = VPNApplication.getInstance().getUserManager();

        setContentView(R.layout.activity_connect);

        Intent intent = getIntent();
        countryShort = intent.getStringExtra(COUNTRY_SHORT);
        countryLong = intent.getStringExtra(COUNTRY_LONG);
        packageName = intent.getStringExtra(PACKAGE_NAME);
        connectTitle = findViewById(R.id.launch_vpn);
        connectTitle.setText(getString(R.string.launch_connecting_vpn, countryLong));

        connectProgressbar = findViewById(R.id.launch_progressbar);
        findViewById(R.id.change_location).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppTracker.trackerButton(ConnectVPN.this, "ChangeLocation");
                // RESULT_OK tells the caller the user wants to choose a different location.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        // Create the interstitial.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_connected_interstitial));

        // The load callbacks only advance the connect flow while the load is still pending;
        // onAdClosed ends the screen after the ad shown on connection.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AppTracker.log(ConnectVPN.this, "onAdLoaded");
                super.onAdLoaded();
                // After the 10-second timeout the connection no longer waits for the ad, and may
                // have started already.
                if (stateAd == REQUEST_DOING) {
                    stateAd = REQUEST_DONE;
                    handleVPNProfile();
                }
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                AppTracker.log(ConnectVPN.this, "onAdFailedToLoad");
                super.onAdFailedToLoad(errorCode);
                if (stateAd == REQUEST_DOING) {
                    stateAd = REQUEST_FAILED;
                    handleVPNProfile();
                }
            }
            @Override
            public void onAdClosed() {
                AppTracker.error(ConnectVPN.this, "Ads Closed! Finish Activity now.");
                // Closing the ad shown by actionAfterConnected hands off to finishOrStartApp,
                // which may launch the requested app.
                finishOrStartApp();
            }
        });
    }

    /**
     * Returns NULL when there is no last profile or no VPN is active, SAME when the last profile's
     * name equals countryLong, and DIFFERENCE otherwise; this works because startConfigImport
     * names each profile by its long country name.
     */
    private int checkLastVPN() {
        VpnProfile lastVPN = ProfileManager.getLastConnectedVpn();
        return lastVPN!= null && VpnStatus.isVPNActive() ?
                lastVPN.getName().equals(countryLong) ? STATE_LAST_VPN_SAME : STATE_LAST_VPN_DIFFERENCE : STATE_LAST_VPN_NULL;
    }

    /**
     * Marks the stored connected profile as disconnected, stops the running tunnel through the
     * management interface when the service has one, and deletes the old profile; the NOTCONNECTED
     * state that follows in updateState starts the new request.
     */
    private void disconnectTheLastVPNConnected() {
        AppTracker.log(this, "disconnectTheLastVPNConnected");
        VpnProfile lastVPN = ProfileManager.getLastConnectedVpn();
        ProfileManager pm = ProfileManager.getInstance(this);
        if (lastVPN != null) {
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            if (mService != null && mService.getManagement() != null)
                mService.getManagement().stopVPN(false);
            pm.removeProfile(this,lastVPN);
        }
    }

    /**
     * For non-VIP users, starts an ad load and arms a fallback on this thread's Handler after
     * Constants.AD_TIME_OUT. Whichever of onAdLoaded, onAdFailedToLoad or the timeout first moves
     * stateAd off REQUEST_DOING calls handleVPNProfile, and the later ones do nothing. VIP users
     * get REQUEST_NOT_NEED at once.
     */
    private void requestNewInterstitial() {
        if(!userManager.isVip()){
            AdRequest adRequest = new AdRequest.Builder().build();
            stateAd = REQUEST_DOING;
            mInterstitialAd.loadAd(adRequest);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    // A timeout counts as a failed ad so the connection is not held up any longer.
                    if(stateAd == REQUEST_DOING){
                        stateAd = REQUEST_FAILED;
                        handleVPNProfile();
                    }
                }
            }, Constants.AD_TIME_OUT);
        }else {
            stateAd = REQUEST_NOT_NEED;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        VpnStatus.addStateListener(this);
        isAddedListener = true;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION );
        // CONNECTIVITY_ACTION broadcasts let the request start once the network returns after the
        // old VPN went down.
        registerReceiver(networkStateChangeReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppTracker.log(this, "OnPause");
        unbindService(mConnection);
        if (isAddedListener) {
            VpnStatus.removeStateListener(this);
        }
        unregisterReceiver(networkStateChangeReceiver);
    }

    /**
     * Returns false, opening PaymentActivity and finishing, when a non-VIP user's counted traffic
     * has reached the free maximum; VIP users and those below it pass. Example: with a maximum of
     * 500, traffic 500 goes to payment and traffic 499 proceeds.
     */
    public boolean checkUser() {
        if (TrafficCount.getTraffic() >= userManager.getMaxFreeTraffic() && !userManager.isVip()) {
            Intent intent = new Intent(this, PaymentActivity.class);
            startActivity(intent);
            finish();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Starts the ad load and the encrypted POST for the country's profile together; both
     * completion paths lead into handleVPNProfile, which connects only when both have settled.
     */
    private void loadVPNProfile(String countryShort) {
        if (checkUser()) {
            requestNewInterstitial();
            AppTracker.log(ConnectVPN.this, "Connect to new VPN  : " + countryShort);
            RequestLink request = new RequestLink(Links.getLinkProfile());
            request.put("country", countryShort);
            request.buildEncrypt();

            RequestStringPost.newRequest(request, false, "get_profile", new RequestListener() {

                @Override
                public void requestStart(String link) {
                    stateRequestProfile = REQUEST_DOING;
                    AppTracker.log(this, "requestStart");
                    AppTracker.trackerStatus(ConnectVPN.this, "RequestProfileStart");
                }

                @Override
                public void requestSuccess(String link, String response) {
                    stateRequestProfile = REQUEST_DONE;
                    AppTracker.log(ConnectVPN.this, "RequestProfileSuccess");
                    try {
                        vpnObject = new Gson().fromJson(response, VPNObject.class);
                        // A nonzero error code from the server, a response that cannot be parsed
                        // and one with no profile entry all show the error dialog.
                        if (vpnObject.getError() == Constants.REQUEST_SUCCESS && !vpnObject.getData().get(0).getData().isEmpty()) {
                            // Success alone may not connect: if the ad is still loading,
                            // handleVPNProfile logs and waits for the ad callback or the timeout
                            // to call it again.
                            handleVPNProfile();
                        } else {
                            stateRequestProfile = REQUEST_FAILED;
                            showErrorConnecting();
                        }
                    } catch (Exception e) {
                        AppTracker.log(this, Log.getStackTraceString(e));
                        stateRequestProfile = REQUEST_FAILED;
                        showErrorConnecting();
                    }
                }

                @Override
                public void requestFail(String link, VolleyError error) {
                    // A network or server failure sets the profile state to failed, so
                    // handleVPNProfile can never pass for this request, and shows the error
                    // dialog.
                    stateRequestProfile = REQUEST_FAILED;
                    AppTracker.log(ConnectVPN.this, "Has error : " + error.getMessage());
                    AppTracker.trackerStatus(ConnectVPN.this, "RequestProfileFail");
                    showErrorConnecting();
                }
            }).timeout(Constants.VPN_SERVER_TIMEOUT).request();
        }
    }

    /**
     * Non-cancelable dialog whose only button finishes the activity; any exception while building
     * or showing it is logged and dropped.
     */
    public void showErrorConnecting() {
        try {
            AppTracker.log(this, "show Error dialog!");
            new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                    .setMessage(R.string.get_profile_error)
                    .setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).setCancelable(false).show();
        } catch (Exception e) {
            AppTracker.error(this, e);
        }
    }

    /**
     * Guard reached from every completion path: ad loaded, ad failed, ad timed out and profile
     * received. Example: the profile arrives while stateAd is DOING, and this call only logs; the
     * ad then fails, stateAd becomes FAILED, and this second call finds both settled and imports
     * the server.
     */
    private void handleVPNProfile() {
        AppTracker.log(this, "handleVPNProfile ...");
        if (stateAd != REQUEST_NOT_YET && stateAd != REQUEST_DOING && stateRequestProfile == REQUEST_DONE) {
            AppTracker.log(this, "READY!!!");
            connectTimerUtil.startCheck();
            // Uses the first detail of the first data entry; requestSuccess already checked that
            // this inner list is not empty.
            startConfigImport(vpnObject.getData().get(0).getData().get(0));
        } else {
            AppTracker.log(this, "Do not ready for Start!");
        }
    }

    /**
     * Imports the config of the given server and launches the VPN.
     */
    public void startConfigImport(VPNObject.VPNDetail vpnDetail) {
        AppTracker.log(this, "startConfigImport : " + vpnDetail.getCountryLong());
        if (vpnDetail != null && !StringUtils.isEmpty(vpnDetail.getOpenVpnConfigDataBase64())) {
            // Any earlier profile with the same long country name is removed first, so that the
            // name checks in checkLastVPN and updateState see only the fresh one.
            ProfileManager pm = ProfileManager.getInstance(this);
            VpnProfile profile = pm.getProfileByName(vpnDetail.getCountryLong());
            if (profile != null) {
                pm.removeProfile(this, profile);
            }
            ConfigParser cp = new ConfigParser();
            try {
                // The server's config string is decrypted with AESCrypt before parsing; a
                // decryption, parse or save error shows the error dialog and returns without
                // launching.
                String fileContentString = AESCrypt.decrypt(this, vpnDetail.getOpenVpnConfigDataBase64());
                StringReader sr = new StringReader(fileContentString);
                cp.parseConfig(sr);
                profile = cp.convertProfile();
                // Naming the profile by countryLong is what lets checkLastVPN and updateState
                // recognise this connection.
                profile.mName = vpnDetail.getCountryLong();
                pm.addProfile(profile);
                pm.saveProfile(this, profile);
                pm.saveProfileList(this);
            } catch (Exception e) {
                AppTracker.error(this, e);
                showErrorConnecting();
                return;
            }
            mSelectedProfile = profile;
            launchVPN();
        } else {
            showErrorConnecting();
        }
    }

    /**
     * type is the string resource id returned by needUserPWInput. R.string.password gets the
     * username and password layout, prefilled from the profile; any other value gets a single
     * masked field, stored as the transient PKCS12 password.
     */
    private void askForPW(final int type) {
        final EditText entry = new EditText(this);


        @SuppressLint("InflateParams") final View userpwlayout = getLayoutInflater().inflate(R.layout.userpass, null, false);

        entry.setSingleLine();

        entry.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        entry.setTransformationMethod(new PasswordTransformationMethod());

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.pw_request_dialog_title, getString(type)));

        dialog.setMessage(getString(R.string.pw_request_dialog_prompt, mSelectedProfile.mName));


        if (type == R.string.password) {
            ((EditText) userpwlayout.findViewById(R.id.username)).setText(mSelectedProfile.mUsername);
            ((EditText) userpwlayout.findViewById(R.id.password)).setText(mSelectedProfile.mPassword);
            ((CheckBox) userpwlayout.findViewById(R.id.save_password)).setChecked(!TextUtils.isEmpty(mSelectedProfile.mPassword));

            ((CheckBox) userpwlayout.findViewById(R.id.show_password)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
                // Switch the password field between visible and hidden text
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        ((EditText) userpwlayout.findViewById(R.id.password)).setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else {
                        ((EditText) userpwlayout.findViewById(R.id.password)).setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |
                                InputType.TYPE_CLASS_TEXT);
                    }
                }
            });

            dialog.setView(userpwlayout);
        } else {
            dialog.setView(entry);
        }

        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (type == R.string.password) {
                    mSelectedProfile.mUsername = ((EditText) userpwlayout.findViewById(R.id.username)).getText().toString();
                    String pw = ((EditText) userpwlayout.findViewById(R.id.password)).getText().toString();

                    // When save is unchecked the stored password is cleared and the entry is kept
                    // only in mTransientPW.
                    if (((CheckBox) userpwlayout.findViewById(R.id.save_password)).isChecked()) {
                        mSelectedProfile.mPassword = pw;
                    } else {
                        mSelectedProfile.mPassword = null;
                        mSelectedProfile.mTransientPW = pw;
                    }
                } else {
                    mSelectedProfile.mTransientPCKS12PW = entry.getText().toString();
                }
                // Re-enters the consent path so needUserPWInput is checked again; if credentials
                // are still missing, the dialog appears again.
                onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
            }
        });

        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                VpnStatus.updateStateString("USER_VPN_PASSWORD_CANCELLED", "", R.string.state_user_vpn_password_cancelled,
                        ConnectionStatus.LEVEL_NOTCONNECTED);
                finish();
            }
        });

        dialog.create().show();

    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        AppTracker.log(this, "onActivityResult, request Code : " + request + " resultCode : " + result);
        super.onActivityResult(request, result, data);
        if (request == START_VPN_PROFILE) {
            if (result == RESULT_OK) {
                int needpw = mSelectedProfile.needUserPWInput(false);
                if (needpw != 0) {
                    AppTracker.log(this, "Need Password to connect VPN Server");
                    // show password dialog.
                    VpnStatus.updateStateString("USER_VPN_PASSWORD", "", R.string.state_user_vpn_password,
                            ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                    askForPW(needpw);
                } else {
                    AppTracker.log(this, "Connected????? okie or not!");

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean showLogWindow = prefs.getBoolean("showlogwindow", true);

                    if (!mhideLog && showLogWindow) {
                        showLogWindow();
                    }
                    VPNLaunchHelper.startOpenVpn(mSelectedProfile, getBaseContext());
                }
            } else if (result == RESULT_CANCELED) {
                AppTracker.log(this, "Result cancel is what?????");
                // Denying consent only records the state in VpnStatus; this method does not finish
                // the activity.
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled,
                        ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }
    }

    void showLogWindow() {
    }

    /**
     * vpnok is the message string id returned by checkProfile; confirming or cancelling the dialog
     * finishes the activity, and from API 22 on, so does dismissing it.
     */
    void showConfigErrorDialog(int vpnok) {

        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle(R.string.config_error_found);
        d.setMessage(vpnok);
        d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            setOnDismissListener(d);
        }

        d.show();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setOnDismissListener(AlertDialog.Builder d) {
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Validates the profile, runs the optional root commands from preferences, then asks
     * VpnService.prepare whether user consent is needed; a null intent means consent already
     * exists, so onActivityResult is called directly with RESULT_OK.
     */
    void launchVPN() {
        int vpnok = mSelectedProfile.checkProfile(this);
        if (vpnok != R.string.no_error_found) {
            showConfigErrorDialog(vpnok);
            return;
        }


        Intent intent = VpnService.prepare(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean usecm9fix = prefs.getBoolean("useCM9Fix", false);
        boolean loadTunModule = prefs.getBoolean("loadTunModule", false);

        // Both root steps are opt-in preferences that default to false.
        if (loadTunModule)
            execeuteSUcmd("insmod /system/lib/modules/tun.ko");

        // mCmfixed stops the chown from repeating once any su command in this activity has
        // succeeded.
        if (usecm9fix && !mCmfixed) {
            execeuteSUcmd("chown system /dev/tun");
        }


        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                // Devices without the VPN consent activity get an error logged to VpnStatus
                // instead of a crash.
                VpnStatus.logError(R.string.no_vpn_support_image);
                showLogWindow();
            }
        } else {
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    /**
     * Runs the command through "su -c" and blocks the calling thread until it exits; exit code 0
     * sets mCmfixed, while start or interrupt failures are only logged.
     */
    private void execeuteSUcmd(String command) {

        ProcessBuilder pb = new ProcessBuilder("su", "-c", command);
        try {
            Process p = pb.start();
            int ret = p.waitFor();
            if (ret == 0)
                mCmfixed = true;
        } catch (InterruptedException | IOException e) {
            VpnStatus.logException("SU command", e);

        }

    }

    /**
     * Hand-off after connecting: launches the packageName app when the package manager has a
     * launch intent for it, finishes unless already finishing, and starts endActivityTimerUtil.
     */
    private void finishOrStartApp() {
        AppTracker.log(this, "Finish or Start app!");
        if (packageName != null) {
            AppTracker.log(this, "Start app with package name : " + packageName);
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                startActivity(launchIntent);
            }
        }
        // onAdClosed can reach this after actionAfterConnected has already finished the activity,
        // so finish is guarded.
        if (!this.isFinishing()) {
            finish();
        }
        endActivityTimerUtil.startCheck();
    }

    /**
     * Set when the state listener is added in onResume; onPause removes the listener only when
     * this is set.
     */
    boolean isAddedListener = false;

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        boolean isCurrentVPNConnected = false;
        if (level == ConnectionStatus.LEVEL_CONNECTED) {
            VpnProfile vpnProfileConnected = ProfileManager.getLastConnectedVpn();
            isCurrentVPNConnected = vpnProfileConnected != null && vpnProfileConnected.getName().equals(countryLong);

            if (isCurrentVPNConnected) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppTracker.log(ConnectVPN.this, "connect_vpn_success");
                        connectTitle.setText(getString(R.string.launch_connected_vpn, countryLong));
                        VPNApplication.getInstance().getUserManager().setLastConnectedLocation(countryShort, countryLong);
                        connectProgressbar.setVisibility(View.INVISIBLE);
                        actionAfterConnected();
                    }
                });
            }
        } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED && stateLastVPN == STATE_LAST_VPN_DIFFERENCE) {
            isDisconnectedLastConnectedVPN = true;
            ConnectVPN.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (checkPrepairNetworkToLoadVPN(ConnectVPN.this)) {
                        loadVPNProfile(countryShort);
                    }
                }
            });
        }
    }

    @Deprecated
    private String getInternetConnectType() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        String type;

        switch (activeNetwork.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                type = "mobile";
                break;
            case ConnectivityManager.TYPE_WIFI:
                type = "wifi";
                break;
            case ConnectivityManager.TYPE_WIMAX:
                type = "wimax";
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                type = "ethernet";
                break;
            case ConnectivityManager.TYPE_VPN:
                type = "vpn";
                break;
            default:
                type = "none_detect";
                break;
        }
        return type;
    }


    /**
     * Non-VIP users get, in priority order, the rating popup (which replaces this screen), a
     * loaded interstitial, or the direct hand-off; VIP users always get the hand-off. stopCheck
     * returns the time since handleVPNProfile started the timer.
     */
    private void actionAfterConnected() {
        long timeConnect = connectTimerUtil.stopCheck();
        AppTracker.log(this, "VPN Server connection Time : " + timeConnect);
        UserManager user = VPNApplication.getInstance().getUserManager();
        user.addConnectedTime();
        if (!user.isVip()) {
            if (user.shouldShowRatePopup()) {
                AppTracker.log(this, "should Show Rate Popup");
                AppTracker.trackerButton(this, "ShowRatePopup");
                Intent ratingIntent = new Intent(this, RatingPopupActivity.class);
                ratingIntent.putExtra("country", countryLong);
                startActivity(ratingIntent);
                finish();
            } else if (mInterstitialAd.isLoaded()) {
                AppTracker.log(this, "Show Ads");
                AppTracker.trackerButton(this, "ShowInterstitialConnected");
                mInterstitialAd.show();
                // With a package to launch, the activity stays until onAdClosed runs
                // finishOrStartApp; without one it finishes now.
                if (StringUtils.isEmpty(packageName)) {
                    finish();
                }
            } else {
                AppTracker.log(this, "finish or start package Name");
                finishOrStartApp();
            }
        } else {
            finishOrStartApp();
        }
    }

    /**
     * Covers the case where the old VPN's NOTCONNECTED arrived while the network was down: on a
     * later connectivity change, if checkPrepairNetworkToLoadVPN holds, the profile request starts
     * from here.
     */
    final BroadcastReceiver networkStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (checkPrepairNetworkToLoadVPN(context)) {
                AppTracker.log(ConnectVPN.this, "last VPN clean. Start new VPN Profile request!");
                loadVPNProfile(countryShort);
            }
        }
    };

    /**
     * True only after a different old VPN was stopped and reported NOTCONNECTED, and while
     * NetworkUtils reports the network as usable.
     */
    private boolean checkPrepairNetworkToLoadVPN(Context context) {
        return stateLastVPN == STATE_LAST_VPN_DIFFERENCE
                && NetworkUtils.isNetworkOk(context)
                && isDisconnectedLastConnectedVPN;
    }

    @Override
    public void onBackPressed() {
        AppTracker.trackerButton(this, "BackPress");
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
