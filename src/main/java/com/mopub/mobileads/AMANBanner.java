/*
 * Connects a third-party banner SDK to the mediation `BaseAd` contract. `load` passes the server
 * extras to the adapter configuration and builds the SDK `AdLayout` on the first call. It then
 * sets targeting options and pixel layout sizes, and starts the request. The SDK calls back into
 * this class as its `AdListener`, and those callbacks log events and forward load results and
 * expand/collapse to the mediation listeners. The `adLayout` field is shared by `load`,
 * `getAdView` and `onInvalidate`; after `onInvalidate` the next `load` builds a new layout.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.amazonaman.device.ads.Ad;
import com.amazonaman.device.ads.AdError;
import com.amazonaman.device.ads.AdLayout;
import com.amazonaman.device.ads.AdListener;
import com.amazonaman.device.ads.AdProperties;
import com.amazonaman.device.ads.AdSize;
import com.amazonaman.device.ads.AdTargetingOptions;
import com.torverel.ivorysdk.core.PlatformHelper;
import com.mopub.common.LifecycleListener;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

public class AMANBanner extends BaseAd implements AdListener {

    private static final String TAG = "AMANBanner";
    /**
     * Built on the first load and reused by later ones, so its ad size is fixed by the dimensions
     * of that first load until `onInvalidate` nulls it.
     */
    private AdLayout adLayout;

    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    @Override
    protected String getAdNetworkId() {
        return null;
    }

    @Override
    protected boolean checkAndInitializeSdk(Activity activity, AdData adData) throws Exception {
        // Reports that no setup happens here; the SDK configuration is run from `load` instead.
        return false;
    }

    @Override
    protected View getAdView() {
        // Null before the first load and after `onInvalidate`.
        return adLayout;
    }

    @Override
    protected void load(Context context, AdData adData) throws Exception {
        Map<String, String> extras = adData.getExtras();

        // Runs on every load, before the layout is created or the request is sent.
        AMANAdapterConfiguration.InitializeAMAN(extras);

        if (adLayout == null) {
            // Calling into aman library
            adLayout = new AdLayout(context, createAdSize(adData));
            adLayout.setListener(this);
        }

        AdTargetingOptions options = new AdTargetingOptions();
        // Any "enableTesting" key, whatever its value, skips geolocation and the floor price, so
        // default options are sent.
        if (!extras.containsKey("enableTesting")) {
            options.enableGeoLocation(true);
            String floor = extras.get("floor");
            if (floor != null) {
                try {
                    // Only whole numbers parse, so a floor of "12.5" counts as malformed and is
                    // dropped.
                    options.setFloorPrice(Long.parseLong(floor));
                } catch (NumberFormatException ignored) {
                    // Malformed floor price: load without one
                }
            }
        }

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Density comes from the default display of the load context, not from the view.
        windowManager.getDefaultDisplay().getMetrics(dm);
        // Scales the chosen ad size by screen density and rounds, e.g. 50 × 2.625 = 131.25 → 131
        // pixels.
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(Math.round(adLayout.getAdSize().getWidth() * dm.density), Math.round(adLayout.getAdSize().getHeight() * dm.density));
        adLayout.setLayoutParams(imageLayoutParams);
        // Both the listener and the layout params are set before this request, so `AdListener`
        // callbacks reach this instance.
        adLayout.loadAd(options);
    }

    @Override
    protected void onInvalidate() {
        if (adLayout != null) {
            adLayout.destroy();
            adLayout = null;
        }
    }

    /**
     * Missing width or height counts as 0. Height 250 or more gives 300x250 on any device, and
     * other non-tablets always get 320x50. A tablet with height of at least 90 gets 728x90 only
     * when width is at least 728 and the manufacturer is not "Amazon", otherwise 600x90. For
     * example, a tablet requesting 728x90 on an Amazon device gets 600x90, and a tablet with no
     * height gets 1024x50.
     */
    private AdSize createAdSize(AdData adData) {
        int width = 0, height = 0;

        if (adData.getAdWidth() != null) {
            width = adData.getAdWidth();
        }

        if (adData.getAdHeight() != null) {
            height = adData.getAdHeight();
        }

        if (height >= 250) {
            return AdSize.SIZE_300x250;
        } else if (PlatformHelper.Instance.GetDeviceType() != PlatformHelper.DeviceType.Tablet.ordinal()) {
            return AdSize.SIZE_320x50;
        } else if (height >= 90) {
            if (!Build.MANUFACTURER.equals("Amazon") && width >= 728) {
                return AdSize.SIZE_728x90;
            } else {
                return AdSize.SIZE_600x90;
            }
        } else {
            return AdSize.SIZE_1024x50;
        }
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        // Load, show-attempted and show-success are all logged at once when the SDK reports the ad
        // loaded.
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.LOAD_SUCCESS, TAG);
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED, TAG);
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.SHOW_SUCCESS, TAG);

        if (mLoadListener != null) {
            mLoadListener.onAdLoaded();
        }
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError adError) {
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.LOAD_FAILED, TAG, adError.getCode(), adError.getMessage());

        if (mLoadListener != null) {
            mLoadListener.onAdLoadFailed(toMoPubErrorCode(adError));
        }
    }

    /**
     * Request and internal errors both map to a configuration error; any code not listed becomes
     * `UNSPECIFIED`.
     */
    private MoPubErrorCode toMoPubErrorCode(AdError adError) {
        MoPubErrorCode errorCode;
        switch (adError.getCode()) {
            case NO_FILL:
                errorCode = MoPubErrorCode.NETWORK_NO_FILL;
                break;
            case REQUEST_ERROR:
            case INTERNAL_ERROR:
                errorCode = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
                break;
            case NETWORK_ERROR:
                errorCode = MoPubErrorCode.NO_CONNECTION;
                break;
            case NETWORK_TIMEOUT:
                errorCode = MoPubErrorCode.NETWORK_TIMEOUT;
                break;
            default:
                errorCode = MoPubErrorCode.UNSPECIFIED;
        }
        return errorCode;
    }

    @Override
    public void onAdCollapsed(Ad ad) {
        // The disappear events are logged before the interaction listener hears of the collapse.
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.WILL_DISAPPEAR, TAG);
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.DID_DISAPPEAR, TAG);

        if (mInteractionListener != null) {
            mInteractionListener.onAdCollapsed();
        }
    }

    @Override
    public void onAdExpanded(Ad ad) {
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.WILL_APPEAR, TAG);
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.DID_APPEAR, TAG);

        if (mInteractionListener != null) {
            mInteractionListener.onAdExpanded();
        }
    }

    /**
     * Dismissal is not forwarded to either listener.
     */
    @Override
    public void onAdDismissed(Ad ad) {
        // Do nothing
    }
}
