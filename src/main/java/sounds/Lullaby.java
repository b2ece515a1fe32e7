/*
 * Lists the lullabies, each with the name string that is stored, a raw audio resource and a title
 * string; fromName resolves a stored name back to its constant through Sound.fromName.
 */
package sounds;

import net.zentetor.babysleep.R;

import audio.Sound;

/**
 * The lullabies offered on the home screen. The name is what SoundController stores.
 */
public enum Lullaby implements Sound {
    /**
     * Declaration order is the order of the home screen list, because TimerPanel builds its
     * buttons from values().
     */
    BRAHMS("lullaby_brahms", R.raw.lullaby_brahms, R.string.lullaby_brahms),
    TWINKLE("lullaby_twinkle", R.raw.lullaby_twinkle, R.string.lullaby_twinkle),
    ROCKABY("lullaby_rockaby", R.raw.lullaby_rockaby, R.string.lullaby_rockaby),
    HUSH("lullaby_hush", R.raw.lullaby_hush, R.string.lullaby_hush),
    MOZART("lullaby_mozart", R.raw.lullaby_mozart, R.string.lullaby_mozart);

    /**
     * getName returns this string rather than the constant's own name, so for example BRAHMS gives
     * "lullaby_brahms"; changing the string makes stored old values resolve to null in fromName.
     */
    private final String name;

    private final int rawResId;

    private final int titleResId;

    Lullaby(String name, int rawResId, int titleResId) {
        this.name = name;
        this.rawResId = rawResId;
        this.titleResId = titleResId;
    }

    /**
     * Null for an unknown or empty name.
     */
    public static Lullaby fromName(String name) {
        return Sound.fromName(values(), name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getRawResId() {
        return rawResId;
    }

    @Override
    public int getTitleResId() {
        return titleResId;
    }
}
