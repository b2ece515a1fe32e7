/*
 * Builds the hum sheet with one button per HumanSound, keeps the current hum in a single field,
 * and repaints every button from that field through OptionButtons.paint. A hum tap or Cancel
 * changes the field, repaints, reports the old and new value to the listener, then closes the
 * sheet. Whether the sheet is open is read from the root view's visibility, and the open and close
 * callbacks fire only when that visibility actually changes. bindSelection lets the host set the
 * hum without any listener callback.
 */
package home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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

    /**
     * LinkedHashMap keeps the buttons in enum declaration order, which is also the order they were
     * added to the layout.
     */
    private final Map<HumanSound, Button> buttons = new LinkedHashMap<>();

    /**
     * Null means no hum is chosen; render then paints every button as unselected.
     */
    private HumanSound selection;

    public HumanControl(View root, Listener listener) {
        this.root = root;
        this.listener = listener;
        ViewGroup options = root.findViewById(R.id.hum_options);
        for (HumanSound hum : HumanSound.values()) {
            buttons.put(hum, OptionButtons.add(options, root.getContext().getText(hum.getTitleResId()),
                    view -> onHumTapped(hum)));
        }
        root.findViewById(R.id.hum_cancel).setOnClickListener(view -> onCancelTapped());
        root.findViewById(R.id.hum_close).setOnClickListener(view -> close());
        // Paints every button unselected, because no selection has been bound yet.
        render();
    }

    private void onHumTapped(HumanSound hum) {
        // Captured before the overwrite so the listener receives the old hum; it is null when
        // nothing was chosen, and equals hum when the current hum is tapped again.
        HumanSound previous = selection;
        selection = hum;
        render();
        listener.onHumanSoundSelected(hum, previous);
        // close runs after the callback and reports onHumanPanelClosed only if the sheet is still
        // visible.
        close();
    }

    private void onCancelTapped() {
        // May be null when Cancel is tapped with nothing chosen; the listener receives it as is.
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

    /**
     * The visibility check means repeated calls report onHumanPanelClosed once.
     */
    public void close() {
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
        for (Map.Entry<HumanSound, Button> entry : buttons.entrySet()) {
            // Identity comparison works because enum constants are singletons.
            OptionButtons.paint(entry.getValue(), entry.getKey() == selection);
        }
    }
}
