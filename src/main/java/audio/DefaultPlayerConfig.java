package audio;

/**
 * Loops every sound; the volume is linear, 100 % gives 1.0.
 */
public class DefaultPlayerConfig implements PlayerConfig {

    @Override
    public boolean isLooping() {
        return true;
    }

    @Override
    public float volumeFor(int percent) {
        return percent / 100f;
    }
}
