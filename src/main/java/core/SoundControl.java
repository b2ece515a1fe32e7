/*
 * Declares a set of chosen Sound objects that can be added, removed, listed and checked for
 * emptiness, plus playback that can be started, stopped and queried.
 */
package core;

import java.util.Set;

import audio.Sound;
import model.HumanSound;
import sounds.Lullaby;

/**
 * The chosen sounds and their playback (SoundController).
 */
public interface SoundControl {

    void stop();

    void play();

    void removeSound(Sound sound);

    HumanSound getHum();

    Lullaby getLullaby();

    void addSound(Sound sound);

    boolean hasSounds();

    boolean isPlaying();

    Set<Sound> getSounds();
}
