/*
 * Application subclass that publishes itself through a static instance in onCreate and then sets
 * up the app-wide pieces: the database, PRNGFixes, Mobile Ads with the app id from resources, the
 * Facebook hash key call, VpnStatus's log cache in the cache directory, and a pass over the
 * remote-config defaults XML. Other components reach it through getInstance for a lazily created
 * Volley request queue and image loader, default shared preferences, a UserManager and a
 * FirebaseAnalytics instance. The static helpers getUUID, getAppPackageName and getAppVersionCode
 * go through getInstance, so they only work after onCreate has run; before that the instance is
 * null.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.HashMap;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.core.AppTracker;
import mobi.melvevo.hidevpn.database.ApplicationDatabase;
import mobi.melvevo.hidevpn.database.VirtualLocation;
import mobi.melvevo.hidevpn.user.UserManager;
import mobi.melvevo.hidevpn.util.FacebookUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VPNApplication extends MultiDexApplication {

    private static final String TAG = "VPNApplication";

    private static VPNApplication mInstance;
    private SharedPreferences preferences;
    private ApplicationDatabase database;
    private UserManager userManager;
    private ImageLoader mImageLoader;
    private RequestQueue mRequestQueue;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Static country-code table used by getLocation, filled once by the static block before any
     * instance exists.
     */
    private static final HashMap<String, VirtualLocation> mLocationMap = new HashMap<>();

    static {
        mLocationMap.put("US", new VirtualLocation(250, 200, 1));
        mLocationMap.put("UK", new VirtualLocation(313, 127, 2));
        mLocationMap.put("DE", new VirtualLocation(351, 133, 2));
        mLocationMap.put("SG", new VirtualLocation(513, 140, 4));
        mLocationMap.put("VN", new VirtualLocation(442, 267, 3));
        mLocationMap.put("CA", new VirtualLocation(266, 100, 1));
        mLocationMap.put("IN", new VirtualLocation(333, 260, 3));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the rest of setup, so getInstance returns this object from here on.
        mInstance = this;

        database = new ApplicationDatabase(this);

        PRNGFixes.apply();

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        FacebookUtil.getHashKey(this);

        VpnStatus.initLogCache(getApplicationContext().getCacheDir());

        getMapConfigs();

    }

    /**
     * Reads the remote_config_defaults XML into a key-to-value map with a pull parser: TEXT events
     * store the latest text, a closing key or value tag copies it into key or value, and a closing
     * entry tag stores the pair. For example, <entry><key>domain_api</key><value>v</value></entry>
     * yields the entry domain_api mapped to v. Parse or I/O errors are printed and whatever was
     * gathered so far is returned; the parser is closed either way.
     */
    private HashMap<String, String> getMapConfigs() {
        HashMap<String, String> map = new HashMap<>();
        XmlResourceParser parser = getResources().getXml(R.xml.remote_config_defaults);
        String value = "", key = "", tagname;
        String text = "";
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for TEXT events, but tagname is only read in the END_TAG branch,
                // where it holds the closing tag's name.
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
        } finally {
            parser.close();
        }
        return map;
    }

    /**
     * Any code missing from the table, including null, falls back to the US entry, so the result
     * is never null.
     */
    public static VirtualLocation getLocation(String countryShort) {
        VirtualLocation location = mLocationMap.get(countryShort);
        if (location == null) {
            location = mLocationMap.get("US");
        }
        return location;
    }


    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Makes sure the request queue exists first, because the ImageLoader is built on the
     * mRequestQueue field directly. Its cache is an LruCache keyed by URL with default sizing, so
     * it holds at most 20 bitmaps and evicts the least recently used one.
     */
    public ImageLoader getImageLoader() {
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(this.mRequestQueue, new ImageLoader.ImageCache() {
                private final LruCache<String, Bitmap>
                        cache = new LruCache<String, Bitmap>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return this.mImageLoader;
    }

    public SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        return preferences;
    }

    public ApplicationDatabase getDatabase() {
        return database;
    }

    public void setDatabase(ApplicationDatabase database) {
        this.database = database;
    }

    public UserManager getUserManager() {
        if (userManager == null) {
            userManager = new UserManager();
        }
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * Returns the device's ANDROID_ID from secure settings, or an empty string if the lookup
     * throws; the error is reported to AppTracker.
     */
    public static String getUUID() {
        String uniqueID = "";
        Context c = VPNApplication.getInstance().getApplicationContext();
        try {
            uniqueID = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            AppTracker.error(TAG, e);
        }
        return uniqueID;
    }

    /**
     * Joins SDK level, device, model and product with '|'. On API 26 the string starts with "26|",
     * followed by the three Build fields.
     */
    public static String getDeviceDetail() {
        String api = String.valueOf(Build.VERSION.SDK_INT);
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        return api + "|" + device + "|" + model + "|" + product;
    }

    public static String getAppPackageName() {
        return VPNApplication.getInstance().getPackageName();
    }

    /**
     * Reads versionCode from this app's own PackageInfo; -1 is returned when the package lookup
     * fails.
     */
    public static int getAppVersionCode() {
        int versionCode = -1;
        //get app version
        try {
            Context c = VPNApplication.getInstance().getApplicationContext();
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppTracker.error(TAG, e);
        }
        return versionCode;
    }

    /**
     * Synchronized on the application object, so the lazy creation happens once even if two
     * threads make the first call at the same time.
     */
    public synchronized FirebaseAnalytics getDefaultTracker() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return mFirebaseAnalytics;
    }

    public static synchronized VPNApplication getInstance() {
        return mInstance;
    }


}
