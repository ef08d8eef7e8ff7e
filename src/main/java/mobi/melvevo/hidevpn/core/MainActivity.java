/*
 * Drives the app's home screen: it gets the VPN location list, lets the user pick a server and
 * connect or disconnect, and shows free traffic left, VIP status and ads. Location data comes
 * either from the copy cached in VpnStatus or from loadLocation, and goes through loadDataSuccess,
 * which stores it in VpnStatus and chooses currentLocation; connectVPN then passes that choice to
 * ConnectVPN. VpnStatus byte-count and state callbacks are registered in onResume and removed in
 * onPause. They redraw the traffic meter, the connect and disconnect buttons and the map marker on
 * the UI thread. The integer field rewardedState coordinates loading, showing and rewarding of
 * rewarded videos for non-VIP users.
 */
package mobi.melvevo.hidevpn.core;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.VPNApplication;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.ads.DisconnectDialog;
import mobi.melvevo.hidevpn.connect.ConnectVPN;
import mobi.melvevo.hidevpn.database.ApplicationHelper;
import mobi.melvevo.hidevpn.database.ApplicationObject;
import mobi.melvevo.hidevpn.database.LocationObject;
import mobi.melvevo.hidevpn.database.LocationObject.LocationDetail;
import mobi.melvevo.hidevpn.database.VirtualLocation;
import mobi.melvevo.hidevpn.database.reward.RewardDetail;
import mobi.melvevo.hidevpn.loading.UnlockAppTutorialActivity;
import mobi.melvevo.hidevpn.notification.NotificationActivity;
import mobi.melvevo.hidevpn.payment.PaymentActivity;
import mobi.melvevo.hidevpn.request.Links;
import mobi.melvevo.hidevpn.request.RequestListener;
import mobi.melvevo.hidevpn.request.RequestStringGet;
import mobi.melvevo.hidevpn.user.TrafficCount;
import mobi.melvevo.hidevpn.user.UserManager;
import mobi.melvevo.hidevpn.util.Constants;
import mobi.melvevo.hidevpn.util.NetworkUtils;
import mobi.melvevo.hidevpn.util.ResourceUtil;
import mobi.melvevo.hidevpn.util.StringUtils;
import mobi.melvevo.hidevpn.util.TimerUtil;
import mobi.melvevo.hidevpn.view.ArcProgress;

import net.frederico.showtipsview.ShowTipsBuilder;
import net.frederico.showtipsview.ShowTipsView;
import net.frederico.showtipsview.ShowTipsViewInterface;

/**
 * Listens to its own views, to VpnStatus byte, log and state events, and to app bar scrolling. The
 * account callbacks near the end use the inherited userManager, isUserAuthenticating and
 * isFetchingUserData, which are not declared here.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, VpnStatus.ByteCountListener, VpnStatus.LogListener, VpnStatus.StateListener, AppBarLayout.OnOffsetChangedListener {


    // activity result
    private final static int PICK_APP = 15;
    /**
     * Request code for ConnectVPN; a RESULT_OK result for it reopens the location picker through
     * showSelectionLocation().
     */
    private static final int CHANGE_LOCAL = 33;

    /**
     * Boolean intent extra; when true, loadDataSuccess connects to the chosen location as soon as
     * the list is ready, whatever the saved connect preferences say.
     */
    public static final String DIRECT_AUTO_CONNECT = "auto_connect";
    /**
     * Intent action that makes onCreate open NotificationActivity straight away.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "show_notification";

    Toolbar toolbar;
    TextView buynowToolbar;
    FragmentNavigationDrawer drawer;
    ListAppAdapter listAppAdapter;
    RecyclerView listAppRecyclerView;
    TextView currentVPN;
    ImageView currentVPNFlag;
    Button changeLocation;
    TextView connect, disconnect, location, destinationTitle, totalTraffic;
    AdView adView;
    ViewGroup adsLayout;
    /**
     * The server shown in the header and used by the connect button; null until a connected VPN is
     * found or the location list has loaded.
     */
    LocationObject.LocationDetail currentLocation;
    InterstitialAd exitInterstitialAd;
    DisconnectDialog disconnectDialog;
    @BindView(R.id.main_upgrade_vip)
    TextView userVipDetailTextView;
    /**
     * Column count of the grid of apps listed under the VPN detail.
     */
    private static final int APP_COLUMN = 3;
    private ImageView mapImageView, locationImageView;

    private ShowTipsView showtips;

    @BindView(R.id.main_notification_number)
    TextView numberNewNotifications;
    @BindView(R.id.main_rewarded_video_layout)
    View rewardedVideoButton;
    /**
     * Values of rewardedState. INVALID means nothing usable is loaded and a load may be requested.
     * LOADED lets the button appear. SHOW is held while the ad plays, so the reward request leaves
     * handling to the close callback. ENDED follows closing. REWARDED marks a reward already
     * presented.
     */
    private static final int REWARDED_VIDEO_STATE_INVALID = -1;
    private static final int REWARDED_VIDEO_STATE_LOADED = 0;
    private static final int REWARDED_VIDEO_STATE_SHOW = 1;
    private static final int REWARDED_VIDEO_STATE_ENDED = 2;
    private static final int REWARDED_VIDEO_STATE_REWARDED = 3;
    RewardedVideoAd rewardedVideoAd;
    /**
     * Starting at INVALID lets requestAds issue the first rewarded-video load.
     */
    int rewardedState = REWARDED_VIDEO_STATE_INVALID;

    @BindView(R.id.main_traffic_left_seekbar1)
    ArcProgress totalTrafficSeekbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppTracker.trackerScreen(this);
        setContentView(R.layout.activity_main);
        // Must follow setContentView, because ButterKnife looks the @BindView fields up in the
        // inflated layout; before this call those fields are null.
        ButterKnife.bind(this);
        toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here only because setSupportActionBar was given the
        // toolbar on the line before.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // initDrawer passes the toolbar to the drawer, so it has to run after the toolbar has been
        // found.
        initDrawer();
        currentVPN = findViewById(R.id.main_vpn_server_detail);
        currentVPNFlag = findViewById(R.id.main_vpn_contry_flag);
        connect = findViewById(R.id.main_vpn_connect);
        disconnect = findViewById(R.id.main_vpn_disconnect);
        totalTraffic = findViewById(R.id.main_total_traffic_left);
        AppBarLayout mAppBarLayout = findViewById(R.id.main_appbar);
        mAppBarLayout.addOnOffsetChangedListener(this);
        buynowToolbar = findViewById(R.id.buy_vip_toolbar);
        // A zero-duration fade to alpha 0 with fill-after hides the toolbar buy button at once
        // while leaving it laid out; handleToolbarTitleVisibility fades it back in when the app
        // bar collapses.
        startAlphaAnimation(buynowToolbar, 0, View.INVISIBLE);
        location = findViewById(R.id.main_detail_location);
        changeLocation = findViewById(R.id.main_detail_change_location);
        changeLocation.setOnClickListener(this);
        listAppRecyclerView = findViewById(R.id.main_detail_list_apps);
        destinationTitle = findViewById(R.id.main_vpn_connect_destination);
        TextView endlessData = findViewById(R.id.traffic_endless);
        endlessData.setText(Html.fromHtml(getString(R.string.vpn_infinity_data)));

        mapImageView = findViewById(R.id.main_detail_map);
        locationImageView = findViewById(R.id.main_detail_map_country_position);

        adsLayout = findViewById(R.id.adsLayout);
        // The medium-rectangle banner is added to adsLayout here, but requestAds loads it only for
        // non-VIP users, and the layout is made visible when the ad loads.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_main_rectangle_medium));
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adsLayout.addView(adView);

        showListAppsByVPN();

        // With a VPN already connected, the location list cached in VpnStatus is reused instead of
        // being downloaded again; otherwise loadLocation fetches it and loadDataSuccess chooses a
        // location.
        currentLocation = VpnStatus.getCurrentVPNConnected(this);
        if (currentLocation != null) {
            AppTracker.log(this, "data exist");
            loadDataSuccess(VpnStatus.getLocationObject());
        } else {
            AppTracker.log(this, "load data");
            loadLocation();
        }

        findViewById(R.id.main_unlock_app_tut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, UnlockAppTutorialActivity.class));
            }
        });
        // Exit interstitial shown from onBackPressed. Closing it runs showProgressExitApp, which
        // finishes the activity; the isFinishing check skips that dialog when the activity is
        // already closing.
        exitInterstitialAd = new InterstitialAd(this);
        exitInterstitialAd.setAdUnitId(getString(R.string.admob_connected_interstitial));
        exitInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (!MainActivity.this.isFinishing()) {
                    showProgressExitApp();
                }
            }
        });

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                AppTracker.log(MainActivity.this, "onRewardedVideoAdLoaded");
                // A loaded ad makes the rewarded-video button eligible to appear;
                // updateRewardedVideoButton still checks VIP status and shouldShowRewardedVideo.
                rewardedState = REWARDED_VIDEO_STATE_LOADED;
                updateRewardedVideoButton();
            }

            @Override
            public void onRewardedVideoAdOpened() {
                AppTracker.log(MainActivity.this, "onRewardedVideoAdOpened");
            }

            @Override
            public void onRewardedVideoStarted() {
                AppTracker.log(MainActivity.this, "onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                AppTracker.log(MainActivity.this, "onRewardedVideoAdClosed");
                // Closing moves to ENDED and tries to present the reward. If no reward detail is
                // there yet, handleRewardedResult drops back to LOADED or INVALID, so the later
                // server reply, seeing a state other than SHOW, handles it instead.
                rewardedState = REWARDED_VIDEO_STATE_ENDED;
                handleRewardedResult();
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                AppTracker.log(MainActivity.this, "onRewarded");
                // Reports the reward through NetworkUtils. On success the result is handled here
                // only if the ad has left SHOW, that is after the close callback already ran;
                // while the ad is still open, the close callback handles it.
                NetworkUtils.rewardedVideo(rewardItem, new RequestListener() {
                    @Override
                    public void requestStart(String requestId) {

                    }

                    @Override
                    public void requestSuccess(String requestId, String responseMsg) {
                        if (rewardedState != REWARDED_VIDEO_STATE_SHOW) {
                            handleRewardedResult();
                        }
                    }

                    @Override
                    public void requestFail(String requestId, VolleyError error) {

                    }
                });
                updateRewardedVideoButton();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                AppTracker.log(MainActivity.this, "onRewardedVideoAdLeftApplication");
                // Leaving the app from the ad also tries to present a pending reward, since the
                // close callback may come later.
                handleRewardedResult();
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                AppTracker.log(MainActivity.this, "onRewardedVideoAdFailedToLoad");
                // Going back to INVALID allows requestAds to try a fresh load later.
                rewardedState = REWARDED_VIDEO_STATE_INVALID;
            }
        });

        requestAds();

        disconnectDialog = new DisconnectDialog(this, userManager);

        // A notification launch opens the notification list on top as soon as the home screen is
        // built.
        if(getIntent() != null) {
            if (ACTION_SHOW_NOTIFICATION.equals(getIntent().getAction())) {
                Intent intent = new Intent(this, NotificationActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Offers VIP first when the user manager warns that traffic is running low. Free users then
     * get the exit interstitial, the banner (its container appears on load) and, if no rewarded
     * video is held and the user qualifies, a rewarded video. Called only from onCreate.
     */
    private void requestAds() {
        if (userManager.isWarningTrafficLeft()) {
            showSuggestVIPPopup();
        }
        if (!userManager.isVip()) {
            // exit app interstitial
            AdRequest endAdRequest = new AdRequest.Builder().build();
            exitInterstitialAd.loadAd(endAdRequest);
            // banner ads

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adsLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    AppTracker.error(MainActivity.this, " onAdFailedToLoad - Code : " + errorCode);
                }
            });
            adView.loadAd(adRequest);

            // Loads a new rewarded video only from INVALID, so an ad that is loaded, showing or
            // already rewarded is not replaced.
            if (rewardedState == REWARDED_VIDEO_STATE_INVALID && userManager.shouldShowRewardedVideo()) {
                rewardedVideoAd.loadAd(getString(R.string.admob_main_rewarded_video), new AdRequest.Builder().build());
            }
        }
    }

    private void updateRewardedVideoButton() {
        // The button shows only when all three hold: the user is not VIP, an ad is LOADED, and
        // shouldShowRewardedVideo agrees; in every other case it is hidden.
        if (!userManager.isVip() && rewardedState == REWARDED_VIDEO_STATE_LOADED && userManager.shouldShowRewardedVideo()) {
            rewardedVideoButton.setVisibility(View.VISIBLE);

            // The tip overlay is built at most once while showtips is null, and only while
            // UserManager still allows it; pressing "got it" turns it off through
            // disableShowTipRewardedVideo.
            if (showtips == null && UserManager.showShowTipRewardedVideo()) {
                showtips = new ShowTipsBuilder(this)
                        .setTarget(rewardedVideoButton)
                        .setTitle(getString(R.string.rewarded_video_title))
                        .setDescription(getString(R.string.rewarded_video_description))
                        .setDelay(500)
                        .setBackgroundAlpha(180)
                        .setCloseButtonColor(getResources().getColor(R.color.primary))
                        .setCloseButtonTextColor(Color.WHITE)
                        .build();
                showtips.setCallback(new ShowTipsViewInterface() {
                    @Override
                    public void gotItClicked() {
                        UserManager.disableShowTipRewardedVideo();
                    }
                });
                showtips.show(this);
            }
        } else {
            rewardedVideoButton.setVisibility(View.GONE);
        }
    }

    private void showRewardedVideo() {
        // Also asks the SDK whether the ad is loaded, because rewardedState can say LOADED when
        // the SDK disagrees. Setting SHOW makes the reward request's success path defer to the
        // close callback.
        if (!userManager.isVip() && rewardedState == REWARDED_VIDEO_STATE_LOADED && userManager.shouldShowRewardedVideo() && rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
            rewardedState = REWARDED_VIDEO_STATE_SHOW;
        }
    }

    /**
     * Presents any reward detail stored in userManager and moves the state on; it runs from the ad
     * callbacks, the reward request and, for free users, updateVipUserView on every resume.
     */
    private void handleRewardedResult() {
        final RewardDetail detail = userManager.getRewardDetail();
        if (detail == null) {
            // No detail yet: the state follows whether the SDK still holds a loaded ad, so the
            // button can reappear for it or a later load is allowed.
            rewardedState = rewardedVideoAd.isLoaded() ? REWARDED_VIDEO_STATE_LOADED : REWARDED_VIDEO_STATE_INVALID;
            updateRewardedVideoButton();
        } else {
            // Free-MB rewards refresh the traffic meter and show the description; code rewards
            // offer to open PaymentActivity with the code; other types show nothing but are still
            // cleared below.
            if (detail.getType() == Constants.REWARDED_TYPE_FREE_MB) {
                // changed traffic
                updateTrafficCount(true);
                new AlertDialog.Builder(this)
                        .setMessage(detail.getDesc())
                        .setPositiveButton(R.string.button_ok, null)
                        .show();
            } else if (detail.getType() == Constants.REWARDED_TYPE_CODE) {
                // sale code
                new AlertDialog.Builder(this)
                        .setMessage(detail.getDesc())
                        .setNegativeButton(R.string.button_cancel, null)
                        .setPositiveButton(R.string.button_enter_code_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(MainActivity.this, PaymentActivity.class);
                                intent.setAction("show_dialog_enter_code");
                                // PaymentActivity receives the code under "tag_sale_code" together
                                // with the "show_dialog_enter_code" action.
                                intent.putExtra("tag_sale_code", detail.getCode());
                                startActivity(intent);
                            }
                        })
                        .show();
            }
            // REWARDED is neither LOADED nor INVALID, so the button stays hidden and requestAds
            // does not load another ad.
            rewardedState = REWARDED_VIDEO_STATE_REWARDED;
            // Clearing the detail makes later calls, such as the one from onResume, take the null
            // branch instead of presenting the same reward twice.
            userManager.setRewardDetail(null);
        }
    }

    /**
     * Builds a dialog from a custom layout whose two buttons dismiss it, one of them opening
     * PaymentActivity first; failures while dismissing are logged, not thrown.
     */
    private void showSuggestVIPPopup() {
        View view = getLayoutInflater().inflate(R.layout.dialog_suggest_buy_vip, null);

        TextView description = view.findViewById(R.id.vip_suggestion_description);
        description.setText(Html.fromHtml(getString(R.string.vip_suggestion_description)));
        // The dialog is created before the button listeners are attached so that both listeners
        // can capture it as a final local and dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setView(view)
                .create();

        Button buyVip = view.findViewById(R.id.vip_suggestion_buy_vip);
        Button noBuyVip = view.findViewById(R.id.vip_suggestion_no_buy_vip);
        buyVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyorupdateVip();
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    AppTracker.log(MainActivity.this, Log.getStackTraceString(e));
                }
            }
        });
        noBuyVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    AppTracker.log(MainActivity.this, Log.getStackTraceString(e));
                }
            }
        });
        dialog.show();
    }

    /**
     * Looks up the navigation fragment in the layout and hands it the drawer layout and toolbar;
     * it needs the toolbar already set as the support action bar.
     */
    void initDrawer() {
        drawer = (FragmentNavigationDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_fragment);
        drawer.setUp(
                R.id.navigation_fragment,
                (DrawerLayout) findViewById(R.id.drawer_layout), toolbar
        );
    }


    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // Example: a total scroll range of 200 and an offset of -180 give 0.9, which reaches
        // PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR and fades the buy button in; an offset of -100 gives
        // 0.5 and fades it out.
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(offset) / maxScroll;
        handleToolbarTitleVisibility(percentage);
    }

    /**
     * The visibility argument only chooses the fade direction; the view's visibility property is
     * never changed. Fill-after keeps the final alpha once the animation ends.
     */
    public static void startAlphaAnimation(View v, long duration, int visibility) {
        AlphaAnimation alphaAnimation = (visibility == View.VISIBLE)
                ? new AlphaAnimation(0f, 1f)
                : new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        v.startAnimation(alphaAnimation);
    }

    private static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.9f;
    private static final int ALPHA_ANIMATIONS_DURATION = 200;

    /**
     * Remembers the last state so that crossing the threshold starts one fade, rather than
     * restarting it on every offset callback.
     */
    private boolean mIsTheTitleVisible = false;

    private void handleToolbarTitleVisibility(float percentage) {
        if (percentage >= PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR) {
            if (!mIsTheTitleVisible) {
                startAlphaAnimation(buynowToolbar, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mIsTheTitleVisible = true;
            }
        } else {
            if (mIsTheTitleVisible) {
                startAlphaAnimation(buynowToolbar, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                mIsTheTitleVisible = false;
            }
        }
    }

    /**
     * Fetches the location list over HTTP under the id "list_location". The start callback shows
     * the loading state, success parses the JSON with Gson and hands it to loadDataSuccess, and
     * failure shows the retry state.
     */
    private void loadLocation() {
        AppTracker.log(this, "Load list Local Server");
        RequestStringGet.newRequest(Links.getLinkListLocation(), false, "list_location", new RequestListener() {
            @Override
            public void requestStart(String requestId) {
                loadDataStart();
            }

            @Override
            public void requestSuccess(String requestId, String responseMsg) {
                loadDataSuccess(new Gson().fromJson(responseMsg, LocationObject.class));
            }

            @Override
            public void requestFail(String requestId, VolleyError error) {
                loadDataFail(error.toString());
            }
        }).request();
    }

    /**
     * VIP users get the VIP panel with either the subscription text or the days left, and lose ads
     * and the reward button. Free users get the free panel and ads, and any pending reward is
     * presented. Both then refresh the traffic meter. The drawer's user view is refreshed first.
     */
    private void updateVipUserView() {
        AppTracker.log(this, "updateVipUserView");
        drawer.updateUserView();
        if (userManager.isVip()) {
            findViewById(R.id.main_userfree_detail).setVisibility(View.GONE);
            findViewById(R.id.main_uservip_detail).setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            rewardedVideoButton.setVisibility(View.GONE);
            buynowToolbar.setText(R.string.vpn_change_plan_vip);
            if (userManager.getVipType() == UserManager.USER_VIP_SUBSCRIPTION) {
                userVipDetailTextView.setText(R.string.vip_user_detail_subscription);
            } else {
                userVipDetailTextView.setText(getString(R.string.vip_user_detail, TimerUtil.daysLeft(userManager)));
            }
        } else {
            findViewById(R.id.main_userfree_detail).setVisibility(View.VISIBLE);
            findViewById(R.id.main_uservip_detail).setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            handleRewardedResult();
        }
        updateTrafficCount(true);
    }

    /**
     * Runs on every resume: VIP users only get the VIP panel, while free users get a fresh traffic
     * count.
     */
    private void getTotalTraffic() {
        UserManager userManager = VPNApplication.getInstance().getUserManager();
        if (userManager.isVip()) {
            findViewById(R.id.main_userfree_detail).setVisibility(View.GONE);
            findViewById(R.id.main_uservip_detail).setVisibility(View.VISIBLE);
        } else {
            updateTrafficCount(true);
        }
    }

    /**
     * Leaves the views as they are for VIP users. For free users it shows the remaining allowance
     * in whole units of TrafficCount.MEGABYTE_TO_BYTE and sets the arc to a tenth of it.
     */
    private void updateTrafficCount(boolean needAnimation) {
        UserManager userManager = VPNApplication.getInstance().getUserManager();
        long socketTraffic = TrafficCount.getTraffic();
        if (!userManager.isVip()) {
            // Integer division truncates: if the remaining bytes equal 2.5 times MEGABYTE_TO_BYTE,
            // the result is 2. Once usage passes the maximum, the value goes negative, and the
            // text then shows "0".
            long socketTrafficLeft = (userManager.getMaxFreeTraffic() - socketTraffic) / TrafficCount.MEGABYTE_TO_BYTE;
            if (socketTrafficLeft <= 0) {
                totalTraffic.setText("0");
            } else {
                totalTraffic.setText(getString(R.string.my_main_activity_total_traffic, socketTrafficLeft));
            }

            if (needAnimation) {

                // Example: 250 remaining gives progress 25; a negative remainder is passed on
                // unchanged as a negative progress.
                totalTrafficSeekbar.setProgress((int) (socketTrafficLeft / 10));
            } else {
                totalTrafficSeekbar.setProgress((int) (socketTrafficLeft / 10));
            }
        }
    }

    /**
     * Shows the loading text and icon and disables connect until loadDataSuccess or loadDataFail
     * settles the state.
     */
    private void loadDataStart() {
        AppTracker.log(this, "fetch list Server");
        currentVPN.setText(R.string.my_main_activity_config_loading);
        currentVPNFlag.setImageResource(R.drawable.ic_file_download_white_24dp);
        connect.setEnabled(false);
    }

    /**
     * Accepts the data only when the error field equals REQUEST_SUCCESS and the first group holds
     * a non-empty list. Any exception on this path, such as a missing first group, is reported as
     * the "exception" failure.
     */
    private void loadDataSuccess(LocationObject locationobject) {
        AppTracker.log(this, "load list Server Success!");

        if (locationobject != null && locationobject.getError() == Constants.REQUEST_SUCCESS) {
            try {
                final ArrayList<LocationDetail> list = locationobject.getData().get(0).getData();
                if (list == null || list.size() == 0) {
                    loadDataFail("empty");
                    return;
                }
                // Stored in VpnStatus so that onCreate, the change-location button and the
                // shortcut handler can reuse it without fetching again.
                VpnStatus.setLocation(locationobject);
                // A location is chosen only when none is set, so a later reload keeps the user's
                // current choice.
                if (currentLocation == null) {
                    int index = 0;

                    String currentVPNName = VPNApplication.getInstance().getUserManager().getLastConnectedLocation();
                    // The last entry whose short code matches the last connected location wins,
                    // and with no match the index stays 0. With [US, DE, JP] and "DE" saved, the
                    // pick is index 1; with "FR" saved, it is US.
                    for (int i = 0; i < list.size(); i++) {
                        LocationDetail detail = list.get(i);
                        if (detail.getCountryShort().equals(currentVPNName)) {
                            index = i;
                        }
                    }
                    currentLocation = list.get(index);

                    // auto connect VPN

                    SharedPreferences settings = VPNApplication.getInstance().getPreferences();
                    // Because && binds tighter than ||, this connects when a last location is
                    // saved and connect_when_app_start is on, or when connect_when_boot_completed
                    // is on, or when the intent carries DIRECT_AUTO_CONNECT as true.
                    if (!StringUtils.isEmpty(currentVPNName) && settings.getBoolean("connect_when_app_start", false)
                            || settings.getBoolean("connect_when_boot_completed", false) ||
                            getIntent().getBooleanExtra(DIRECT_AUTO_CONNECT, false)) {
                        connectVPN(currentLocation);
                    }
                }
                connect.setEnabled(true);
                currentVPN.setText(Html.fromHtml(getString(R.string.vpn_title, currentLocation.getCountryLong())));
                currentVPNFlag.setImageResource(ResourceUtil.getFlagFromCountryShort(this, currentLocation.getCountryShort()));
                // Tapping the header opens the picker over this same list, replacing the retry
                // handler that loadDataFail may have set.
                currentVPN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSelectionLocation(list);
                    }
                });
            } catch (Exception e) {
                AppTracker.log(this, Log.getStackTraceString(e));
                loadDataFail("exception");
            }
        } else {
            loadDataFail("fail");
        }
    }

    // handle result from shortcut
    public void showConnectDetailFromShortcut(String country) {
        // Reads the list cached in VpnStatus; with no cache or an empty list it returns without
        // changes. Like loadDataSuccess, the last match wins and no match falls back to the first
        // entry. It only updates the selection and header and does not connect.
        ArrayList<LocationDetail> listLocation = null;
        try {
            listLocation = VpnStatus.getLocationObject().getData().get(0).getData();
        } catch (Exception e) {
            AppTracker.error(this, Log.getStackTraceString(e));
        }
        if (listLocation == null || listLocation.size() == 0) {
            return;
        }
        int index = 0;
        for (int i = 0; i < listLocation.size(); i++) {
            LocationDetail detail = listLocation.get(i);
            if (detail.getCountryShort().equals(country)) {
                index = i;
            }
        }
        currentLocation = listLocation.get(index);
        currentVPN.setText(Html.fromHtml(getString(R.string.vpn_title, currentLocation.getCountryLong())));
        currentVPNFlag.setImageResource(ResourceUtil.getFlagFromCountryShort(this, currentLocation.getCountryShort()));
    }

    /**
     * Reads the list from the VpnStatus cache before opening the picker; a missing cache ends in a
     * logged exception and no dialog.
     */
    public void showSelectionLocation() {
        try {
            final ArrayList<LocationDetail> list = VpnStatus.getLocationObject().getData().get(0).getData();
            showSelectionLocation(list);
        } catch (Exception e) {
            AppTracker.error(this, e);
        }
    }

    private void showSelectionLocation(final ArrayList<LocationDetail> list) {
        if (list != null) {
            // The long names feed the header text, while the adapter shows the same list, so one
            // index picks both the label and the LocationDetail.
            final String[] data = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                data[i] = list.get(i).getCountryLong();
            }
            new AlertDialog.Builder(this)
                    .setAdapter(new ListServerAdapter(this, list), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            currentVPN.setText(Html.fromHtml(getString(R.string.vpn_title, data[which])));
                            currentVPNFlag.setImageResource(ResourceUtil.getFlagFromCountryShort(MainActivity.this, list.get(which).getCountryShort()));
                            currentLocation = list.get(which);
                            // Reconnects to the new pick at once only while a VPN is active;
                            // otherwise the choice waits for the connect button.
                            if (VpnStatus.isVPNActive()) {
                                connectVPN(currentLocation);
                            }
                        }
                    }).show();
        }
    }

    /**
     * Turns the header into a retry control that calls loadLocation again, and keeps connect
     * disabled until a later load succeeds.
     */
    private void loadDataFail(String error) {
        AppTracker.log(this, "loadDataFail:" + error);
        currentVPN.setText(R.string.my_main_activity_config_loadfail);
        currentVPN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLocation();
            }
        });
        currentVPNFlag.setImageResource(R.drawable.ic_refresh_white_24dp);
        connect.setEnabled(false);
    }

    private void showListAppsByVPN() {
        // A null item from the adapter opens SettingsAllowedApps for a PICK_APP result, and the
        // picked app is added in onActivityResult; a real app opens its detail dialog.
        listAppAdapter = new ListAppAdapter(this, ApplicationHelper.getListApp(this));
        listAppAdapter.setListener(new ListAppAdapter.OnItemEvent() {
            @Override
            public void onClick(View view, int position) {
                // click list app
                final ApplicationObject app = listAppAdapter.getItem(position);
                if (app == null) {
                    Intent intent = new Intent(MainActivity.this, SettingsAllowedApps.class);
                    startActivityForResult(intent, PICK_APP);
                } else {
                    AppDetailDialog dialog = AppDetailDialog.newInstance(app);
                    dialog.show(getSupportFragmentManager(), null);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        });
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, APP_COLUMN);
        listAppRecyclerView.setLayoutManager(gridLayoutManager);
        listAppRecyclerView.setAdapter(listAppAdapter);
    }

    @Override
    public void onClick(View v) {
        // The drawer is closed first for every click, including ids that match no case below.
        drawer.closeDrawer();
        switch (v.getId()) {
            case R.id.main_notification_layout:
                Intent intent = new Intent(this, NotificationActivity.class);
                startActivity(intent);
                break;
            case R.id.main_rewarded_video_layout:
                showRewardedVideo();
                break;
            case R.id.main_vpn_buy_vip:
            case R.id.main_upgrade_vip:
            case R.id.buy_vip_toolbar:
                AppTracker.trackerButton(this, "BuyVip");
                buyorupdateVip();
                break;
            case R.id.main_vpn_connect:
                AppTracker.trackerButton(this, "MainConnect");
                AppTracker.log(this, "Connect click!");
                // Connect does nothing while no location has been chosen, for example after a
                // failed list load.
                if (currentLocation != null) {
                    connectVPN(currentLocation);
                }
                break;
            case R.id.main_vpn_disconnect:
                AppTracker.trackerButton(this, "MainDisconnect");
                disconnectDialog.showDisconnectDialog();
                break;
            case R.id.main_detail_change_location:
                AppTracker.trackerButton(this, "ChangeLocation");
                try {
                    // On success the method returns after opening the picker; if the cached list
                    // cannot be read, the error is only logged.
                    final ArrayList<LocationDetail> list = VpnStatus.getLocationObject().getData().get(0).getData();
                    showSelectionLocation(list);
                    return;
                } catch (Exception e) {
                    AppTracker.log(this, Log.getStackTraceString(e));
                }
                break;
        }
    }

    public void buyorupdateVip() {
        Intent intent = new Intent(this, PaymentActivity.class);
        startActivity(intent);
    }

    public void connectVPN(LocationDetail locationDetail) {
        // Free users whose counted traffic has reached the maximum go to PaymentActivity instead;
        // for example, with a 500 MB limit and 500 MB used, connecting opens payment.
        if (TrafficCount.getTraffic() >= userManager.getMaxFreeTraffic() && !userManager.isVip()) {
            buyorupdateVip();
            AppTracker.trackerStatus(this, "BuyVipToConnect");
        } else {
            // ConnectVPN gets both country codes and is started for a CHANGE_LOCAL result.
            Intent intent = new Intent(this, ConnectVPN.class);
            intent.putExtra("countryShort", locationDetail.getCountryShort());
            intent.putExtra("countryLong", locationDetail.getCountryLong());
            intent.setAction(Intent.ACTION_MAIN);
            startActivityForResult(intent, CHANGE_LOCAL);

        }
    }

    @Override
    protected void onResume() {
        AppTracker.log(this, "onResume");
        // The rewarded ad is resumed and paused together with the activity; its destroy call in
        // onDestroy ends that pairing.
        rewardedVideoAd.resume(this);
        super.onResume();

        // While the inherited sign-in or user fetch is running, this refresh is skipped; the
        // completion and failure callbacks below call updateVipUserView instead.
        if(!isUserAuthenticating && !isFetchingUserData) {
            updateVipUserView();
        }

        // These three registrations are removed in onPause, so VpnStatus callbacks reach the
        // activity only while it is in the foreground.
        VpnStatus.addByteCountListener(this);
        VpnStatus.addLogListener(this);
        VpnStatus.addStateListener(this);

        getTotalTraffic();

        int totalUnReadNotification = userManager.getTotalUnReadNotifications();
        // The badge is hidden at zero and otherwise shows the unread count.
        if (totalUnReadNotification == 0) {
            numberNewNotifications.setVisibility(View.GONE);
        } else {
            numberNewNotifications.setVisibility(View.VISIBLE);
            numberNewNotifications.setText(String.valueOf(totalUnReadNotification));
        }
    }

    @Override
    protected void onPause() {
        rewardedVideoAd.pause(this);
        super.onPause();
        VpnStatus.removeByteCountListener(this);
        VpnStatus.removeLogListener(this);
        VpnStatus.removeStateListener(this);
    }

    @Override
    protected void onDestroy() {
        rewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                updateTrafficCount(false);
            }
        });
    }

    @Override
    public void newLog(LogItem logItem) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppTracker.log(this, "onActivityResult - requestCode : " + requestCode + ", resultCode : " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // A missing "id" extra reads as 0; if no app matches, nothing is added to the grid.
        if (requestCode == PICK_APP && resultCode == RESULT_OK) {
            long appId = data.getLongExtra("id", 0);
            final ApplicationObject applicationObject = ApplicationHelper.getApp(this, appId);
            if (applicationObject != null) {
                listAppAdapter.addItem(applicationObject);
            }
        } else if (requestCode == CHANGE_LOCAL && resultCode == RESULT_OK) {
            // After ConnectVPN reports success, the picker opens again from the cached list.
            showSelectionLocation();
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are taken in order: an open tip overlay is removed, then an open disconnect
        // dialog is dismissed, then free users see the exit interstitial if it is loaded, and only
        // otherwise does the activity close.
        if (showtips != null && showtips.getParent() != null) {
            try {
                // Dismissing the overlay with back also turns the tip off for good, the same as
                // pressing "got it".
                UserManager.disableShowTipRewardedVideo();
                showtips.setVisibility(View.GONE);
                ((ViewGroup)getWindow().getDecorView()).removeView(showtips);
                showtips = null;
            } catch (Exception e) {
                AppTracker.error(this, e);
            }
        } else if (disconnectDialog.isDialogShowing()) {
            disconnectDialog.dismissDisconnectDialog();
        } else if(!userManager.isVip()){
            if (exitInterstitialAd.isLoaded()) {
                AppTracker.trackerButton(this, "ShowInterstitialEnd");
                // The activity is not closed here; the interstitial's onAdClosed listener finishes
                // it through showProgressExitApp.
                exitInterstitialAd.show();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    void showProgressExitApp() {
        // Shows a leaving message and finishes the activity 1500 ms later, on the main thread's
        // Handler.
        final ProgressDialog dialog = new ProgressDialog(this, R.style.AppTheme_Dialog);
        dialog.setMessage(getString(R.string.message_leaving_app));
        dialog.show();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                finish();
            }
        }, 1500);
    }

    @Override
    public void updateState(final String state, String logmessage, int localizedResId, final VpnStatus.ConnectionStatus level) {
        // Posted to the UI thread, since the views may be changed only there whichever thread
        // VpnStatus calls from.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When connected, the disconnect button shows and the header, text and map marker
                // follow the connected location.
                if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                    connect.setVisibility(View.GONE);
                    disconnect.setVisibility(View.VISIBLE);

                    LocationDetail mCurrentLocation = VpnStatus.getCurrentVPNConnected(MainActivity.this);
                    // The location VpnStatus reports as connected is preferred over the user's
                    // selection; if neither exists, only a log entry is written.
                    if (currentLocation != null || mCurrentLocation != null) {
                        if (mCurrentLocation != null) {
                            currentLocation = mCurrentLocation;
                        }
                        location.setText(currentLocation.getCountryLong());
                        destinationTitle.setText(R.string.main_vpn_connected);
                        // find location on map
                        final VirtualLocation virtualLocation = VPNApplication.getLocation(currentLocation.getCountryShort());
                        // VirtualLocation supplies both the map image index and the marker's x and
                        // y for the country.
                        int mapResouceId = ResourceUtil.getMapFromLocationIndex(MainActivity.this, virtualLocation.getMapindex());
                        mapImageView.setImageResource(mapResouceId);
                        AppTracker.log(MainActivity.this, "update location Country : ");
                        ViewTreeObserver vto = mapImageView.getViewTreeObserver();
                        // Placement waits for a pre-draw pass so that mapImageView has its
                        // measured size; the listener removes itself first so it runs once per
                        // update.
                        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                mapImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                                int width = getResources().getDimensionPixelOffset(R.dimen.item_country_location_width);
                                int height = getResources().getDimensionPixelOffset(R.dimen.item_country_location_height);
                                // x and y are scaled from an 800 by 400 grid to the image.
                                // Example: a 1600 by 800 px map, x 400, y 200 and a 40 by 60
                                // marker give left 780 and top 340, centring the marker over the
                                // point with its bottom edge on it.
                                int left = mapImageView.getWidth() * (virtualLocation.getX()) / 800 - width / 2;
                                int top = mapImageView.getHeight() * (virtualLocation.getY()) / 400 - height;
                                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                                layoutParams.setMargins(left, top, 0, 0);
                                locationImageView.setLayoutParams(layoutParams);
                                locationImageView.setVisibility(View.VISIBLE);
                                return true;
                            }
                        });
                    } else {
                        AppTracker.log(this, "Fail to get current Connection VPN, or current was exist data in Layout");
                    }
                } else {
                    connect.setVisibility(View.VISIBLE);
                    disconnect.setVisibility(View.GONE);
                    // Disconnected or unknown levels reset the location text; the connecting
                    // levels below show disconnect instead of connect.
                    if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED || level == VpnStatus.ConnectionStatus.UNKNOWN_LEVEL) {
                        location.setText(R.string.main_detail_localtion_not_detected);
                    } else if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET ||
                            level == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED) {
                        connect.setVisibility(View.GONE);
                        disconnect.setVisibility(View.VISIBLE);
                    }
                    destinationTitle.setText(R.string.main_vpn_connect_destination);

                    // For every level except connected, the plain map comes back and the marker is
                    // hidden.
                    mapImageView.setImageResource(R.drawable.background_wm_0);
                    locationImageView.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    public void googleSignInCompleted(String tokenID) {
        AppTracker.log(this, "googleSignInCompleted");
        requestUserData(userManager.getUserIdToken(), null, null);
    }

    @Override
    public void onFetchUserDataCompleted() {
        AppTracker.log(this, "onFetchUserDataCompleted");
        // Refreshes the VIP views that onResume skipped while the fetch was running.
        updateVipUserView();
    }

    @Override
    public void onAuthenticationFail(String error) {
        AppTracker.log(this, "onAuthenticationFail : " + error);
        // The views are refreshed even on failure, using whatever user state is stored.
        updateVipUserView();
    }

    @Override
    public void onFetchUserDataFailed(String error) {
        AppTracker.log(this, "onFetchUserDataFailed : " + error);
        try {
            // The error dialog is shown only while the activity is not finishing. Retry requests
            // the user data again and exit finishes the activity; an exception while showing the
            // dialog is logged.
            if (!isFinishing()) {
                new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                        .setMessage(error)
                        .setPositiveButton(R.string.button_try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestUserData(userManager.getUserIdToken(), null, null);
                            }
                        })
                        .setNegativeButton(R.string.button_exit_app, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.finish();
                            }
                        })
                        .show();
            }
        } catch (Exception e) {
            AppTracker.error(this, e);
        }
    }

    @Override
    public void onUserDataCleared() {
        AppTracker.log(this, "onClearAuthenticationUser");
        // Clearing the user data also refreshes the VIP views, so the screen falls back to
        // whatever state userManager now reports.
        updateVipUserView();
    }
}
