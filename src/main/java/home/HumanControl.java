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

import model.HumanSound;

/**
 * The hum sheet: tapping a hum picks it (in place of the current one) and closes the sheet; Cancel
 * drops the current hum.
 */
public class HumanControl {

    public interface Listener {

        void onHumanSoundSelected(HumanSound humanSound, HumanSound previous);

        void onHumanSoundCancelled(HumanSound humanSound);

        void onHumanPanelOpened();

        void onHumanPanelClosed();
    }

    private final View root;

    private final Listener listener;

    private final Map<HumanSound, Button> buttons = new LinkedHashMap<>();

    private HumanSound selection;

    public HumanControl(View root, Listener listener) {
        this.root = root;
        this.listener = listener;
        Context context = root.getContext();
        int gap = context.getResources().getDimensionPixelSize(R.dimen.home_gap);
        ViewGroup options = root.findViewById(R.id.hum_options);
        for (HumanSound hum : HumanSound.values()) {
            Button button = new Button(context);
            button.setText(hum.getTitleResId());
            button.setOnClickListener(view -> onHumTapped(hum));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = gap;
            options.addView(button, params);
            buttons.put(hum, button);
        }
        root.findViewById(R.id.hum_cancel).setOnClickListener(view -> onCancelTapped());
        root.findViewById(R.id.hum_close).setOnClickListener(view -> close());
        render();
    }

    private void onHumTapped(HumanSound hum) {
        HumanSound previous = selection;
        selection = hum;
        render();
        listener.onHumanSoundSelected(hum, previous);
        close();
    }

    private void onCancelTapped() {
        HumanSound cancelled = selection;
        selection = null;
        render();
        listener.onHumanSoundCancelled(cancelled);
        close();
    }

    public void toggle() {
        if (isExpanded()) {
            close();
        } else {
            root.setVisibility(View.VISIBLE);
            listener.onHumanPanelOpened();
        }
    }

    private void close() {
        if (isExpanded()) {
            root.setVisibility(View.GONE);
            listener.onHumanPanelClosed();
        }
    }

    public boolean isExpanded() {
        return root.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the given hum (null: none) as the current one.
     */
    public void bindSelection(HumanSound humanSound) {
        selection = humanSound;
        render();
    }

    private void render() {
        Context context = root.getContext();
        for (Map.Entry<HumanSound, Button> entry : buttons.entrySet()) {
            boolean isSelected = entry.getKey() == selection;
            Button button = entry.getValue();
            button.setSelected(isSelected);
            button.setBackgroundColor(ContextCompat.getColor(context, isSelected ? R.color.home_selected : R.color.home_unselected));
            button.setTextColor(ContextCompat.getColor(context, isSelected ? R.color.home_text_on_dark : R.color.home_text));
        }
    }
}
