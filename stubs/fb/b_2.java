// Stand-in for the push-message helper of the maker's notifications SDK (not available here):
// parses a message, resolves an in-app link and posts the notification.
package fb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public class b_2 {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    /** Parses {"title", "body", "payload"}; null when the summary is blank or not such JSON. */
    public static PushMessage e(String summary) {
        if (summary == null || summary.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(summary);
            return new PushMessage(
                    json.optString("title"),
                    json.optString("body"),
                    json.has("payload") ? json.getString("payload") : null);
        } catch (JSONException e) {
            return null;
        }
    }

    /** A VIEW intent kept inside the app for a payload that is a URI with a scheme, else null. */
    public static Intent b(Context context, String payload) {
        Uri uri = Uri.parse(payload);
        if (uri.getScheme() == null) {
            return null;
        }
        return new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName());
    }

    /** Posts the message on the channel whose id is the package name; a tap starts the intent. */
    public static void g(Context context, PushMessage message, int icon, int color, Intent intent) {
        int id = nextId.getAndIncrement();
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName())
                .setSmallIcon(icon)
                .setColor(color)
                .setContentTitle(message.title)
                .setContentText(message.body)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
