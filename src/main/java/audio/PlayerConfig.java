package audio;

/**
 * How SoundPlayer plays its sounds.
 */
public interface PlayerConfig {

    boolean isLooping();

    /**
     * Maps a volume in percent (0..100) to MediaPlayer's 0..1 scale.
     */
    float volumeFor(int percent);
}
