package home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.zentetor.babysleep.R;

import java.util.LinkedHashMap;
import java.util.Map;

import audio.Sound;
import sounds.Lullaby;

/**
 * The home screen's list of lullabies. Tapping one picks it in place of the one shown as selected;
 * tapping the selected one picks it again (it comes back after a deselect).
 */
public class TimerPanel {

    public interface Listener {

        void onSoundSelected(Sound sound, Sound previous);

        void onTimerPanelTapped();

        void onTimerPanelUpdated();
    }

    private final View root;

    private final Listener listener;

    private final Map<Lullaby, Button> buttons = new LinkedHashMap<>();

    private Sound selected;

    public TimerPanel(View root, Listener listener) {
        this.root = root;
        this.listener = listener;
        ViewGroup list = root.findViewById(R.id.lullaby_list);
        for (Lullaby lullaby : Lullaby.values()) {
            buttons.put(lullaby, OptionButtons.add(list, root.getContext().getText(lullaby.getTitleResId()),
                    view -> onLullabyTapped(lullaby)));
        }
        render();
    }

    private void onLullabyTapped(Lullaby lullaby) {
        Sound previous = lullaby == selected ? null : selected;
        selected = lullaby;
        listener.onSoundSelected(lullaby, previous);
        listener.onTimerPanelUpdated();
    }

    /**
     * Shows the given sound (null: none) as the selected one.
     */
    public void bindSound(Sound sound) {
        selected = sound;
        render();
    }

    public void show() {
        root.setVisibility(View.VISIBLE);
    }

    public void refresh() {
        render();
    }

    public void updateTimer() {
        render();
    }

    /**
     * Nothing in the panel runs while the host is paused.
     */
    public void onHostPause() {
    }

    private void render() {
        for (Map.Entry<Lullaby, Button> entry : buttons.entrySet()) {
            OptionButtons.paint(entry.getValue(), entry.getKey() == selected);
        }
    }
}
