package model;

import net.zentetor.babysleep.R;

import audio.Sound;

/**
 * The hums (human sounds) that can join the mix. The name is what SoundController stores.
 */
public enum HumanSound implements Sound {
    SHUSH("hum_shush", R.raw.hum_shush, R.string.hum_shush),
    HEARTBEAT("hum_heartbeat", R.raw.hum_heartbeat, R.string.hum_heartbeat),
    MOM_HUM("hum_mom_hum", R.raw.hum_mom_hum, R.string.hum_mom_hum);

    private final String name;

    private final int rawResId;

    private final int titleResId;

    HumanSound(String name, int rawResId, int titleResId) {
        this.name = name;
        this.rawResId = rawResId;
        this.titleResId = titleResId;
    }

    /**
     * Null for an unknown or empty name.
     */
    public static HumanSound fromName(String name) {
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
