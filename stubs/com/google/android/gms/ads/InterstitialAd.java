/*
 * Stand-in for the AdMob SDK's InterstitialAd: loadAd reports onAdLoaded on the main looper
 * (isLoading() until then, isLoaded() after); show() reports onAdOpened and then onAdClosed on the
 * main looper, and the ad is no longer loaded. No full-screen ad is drawn.
 * The ad loads at once unless the host (a test) chose a slower network with setNextLoadDelay.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private static long nextLoadDelay;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /** The host's part: the next ad loaded (in any InterstitialAd) takes this long to load. */
    public static void setNextLoadDelay(long millis) {
        nextLoadDelay = millis;
    }

    public void setAdUnitId(String adUnitId) {
        // Nothing is fetched, so the unit id is not needed.
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        final long loadDelay = nextLoadDelay;
        nextLoadDelay = 0;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loaded = true;
                if (adListener != null) adListener.onAdLoaded();
            }
        }, loadDelay);
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdOpened();
                // The user closes the ad at once.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener != null) adListener.onAdClosed();
                    }
                });
            }
        });
    }
}
