package mobi.melvevo.hidevpn.util;

import android.util.Patterns;

/**
 * Small text checks used by the screens and dialogs.
 */
public class StringUtils {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * A plain check of the address form (name@domain.tld); it does not ask whether it exists.
     */
    public static boolean isValidEmailAddress(String email) {
        return !isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
