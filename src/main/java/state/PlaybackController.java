package state;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import audio.Sound;
import core.SoundControl;
import model.HumanSound;
import sounds.Lullaby;

/**
 * The home screen's mix: up to two lullabies and one hum, kept in the SoundControl (which saves
 * them, so the mix survives a restart). Lullabies restored from a previous run come first, in
 * enum order, then those picked here, in the order picked.
 */
public class PlaybackController {

    private final SoundControl soundControl;

    private final List<Lullaby> picked = new ArrayList<>();

    public PlaybackController(SoundControl soundControl) {
        this.soundControl = soundControl;
    }

    public void add(Sound sound) {
        if (sound instanceof Lullaby) {
            picked.remove(sound);
            picked.add((Lullaby) sound);
        }
        soundControl.addSound(sound);
    }

    public void remove(Sound sound) {
        picked.remove(sound);
        soundControl.removeSound(sound);
    }

    public void play() {
        soundControl.play();
    }

    public void pause() {
        soundControl.stop();
    }

    /**
     * The first lullaby of the mix, or null.
     */
    public Sound getSound() {
        List<Lullaby> lullabies = getLullabies();
        return lullabies.size() > 0 ? lullabies.get(0) : null;
    }

    /**
     * The second lullaby of the mix, or null.
     */
    public Sound getSecondarySound() {
        List<Lullaby> lullabies = getLullabies();
        return lullabies.size() > 1 ? lullabies.get(1) : null;
    }

    public HumanSound getHumanSound() {
        return soundControl.getHum();
    }

    /**
     * The lullaby picked last, or null when the mix has none.
     */
    public Sound getActiveSound() {
        List<Lullaby> lullabies = getLullabies();
        return lullabies.size() > 0 ? lullabies.get(lullabies.size() - 1) : null;
    }

    private List<Lullaby> getLullabies() {
        Set<Sound> sounds = soundControl.getSounds();
        List<Lullaby> result = new ArrayList<>();
        for (Lullaby lullaby : Lullaby.values()) {
            if (sounds.contains(lullaby) && !picked.contains(lullaby)) {
                result.add(lullaby);
            }
        }
        for (Lullaby lullaby : picked) {
            if (sounds.contains(lullaby)) {
                result.add(lullaby);
            }
        }
        return result;
    }
}
