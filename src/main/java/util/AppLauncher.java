/*
 * Opens the app store page for a package and shares this app's store address through the system
 * chooser, starting both intents through one helper. The store page uses a market: URI for the
 * given package, while sharing sends the web store address followed by this app's own package name
 * as plain text.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store pages and the share sheet.
 */
public final class AppLauncher {

    private static final String STORE_WEB_PAGE = "https://play.google.com/store/apps/details?id=";

    private AppLauncher() {
    }

    public static void openStorePage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        start(context, intent);
    }

    /**
     * Shares this app's store link as plain text through the system chooser.
     */
    public static void shareApp(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, STORE_WEB_PAGE + context.getPackageName());
        start(context, Intent.createChooser(send, null));
    }

    /**
     * Starting an activity from a non-activity context, such as the application, needs
     * FLAG_ACTIVITY_NEW_TASK; an activity context starts it in its own task without the flag.
     */
    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
