package audio;

/**
 * A sound of the mix. The name is the stored form (saved in prefs), the raw resource is what the
 * player loops, the title is what the screen shows.
 */
public interface Sound {

    String getName();

    int getRawResId();

    int getTitleResId();

    /**
     * The one of the given sounds stored under the name; null for an unknown or empty name.
     */
    static <T extends Sound> T fromName(T[] sounds, String name) {
        for (T sound : sounds) {
            if (sound.getName().equals(name)) {
                return sound;
            }
        }
        return null;
    }
}
