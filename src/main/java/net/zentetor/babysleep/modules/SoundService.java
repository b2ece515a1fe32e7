/*
 * Foreground media service that owns one SoundPlayer and tracks whether it is idle, playing or
 * paused in an int state. Clients bind through SoundBinder to add, remove or stop sounds, and send
 * start commands to make the service foreground and play. The player is created lazily from the
 * sound set held by the app's sound control, and each release passes a delay to the player.
 */
package net.zentetor.babysleep.modules;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import net.zentetor.babysleep.R;

import net.zentetor.babysleep.MainActivity;

import state.Analytics;

import audio.DefaultPlayerConfig;
import audio.PlayerConfig;
import audio.Sound;
import audio.SoundPlayer;

public class SoundService extends Service {

    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSED = 2;

    /**
     * Only STATE_PLAYING counts for isPlaying, so after a pause or an idle state the next start
     * command enters the foreground again.
     */
    private int state = STATE_IDLE;

    private SoundPlayer player;

    private final IBinder binder = new SoundBinder();

    private Notification buildNotification() {
        Intent intent = new Intent(this, MainActivity.class);

        int intentFlags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 12 and later require every PendingIntent to state its mutability, so the
            // flag is added on each API level that has it.
            intentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, intentFlags);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "channel_sounds")
                .setSmallIcon(R.drawable.ic_music_note)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.play_in_background))
                .setContentIntent(contentIntent)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        return notificationBuilder.build();
    }

    private void setupPlayer() {
        if (player != null) {
            // An existing player is released after 500 ms before the new one replaces it.
            releasePlayerDelayed();
        }
        player = new SoundPlayer(this, createPlayerConfig());
        for (Sound sound : Analytics.getInstance().getSoundControl().getSounds()) {
            player.addSound(sound, 100);
        }
    }

    private void releasePlayer(long delay) {
        if (player == null) return;
        player.release(delay);
        player = null;
    }

    public void stopPlayback() {
        // Unlike stopWithDelay, this only pauses the player and keeps it, so a later start command
        // resumes it instead of building a new one.
        state = STATE_PAUSED;
        if (player != null) {
            player.pause();
        }
        stopForeground(true);
        stopSelf();
    }

    public void addSound(Sound sound, int volume) {
        if (player != null) {
            player.addSound(sound, volume);
        }
    }

    public void stopWithDelay(long delay) {
        releasePlayer(delay);
        state = STATE_IDLE;
        stopForeground(true);
        stopSelf();
    }

    public void removeSound(Sound sound) {
        if (player != null) {
            player.removeSound(sound);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayerDelayed();
        state = STATE_IDLE;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (isPlaying()) {
            // Repeated start commands while playing do nothing beyond keeping the service sticky.
            return START_STICKY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startForeground(1, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } catch (ForegroundServiceStartNotAllowedException e) {
                // A refused foreground start on Android 12 and later returns without touching the
                // player, so the state stays as it was.
                return START_STICKY;
            }
        } else {
            startForeground(1, buildNotification());
        }
        // The player is built here on demand, so one released by stopWithDelay or onDestroy is
        // recreated from the current sound set.
        if (player == null) {
            setupPlayer();
        }
        player.play();
        state = STATE_PLAYING;
        return START_STICKY;
    }

    private PlayerConfig createPlayerConfig() {
        return new DefaultPlayerConfig();
    }

    private void releasePlayerDelayed() {
        releasePlayer(500);
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Service binder.
     */
    public class SoundBinder extends Binder {

        /**
         * Gets service.
         *
         * @return service
         */
        SoundService getService() {
            // This works only for binding within the same process, and SoundController checks the
            // binder type before casting.
            return SoundService.this;
        }
    }
}
