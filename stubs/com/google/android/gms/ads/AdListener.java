/*
 * Stand-in for the AdMob SDK's AdListener: the ad events an app may override. The stand-in ads
 * (AdView, InterstitialAd) call them on the main looper; onAdFailedToLoad is never called by them.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
