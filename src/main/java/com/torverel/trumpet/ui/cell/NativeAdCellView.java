/*
 * Shows a native ad's headline as centered text in the carousel's ad slot. The constructors create
 * no children; setup builds the headline view and hides the cell. bind either hides the cell or
 * fills the headline and shows it. A non-null ad must reach bind only after setup, otherwise
 * headline is still null.
 */
package com.torverel.trumpet.ui.cell;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.nativead.NativeAd;
import com.torverel.mm_trumpet.R;

import placement.PlacementType;
import util.DimensionUtils;

/**
 * The carousel's ad slot: shows a native ad's headline, and hides itself while there is no ad.
 */
public class NativeAdCellView extends FrameLayout {

    /**
     * The field is not final because only setup assigns it; it stays null until then.
     */
    private TextView headline;

    public NativeAdCellView(Context context) {
        super(context);
    }

    public NativeAdCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the headline view; call once after inflation.
     */
    public void setup() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.trumpet_ad_cell_background));
        headline = new TextView(getContext());
        headline.setTextColor(Color.WHITE);
        headline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        headline.setGravity(Gravity.CENTER);
        int padding = DimensionUtils.dpToPx(getContext(), 8);
        headline.setPadding(padding, padding, padding, padding);
        addView(headline, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The cell starts GONE so an empty slot takes no space in the carousel until bind receives
        // an ad.
        setVisibility(GONE);
    }

    /**
     * Hidden (GONE) when the ad is null.
     */
    public void bind(NativeAd ad, PlacementType placementType) {
        // A null ad returns before headline is touched, so this path works even if setup has not
        // run.
        if (ad == null) {
            setVisibility(GONE);
            return;
        }
        // The ad's headline fills the label resource's format argument.
        headline.setText(getResources().getString(R.string.trumpet_ad_label, ad.getHeadline()));
        setVisibility(VISIBLE);
    }
}
