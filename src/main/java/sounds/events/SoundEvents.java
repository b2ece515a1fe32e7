package sounds.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import sounds.SoundGroup;

/**
 * Turns a played or stopped group of sounds into analytics entries: one entry per sound, plus a
 * mix entry when the mix was empty before the group was played.
 */
public class SoundEvents {

    public static List<SoundEntry> getPlayedEvents(SoundGroup group, boolean wasMixEmptyBeforePlay) {
        List<SoundEntry> entries = new ArrayList<>();
        if (wasMixEmptyBeforePlay) {
            entries.add(new SoundEntry("mix_started", Collections.<String, String>emptyMap()));
        }
        for (String sound : group.getSoundNames()) {
            entries.add(new SoundEntry("sound_played", Collections.singletonMap("sound", sound)));
        }
        return entries;
    }

    public static List<SoundEntry> getStoppedEvents(SoundGroup group, boolean wasMixEmptyBeforePlay) {
        List<SoundEntry> entries = new ArrayList<>();
        for (String sound : group.getSoundNames()) {
            entries.add(new SoundEntry("sound_stopped", Collections.singletonMap("sound", sound)));
        }
        if (wasMixEmptyBeforePlay) {
            entries.add(new SoundEntry("mix_stopped", Collections.<String, String>emptyMap()));
        }
        return entries;
    }

    /**
     * One analytics event: its name and its parameters.
     */
    public static final class SoundEntry {
        private final String name;
        private final Map<String, String> params;

        SoundEntry(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getParams() {
            return params;
        }
    }
}
