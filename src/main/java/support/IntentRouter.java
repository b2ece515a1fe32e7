package support;

import android.app.Activity;
import android.content.Intent;

/**
 * Intent routes ahead of MainActivity's own link handling. MainActivity receives only launcher,
 * notification and babysleep:// intents, all handled by MainActivity itself, so no route is
 * registered here and every intent (null included) is left to the caller.
 */
public class IntentRouter {

    /**
     * True only for an intent this router handled.
     */
    public static boolean route(Activity activity, Intent intent) {
        return false;
    }
}
