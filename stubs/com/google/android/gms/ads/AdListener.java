// Stand-in for the Google Mobile Ads SDK, which the registries here do not serve: no ad network.
package com.google.android.gms.ads;

/** Receives the outcome of InterstitialAd.loadAd; every callback does nothing by default. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
