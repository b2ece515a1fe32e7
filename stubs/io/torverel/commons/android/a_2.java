// Stand-in for the maker's commons library (not available here): the support email.
package io.torverel.commons.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

public class a_2 {

    /** The support mail body: app name, subscriptions, purchases and user id, one per line. */
    public static String b_2(String appName, List<String> subscriptions, List<String> purchases, String userId) {
        return "\n\n"
                + "App: " + appName + "\n"
                + "Subscriptions: " + (subscriptions.isEmpty() ? "none" : String.join(", ", subscriptions)) + "\n"
                + "Purchases: " + (purchases.isEmpty() ? "none" : String.join(", ", purchases)) + "\n"
                + "User ID: " + userId + "\n";
    }

    /** Opens a mail app on a message to the address with the body. */
    public static void d(Context context, String address, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
