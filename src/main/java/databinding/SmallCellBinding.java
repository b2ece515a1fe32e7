/*
 * Holds an inflated small_cell layout, whose root is a FrameLayout containing the
 * MessageSmallCellView with id cell. It is built either by inflating the layout or by wrapping a
 * view that is already inflated.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torverel.trumpet.ui.cell.MessageSmallCellView;

import net.zentetor.babysleep.R;

/**
 * View binding of layout small_cell.
 */
public final class SmallCellBinding {

    private final FrameLayout rootView;
    public final MessageSmallCellView cell;

    private SmallCellBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // The field is null when the layout has no view with id cell.
        cell = rootView.findViewById(R.id.cell);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static SmallCellBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false takes the parent's layout params, and the view is
        // added only when asked; a null parent with attachToParent true throws.
        View root = inflater.inflate(R.layout.small_cell, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SmallCellBinding bind(View rootView) {
        // Throws ClassCastException when the root is not a FrameLayout.
        return new SmallCellBinding((FrameLayout) rootView);
    }
}
