package app.promo.events;

import android.os.Bundle;

/**
 * The host app's analytics, handed to Trumpet at start. Trumpet's promo tracker sends its events
 * here.
 */
public interface EventLogger {

    void logEvent(String event, Bundle params);

    void logError(String errorMessage);
}
