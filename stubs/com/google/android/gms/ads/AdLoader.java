// Stand-in for the Google Mobile Ads SDK (not available here): there is no ad server, so
// loading delivers no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {

    private final String adUnitId;

    private AdLoader(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** No ad server: no ad is delivered. */
    public void loadAd(AdRequest request) {
        Log.d("AdLoader", "No ad server: no native ad for " + adUnitId);
    }

    public static class Builder {

        private final String adUnitId;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adUnitId);
        }
    }
}
