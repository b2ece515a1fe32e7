/*
 * Implements AdProvider with the app's own BannerAdView, sending banner taps to the purchase
 * screen and deferring consent and ad availability to AppBootstrap, AdsManager and Ivory_Java.
 */
package app.integration

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.host.AppBootstrap
import app.promo.ads.AdProvider
import billing.PurchaseStore
import com.torverel.ivorysdk.core.Ivory_Java
import net.zentetor.babysleep.ads.AdsManager
import net.zentetor.babysleep.ads.BannerAdView

object BannerAdProvider : AdProvider {

    /**
     * parent is not used; the view is set up with init, then setLightMode, then a callback that
     * opens the purchase screen.
     */
    override fun createBannerView(context: Context, parent: ViewGroup): View {
        return BannerAdView(context).apply {
            init()
            setLightMode()
            setup({ view: View? ->
                openAdSettings(context, view)
            })
        }
    }

    private fun openAdSettings(context: Context, view: View?) {
        PurchaseStore.showPurchaseScreen(context)
    }

    /**
     * Only a BannerAdView is invalidated; any other view is ignored.
     */
    override fun refreshBannerAd(bannerAd: View) {
        (bannerAd as? BannerAdView)?.invalidateAd()
    }

    override fun canShowAds(): Boolean = AdsManager.canShowAds()

    override fun isAdEnabled(): Boolean {
        return true
    }

    override fun requestConsent(onConsentProvided: () -> Unit) {
        AppBootstrap.onConsentReady(onConsentProvided)
    }

    override fun preload() {
        // No-op
    }

    override fun getConsentScript(): String {
        return Ivory_Java.Instance.Consents.GetConsentJSForWebView()
    }
}
