/*
 * Keeps the user's selected sounds, saves their names in Prefs as a comma-joined string, and
 * drives a bound SoundService that does the playback. The constructor restores the saved set,
 * binds the service, and listens on the shared sleep timer so that when the timer finishes the
 * service is asked to stop with a 10000 ms delay. Until onServiceConnected arrives, isBound is
 * false, so add, remove and stop only change the local set and Prefs. The playing flag is this
 * object's own view of playback and is taken from the service again on connection.
 */
package net.zentetor.babysleep.modules;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import app.host.AnalyticsEvents;
import app.host.Prefs;

import java.util.HashSet;
import java.util.Set;

import model.HumanSound;
import sounds.Lullaby;

import state.Analytics;
import core.SoundControl;

import audio.Sound;

public class SoundController implements SoundControl {

    /**
     * Set on play and start requests and cleared on stop, so it can differ from the service's own
     * state.
     */
    private boolean playing;

    private boolean bound;

    private SoundService service;

    private Context context;

    private Set<Sound> sounds = new HashSet<>();

    public SoundController(Context context) {
        this.context = context.getApplicationContext();
        sounds = loadSounds();
        bindService();
        // The shared timer keeps a reference to this listener; when the timer finishes it asks the
        // service to release its player after 10000 ms.
        Analytics.getInstance().getSleepTimer().addListener(new SleepTimer.TimerListener() {
            @Override
            public void onTick(int remainingSeconds) {
                // do nothing
            }

            @Override
            public void onFinish() {
                stopServiceDelayed(10000);
            }
        });
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Only an in-process SoundBinder exposes the service; any other binder leaves service
            // null and isBound false.
            if (service instanceof SoundService.SoundBinder) {
                SoundController.this.service = ((SoundService.SoundBinder) service).getService();
                playing = SoundController.this.service.isPlaying();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };

    private boolean isBound() {
        return bound && service != null;
    }

    private void bindService() {
        context.bindService(new Intent(context, SoundService.class), connection, Context.BIND_AUTO_CREATE);
        // This is marked bound as soon as binding is requested, which is why isBound also requires
        // service to be non-null.
        bound = true;
    }

    private void saveSounds(Set<Sound> sounds) {
        String result = "";
        for (Sound sound : sounds) {
            // Each name is followed by a comma, so two sounds give "a,b,"; split drops the
            // trailing empty piece when loading.
            result += sound.getName();
            result += ",";
        }
        Prefs.putValue(Prefs.playingSoundsKey, result);
    }

    private Set<Sound> loadSounds() {
        Set<Sound> sounds = new HashSet<>();
        String joinedSounds = Prefs.getValue(Prefs.playingSoundsKey);
        for (String soundTitle : joinedSounds.split(",")) {
            // Each name is tried as a lullaby first, then as a human sound; names that match
            // neither are dropped.
            Sound sound = Lullaby.fromName(soundTitle);
            if (sound == null) {
                sound = HumanSound.fromName(soundTitle);
            }
            if (sound != null) {
                sounds.add(sound);
            }
        }
        return sounds;
    }

    @Override
    public void stop() {
        if (isBound()) {
            service.stopPlayback();
            // Saved names are cleared only when the service could be told to stop, so a stop while
            // unbound keeps them for the next launch.
            clearSavedSounds();
        }
        playing = false;
    }

    @Override
    public void play() {
        if (hasSounds()) {
            playing = true;
            startService();
            saveSounds(sounds);
        }
    }

    @Override
    public void removeSound(Sound sound) {
        sounds.remove(sound);
        saveSounds(sounds);
        if (isBound()) {
            service.removeSound(sound);
            // Removing the last sound releases the player after 500 ms instead of keeping an empty
            // service running.
            if (!hasSounds()) {
                stopServiceDelayed(500);
            }
        }
    }

    @Override
    public HumanSound getHum() {
        HumanSound result = null;
        // The hash set's iteration order is unspecified, so with several matches any one may be
        // returned; the result is null when none match.
        for (Sound sound : getSounds()) {
            result = HumanSound.fromName(sound.getName());
            if (result != null) {
                break;
            }
        }
        return result;
    }

    @Override
    public Lullaby getLullaby() {
        Lullaby result = null;
        for (Sound sound : getSounds()) {
            result = Lullaby.fromName(sound.getName());
            if (result != null) {
                break;
            }
        }
        return result;
    }

    @Override
    public void addSound(Sound sound) {
        sounds.add(sound);
        saveSounds(sounds);
        if (isBound()) {
            // A service that is not yet playing is started after the sound is added.
            service.addSound(sound, 100);
            if (!service.isPlaying()) {
                startService();
            }
        }
    }

    public void startService() {
        if (isBound()) {
            Intent intent = new Intent(context, SoundService.class);
            // From Android 8, startForegroundService is required and the service must then call
            // startForeground. On 12+ a background start may throw; the error is logged and
            // playing follows the service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    context.startForegroundService(intent);
                } catch (ForegroundServiceStartNotAllowedException e) {
                    AnalyticsEvents.logError(e);
                    playing = service.isPlaying();
                    return;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
        // This is also reached when unbound, where no start was sent; only a refused foreground
        // start leaves playing tied to the service.
        playing = true;
    }

    public void stopServiceDelayed(long delay) {
        if (isBound()) {
            service.stopWithDelay(delay);
        }
        playing = false;
    }

    @Override
    public boolean hasSounds() {
        return sounds.size() > 0;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public Set<Sound> getSounds() {
        return sounds;
    }

    public void clearSavedSounds() {
        Prefs.putValue(Prefs.playingSoundsKey, "");
    }
}
