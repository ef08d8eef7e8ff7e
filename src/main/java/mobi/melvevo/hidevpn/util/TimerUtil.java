/*
 * Adds up elapsed wall-clock time over start, pause and resume calls, and separately estimates how
 * many subscription days are left from user data.
 */
package mobi.melvevo.hidevpn.util;

import mobi.melvevo.hidevpn.user.UserManager;

public class TimerUtil {
    private long lastCheckTime;
    private long sumTime = 0;

    public void startCheck() {
        lastCheckTime = System.currentTimeMillis();
    }

    /**
     * Adds the span since the last start to the total.
     */
    public void pauseCheck() {
        sumTime += stopCheck();
        lastCheckTime = 0;
    }

    public void resumeCheck() {
        startCheck();
    }

    /**
     * Milliseconds since the last startCheck or resumeCheck; reading it leaves the running total
     * unchanged.
     */
    public long stopCheck() {
        return System.currentTimeMillis() - lastCheckTime;
    }

    public long totalTime() {
        return sumTime;
    }

    /**
     * Takes the expiry minus server time at the last valid user data, then subtracts the time
     * since then. For example, 2.5 days left rounds up to 3, and anything under one day, even a
     * negative value, returns 1.
     */
    public static int daysLeft(UserManager userManager) {
        long loginTimeToNow = System.currentTimeMillis() - userManager.getLastUserDataValidTime();
        long expireTimeAtLoginTime = 0;
        try {
            // If the user detail cannot be read, the remaining time stays 0, which ends in the
            // minimum of 1.
            expireTimeAtLoginTime = userManager.getUserDetail().getExpireTime() - userManager.getUserDetail().getCurrentTime();
        } catch (Exception e) {
        }
        int dayLeft = (int) Math.ceil((expireTimeAtLoginTime - loginTimeToNow) / ((float) 3600 * 24 * 1000));
        if (dayLeft < 1) {
            dayLeft = 1;
        }
        return dayLeft;
    }
}
