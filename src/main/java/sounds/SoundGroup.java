package sounds;

import java.util.List;

/**
 * The sounds that are played or stopped together, by name.
 */
public class SoundGroup {
    private final List<String> soundNames;

    public SoundGroup(List<String> soundNames) {
        this.soundNames = soundNames;
    }

    public List<String> getSoundNames() {
        return soundNames;
    }
}
