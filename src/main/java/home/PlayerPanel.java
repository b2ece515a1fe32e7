/*
 * Drives the player panel. The constructor looks up every view once and wires each click to the
 * listener. The panel remembers the last sounds passed to render so the Remove buttons report the
 * right sound, and it keeps a playing flag that decides what the play/pause button asks for. The
 * host calls render whenever the selection changes; render reads playback state from the sound
 * control held by Analytics, and it shows or hides the root, calling onPlayerShown or
 * onPlayerHidden only when that visibility flips. Media keys go through handleKey to the same
 * listener calls as the button.
 */
package home;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.zentetor.babysleep.R;

import app.host.TimeFormatter;
import audio.Sound;
import model.HumanSound;
import state.Analytics;

/**
 * The player panel: the chosen lullabies (each with a Remove button), the hum bubble, play/pause,
 * the timer button and the running timer with its Cancel button. It is shown only while something
 * is chosen.
 */
public class PlayerPanel {

    public interface Listener {

        void onPlayClicked();

        void onPauseClicked();

        void onTimerClicked();

        void onTimerCancelled();

        void onBubbleClicked();

        void onSoundDeselected(Sound sound);

        void onPlayerShown();

        void onPlayerHidden();
    }

    private final View root;

    private final Listener listener;

    private final View soundRow;

    private final TextView soundName;

    private final View secondaryRow;

    private final TextView secondaryName;

    private final Button bubble;

    private final Button playPause;

    private final TextView timerText;

    private final View timerCancel;

    /**
     * The last sound passed to render; the Remove button reports this value when it is clicked.
     */
    private Sound sound;

    private Sound secondary;

    /**
     * Set only by showPlaying and showPaused, and read by togglePlayback to choose between play
     * and pause.
     */
    private boolean playing;

    /**
     * The last visibility reported to the listener; it starts from the layout's initial
     * visibility, so the first render fires a callback only if it changes that visibility.
     */
    private boolean shown;

    public PlayerPanel(View root, Listener listener) {
        this.root = root;
        this.listener = listener;
        soundRow = root.findViewById(R.id.player_sound_row);
        soundName = root.findViewById(R.id.player_sound);
        secondaryRow = root.findViewById(R.id.player_secondary_row);
        secondaryName = root.findViewById(R.id.player_secondary);
        bubble = root.findViewById(R.id.player_bubble);
        playPause = root.findViewById(R.id.player_play_pause);
        timerText = root.findViewById(R.id.player_timer_text);
        timerCancel = root.findViewById(R.id.player_timer_cancel);

        // The lambdas read the fields when clicked, not when wired, so they see what the latest
        // render stored.
        root.findViewById(R.id.player_sound_remove).setOnClickListener(view -> listener.onSoundDeselected(sound));
        root.findViewById(R.id.player_secondary_remove).setOnClickListener(view -> listener.onSoundDeselected(secondary));
        bubble.setOnClickListener(view -> listener.onBubbleClicked());
        playPause.setOnClickListener(view -> togglePlayback());
        root.findViewById(R.id.player_timer).setOnClickListener(view -> listener.onTimerClicked());
        timerCancel.setOnClickListener(view -> listener.onTimerCancelled());
        shown = root.getVisibility() == View.VISIBLE;
        // The button shows Play until the host reports playback.
        showPaused();
    }

    /**
     * The flag is not flipped here; it changes only when the host calls showPlaying or showPaused,
     * so taps made before that send the same request again.
     */
    private void togglePlayback() {
        if (playing) {
            listener.onPauseClicked();
        } else {
            listener.onPlayClicked();
        }
    }

    public void showPlaying() {
        playing = true;
        playPause.setText(R.string.home_pause);
        playPause.setBackgroundColor(ContextCompat.getColor(root.getContext(), R.color.home_playing));
    }

    public void showPaused() {
        playing = false;
        playPause.setText(R.string.home_play);
        playPause.setBackgroundColor(ContextCompat.getColor(root.getContext(), R.color.home_button));
    }

    public void showTimer(int seconds) {
        // The seconds are turned into display text by TimeFormatter.formatDuration.
        timerText.setText(TimeFormatter.formatDuration(seconds));
        timerText.setVisibility(View.VISIBLE);
        timerCancel.setVisibility(View.VISIBLE);
    }

    public void hideTimer() {
        timerText.setVisibility(View.GONE);
        timerCancel.setVisibility(View.GONE);
    }

    /**
     * Only empties the text; the views stay visible until hideTimer runs.
     */
    public void clearTimer() {
        timerText.setText("");
    }

    /**
     * Shows the chosen sounds (null: none) and play/pause as the sound controller plays. The panel
     * shows only while one of them is chosen; the listener hears when that changes.
     */
    public void render(Sound sound, Sound secondary, HumanSound hum) {
        // Stored first so the Remove buttons report the sounds now shown.
        this.sound = sound;
        this.secondary = secondary;
        Context context = root.getContext();

        soundRow.setVisibility(sound != null ? View.VISIBLE : View.GONE);
        soundName.setText(sound != null ? context.getString(sound.getTitleResId()) : "");
        secondaryRow.setVisibility(secondary != null ? View.VISIBLE : View.GONE);
        secondaryName.setText(secondary != null ? context.getString(secondary.getTitleResId()) : "");

        // The bubble shows the chosen hum's title, or the generic home_hums label when no hum is
        // chosen.
        bubble.setText(hum != null ? hum.getTitleResId() : R.string.home_hums);
        bubble.setSelected(hum != null);
        bubble.setBackgroundColor(ContextCompat.getColor(context, hum != null ? R.color.home_selected : R.color.home_unselected));
        bubble.setTextColor(ContextCompat.getColor(context, hum != null ? R.color.home_text_on_dark : R.color.home_text));
        // Play state comes from the sound control rather than the playing flag, so every render
        // brings the button back in line with actual playback.
        if (Analytics.getInstance().getSoundControl().isPlaying()) {
            showPlaying();
        } else {
            showPaused();
        }

        // For example, with sound and secondary null and hum SHUSH, the panel shows with both
        // sound rows hidden and only the bubble filled.
        boolean show = sound != null || secondary != null || hum != null;
        root.setVisibility(show ? View.VISIBLE : View.GONE);
        // For example, if the panel is visible and render receives three nulls, it hides and
        // reports onPlayerHidden once; a further render with nulls reports nothing.
        if (show != shown) {
            shown = show;
            if (show) {
                listener.onPlayerShown();
            } else {
                listener.onPlayerHidden();
            }
        }
    }

    /**
     * Media keys: play, pause, and play/pause which toggles. True when the key was handled.
     */
    public boolean handleKey(int keyCode, KeyEvent event) {
        // Only keyCode decides the outcome; the event argument is not read.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                listener.onPlayClicked();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                listener.onPauseClicked();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                togglePlayback();
                return true;
            default:
                return false;
        }
    }
}
