package home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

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

    private static final int[] MINUTES = {15, 30, 60};

    private final View root;

    private final Listener listener;

    public TimerControl(View root, Listener listener) {
        this.root = root;
        this.listener = listener;
        Context context = root.getContext();
        int gap = context.getResources().getDimensionPixelSize(R.dimen.home_gap);
        ViewGroup options = root.findViewById(R.id.timer_options);
        for (int minutes : MINUTES) {
            Button button = new Button(context);
            button.setText(context.getString(R.string.home_timer_minutes, minutes));
            button.setBackgroundColor(ContextCompat.getColor(context, R.color.home_unselected));
            button.setTextColor(ContextCompat.getColor(context, R.color.home_text));
            button.setOnClickListener(view -> onDurationTapped(minutes * 60000L));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = gap;
            options.addView(button, params);
        }
        root.findViewById(R.id.timer_close).setOnClickListener(view -> close());
    }

    private void onDurationTapped(long millis) {
        listener.onTimerSelected(millis);
        close();
    }

    public void open() {
        if (!isExpanded()) {
            root.setVisibility(View.VISIBLE);
            listener.onTimerPanelOpened();
        }
    }

    private void close() {
        if (isExpanded()) {
            root.setVisibility(View.GONE);
            listener.onTimerPanelClosed();
        }
    }

    public boolean isExpanded() {
        return root.getVisibility() == View.VISIBLE;
    }
}
