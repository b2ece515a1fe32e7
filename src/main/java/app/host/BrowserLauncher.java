package app.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.zentetor.babysleep.App;

/**
 * Opens web pages in the browser.
 */
public final class BrowserLauncher {

    private static final String PRIVACY_POLICY_URL = "https://publisher.example/privacy-policy/";

    private BrowserLauncher() {
    }

    /**
     * Outside an activity the page opens in a new task.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opened from the application context, so always in a new task.
     */
    public static void openPrivacyPolicy() {
        openUrl(App.getAppContext(), PRIVACY_POLICY_URL);
    }
}
