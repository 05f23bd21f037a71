/*
 * Shows one full-screen interstitial ad and then closes itself. onCreate builds an ad for the
 * AD_Interstitial unit and starts loading it, and the listener shows it as soon as it has loaded.
 * The activity finishes when loading fails, when the ad is closed, or when the user leaves the app
 * through it. No layout is set, so nothing else appears on screen.
 */
package com.evbelor.doubletap.screenlock;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdsActivity extends Activity{
    InterstitialAd miInterstitialAd;
    AdRequest adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        miInterstitialAd=new InterstitialAd(this);
        miInterstitialAd.setAdUnitId(SharedPrefsClass.AD_Interstitial);
        adRequest = new AdRequest.Builder().build();
        miInterstitialAd.loadAd(adRequest);
        miInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int errorCode) {
                finish();
            }

            @Override
            public void onAdLeftApplication() {
                finish();
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
                miInterstitialAd.show();
            }

            @Override
            public void onAdClosed() {
                finish();
            }
        });
    }
}
