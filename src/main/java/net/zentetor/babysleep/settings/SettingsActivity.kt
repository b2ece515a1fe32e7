/*
 * Builds the settings screen: it inflates the view binding, wires the buttons to browser, store,
 * sharing, language, email, privacy and purchase actions, and shows or hides the ad-related rows
 * from AdsManager.canShowAds(). As a BillingActivity subclass it supplies the ad-free product and
 * preference key. Its purchase callbacks re-run the ads visibility update on the UI thread. When
 * AppSetup allows the carousel, four function objects style it at creation. A scroll listener on
 * the scroll view, attached in onResume and detached in onPause, resumes or pauses the carousel as
 * it enters or leaves the visible part of the scroll view.
 */
package net.zentetor.babysleep.settings

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torverel.ivorysdk.core.Ivory_Java
import com.torverel.ivorysdk.core.PlatformHelper
import com.torverel.trumpet.ui.icon.TrumpetIconView
import app.integration.AppSetup
import app.host.AnalyticsEvents
import app.host.BrowserLauncher
import app.host.LocaleHelper
import app.host.SupportEmail
import app.host.ViewVisibility
import billing.BillingActivity
import billing.PurchaseStore
import com.android.billingclient.api.ProductDetails
import model.PromotionProduct
import app.host.Prefs
import util.AppLauncher
import util.DimensionUtils
import net.zentetor.babysleep.R
import net.zentetor.babysleep.ads.AdsManager
import analytics.AnalyticsEvent
import databinding.SettingsBinding

class SettingsActivity : BillingActivity() {

    override fun shouldShowAds() = false

    override fun getRemoveAdsProduct() = PromotionProduct.AD_FREE

    override fun getAdFreeFlag(): Prefs.Key<Boolean> = Prefs.proVersionPurchasedKey

    /**
     * The callback logs the event, then posts the view update with runOnUiThread because it
     * touches views; onRemoveAdsLost does the same.
     */
    override fun onRemoveAdsPurchased() {
        AnalyticsEvents.logEvent(AnalyticsEvent.REMOVE_ADS_PURCHASED_OR_RESTORED)
        runOnUiThread { updateAdsVisibility() }
    }

    override fun onRemoveAdsLost() {
        AnalyticsEvents.logEvent(AnalyticsEvent.REMOVE_ADS_LOST)
        runOnUiThread { updateAdsVisibility() }
    }

    /**
     * These empty overrides mean this screen ignores product details and purchase errors.
     */
    override fun onProductDetailsLoaded(productDetails: ProductDetails) {}

    override fun onErrorDuringPurchase(responseCode: Int) {}

    override fun onNetworkErrorDuringPurchase() {}

    /**
     * This is read once when the instance is constructed, so a later change in AppSetup only
     * applies to a new activity.
     */
    private val trumpetEnabled = AppSetup.canShowSettingsCarousel()

    private lateinit var binding: SettingsBinding

    /**
     * Holds the last visibility seen by onScrollChanged. It starts false, so the first scroll that
     * reveals the carousel resumes it.
     */
    private var carouselInView = false
    /**
     * The listener is kept in a field so that onPause removes the same instance that onResume
     * registered; a new lambda would not match the registered one.
     */
    private val scrollListener: ViewTreeObserver.OnScrollChangedListener =
        ViewTreeObserver.OnScrollChangedListener { onScrollChanged() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = SettingsBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // initViews must run after the binding is assigned and set as content, because every
        // helper reads the lateinit binding.
        initViews()
    }

    private fun initViews() {
        binding.backButton.setOnClickListener { finish() }

        updateAdsVisibility()

        updateCarousel()

        binding.privacyCenterButton.text = Ivory_Java.ConsentHelper.GetPrivacyCenterText()

        bindClickListeners()
    }

    /**
     * When the carousel is disabled, the container is GONE and the carousel is never initialized,
     * and isCarouselInView returns false so it is never resumed.
     */
    private fun updateCarousel() {
        if (trumpetEnabled) {
            binding.trumpetContainer.visibility = View.VISIBLE
            binding.trumpetCarousel.apply {
                initialize("settings")
                setTitleContainerStyle(TitleContainerStyle)
                setIconStyle(IconStyle)
                setTitleStyle(TitleStyle)
                setCarouselStyle(CarouselStyle)
            }
        } else {
            binding.trumpetContainer.visibility = View.GONE
        }
    }

    /**
     * The padding sets start and end to the margin10 dimension, and top and bottom to 5 dp and 7
     * dp converted to pixels.
     */
    private object TitleContainerStyle: (LinearLayout) -> Unit {
        override fun invoke(view: LinearLayout) {
            view.setPaddingRelative(
                view.resources.getDimensionPixelSize(R.dimen.margin10),
                DimensionUtils.dpToPx(view.context, 5f),
                view.resources.getDimensionPixelSize(R.dimen.margin10),
                DimensionUtils.dpToPx(view.context, 7f),
            )
        }
    }

    private object IconStyle: (TrumpetIconView) -> Unit {
        override fun invoke(view: TrumpetIconView) {
            AppSetup.styleIcon(view)
        }
    }

    private object TitleStyle: (TextView) -> Unit {
        override fun invoke(view: TextView) {
            AppSetup.styleText(view)
        }
    }

    /**
     * It disables overscroll and replaces only the start padding (2 dp) and top padding (0),
     * keeping the view's current end and bottom padding.
     */
    private object CarouselStyle: (RecyclerView) -> Unit {
        override fun invoke(view: RecyclerView) {
            view.overScrollMode = View.OVER_SCROLL_NEVER
            view.setPaddingRelative(
                DimensionUtils.dpToPx(view.context, 2f),
                0,
                view.paddingEnd,
                view.paddingBottom
            )
        }
    }

    private fun bindClickListeners() {
        binding.apply {
            privacyPolicyButton.setOnClickListener { openPrivacyPolicy() }
            privacyCenterButton.setOnClickListener { openPrivacyCenter() }
            acknowledgementsButton.setOnClickListener { openAcknowledgements() }
            supportButton.setOnClickListener { openLanguageDialog() }
            consentButton.setOnClickListener { sendSupportEmail() }
            shareRow.setOnClickListener { shareApp() }
            helpButton.setOnClickListener { openHelpCenter() }
            appStoreButton.setOnClickListener { openAppStore() }
            removeAdsButton.setOnClickListener { openRemoveAds() }
            termsButton.setOnClickListener { openTermsOfUse() }
            moreLullabiesButton.setOnClickListener { openMoreLullabies() }
        }
    }

    private fun openMoreLullabies() {
        AnalyticsEvents.logEvent(AnalyticsEvent.MORE_LULLABIES_CLICKED)
        AppLauncher.openStorePage(this, "net.zentetor.lullabo")
    }

    private fun sendSupportEmail() {
        SupportEmail.sendSupportEmail(this)
    }

    private fun openHelpCenter() {
        BrowserLauncher.openUrl(this, "https://helpdesk.example/hc/en-us")
    }

    /**
     * The click is logged with the "settings" parameter before the browser opens; the privacy
     * buttons follow the same order.
     */
    private fun openTermsOfUse() {
        AnalyticsEvents.logEventWithParams(
            AnalyticsEvent.TERMS_OF_USE_CLICKED,
            "settings"
        )
        BrowserLauncher.openUrl(this, "https://publisher.example/terms-of-service/")
    }

    private fun openAcknowledgements() {
        BrowserLauncher.openUrl(this, "https://publisher.example/soundsleep/acknowledgement.html")
    }

    private fun openLanguageDialog() {
        LocaleHelper.showLanguageDialog(this)
    }

    /**
     * The three rows switch together. When canShowAds() is true, share is GONE and remove-ads and
     * more-lullabies are VISIBLE; when it is false, the reverse holds.
     */
    private fun updateAdsVisibility() {
        val areAdsVisible = AdsManager.canShowAds()
        binding.shareRow.visibility = if (areAdsVisible) View.GONE else View.VISIBLE
        binding.removeAdsButton.visibility = if (areAdsVisible) View.VISIBLE else View.GONE
        binding.moreLullabiesButton.visibility = if (areAdsVisible) View.VISIBLE else View.GONE
    }

    private fun openRemoveAds() {
        AnalyticsEvents.logEvent(AnalyticsEvent.REMOVE_ADS_CLICKED)
        PurchaseStore.showPurchaseScreen(this)
    }

    private fun openAppStore() {
        AppLauncher.openStorePage(this, "net.zentetor.babysleep")
    }

    private fun shareApp() {
        AppLauncher.shareApp(this)
    }

    private fun openPrivacyPolicy() {
        AnalyticsEvents.logEventWithParams(
            AnalyticsEvent.PRIVACY_POLICY_CLICKED,
            "settings"
        )
        BrowserLauncher.openPrivacyPolicy()
    }

    private fun openPrivacyCenter() {
        AnalyticsEvents.logEventWithParams(
            AnalyticsEvent.PRIVACY_CENTER_CLICKED,
            "settings"
        )
        PlatformHelper.Instance.ShowPrivacyCenter()
    }

    /**
     * Re-attaches the listener removed in onPause. The carousel resumes only if it is already
     * visible, because returning to the screen fires no scroll event. The ads rows are refreshed
     * in case the purchase state changed while paused.
     */
    override fun onResume() {
        super.onResume()
        if (trumpetEnabled) {
            setScrollListenerEnabled(true)
            if (isCarouselInView()) binding.trumpetCarousel.onResumeCarousel()
        }
        updateAdsVisibility()
    }

    override fun onPause() {
        // The listener is removed before the carousel pauses, so no scroll event can resume it
        // afterwards.
        setScrollListenerEnabled(false)
        binding.trumpetCarousel.onPauseCarousel()
        super.onPause()
    }

    /**
     * Returns false at once when the carousel is disabled, so the hidden view's position is never
     * checked.
     */
    private fun isCarouselInView(): Boolean =
        if (trumpetEnabled) ViewVisibility.isVisibleWithin(binding.trumpetCarousel, binding.scrollView) else false

    private fun setScrollListenerEnabled(value: Boolean) {
        if (value) {
            binding.scrollView.viewTreeObserver.addOnScrollChangedListener(scrollListener)
        } else {
            binding.scrollView.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        }
    }

    // Starts or stops the carousel when it scrolls into or out of view
    private fun onScrollChanged() {
        val inView = isCarouselInView()
        // It acts only on a change of state, so repeated scroll events within one state do not
        // call resume or pause again. Example: the flag is false and the carousel scrolls in, so
        // inView is true, the flag is set and the carousel resumes; further scrolling while it
        // stays visible does nothing.
        if (carouselInView != inView) {
            carouselInView = inView
            if (inView) {
                binding.trumpetCarousel.onResumeCarousel()
            } else {
                binding.trumpetCarousel.onPauseCarousel()
            }
        }
    }
}
