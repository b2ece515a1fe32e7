/*
 * Implements EventLogger by forwarding events to AnalyticsEvents and errors to Crashlytics.
 */
package app.integration

import android.os.Bundle
import app.host.AnalyticsEvents
import app.host.AppBootstrap
import app.promo.events.EventLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics

object EventReporter : EventLogger {
    override fun logEvent(event: String, params: Bundle) {
        AnalyticsEvents.logEventWithBundle(event, params)
    }

    override fun logError(errorMessage: String) {
        // Without performance consent the error is dropped; otherwise the message is wrapped in an
        // Exception for Crashlytics.
        if (AppBootstrap.isPerformanceConsentGiven()) {
            FirebaseCrashlytics.getInstance().recordException(java.lang.Exception(errorMessage))
        }
    }
}
