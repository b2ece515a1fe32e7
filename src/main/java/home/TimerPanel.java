package home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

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

        void onSoundSelected(Sound name, Sound previous);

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
        Context context = root.getContext();
        int gap = context.getResources().getDimensionPixelSize(R.dimen.home_gap);
        ViewGroup list = root.findViewById(R.id.lullaby_list);
        for (Lullaby lullaby : Lullaby.values()) {
            Button button = new Button(context);
            button.setText(lullaby.getTitleResId());
            button.setOnClickListener(view -> onLullabyTapped(lullaby));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = gap;
            list.addView(button, params);
            buttons.put(lullaby, button);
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
        Context context = root.getContext();
        for (Map.Entry<Lullaby, Button> entry : buttons.entrySet()) {
            boolean isSelected = entry.getKey() == selected;
            Button button = entry.getValue();
            button.setSelected(isSelected);
            button.setBackgroundColor(ContextCompat.getColor(context, isSelected ? R.color.home_selected : R.color.home_unselected));
            button.setTextColor(ContextCompat.getColor(context, isSelected ? R.color.home_text_on_dark : R.color.home_text));
        }
    }
}
