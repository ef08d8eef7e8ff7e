/*
 * URL-encodes text as UTF-8. On any exception, including a null argument, it logs the stack trace
 * through AppTracker and returns null.
 */
package mobi.melvevo.hidevpn.request;

import android.util.Log;

import java.net.URLEncoder;

import mobi.melvevo.hidevpn.core.AppTracker;

public class RequestHelper {

    public static String parse(String plantext) {
        String parse = null;
        try {
            parse = URLEncoder.encode(plantext, "UTF-8");
        } catch (Exception e) {
            AppTracker.error("Parse URI", Log.getStackTraceString(e));
        }
        return parse;
    }
}
