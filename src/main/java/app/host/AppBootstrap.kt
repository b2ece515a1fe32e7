/*
 * Starts and wires up the Ivory_Java SDK for the host app. loadConfig feeds a raw config resource
 * to the SDK and then hooks up a debug menu. onConsentReady starts the platform consent flow once
 * and queues callers until it finishes. Completion is posted to the main thread, where
 * onConsentGiven initializes ads (if AdsManager allows), analytics, notifications and profilers,
 * then runs the queued callbacks. The sdkReady and initializing flags are shared across these
 * calls and decide whether a caller runs at once, only queues, or starts consent.
 */
package app.host

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.ironsource.sdk.mediation.R
import com.torverel.ivorysdk.core.Ivory_Java
import com.torverel.ivorysdk.core.PlatformHelper
import core.Trumpet
import engine.AppServices
import fb.b_2
import n9.a_2
import net.zentetor.babysleep.MainActivity
import net.zentetor.babysleep.ads.AdsManager

object AppBootstrap {
    /**
     * Lazy main-looper handler, so onConsentGiven runs on the main thread whichever thread the
     * consent callback arrives on.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Callbacks waiting for consent; they run in insertion order and are then cleared in
     * onConsentGiven.
     */
    private val pendingCallbacks = ArrayList<() -> Unit>()
    private var sdkReady = false
    private var initializing = false
    /**
     * Debug-menu state: the persisted Play Pass flag as last shown, and whether it changed this
     * session.
     */
    private var forcePlayPass = false
    private var restartRequired = false

    @JvmStatic
    fun emitEvent(event: String) {
        Ivory_Java.Instance.Events.Emit(event)
    }

    @JvmStatic
    fun loadConfig(context: Context) {
        try {
            // The whole resource is read as UTF-8 before LoadConfig; any exception skips
            // registerDebugMenu as well.
            val stream = context.resources.openRawResource(R.raw.config)
            val text = stream.readBytes().toString(Charsets.UTF_8)
            stream.close()
            Ivory_Java.Instance.LoadConfig(text)
            registerDebugMenu()
        } catch (e: Exception) {
            // Config loading failures are ignored.
        }
    }

    @JvmStatic
    fun onConsentReady(onCompletion: () -> Unit) {
        // Once ready, callers run immediately and synchronously on the calling thread.
        if (sdkReady) {
            onCompletion()
            return
        }
        pendingCallbacks.add(onCompletion)
        // A second call during consent only queues; for example two early calls start consent
        // once, and both callbacks run later in call order.
        if (initializing) {
            return
        }
        initializing = true
        val helper = PlatformHelper.Instance
        val activity = helper.GetActivity()
        // Captured now and null when no activity exists; notification setup then ignores incoming
        // messages.
        val appContext = activity?.applicationContext
        helper.StartConsentProcess { _ ->
            mainHandler.post { onConsentGiven(appContext) }
        }
    }

    private fun onConsentGiven(context: Context?) {
        // Readiness flips before the SDK modules initialize, and queued callbacks run only after
        // all of them.
        initializing = false
        sdkReady = true
        if (AdsManager.canShowAds()) {
            Ivory_Java.Instance.Ads.Initialize()
        }
        Ivory_Java.Instance.Analytics.Initialize()
        initNotifications(context)
        Ivory_Java.Instance.Profilers.Initialize()
        pendingCallbacks.forEach { it() }
        pendingCallbacks.clear()
    }

    private fun registerDebugMenu() {
        // Reloads the checkbox state from Prefs and clears the restart hint each time the listener
        // is registered.
        forcePlayPass = Prefs.isForcePlayPass()
        restartRequired = false
        Ivory_Java.Instance.Events.SystemAddRemovableListener(
            Ivory_Java.SystemEvents.DEBUG_RenderDebug
        ) { _, _ ->
            renderDebugMenu()
        }
    }

    private fun renderDebugMenu(): Boolean {
        val ivory = Ivory_Java.Instance
        if (ivory.Debug.ImGuiButton("Force Subscriptions Engine product")) {
            val activity = PlatformHelper.Instance.GetActivity()
            activity?.runOnUiThread {
                openProductDebug(activity)
            }
        }
        if (ivory.Debug.ImGuiButton("Show Trumpet Debug Menu")) {
            val activity = PlatformHelper.Instance.GetActivity()
            activity?.runOnUiThread {
                openTrumpetDebug(activity)
            }
        }

        // A change is persisted at once, and the restart hint stays shown because nothing here
        // clears restartRequired.
        val enabled = ivory.Debug.ImGuiCheckbox("Force Play Pass", forcePlayPass)
        if (enabled != forcePlayPass) {
            Prefs.setForcePlayPass(enabled)
            forcePlayPass = enabled
            restartRequired = true
        }

        if (restartRequired) {
            ivory.Debug.ImGuiText("Restart app to apply changes")
        }
        return false
    }

    private fun openProductDebug(activity: Activity) {
        AppServices.billing.showDebugMenu(activity)
    }

    private fun openTrumpetDebug(activity: Activity) {
        Trumpet.getInstance(activity).showDebugMenu(activity)
    }

    private fun initNotifications(context: Context?) {
        Ivory_Java.Instance.Notifications.Initialize()
        Ivory_Java.Instance.Events.AddSystemEventListener(
            Ivory_Java.SystemEvents.NOTIFICATIONS_MESSAGE_Received
        ) { _, summary ->
            val resolvedContext = context ?: return@AddSystemEventListener
            // Returns early when there is no context or b_2.e yields null for the summary.
            val notification = b_2.e(summary) ?: return@AddSystemEventListener
            var intent: Intent? = null
            val payload = notification.c()
            // A non-blank payload tries a_2.b first, then b_2.b; null, blank or unresolved
            // payloads fall back to opening MainActivity.
            if (payload != null && !payload.isBlank()) {
                intent = a_2.b(resolvedContext, payload)
                    ?: b_2.b(resolvedContext, payload)
            }
            if (intent == null) {
                intent = Intent(resolvedContext, MainActivity::class.java)
            }
            b_2.g(
                resolvedContext,
                notification,
                R.drawable.notification_icon,
                resolvedContext.resources.getColor(R.color.colorAccent),
                intent
            )
        }
    }

    @JvmStatic
    fun isPerformanceConsentGiven(): Boolean {
        val status = Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Performance)
        // Only exactly ConsentGiven counts; every other status returns false.
        return status == Ivory_Java.ConsentStatus.ConsentGiven
    }

    @JvmStatic
    fun isSdkReady(): Boolean {
        return sdkReady
    }
}
