package state;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.host.Prefs;
import audio.Sound;
import core.SoundControl;
import model.HumanSound;
import sounds.Lullaby;

/**
 * The home screen's mix: up to two lullabies and one hum. Adding a sound to the SoundControl
 * starts its service, so while paused the mix is only kept (and saved, so it survives a restart)
 * here, and play hands it over. Lullabies restored from a previous run come first, in enum order,
 * then those picked here, in the order picked.
 */
public class PlaybackController {

    private final SoundControl soundControl;

    private final List<Lullaby> picked = new ArrayList<>();

    private final Set<Sound> mix;

    public PlaybackController(SoundControl soundControl) {
        this.soundControl = soundControl;
        mix = new LinkedHashSet<>(soundControl.getSounds());
    }

    public void add(Sound sound) {
        if (sound instanceof Lullaby) {
            picked.remove(sound);
            picked.add((Lullaby) sound);
        }
        mix.add(sound);
        if (soundControl.isPlaying()) {
            soundControl.addSound(sound);
        } else {
            save();
        }
    }

    public void remove(Sound sound) {
        picked.remove(sound);
        mix.remove(sound);
        if (soundControl.getSounds().contains(sound)) {
            soundControl.removeSound(sound);
        }
        if (!soundControl.isPlaying()) {
            save();
        }
    }

    /**
     * Does nothing for an empty mix.
     */
    public void play() {
        for (Sound sound : mix) {
            if (!soundControl.getSounds().contains(sound)) {
                soundControl.addSound(sound);
            }
        }
        soundControl.play();
    }

    /**
     * Stopping clears the SoundControl's saved sounds; the mix stays chosen, so it is saved again.
     */
    public void pause() {
        soundControl.stop();
        save();
    }

    /**
     * In SoundController's stored form: names joined with a trailing comma.
     */
    private void save() {
        StringBuilder names = new StringBuilder();
        for (Sound sound : mix) {
            names.append(sound.getName()).append(',');
        }
        Prefs.putValue(Prefs.playingSoundsKey, names.toString());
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
        for (Sound sound : mix) {
            if (sound instanceof HumanSound) {
                return (HumanSound) sound;
            }
        }
        return null;
    }

    /**
     * The lullaby picked last, or null when the mix has none.
     */
    public Sound getActiveSound() {
        List<Lullaby> lullabies = getLullabies();
        return lullabies.size() > 0 ? lullabies.get(lullabies.size() - 1) : null;
    }

    private List<Lullaby> getLullabies() {
        Set<Sound> sounds = mix;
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
