/*
 * Builds the sleep-timer sheet with one button per entry in MINUTES. Each button turns its minutes
 * into milliseconds, reports them through onTimerSelected and closes the sheet. Whether the sheet
 * is open is read from the root's visibility, and open and close call their listener callbacks
 * only when that visibility changes.
 */
package home;

import android.view.View;
import android.view.ViewGroup;

import net.zentetor.babysleep.R;

/**
 * The sleep-timer sheet: a few durations; tapping one selects it and closes the sheet.
 */
public class TimerControl {

    public interface Listener {

        void onTimerSelected(long millis);

        void onTimerPanelOpened();

        void onTimerPanelClosed();

        void onTimerSound();

        void onTurnOffListener();
    }

    /**
     * Durations in minutes, listed in the order the buttons appear.
     */
    private static final int[] MINUTES = {15, 30, 60};

    private final View root;

    private final Listener listener;

    public TimerControl(View root, Listener listener) {
        this.root = root;
        this.listener = listener;
        ViewGroup options = root.findViewById(R.id.timer_options);
        for (int minutes : MINUTES) {
            OptionButtons.add(options, root.getContext().getString(R.string.home_timer_minutes, minutes),
                    view -> onDurationTapped(minutes * 60000L));
        }
        root.findViewById(R.id.timer_close).setOnClickListener(view -> close());
    }

    private void onDurationTapped(long millis) {
        listener.onTimerSelected(millis);
        close();
    }

    public void open() {
        // Unlike HumanControl.toggle, opening an already open sheet does nothing and reports
        // nothing.
        if (!isExpanded()) {
            root.setVisibility(View.VISIBLE);
            listener.onTimerPanelOpened();
        }
    }

    public void close() {
        if (isExpanded()) {
            root.setVisibility(View.GONE);
            listener.onTimerPanelClosed();
        }
    }

    public boolean isExpanded() {
        return root.getVisibility() == View.VISIBLE;
    }
}
