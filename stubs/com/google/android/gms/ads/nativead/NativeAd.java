// Stand-in for the Google Mobile Ads SDK (not available here): a native ad. No ad server, so
// none is ever delivered.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public abstract String getHeadline();

    public interface OnNativeAdLoadedListener {

        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
