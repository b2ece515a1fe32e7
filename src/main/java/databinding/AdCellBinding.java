/*
 * Holds an inflated ad_cell layout, whose root is a FrameLayout containing the NativeAdCellView
 * with id cell. It is built either by inflating the layout or by wrapping a view that is already
 * inflated.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torverel.trumpet.ui.cell.NativeAdCellView;

import net.zentetor.babysleep.R;

/**
 * View binding of layout ad_cell.
 */
public final class AdCellBinding {

    private final FrameLayout rootView;
    public final NativeAdCellView cell;

    private AdCellBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // findViewById returns null when no view has id cell, and the field is then null.
        cell = rootView.findViewById(R.id.cell);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static AdCellBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false lets the parent supply layout params; the view is
        // added to the parent only on request, and a null parent with attachToParent true throws.
        View root = inflater.inflate(R.layout.ad_cell, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static AdCellBinding bind(View rootView) {
        // Throws ClassCastException when the root is not a FrameLayout.
        return new AdCellBinding((FrameLayout) rootView);
    }
}
