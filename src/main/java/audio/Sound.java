package audio;

/**
 * A sound of the mix. The name is the stored form (saved in prefs), the raw resource is what the
 * player loops, the title is what the screen shows.
 */
public interface Sound {

    String getName();

    int getRawResId();

    int getTitleResId();
}
