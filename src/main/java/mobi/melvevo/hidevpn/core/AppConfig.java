/*
 * Wraps FirebaseRemoteConfig for the app. The constructor turns developer mode off, registers the
 * remote_config_defaults XML as defaults, and also parses that XML itself to keep the bundled
 * domain_api value as a local domain. fetchConfig clears the fetched flag and starts a fetch tied
 * to an activity. When the fetch completes, successfully or not, the flag is set and every
 * registered listener is called, but fetched values are activated only on success. Listeners are
 * stored by tag, and one registered after a completed fetch is called at once.
 */
package mobi.melvevo.hidevpn.core;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.util.Constants;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppConfig {

    private static final String TAG = "AppConfig";

    public static class Name {
        public static final String DOMAIN_API = "domain_api";
    }

    /**
     * False from construction, and from the start of each fetch until its completion callback
     * runs.
     */
    private boolean isFetchedConfig = false;

    public FirebaseRemoteConfig mFirebaseRemoteConfig;
    private Map<String, OnCompletedListener> listOnCompletedListener = new HashMap<>();
    private String localDomain;

    public AppConfig(@NonNull Context context) {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        HashMap<String, String> config = getMapConfigs(context);
        // Null when the XML has no domain_api entry; getLocalDomain turns that into an empty
        // string.
        localDomain = config.get(Name.DOMAIN_API);
    }

    public String getLocalDomain() {
        return localDomain == null ? "" : localDomain;
    }

    /**
     * Pull-parser walk: the latest text is copied into key or value when those tags close, and
     * each closing entry tag stores the current pair. Errors are printed and the partial map is
     * returned.
     */
    private HashMap<String, String> getMapConfigs(Context context) {
        HashMap<String, String> map = new HashMap<>();
        XmlPullParser parser = context.getResources().getXml(R.xml.remote_config_defaults);
        String value = "", key = "", tagname;
        String text = "";
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tagname = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("entry")) {
                            map.put(key, value);
                        } else if (tagname.equalsIgnoreCase("key")) {
                            key = text;
                        } else if (tagname.equalsIgnoreCase("value")) {
                            value = text;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * A tag already in the map has its listener replaced. If a fetch has already completed, the
     * new listener is called immediately, so it is notified even though it missed the completion
     * broadcast.
     */
    public void registerOnCompletedListener(String tag, OnCompletedListener onCompletedListener) {
        listOnCompletedListener.put(tag, onCompletedListener);
        if (isFetchedConfig())
            onCompletedListener.onCompleted();
    }

    public void unregisterOnCompletedListener(String tag) {
        listOnCompletedListener.remove(tag);
    }

    public void fetchConfig(Activity activity) {
        long cacheExpiration = Constants.REMOTE_CONFIG_TIMEOUT;
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = Constants.REMOTE_CONFIG_TIMEOUT;
        }

        isFetchedConfig = false;

        // The activity-scoped listener is removed when the activity stops, so a fetch finishing
        // after that notifies nobody and leaves isFetchedConfig false.
        mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    AppTracker.log(TAG, "load App Config success : " + mFirebaseRemoteConfig.getLong("test_api"));
                    isFetchedConfig = true;
                    mFirebaseRemoteConfig.activateFetched();
                    for (OnCompletedListener listener : listOnCompletedListener.values()) {
                        listener.onCompleted();
                    }
                } else {
                    AppTracker.log(TAG, "load App Config failed!!!!!!!!!!");
                    // A failed fetch still counts as fetched, so waiting listeners proceed;
                    // getDomain then keeps returning the previously active or default value.
                    isFetchedConfig = true;
                    for (OnCompletedListener listener : listOnCompletedListener.values()) {
                        listener.onCompleted();
                    }
                }
            }
        });
    }

    public boolean isFetchedConfig() {
        return isFetchedConfig;
    }

    /**
     * Returns the active remote value, or the XML default if nothing has been activated.
     */
    public String getDomain() {
        return mFirebaseRemoteConfig.getString(Name.DOMAIN_API);
    }

    public interface OnCompletedListener {
        public void onCompleted();
    }
}
