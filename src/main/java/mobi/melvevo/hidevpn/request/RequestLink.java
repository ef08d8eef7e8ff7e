/*
 * Collects the parameters for one endpoint, starting with device and app identifiers, and renders
 * them in one of two forms. build appends them to the root as a plain key=value query.
 * buildEncrypt replaces them with a single AES-encrypted data field plus the package name.
 * RequestStringPost calls buildEncrypt before sending and reads getParams as the POST body. The
 * parameters live in a HashMap, so their order in the built string follows the map's iteration
 * order, not the order of the put calls.
 */
package mobi.melvevo.hidevpn.request;

import android.content.Context;

import de.blinkt.openvpn.core.VPNApplication;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import mobi.melvevo.hidevpn.core.AppTracker;
import mobi.melvevo.hidevpn.crypto.AESCrypt;

public class RequestLink {

    private String root;
    private HashMap<String, String> params;

    private boolean isEncrypted = false;

    public RequestLink(String linkRoot) {
        root = linkRoot;

        params = new HashMap<String, String>();
        // Every link starts with these four identifiers. A later put with the same key overwrites
        // the value.
        params.put("uuid", VPNApplication.getUUID());
        params.put("packageName", VPNApplication.getAppPackageName());
        params.put("devicedetail", VPNApplication.getDeviceDetail());
        params.put("appversion", String.valueOf(VPNApplication.getAppVersionCode()));
    }

    public String getRoot() {
        return root;
    }

    public RequestLink put(String key, String value) {
        params.put(key, value);
        return this;
    }

    public String getParams(String key) {
        return params.get(key);
    }

    /**
     * Values are concatenated without URL-encoding; parse can encode a value before it is put.
     */
    public String build() {
        if (root == null) {
            throw new NullPointerException("Root link cannot be Null");
        }
        return root + buildParams();
    }
    
    /**
     * Runs only once per instance, because isEncrypted makes later calls return immediately. Keys
     * put after the first call stay in the map beside data without being encrypted.
     */
    public RequestLink buildEncrypt() {
        if (!isEncrypted) {
            if (root == null) {
                throw new NullPointerException("Root link cannot be Null");
            }
            Context context = VPNApplication.getInstance().getApplicationContext();
            addsource(context);
            String paramsString = buildParams();
            AppTracker.log(this, "Params before encrypt : " + paramsString);
            // Replace all plain parameters with a single encrypted payload
            params.clear();
            // After this step the map holds exactly two keys: data and packageName.
            params.put("data", AESCrypt.encrypt(context, paramsString));
            params.put("packageName", VPNApplication.getAppPackageName());
            isEncrypted = true;
        }
        return this;
    }

    private String buildParams() {
        String paramsString = "";
        Set params = this.params.entrySet();
        Iterator i = params.iterator();
        while (i.hasNext()) {
            Map.Entry param = (Map.Entry) i.next();
            String key = (String) param.getKey();
            String value = (String) param.getValue();
            paramsString += "&" + key + "=" + value;
        }
        // substring(1) drops the leading ampersand. For example, entries a=1 and b=2 give
        // "&a=1&b=2" and then "a=1&b=2". An empty map leaves "", and substring(1) then throws
        // StringIndexOutOfBoundsException.
        return paramsString.substring(1);
    }

    private void addsource(Context context) {
    }


    public static String parse(String plantext) {
        String parse = null;
        try {
            parse = URLEncoder.encode(plantext, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parse;
    }

    /**
     * Returns the live map, so changes a caller makes to it show up in later builds and POST
     * bodies.
     */
    public Map<String, String> getParams() {
        return params;
    }

}
