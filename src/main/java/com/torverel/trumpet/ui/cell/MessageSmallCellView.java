/*
 * Builds a promo cell in code: a center-cropped image fills the frame, and a white title on a
 * tinted strip sits at the bottom with 8 dp padding on every side. bind fills the title and
 * content description from a Promo, loads the background through Glide and installs a click
 * handler. On a tap the handler does three things in order: it tracks the click with the placement
 * type, placement and position, opens the promoted package's store page, then calls the listener.
 * setSize changes only the height and must run once the view has layout params.
 */
package com.torverel.trumpet.ui.cell;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.torverel.mm_trumpet.R;
import com.torverel.trumpet.model.Promo;

import core.Trumpet;
import placement.PlacementType;
import util.AppLauncher;
import util.DimensionUtils;

/**
 * A promo cell: the promo's background image with its title over the bottom edge. A tap tracks
 * the click, opens the promoted app's store page and tells the listener.
 */
public class MessageSmallCellView extends FrameLayout {

    /**
     * There is only one size; heightDp is in dp, and setSize converts it to pixels.
     */
    public enum Size {
        SMALL(136);

        private final int heightDp;

        Size(int heightDp) {
            this.heightDp = heightDp;
        }
    }

    public interface OnPromoClickListener {
        void onPromoClick(Promo promo);
    }

    private final ImageView image;
    private final TextView title;

    public MessageSmallCellView(Context context) {
        this(context, null);
    }

    public MessageSmallCellView(Context context, AttributeSet attrs) {
        // The background color shows wherever the image has not loaded or does not cover the
        // frame.
        super(context, attrs);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.trumpet_cell_background));

        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.trumpet_cell_title_background));
        int padding = DimensionUtils.dpToPx(context, 8);
        title.setPadding(padding, padding, padding, padding);
        // The title is added after the image, so it draws on top of it.
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Sets the cell's height; needs the cell to have layout params (it is inflated in a parent).
     */
    public void setSize(Size size) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // The existing params object is reused, so its width and any other fields stay unchanged;
        // setLayoutParams then asks for a new layout.
        params.height = DimensionUtils.dpToPx(getContext(), size.heightDp);
        setLayoutParams(params);
    }

    public void bind(Promo promo, PlacementType placementType, String placement, int positionPercent,
                     OnPromoClickListener listener) {
        title.setText(promo.getTitle());
        // Using the title as the content description lets accessibility services announce the cell
        // by the promo's name.
        setContentDescription(promo.getTitle());
        Glide.with(getContext()).load(promo.getBackgroundImage()).into(image);
        // Each bind replaces the previous click listener, so a reused cell sends taps for the
        // promo it was last bound to.
        setOnClickListener(view -> {
            Trumpet.getInstance(getContext()).getPromoTracker()
                    .trackPromoClick(promo, placementType, placement, positionPercent);
            AppLauncher.openStorePage(getContext(), promo.getPackageName());
            // The listener must be non-null; it runs only after tracking and the store launch have
            // been started.
            listener.onPromoClick(promo);
        });
    }
}
