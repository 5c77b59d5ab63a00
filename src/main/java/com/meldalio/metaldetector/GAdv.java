/*
 * Sets up an interstitial ad and the bottom banner ad for the hosting activity, building both
 * requests with every ID from the devices_id array added as a test device. The interstitial's
 * listener reloads it with the same request each time it closes, so one ad is kept ready, and
 * showAD later shows it after a delay only if a load has finished.
 */
package com.meldalio.metaldetector;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class GAdv {

    private Context myActivity;
    public InterstitialAd interstitial;
    Activity activity;
    private static String TAG="GAdv";

    public GAdv(Context c) {
        myActivity = c;
        // The context must be an Activity whose layout is already set, because the banner is
        // looked up with findViewById on it further down.
        activity = (Activity) myActivity;
        interstitial = new InterstitialAd(myActivity);
        interstitial.setAdUnitId(myActivity.getString(R.string.adv_inter));
        AdRequest.Builder adRequestBuilder= new AdRequest.Builder();
        String[] testers=myActivity.getResources().getStringArray(R.array.devices_id);
        for(int i=0;i<testers.length;i++)
            adRequestBuilder.addTestDevice(testers[i]);
        final AdRequest adRequest = adRequestBuilder.build();
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Reloading on close keeps a fresh interstitial ready for the next showAD call.
                interstitial.loadAd(adRequest);
            }
            @Override
            public void onAdLoaded() {
            }
        });
        interstitial.loadAd(adRequest);
        AdView mAdView = activity.findViewById(R.id.adv_bottom);
        AdRequest.Builder adRequestBannerBuilder= new AdRequest.Builder();
        for(int i=0;i<testers.length;i++)
            adRequestBannerBuilder.addTestDevice(testers[i]);
        AdRequest adRequestBanner = adRequestBannerBuilder.build();
        mAdView.loadAd(adRequestBanner);

    }

    //интерстишалы: показ после задержки, если реклама загружена
    public void showAD(int msecs){
        // new Handler() binds to the calling thread's looper, so showAD must be called from a
        // looper thread such as the main thread; with msecs 0 the check still runs on a later pass
        // of the loop.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (interstitial != null) {
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }
            }
        }, msecs);
    }

}
