package app.promo.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The host app's ads, handed to Trumpet at start. Trumpet asks it whether ads may be shown.
 */
public interface AdProvider {

    View createBannerView(Context context, ViewGroup parent);

    void refreshBannerAd(View bannerAd);

    boolean canShowAds();

    boolean isAdEnabled();

    void requestConsent(Function0<Unit> onConsentProvided);

    void preload();

    String getConsentScript();
}
