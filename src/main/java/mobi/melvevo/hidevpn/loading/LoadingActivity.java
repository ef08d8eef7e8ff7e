/*
 * Runs the launch screen and decides when to leave it and which activity to open. It waits for
 * several async jobs: payment setup and any purchase query in PaymentManager, user sign-in and
 * data fetch (state and requestUserData come from the base class), and an interstitial ad with a
 * 10-second timeout. Every callback re-enters one of two gates. handleAuthenToRequestUser sends
 * the user-data request once payment is ready and the loading screen is up. directToActivity opens
 * the target once everything is ready, the user data is valid and the ad is done, then finishes.
 * Whichever job ends last trips the gate, so the order in which callbacks arrive does not matter.
 */
package mobi.melvevo.hidevpn.loading;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.connect.ConnectVPN;
import mobi.melvevo.hidevpn.core.AppConfig;
import mobi.melvevo.hidevpn.core.AppTracker;
import mobi.melvevo.hidevpn.core.BaseActivity;
import mobi.melvevo.hidevpn.core.MainActivity;
import mobi.melvevo.hidevpn.database.notification.NotificationDetail;
import mobi.melvevo.hidevpn.payment.OnPaymentListener;
import mobi.melvevo.hidevpn.payment.PaymentManager;
import mobi.melvevo.hidevpn.request.RequestListener;
import mobi.melvevo.hidevpn.util.Constants;
import mobi.melvevo.hidevpn.util.IabBroadcastReceiver;
import mobi.melvevo.hidevpn.util.Purchase;

public class LoadingActivity extends BaseActivity implements IabBroadcastReceiver.IabBroadcastListener, OnPaymentListener {
    final static String TAG = "LoadingActivity";

    /**
     * Extra key for the target screen; its value is one of the four DIRECT_ codes below, and any
     * other value falls to the default case and opens the plain main screen.
     */
    public final static String DIRECT = "direct";
    public final static int DIRECT_MAIN = 0;
    public final static int DIRECT_CONNECT = 1;
    public final static int DIRECT_PAYMENT = 2;
    public final static int DIRECT_MAIN_AUTO_CONNECT = 3;
    public final static String NOTIFICATION_DATA = "notification_data";

    PaymentManager mPaymentManager;
    int direct;

    /**
     * Set only by showLoading; handleAuthenToRequestUser needs it true, so no user data is
     * requested while the tutorial is on screen.
     */
    private boolean isShowLoadingScreen = false;
    /**
     * True from show() until onAdClosed; while it is true directToActivity does nothing, so the
     * activity never finishes beneath a visible ad.
     */
    private boolean isAdShowing = false;
    /**
     * Set once the 10-second timer runs out; it lets directToActivity go on even if the ad is
     * still loading.
     */
    private boolean isAdTimeOut = false;
    private InterstitialAd loadingInterstitialAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppTracker.trackerScreen(this);
        mPaymentManager = new PaymentManager(this, this, this);

        setContentView(R.layout.layout_loading);

        Intent intent = getIntent();
        // With no extra, the launch counts as DIRECT_MAIN, the only target for which the
        // interstitial may be shown.
        direct = intent.getIntExtra(DIRECT, DIRECT_MAIN);

        // Runs before any gate can pass, so notificationDetail is already set when
        // directToActivity picks the main-screen route.
        handleDataFromNotification(intent);

        initAppConfig();
        // The ad listener and the timeout are installed before loadAd is called, so no ad callback
        // is missed; payment setup starts last and its callbacks drive the user-data request.
        initInterstitialAd();
        requestNewInterstitialAd();
        setupLoadingData();
        mPaymentManager.setupPayment();
    }

    private void initAppConfig() {
        new AppConfig(this).fetchConfig(this);
    }

    private void initInterstitialAd() {
        loadingInterstitialAd = new InterstitialAd(this);
        loadingInterstitialAd.setAdUnitId(getString(R.string.admob_main_interstitial));

        Handler handler = new Handler();
        // The Handler is created on the main thread here, so the runnable runs there after
        // AD_TIME_OUT ms. If the activity has finished by then, directToActivity does nothing,
        // because its first check is isFinishing().
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isAdTimeOut = true;
                AppTracker.log(TAG, "Loading Ad Time Out");
                directToActivity();
            }
        }, Constants.AD_TIME_OUT);

        loadingInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AppTracker.log(TAG, "onAdLoaded");
                directToActivity();
            }

            @Override
            public void onAdClosed() {
                AppTracker.log(TAG, "onAdClosed");
                // The flag is cleared before the retry, because directToActivity skips navigation
                // while it is true.
                isAdShowing = false;
                directToActivity();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // After a failed load the ad is no longer loading, so the ad condition in
                // directToActivity passes without waiting for the timeout.
                AppTracker.log(TAG, "onAdFailedToLoad : " + errorCode);
                directToActivity();
            }
        });
    }

    private void requestNewInterstitialAd() {
        AdRequest openAdRequest = new AdRequest.Builder().build();
        loadingInterstitialAd.loadAd(openAdRequest);
    }

    /**
     * The tutorial branch does not call showLoading, so isShowLoadingScreen stays false and no
     * user request is sent until googleSignInCompleted calls showLoading. In the other branch
     * showLoading runs first, so the flag is set before onStartUser (defined outside this class)
     * can lead to a callback.
     */
    public void setupLoadingData() {
        AppTracker.log(TAG, "setupLoadingData");
        if (userManager.needToShowTutorial()) {
            AppTracker.log(TAG, "needToShowTutorial");
            // Show tutorial
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new TutorialFragment()).commit();
            userManager.disableShowTutorial(); // this function makes sure we will never show the tutorial page again
        } else {
            // Show Loading Animation
            showLoading();

            // Auto Login
            onStartUser();
        }
    }

    @Override
    public void onPaymentSetupCompleted() {
        AppTracker.log(TAG, "onPaymentSetupCompleted");
    }

    @Override
    public void onPaymentSetupFailed(String message) {
        AppTracker.log(TAG, "onPaymentSetupFailed : " + message);
        // This call still goes through the check on isPaymentSetupCompleted() in
        // handleAuthenToRequestUser.
        handleAuthenToRequestUser();
    }

    @Override
    public void onQueryCompleted() {
        AppTracker.log(TAG, "onQueryCompleted");
        handleAuthenToRequestUser();
    }

    @Override
    public void onPaymentSuccess(Purchase purchase) {
        AppTracker.log(TAG, "onPaymentSuccess : " + purchase.getSku());
        handleAuthenToRequestUser();
    }

    @Override
    public void onPaymentConsumeSuccess(Purchase purchase) {
        AppTracker.log(TAG, "onPaymentConsumeSuccess : " + purchase.getSku());
        handleAuthenToRequestUser();
    }

    @Override
    public void onPaymentMessage(String message) {
        AppTracker.log(TAG, " onPaymentMessage : " + message);
    }

    @Override
    public void googleSignInCompleted(String token) {
        AppTracker.log(TAG, "googleSignInCompleted");
        // The loading screen goes up first so the isShowLoadingScreen condition holds when the
        // request gate runs.
        showLoading();
        handleAuthenToRequestUser();
    }

    @Override
    public void onFetchUserDataCompleted() {
        AppTracker.log(TAG, "onFetchDataCompleted");

        // remove promoCode if it is used
        if (mPaymentManager.containSaleItem()) {
            userManager.setCurrentPromoCode(null);
        }
        AppTracker.trackerStatus(this, "LoadingSuccess");
        // error 2 passes the data but asks for an update: the alert's cancel goes on to the target
        if (hasAlertUpdateApp) {
            alertForceAppUpdate();
        }
        // The notification list is loaded once at start, so the main screen's badges count it;
        // directToActivity waits for it and runs again when it ends.
        userManager.loadListNotification(this, new RequestListener() {
            @Override
            public void requestStart(String link) {
            }

            @Override
            public void requestSuccess(String link, String response) {
                directToActivity();
            }

            @Override
            public void requestFail(String link, VolleyError error) {
                directToActivity();
            }
        });
        directToActivity();
    }

    @Override
    public void onAuthenticationFail(String message) {
        // Only logs; nothing here sends the request again or shows an alert.
        AppTracker.log(TAG, "onAuthenticationFail : " + message);
    }

    @Override
    public void onFetchUserDataFailed(String message) {
        AppTracker.log(TAG, "onFetchUserDataFailed : " + message);
        AppTracker.trackerStatus(this, "LoadingFail");

        // The forced-update alert replaces the plain error alert, and while hasAlertUpdateApp is
        // true directToActivity does nothing.
        if (hasAlertUpdateApp) {
            // new version is forced to update; force user to update
            alertForceAppUpdate();
        } else {
            alert(message);
        }
    }

    @Override
    public void onUserDataCleared() {
        AppTracker.log(TAG, "onClearAuthenicationUser");
        handleAuthenToRequestUser();
    }

    /**
     * Any callback may call this. The request goes out only when payment setup is done, no
     * purchase query is running, no sign-in or fetch is under way, and the loading screen is up.
     * The in-progress flags keep a second request from starting while one is running. Example: in
     * the tutorial branch the query ends but isShowLoadingScreen is false, so the call only logs.
     */
    private void handleAuthenToRequestUser() {
        AppTracker.log(TAG, "handleAuthenToRequestUser" +
                "\nisPaymentSetupCompleted : " + mPaymentManager.isPaymentSetupCompleted() +
                "\nisAnyPaymentInQuery : " + mPaymentManager.isAnyPaymentInQuery() +
                "\nisUserAuthenticating : " + isUserAuthenticating +
                "\nisFetchingUserData : " + isFetchingUserData +
                "\nisShowLoadingScreen : " + isShowLoadingScreen);
        if (mPaymentManager.isPaymentSetupCompleted() && !mPaymentManager.isAnyPaymentInQuery()
                && !isUserAuthenticating && !isFetchingUserData && isShowLoadingScreen) {
            AppTracker.log(TAG, "handleAuthenToRequestUser : PASS!");

            // Stays null, so no promo code is sent, unless a sale item is present.
            String promoCode = null;

            // only add promoCode if there is a new sale item
            if (mPaymentManager.containSaleItem()) {
                promoCode = userManager.getCurrentPromoCode();
            }

            requestUserData(userManager.getUserIdToken(),
                    mPaymentManager.getPurchasesJsonData(),
                    promoCode);
        }
    }

    /**
     * Works only once; commitAllowingStateLoss is used because it can be called from async
     * callbacks that may arrive after the activity state is saved, where commit() would throw.
     */
    public void showLoading() {
        if (!isShowLoadingScreen) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new LoadingFragment()).commitAllowingStateLoss();
            isShowLoadingScreen = true;
        }
    }

    /**
     * Navigates only when the activity is not finishing, sign-in and fetches are done, payment is
     * ready with no query running, the user data is valid and no update alert is pending. For the
     * ad, a VIP never waits; anyone else waits until the ad stops loading or the timeout fires.
     */
    public void directToActivity() {
        AppTracker.log(TAG, "Dirrect to activity" +
                "\nisUserAuthenticating : " + isUserAuthenticating +
                "\nisFetchingUserData : " + isFetchingUserData +
                "\nisFetchingNotifications : " + userManager.isFetchingNotifications() +
                "\nisPaymentSetupCompleted : " + mPaymentManager.isPaymentSetupCompleted() +
                "\nisAnyPaymentInQuery : " + mPaymentManager.isAnyPaymentInQuery() +
                "\nisUserDataValid : " + userManager.isUserDataValid() +
                "\nisAdLoading : " + loadingInterstitialAd.isLoading() +
                "\nisAdTimeOut : " + isAdTimeOut +
                "\nisAdShowing : " + isAdShowing +
                "\nisVip : " + userManager.isVip());
        if (!this.isFinishing()
                && !isUserAuthenticating
                && !isFetchingUserData
                && !userManager.isFetchingNotifications()
                && !mPaymentManager.isAnyPaymentInQuery()
                && mPaymentManager.isPaymentSetupCompleted()
                && userManager.isUserDataValid()
                && !hasAlertUpdateApp
                && (userManager.isVip() || !loadingInterstitialAd.isLoading() || isAdTimeOut)) {
            // The ad is shown only to non-VIP users with the DIRECT_MAIN target and a loaded ad;
            // navigation then waits for onAdClosed. With any other target a loaded ad is never
            // shown.
            if (!userManager.isVip() && loadingInterstitialAd.isLoaded() && !isAdShowing && direct == DIRECT_MAIN) {
                isAdShowing = true;
                loadingInterstitialAd.show();
            } else if (!isAdShowing) {
                switch (direct) {
                    case DIRECT_CONNECT:
                        AppTracker.log(TAG, "loading_direct_connect");
                        AppTracker.trackerStatus(this, "DirectToConnect");
                        Intent connectIntent = new Intent(this, ConnectVPN.class);
                        // These are read from getIntent(), which still returns the launching
                        // intent after onNewIntent, because setIntent is never called; a missing
                        // extra is passed on as null.
                        connectIntent.putExtra("countryShort", getIntent().getStringExtra("countryShort"));
                        connectIntent.putExtra("countryLong", getIntent().getStringExtra("countryLong"));
                        connectIntent.putExtra("packageName", getIntent().getStringExtra("packageName"));
                        startActivity(connectIntent);
                        break;
                    case DIRECT_PAYMENT:
                        AppTracker.log(TAG, "loading_direct_payment");
                        AppTracker.trackerStatus(this, "DirectToPayment");
                        // Starts MainActivity with no extras or action, the same intent as the
                        // plain main route.
                        Intent paymentIntent = new Intent(this, MainActivity.class);
                        startActivity(paymentIntent);
                        break;
                    case DIRECT_MAIN_AUTO_CONNECT:
                        AppTracker.log(TAG, "loading_direct_main_auto_connect");
                        AppTracker.trackerStatus(this, "DirectMainAutoConnect");
                        Intent mainAutoIntent = new Intent(this, MainActivity.class);
                        mainAutoIntent.putExtra("auto_connect", true);
                        startActivity(mainAutoIntent);
                        break;
                    case DIRECT_MAIN:
                    default:
                        // The detail is non-null only if the launching intent carried an id; only
                        // the "show_notification" action is passed on, not the detail object.
                        if (notificationDetail != null) {
                            AppTracker.log(TAG, "loading_direct_notification_center");
                            AppTracker.trackerStatus(this, "DirectToNotification");
                            Intent mainIntent = new Intent(this, MainActivity.class);
                            mainIntent.setAction("show_notification");
                            startActivity(mainIntent);
                        } else {
                            AppTracker.log(TAG, "loading_direct_main");
                            AppTracker.trackerStatus(this, "DirectToMain");
                            Intent mainIntent = new Intent(this, MainActivity.class);
                            startActivity(mainIntent);
                        }
                        break;
                }
                // Finishing after startActivity takes this screen off the back stack, so Back from
                // the target does not return here.
                finish();
            }
        }
    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        AppTracker.log(TAG, "Received broadcast notification. Querying inventory.");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PaymentManager sees the result first; the base class gets it only when that call returns
        // false.
        if (!mPaymentManager.onActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
    }

    NotificationDetail notificationDetail = null;

    /**
     * The detail object is created before the try block, so a parse failure leaves a non-null,
     * partly filled object. Example: an id of "abc" makes parseInt throw at once, so no field is
     * set, yet the main route still takes the notification branch. A missing type becomes 0; a
     * type that is not a number throws after the text fields are set.
     */
    private void handleDataFromNotification(Intent intent) {
        if (intent.getStringExtra("id") != null && !intent.getStringExtra("id").equals("")) {
            notificationDetail = new NotificationDetail();
            try {
                notificationDetail.setId(Integer.parseInt(intent.getStringExtra("id")));
                notificationDetail.setUuid(intent.getStringExtra("uuid"));
                notificationDetail.setTitle(intent.getStringExtra("title"));
                notificationDetail.setMessage(intent.getStringExtra("message"));
                notificationDetail.setIcon(intent.getStringExtra("icon"));
                notificationDetail.setAppname(intent.getStringExtra("appname"));
                notificationDetail.setCode(intent.getStringExtra("code"));

                if (intent.getStringExtra("type") == null) {
                    notificationDetail.setType(0);
                } else {
                    notificationDetail.setType(Integer.parseInt(intent.getStringExtra("type")));
                }
            } catch (Exception e) {
                AppTracker.error(TAG, e);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppTracker.log(TAG, "onNewIntent");
        // Only notificationDetail is refreshed; direct is still the value read in onCreate.
        handleDataFromNotification(intent);
    }

    @Override
    public void onDestroy() {
        AppTracker.log(TAG, "onDestroy");
        super.onDestroy();
        // Releases the payment connection when the activity is destroyed.
        mPaymentManager.destroyPayment();
    }

    /**
     * messageUpdateApp, urlUpdateApp, stateEmergencyUpdateApp and hasAlertUpdateApp come from the
     * base class. The dialog cannot be cancelled, so the user must press a button.
     */
    void alertForceAppUpdate() {
        try {
            if (!this.isFinishing()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                        .setMessage(messageUpdateApp)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_update_app, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // check for update; a device with no app store has nothing that opens the link
                                try {
                                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + urlUpdateApp)));
                                } catch (ActivityNotFoundException e) {
                                    AppTracker.error(LoadingActivity.this, e);
                                }
                            }
                        });
                // state 3: the update is mandatory, so the only other choice is to exit
                if (stateEmergencyUpdateApp == Constants.NEED_UPDATE_APP_MUST) {
                    dialog.setNegativeButton(R.string.button_exit_app, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int w) {
                            hasAlertUpdateApp = false;
                            finish();
                        }
                    });
                } else {
                    dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The flag is cleared before the retry, because directToActivity
                            // refuses to navigate while it is set.
                            hasAlertUpdateApp = false;
                            directToActivity();
                        }
                    });
                }
                dialog.show();
            }
        } catch (Exception e) {
            // Any exception from building or showing the dialog is logged and swallowed, which
            // leaves the screen without an alert.
            AppTracker.error(this, e);
        }
    }

    /**
     * Try again runs the request gate again, and exit finishes the activity. Check version opens a
     * fixed store page; the dialog is closed after any button, and nothing here retries the
     * request after check version.
     */
    void alert(String message) {
        try {
            if (!this.isFinishing()) {
                new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                handleAuthenToRequestUser();
                            }
                        })
                        .setNegativeButton(R.string.button_exit_app, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                finish();
                            }
                        })
                        .setNeutralButton(R.string.button_check_version, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // check for update; a device with no app store has nothing that opens the link
                                try {
                                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=mobi.melvevo.hidevpn")));
                                } catch (ActivityNotFoundException e) {
                                    AppTracker.error(LoadingActivity.this, e);
                                }
                            }
                        })
                        .show();
            }
        } catch (Exception e) {
            AppTracker.error(this, e);
        }
    }
}
