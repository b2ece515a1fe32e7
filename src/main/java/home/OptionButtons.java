/*
 * Static helpers shared by the sheets and the lullaby list: add creates a full-width button and
 * returns it so the caller can keep it for later repaints, and paint sets its selected state and
 * both colours from one flag.
 */
package home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import net.zentetor.babysleep.R;

/**
 * The sheets' and the lullaby list's option buttons: one full-width button a row, coloured by
 * whether it is the selected option.
 */
final class OptionButtons {

    private OptionButtons() {}

    static Button add(ViewGroup list, CharSequence text, View.OnClickListener onClick) {
        Context context = list.getContext();
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(onClick);
        // New buttons start unselected; callers repaint them once their own selection is known.
        paint(button, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin home_gap spaces the rows apart.
        params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.home_gap);
        list.addView(button, params);
        return button;
    }

    static void paint(Button button, boolean selected) {
        Context context = button.getContext();
        // The view's selected state is set together with the colours, so both always reflect the
        // same flag.
        button.setSelected(selected);
        button.setBackgroundColor(ContextCompat.getColor(context, selected ? R.color.home_selected : R.color.home_unselected));
        button.setTextColor(ContextCompat.getColor(context, selected ? R.color.home_text_on_dark : R.color.home_text));
    }
}
