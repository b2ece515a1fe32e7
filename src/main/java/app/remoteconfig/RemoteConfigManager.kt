/*
 * Starts the remote-config lifecycle through Ivory_Java and then serves typed flags and JSON
 * strings from it, with in-code fallbacks. initialize registers two one-time listeners before
 * starting. The Initialized event triggers a download-and-apply. The Applied event sets
 * configApplied and posts a notification to the main thread, which tells AdsManager first and the
 * caller's callback second. Getters read the current SDK values on every call. The trumpet flags
 * are parsed from one JSON string and default to true on any parse or lookup failure.
 */
package app.remoteconfig

import android.os.Handler
import android.os.Looper
import model.PromotionProduct
import com.torverel.ivorysdk.core.Ivory_Java
import net.zentetor.babysleep.ads.AdsManager
import org.json.JSONException
import org.json.JSONObject

object RemoteConfigManager {

    /**
     * Set only when the Applied event arrives, before the main-thread notification is posted.
     * Nothing resets it, so once true it stays true.
     */
    private var configApplied = false

    /**
     * Parses the placements JSON again on every call. A malformed document, or a key that is
     * missing or can't be read as a boolean, yields true, so a placement stays enabled unless the
     * config sets it false.
     */
    private fun readFlag(key: String) : Boolean {
        try {
            val flags = JSONObject(getTrumpetPlacements())
            return try {
                flags.getBoolean(key)
            } catch (e: JSONException) {
                e.printStackTrace()
                true
            }

        } catch (e: JSONException) {
            e.printStackTrace()
            return true
        }
    }

    @JvmStatic
    fun initialize(callback: ConfigReadyCallback?) {
        // Both listeners are registered before Initialize below, so the handlers are in place when
        // that call starts the sequence.
        Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.REMOTE_CONFIGS_Initialized) { _, _ ->
            onInitialized()
        }
        Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.REMOTE_CONFIGS_Applied) { _, _ ->
            onConfigApplied(callback)
        }
        // The Initialized listener calls onInitialized, which requests the download and apply. The
        // Applied listener then runs onConfigApplied with the caller's callback.
        Ivory_Java.Instance.RemoteConfigs.Initialize()
    }

    private fun onInitialized() {
        Ivory_Java.Instance.RemoteConfigs.DownloadAndApplyRemoteConfig()
    }

    private fun onConfigApplied(callback: ConfigReadyCallback?) {
        configApplied = true
        // Posting to the main looper makes AdsManager and the callback run on the main thread,
        // whatever thread delivered the Applied event.
        val mainHandler = Handler(Looper.getMainLooper())

        mainHandler.post { notifyConfigLoaded(callback)}
    }

    private fun notifyConfigLoaded(callback: ConfigReadyCallback?) {
        // AdsManager is notified before onReady. A null callback skips only the second step.
        AdsManager.onRemoteConfigLoaded()
        callback?.onReady()
    }

    fun getMonthlyPromoId(): String {
        var promoId: String = Ivory_Java.Instance.RemoteConfigs.GetStringValue("promo_monthly")
        // Only an empty remote value falls back to the bundled monthly id. A whitespace-only value
        // is returned as it is.
        if (promoId.isEmpty()) {
            promoId = PromotionProduct.MONTHLY_PROMOTION.id
        }
        return promoId
    }

    fun getYearlyPromoId(): String {
        var promoId: String = Ivory_Java.Instance.RemoteConfigs.GetStringValue("promo_yearly")
        // Follows the same empty-only fallback rule as the monthly id, using the annual promotion.
        if (promoId.isEmpty()) {
            promoId = PromotionProduct.ANNUAL_PROMOTION.id
        }
        return promoId
    }

    fun getSubscriptionsEngineConfig() : String {
        val config = Ivory_Java.Instance.RemoteConfigs.GetStringValue("subscriptions_engine_configuration")
        if (config.isEmpty()) {
            // These fallback settings are used only when the remote string is empty. Either way
            // the result is raw JSON text that callers must parse, and a remote value is passed
            // through without being validated.
            return "{\n" +
                    "    \"howOftenToShowUpgradeAtAppStartIfStandardIsActiveInDays\": 3,\n" +
                    "    \"howOftenToShowUpgradeAtAppStartIfDiscountIsActiveInDays\": 3,\n" +
                    "    \"howFarIntoHistoryToLookToDetectSessionsAndActionsInDays\": 365,\n" +
                    "    \"minimumSessionsAndActionsCombinedToStartShowingDiscounts\": 5,\n" +
                    "    \"showStandardBetweenDiscounts\" : true,\n" +
                    "    \"howManyTimesUserMustSeeStandardPriceToStartShowingDiscounts\": 5,\n" +
                    "    \"minimumVisibilityOfStandardPlanInDays\": 1,\n" +
                    "    \"howManyTimesUserMustSeeDiscountPriceToGoToNextPrice\": 5,\n" +
                    "    \"minimumVisibilityOfDiscountPlanInDays\": 1\n" +
                    "}"
        }

        return config
    }

    /*
        Home buttons 'Trumpet' placements
     */

    private fun getTrumpetPlacements(): String {
        val config = Ivory_Java.Instance.RemoteConfigs.GetStringValue("trumpet_placements")
        // Unlike the other string getters, this uses isBlank, so a whitespace-only value also
        // falls back to all three placements being enabled.
        if (config.isBlank()) {
            return "{\n" +
                    "  \"icon_home\": true,\n" +
                    "  \"carousel_home\": true,\n" +
                    "  \"carousel_settings\": true\n" +
                    "}"
        }

        return config
    }

    @JvmStatic
    fun isCarouselHomeEnabled(): Boolean {
        // For example, a remote value of {"icon_home": false} makes this return true, because the
        // key is absent and a failed lookup defaults to true, while isIconHomeEnabled returns
        // false.
        return readFlag("carousel_home")
    }

    @JvmStatic
    fun isCarouselSettingsEnabled() : Boolean{
        return readFlag("carousel_settings")
    }

    @JvmStatic
    fun isIconHomeEnabled() : Boolean {
        return readFlag("icon_home")
    }

    /*
        Email flow controls
     */

    fun getEmailCollectionAppSessions(): Long {
        // Each getter below reads a fresh value on every call and passes its in-code default as
        // the second argument, here 5 sessions.
        return Ivory_Java.Instance.RemoteConfigs.GetLongValue("email_collection_app_sessions", 5L)
    }

    fun isSessionEmailEnabled(): Boolean {
        return Ivory_Java.Instance.RemoteConfigs.GetBooleanValue("session_email_enabled", true)
    }

    fun isSessionEmailKeyboardOpen(): Boolean {
        return Ivory_Java.Instance.RemoteConfigs.GetBooleanValue("session_email_keyboard_open", false)
    }

    fun isSubEmailPopupEnabled(): Boolean {
        return Ivory_Java.Instance.RemoteConfigs.GetBooleanValue("sub_email_popup_enabled", true)
    }

    fun isSubEmailKeyboardOpen(): Boolean {
        return Ivory_Java.Instance.RemoteConfigs.GetBooleanValue("sub_email_keyboard_open", false)
    }

    fun isPrestitialEnabled(): Boolean {
        return Ivory_Java.Instance.RemoteConfigs.GetBooleanValue("prestitial_enabled", false)
    }

    fun isPromotionsEnabled(): Boolean {
        return Ivory_Java.Instance.RemoteConfigs.GetBooleanValue("promotions", false)
    }

    fun isSessionPopupUi(): Boolean {
        return Ivory_Java.Instance.RemoteConfigs.GetBooleanValue("session_popup_ui", false)
    }

    fun getSubscriptionConfig(): String {
        val config = Ivory_Java.Instance.RemoteConfigs.GetStringValue("subscription_config")
        // These fallback subscription settings are returned only when the remote string is empty.
        // As with the engine config, the result is unparsed JSON text.
        if (config.isEmpty()) {
            return "{\n" +
                    "  \"firstProductId\": \"baby_sleep_pro_yearly_trial\",\n" +
                    "  \"secondProductId\": \"baby_sleep_pro_weekly\",\n" +
                    "  \"showSecondButton\": true,\n" +
                    "  \"closeButtonType\": \"not_now\",\n" +
                    "  \"closeButtonSecondsToAppear\": 0,\n" +
                    "  \"showPriceBelowCta\": true,\n" +
                    "  \"priceBreakdown\": \"weekly\",\n" +
                    "  \"showCrossedOutPrice\": true\n" +
                    "}"
        }
        return config
    }

    fun isTimerEndInterstitialEnabled(): Boolean {
        return Ivory_Java.Instance.RemoteConfigs.GetBooleanValue("timer_end_interstitial", true)
    }

    fun isTrumpetNativeAdEnabled() : Boolean {
        return Ivory_Java.Instance.RemoteConfigs.GetBooleanValue("trumpet_native_ad", true)
    }

    /**
     * May already be true before onReady runs, because the flag is set before the main-thread
     * notification is posted.
     */
    fun isConfigApplied(): Boolean {
        return configApplied
    }

    /**
     * Passed to initialize. onReady runs on the main thread after AdsManager.onRemoteConfigLoaded.
     */
    interface ConfigReadyCallback {
        fun onReady()
    }
}
