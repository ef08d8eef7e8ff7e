/*
 * Navigation-drawer fragment hosted only by MainActivity: it casts the host and calls that
 * activity's sign-in, sign-out, location and VIP methods. onCreateView binds the views and makes
 * this fragment the click handler for every drawer entry. The host must call setUp before the
 * drawer can be opened or closed, since it supplies the DrawerLayout. Sign-in state is shown by
 * switching between a loading view and a user layout, and updateUserView redraws it from the
 * activity's UserManager.
 */
package mobi.melvevo.hidevpn.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.blinkt.openvpn.core.VPNApplication;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.dialog.DialogFeedback;
import mobi.melvevo.hidevpn.notification.NotificationActivity;
import mobi.melvevo.hidevpn.payment.InviteFriendActivity;
import mobi.melvevo.hidevpn.setting.FAQActivity;
import mobi.melvevo.hidevpn.setting.SettingsActivity;
import mobi.melvevo.hidevpn.util.FacebookUtil;

public class FragmentNavigationDrawer extends Fragment implements View.OnClickListener {

	@BindView(R.id.drawer_user_layout)
	View userLayout;
	@BindView(R.id.drawer_user_loading)
	View userLoading;
	@BindView(R.id.drawer_notification)
	View userNotification;
	@BindView(R.id.drawer_notification_count)
	TextView userNotificationCount;
	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private MainActivity activity;
	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private View mFragmentContainerView;

	private SharedPreferences preferences;
	private Switch autoConnectSwitch;

	private View buttonLogin;
	private View buttonLogout;

	private View userDetailLayout;
	private TextView userName;
	private TextView userEmail;
	private ImageView userAvatar;

	/**
	 * Request code under which the share chooser's result returns to this fragment.
	 */
	private int REQUESTCODE_INVITE_FRIEND = 65;

	public FragmentNavigationDrawer() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Taken on every view creation so it always points to the current host activity.
		activity = (MainActivity) getActivity();
		preferences = VPNApplication.getInstance().getPreferences();
		View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

		// Binding must come before the listener below, because it fills userNotification and the
		// other annotated fields.
		ButterKnife.bind(this, view);
		userNotification.setOnClickListener(this);

		view.findViewById(R.id.drawer_server).setOnClickListener(this);
		view.findViewById(R.id.drawer_buy_vip).setOnClickListener(this);
		view.findViewById(R.id.drawer_free_vip).setOnClickListener(this);
		view.findViewById(R.id.drawer_improve).setOnClickListener(this);
		view.findViewById(R.id.drawer_rate_us).setOnClickListener(this);
		view.findViewById(R.id.drawer_like_us).setOnClickListener(this);
		view.findViewById(R.id.drawer_setting).setOnClickListener(this);
		view.findViewById(R.id.drawer_faq).setOnClickListener(this);

		userDetailLayout = view.findViewById(R.id.drawer_user_detail_layout);
		userName = view.findViewById(R.id.drawer_user_name);
		userEmail = view.findViewById(R.id.drawer_user_email);
		userAvatar = view.findViewById(R.id.drawer_user_avatar);
		buttonLogin = view.findViewById(R.id.drawer_login_button);
		buttonLogin.setOnClickListener(this);
		buttonLogout = view.findViewById(R.id.drawer_logout);
		buttonLogout.setOnClickListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		int unreadNotificationsCount = activity.userManager.getTotalUnReadNotifications();
		// The badge hides when there are no unread notifications; a count of 3 shows the text "3".
		if (unreadNotificationsCount == 0) {
			userNotificationCount.setVisibility(View.GONE);
		} else {
			userNotificationCount.setVisibility(View.VISIBLE);
			userNotificationCount.setText(String.valueOf(unreadNotificationsCount));
		}
	}

	/**
	 * The user block stays hidden behind the spinner until finishLoadingUserView or updateUserView
	 * is called.
	 */
	public void startLoadingUserView() {
		userLayout.setVisibility(View.GONE);
		userLoading.setVisibility(View.VISIBLE);
	}

	public void finishLoadingUserView() {
		userLayout.setVisibility(View.VISIBLE);
		userLoading.setVisibility(View.GONE);
	}

	public void updateUserView() {
		// Calls finishLoadingUserView first so a redraw also ends any loading state started by the
		// login button.
		finishLoadingUserView();
		if (activity.userManager.isLogin()) {
			userDetailLayout.setVisibility(View.VISIBLE);
			buttonLogin.setVisibility(View.GONE);
			buttonLogout.setVisibility(View.VISIBLE);
			userName.setText(activity.userManager.getUserName());
			userEmail.setText(activity.userManager.getUserEmail());
		} else {
			userDetailLayout.setVisibility(View.GONE);
			buttonLogin.setVisibility(View.VISIBLE);
			buttonLogout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Package name used to build the store link for "rate us".
		String packageName = this.getActivity().getApplicationContext().getPackageName();

		switch (v.getId()) {
			case R.id.drawer_login_button:
				AppTracker.trackerButton(activity, "DrawerLogin");
				activity.signInGoogle();
				// The spinner appears after sign-in starts and stays until the host calls
				// updateUserView or finishLoadingUserView.
				startLoadingUserView();
				break;
			case R.id.drawer_notification:
				startActivity(new Intent(activity, NotificationActivity.class));
				closeDrawer();
				break;
			case R.id.drawer_server:
				activity.showSelectionLocation();
				closeDrawer();
				break;
			case R.id.drawer_buy_vip:
				AppTracker.trackerButton(activity, "BuyVip");
				activity.buyorupdateVip();
				closeDrawer();
				break;
			case R.id.drawer_free_vip: {
				AppTracker.trackerButton(activity, "DrawerFreevip");
				Intent intent = new Intent(activity, InviteFriendActivity.class);
				activity.startActivity(intent);
				closeDrawer();
			}
			// The break is outside the braces but still ends this case, so control does not fall
			// into drawer_improve.
			break;
			case R.id.drawer_improve:
				AppTracker.trackerButton(activity, "DrawerImprove");
				new DialogFeedback().show(activity.getSupportFragmentManager(), null);
				closeDrawer();
				break;
			case R.id.drawer_rate_us:
				// A device with no app store has nothing that opens the link.
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				} catch (ActivityNotFoundException e) {
					AppTracker.log(this, Log.getStackTraceString(e));
				}
				closeDrawer();
				break;
			case R.id.drawer_like_us:
				startFacebookPage();
				closeDrawer();
				break;
			case R.id.drawer_setting: {
				Intent intent = new Intent(activity, SettingsActivity.class);
				startActivity(intent);
				closeDrawer();
				break;
			}
			case R.id.drawer_faq: {
				Intent intent = new Intent(activity, FAQActivity.class);
				activity.startActivity(intent);
				closeDrawer();
				break;
			}
			case R.id.drawer_logout:
				AppTracker.trackerButton(activity, "DrawerLogout");
				// Logout leaves the drawer open so the switch back to the login button can be
				// seen.
				activity.signOutGoogle();
				break;
		}
	}

	private void startFacebookPage() {
		try {
			Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
			String facebookUrl = FacebookUtil.getFacebookPageURL(activity);
			facebookIntent.setData(Uri.parse(facebookUrl));
			startActivity(facebookIntent);
		} catch (Exception e) {
			AppTracker.log(this, Log.getStackTraceString(e));
		}
	}

	private void getMoreStorage(String packageName) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + packageName);
		sendIntent.setType("text/plain");
		startActivityForResult(sendIntent, REQUESTCODE_INVITE_FRIEND);
	}


	public boolean isDrawerOpen() {
		// The null check allows calls before setUp, returning false instead of throwing.
		return drawerLayout != null && drawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void openDrawer() {
		// Both openDrawer and closeDrawer need setUp to have run first; otherwise drawerLayout is
		// null.
		drawerLayout.openDrawer(mFragmentContainerView);
	}

	public void closeDrawer() {
		drawerLayout.closeDrawer(mFragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */

	public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);

		this.drawerLayout = drawerLayout;

		// The same string resource serves as the open and close accessibility labels. The empty
		// overrides mean opening or closing the drawer triggers nothing extra here.
		drawerToggle = new ActionBarDrawerToggle(activity, this.drawerLayout,
				toolbar, R.string.app, R.string.app) {
			@Override
			public void onDrawerClosed(View drawerView) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}
		};
		this.drawerLayout.addDrawerListener(drawerToggle);
		// syncState makes the toolbar's drawer indicator match the drawer's current open or closed
		// state.
		drawerToggle.syncState();
	}
}
