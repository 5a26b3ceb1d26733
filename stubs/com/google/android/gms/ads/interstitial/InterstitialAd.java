// Stand-in for Google Mobile Ads' InterstitialAd, which no registry here serves:
// there is no ad network, so every load answers through the callback that no ad was loaded.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        callback.onAdFailedToLoad(new LoadAdError());
    }

    public abstract void show(Activity activity);
}
