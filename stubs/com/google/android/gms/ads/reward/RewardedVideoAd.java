/*
 * Stand-in for the AdMob SDK's RewardedVideoAd: loadAd reports onRewardedVideoAdLoaded on the main
 * looper; show() reports opened, started, rewarded and closed on the main looper, as if the video
 * was watched to the end, and the ad is no longer loaded. No video plays.
 * The reward is "MB" 100 unless the host (a test) chose another with setNextReward; the video
 * closes right after its reward unless the host chose a later close with setNextCloseDelay.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private static final String DEFAULT_REWARD_TYPE = "MB";
    private static final int DEFAULT_REWARD_AMOUNT = 100;

    private static RewardItem nextReward;
    private static long nextCloseDelay;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    /**
     * The host's part: the next video shown (in any RewardedVideoAd) gives this reward instead of
     * the default; later videos give the default again.
     */
    public static void setNextReward(String type, int amount) {
        nextReward = new RewardItem(type, amount);
    }

    /** The host's part: the user closes the next video shown this long after its reward. */
    public static void setNextCloseDelay(long millis) {
        nextCloseDelay = millis;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) listener.onRewardedVideoAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        final RewardItem reward = nextReward != null
                ? nextReward : new RewardItem(DEFAULT_REWARD_TYPE, DEFAULT_REWARD_AMOUNT);
        nextReward = null;
        final long closeDelay = nextCloseDelay;
        nextCloseDelay = 0;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewarded(reward);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRewardedVideoAdClosed();
                    }
                }, closeDelay);
            }
        });
    }

    public void resume(Context context) {
    }

    public void pause(Context context) {
    }

    public void destroy(Context context) {
    }
}
