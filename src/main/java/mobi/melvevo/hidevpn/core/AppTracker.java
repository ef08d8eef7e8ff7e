/*
 * Wraps Android logging and Firebase Analytics behind static helpers. The log and error methods
 * build a tag from the prefix plus the caller's simple class name and write to Logcat only when
 * hasDebug is true; because it is a constant false, they never write anything. The tracker methods
 * send screen views and SELECT_CONTENT events to the application's shared FirebaseAnalytics
 * instance. Failures inside the tracker methods are caught and passed to log or error, so
 * analytics problems never reach the caller.
 */
package mobi.melvevo.hidevpn.core;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.blinkt.openvpn.core.VPNApplication;

public class AppTracker {

	/**
	 * Compile-time switch for every log and error call; while false, no Logcat output is produced.
	 */
	private static final boolean hasDebug = false;
	private static final String TAG_PREFIX = "VpnLog ";

	// only log if hasDebug
	public static void log(Object objectPos, String log) {
		String tag = TAG_PREFIX;
		// A MainActivity caller gives the tag "VpnLog MainActivity"; a null object leaves just
		// "VpnLog ".
		if (objectPos != null) tag += objectPos.getClass().getSimpleName();
		log(tag, log);
	}

	public static void log(String tag, String log) {
		if (hasDebug) Log.d(tag, log);
	}

	public static void error(String tag, String error) {
		if (hasDebug) Log.e(tag, error);
	}

	public static void error(Object object, String error) {
		String tag = TAG_PREFIX;
		if (object != null) tag += object.getClass().getSimpleName();

		error(tag, error);
	}

	public static void error(Object object, Exception e) {
		String tag = TAG_PREFIX;
		if (object != null) tag += object.getClass().getSimpleName();

		// The whole stack trace is sent as one message, so the trace lines stay together under a
		// single tag.
		error(tag, Log.getStackTraceString(e));
	}

	public static void trackerScreen(final Activity activity) {
		// The activity's simple class name becomes the screen name; a null activity throws here,
		// before the guarded call.
		trackerScreen(activity, activity.getClass().getSimpleName());
	}

	/**
	 * report the current screen to analytics under the given name
	 *
	 * @param activity
	 * @param screenname
	 */
	public static void trackerScreen(final Activity activity, String screenname) {
		FirebaseAnalytics mTracker = VPNApplication.getInstance().getDefaultTracker();

		try {
			mTracker.setCurrentScreen(activity, screenname, null);
		} catch (Exception e) {
			// Analytics failures are reported only through error, so with logging off they are
			// silent.
			error(TAG_PREFIX, Log.getStackTraceString(e));
		}
	}

	public static void trackerButton(final Activity activity, String name) {
		try {
			String activityName = activity.getClass().getSimpleName();
			// The "BT" prefix marks button events, so a name of "Login" is sent as "BTLogin" with
			// the activity's class name as the item id; any exception, including a null activity,
			// is ignored.
			trackerButton(activityName, "BT" + name);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Button and status events share the SELECT_CONTENT event and differ only in CONTENT_TYPE
	 * ("button" or "status").
	 */
	public static void trackerButton(final String id, String name) {
		FirebaseAnalytics mTracker = VPNApplication.getInstance().getDefaultTracker();
		try {
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
			mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
		} catch (Exception e) {
			log(TAG_PREFIX, Log.getStackTraceString(e));
		}
	}

	public static void trackerStatus(Object object, String name) {
		try {
			String activityName = object.getClass().getSimpleName();
			// The "ST" prefix separates status names from button names, so "Connected" is sent as
			// "STConnected".
			trackerStatus(activityName, "ST" + name);
		} catch (Exception e) {
			error(TAG_PREFIX, Log.getStackTraceString(e));
		}
	}

	public static void trackerStatus(final String id, String name) {
		FirebaseAnalytics mTracker = VPNApplication.getInstance().getDefaultTracker();
		try {
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "status");
			mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
		} catch (Exception e) {
			log(TAG_PREFIX, Log.getStackTraceString(e));
		}
	}

	public static void trackerConnect(Activity activity, String countryLong, long minisecond, String connectType) {
		VPNApplication.getInstance().getDefaultTracker();
	}
}
