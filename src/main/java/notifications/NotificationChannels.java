/*
 * Registers the app's two notification channels with NotificationManager, each with a localized
 * name.
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.RequiresApi;

import net.zentetor.babysleep.R;

/**
 * The app's notification channels: messages (id = the package name) and the playing-sounds
 * channel of SoundService's foreground notification.
 */
public class NotificationChannels {

    private static final String SOUNDS_CHANNEL_ID = "channel_sounds";

    /**
     * NotificationChannel exists only from API 26, so callers must check the SDK level before
     * calling this.
     */
    @RequiresApi(26)
    public static void create(Context context, String packageName) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id is the packageName argument, created with default importance.
        manager.createNotificationChannel(new NotificationChannel(packageName,
                context.getString(R.string.home_channel_messages), NotificationManager.IMPORTANCE_DEFAULT));
        // Low importance means notifications on this channel make no sound.
        manager.createNotificationChannel(new NotificationChannel(SOUNDS_CHANNEL_ID,
                context.getString(R.string.home_channel_sounds), NotificationManager.IMPORTANCE_LOW));
    }
}
