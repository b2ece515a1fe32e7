/*
 * Holds a single process-wide controller that mutes and restores the music stream volume through
 * the system AudioManager. The saved volume and the muted flag are in-memory only and are lost
 * when the process ends.
 */
package app.host;

import android.content.Context;
import android.media.AudioManager;

public class AudioVolumeController {
    private static AudioVolumeController instance;
    private int savedVolume = 0;
    private boolean muted = false;
    private final AudioManager audioManager;

    private AudioVolumeController(Context applicationContext) {
        audioManager = (AudioManager)applicationContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized AudioVolumeController getInstance(Context ctx) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so an Activity passed in is
            // not held by the singleton.
            instance = new AudioVolumeController(ctx.getApplicationContext());
        }
        return instance;
    }

    public void restoreVolume() {
        muted = false;
        // Restores whatever mute last saved; with no earlier mute the saved value is its initial
        // 0.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
    }

    public void mute() {
        muted = true;
        // A second mute without a restore in between reads the already-zero volume and saves 0
        // over the earlier value.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }

    public int getSavedVolume() {
        return savedVolume;
    }

    public boolean isMuted() {
        return muted;
    }
}
