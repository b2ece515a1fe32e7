package com.torverel.trumpet.ui.icon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import core.Trumpet;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import util.DimensionUtils;

/**
 * The Trumpet icon: an image with a small dot at its top end. The dot shows while the badge is
 * enabled and Trumpet has promos the user has not seen; it follows Trumpet's onBadgeUpdated while
 * the view is attached.
 */
public class TrumpetIconView extends FrameLayout {

    private static final int DOT_SIZE_DP = 8;

    private final ImageView icon;
    private final View dot;
    private final Trumpet.TrumpetListener badgeListener = new Trumpet.TrumpetListener() {
        @Override
        public void onBadgeUpdated() {
            updateDot();
        }
    };

    private boolean notificationBadgeEnabled;
    private String placement = "";

    public TrumpetIconView(Context context) {
        this(context, null);
    }

    public TrumpetIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        icon = new ImageView(context);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        GradientDrawable dotShape = new GradientDrawable();
        dotShape.setShape(GradientDrawable.OVAL);
        dotShape.setColor(Color.RED);
        dot = new View(context);
        dot.setBackground(dotShape);
        int dotSize = DimensionUtils.dpToPx(context, DOT_SIZE_DP);
        addView(dot, new LayoutParams(dotSize, dotSize, Gravity.TOP | Gravity.END));
        dot.setVisibility(GONE);
    }

    public void setNotificationBadgeEnabled(boolean enabled) {
        notificationBadgeEnabled = enabled;
        updateDot();
    }

    public void setIconDrawableResource(int resId) {
        icon.setImageResource(resId);
    }

    public void setIconStyle(Function1<ImageView, Unit> applyStyle) {
        applyStyle.invoke(icon);
        icon.requestLayout();
    }

    /**
     * The dot's layout params are FrameLayout.LayoutParams, so a style may set its margins.
     */
    public void setNotificationDotStyle(Function1<View, Unit> applyStyle) {
        applyStyle.invoke(dot);
        dot.requestLayout();
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    /**
     * The promos were opened from this icon's placement: marks them seen and hides the dot.
     */
    public void onMessagesOpened() {
        Trumpet trumpet = Trumpet.getInstance(getContext());
        trumpet.log(() -> "Promos opened from " + placement);
        trumpet.markPromosSeen();
        updateDot();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Trumpet.getInstance(getContext()).addListener(badgeListener);
        updateDot();
    }

    @Override
    protected void onDetachedFromWindow() {
        Trumpet.getInstance(getContext()).removeListener(badgeListener);
        super.onDetachedFromWindow();
    }

    private void updateDot() {
        boolean show = notificationBadgeEnabled && Trumpet.getInstance(getContext()).hasUnseenPromos();
        dot.setVisibility(show ? VISIBLE : GONE);
    }
}
