/*
 * Frame layout that inflates a close button and a container, then fills the container with the SDK
 * banner view when AdsManager reports one. When inflated from XML, onFinishInflate runs init. When
 * built in code, init must be called before setup or setLightMode, because both of those use
 * closeButton.
 */
package net.zentetor.babysleep.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import net.zentetor.babysleep.R;

public class BannerAdView extends FrameLayout {

    private ImageButton closeButton;

    private FrameLayout bannerContainer;

    public BannerAdView(@NonNull Context context) {
        super(context);
    }

    public BannerAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void setupBanner(View bannerView) {
        if (bannerView != null) {
            // A view can have only one parent and addView throws if it already has one, so the
            // shared banner view is first detached from wherever it was shown before.
            if (bannerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            }
            bannerContainer.removeAllViews();
            bannerContainer.addView(bannerView);
            AdsManager.showBanner();
        }
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_banner_ad, this, true);
        closeButton = findViewById(R.id.close_button);
        bannerContainer = findViewById(R.id.banner_container);
        loadBanner();
    }

    public void invalidateAd() {
        // Reloads only for non-pro users whose container is still empty, so a banner that is
        // already shown is not requested again.
        if (AdsManager.canShowAds() && bannerContainer != null && bannerContainer.getChildCount() <= 0) {
            loadBanner();
        }
    }

    private void loadBanner() {
        AdsManager.onBannerLoaded(this::setupBanner);
    }

    public void setLightMode() {
        closeButton.setImageTintList(ContextCompat.getColorStateList(getContext(), R.color.black));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    public void setup(View.OnClickListener closeClickListener) {
        // init has already requested a banner without checking canShowAds; this hides the whole
        // view for pro users.
        if (!AdsManager.canShowAds()) {
            setVisibility(GONE);
        } else {
            closeButton.setOnClickListener(closeClickListener);
        }
    }
}
