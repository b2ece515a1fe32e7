package deeplink;

import android.app.Activity;
import android.content.Intent;

/**
 * Link routes ahead of MainActivity's own link handling. The app has no link besides
 * babysleep://subscribe, which MainActivity handles itself, so no route is registered here and
 * every intent (null included) is left to the caller.
 */
public class LinkRouter {

    /**
     * True only for an intent this router handled.
     */
    public static boolean routeLink(Activity activity, Intent intent) {
        return false;
    }
}
