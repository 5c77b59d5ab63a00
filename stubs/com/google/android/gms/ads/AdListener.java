// Stand-in for the ads SDK's listener (the ad service is not rebuilt here): empty callbacks to override.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
