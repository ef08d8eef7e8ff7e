/*
 * Turns strings into drawable ids at runtime with getIdentifier, using a bundled default drawable
 * when no name matches.
 */
package mobi.melvevo.hidevpn.util;

import android.content.Context;

import mobi.melvevo.hidevpn.R;

public class ResourceUtil {

    /**
     * Uses the first two letters in lowercase, so "US" looks up ic_flag_us; a string shorter than
     * two characters makes substring throw.
     */
    public static int getFlagFromCountryShort(Context context, String city) {
        String resourcesName = "ic_flag_";
        resourcesName += city.toLowerCase().substring(0, 2);
        int resourcesId = context.getResources().getIdentifier(resourcesName, "drawable", context.getPackageName());
        if (resourcesId == 0) {
            resourcesId = R.drawable.ic_flag_a_placeholder;
        }
        return resourcesId;
    }

    /**
     * Index 3 looks up background_wm_3; an index with no such drawable falls back to
     * background_wm_0.
     */
    public static int getMapFromLocationIndex(Context context, int index) {
        String resourcesName = "background_wm_";
        resourcesName += index;
        int resourcesId = context.getResources().getIdentifier(resourcesName, "drawable", context.getPackageName());
        if (resourcesId == 0) {
            resourcesId = R.drawable.background_wm_0;
        }
        return resourcesId;
    }

}
