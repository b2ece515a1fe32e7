package audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the mix: one MediaPlayer per sound, made from the sound's raw resource. Sounds added while
 * playing start at once.
 */
public class SoundPlayer {

    private final Context context;

    private final PlayerConfig config;

    private final Map<Sound, MediaPlayer> players = new LinkedHashMap<>();

    private boolean playing;

    public SoundPlayer(Context context, PlayerConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * A sound already added only gets the new volume.
     */
    public void addSound(Sound sound, int volume) {
        MediaPlayer player = players.get(sound);
        if (player == null) {
            player = MediaPlayer.create(context, sound.getRawResId());
            player.setLooping(config.isLooping());
            players.put(sound, player);
        }
        float level = config.volumeFor(volume);
        player.setVolume(level, level);
        if (playing && !player.isPlaying()) {
            player.start();
        }
    }

    public void removeSound(Sound sound) {
        MediaPlayer player = players.remove(sound);
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    public void play() {
        playing = true;
        for (MediaPlayer player : players.values()) {
            if (!player.isPlaying()) {
                player.start();
            }
        }
    }

    public void pause() {
        playing = false;
        for (MediaPlayer player : players.values()) {
            if (player.isPlaying()) {
                player.pause();
            }
        }
    }

    /**
     * The players are handed over at once (this player is empty afterwards) and keep sounding
     * until they are released on the main looper after the delay.
     */
    public void release(long delayMs) {
        final List<MediaPlayer> released = new ArrayList<>(players.values());
        players.clear();
        playing = false;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            for (MediaPlayer player : released) {
                player.release();
            }
        }, delayMs);
    }
}
