/*
 * First-run screen, shown by MainActivity until the welcome flag is stored. It shows no ads, logs
 * ad-removal purchase outcomes, and offers a language picker and tappable slides that animate the
 * Continue button. Once consent is ready, it binds Continue and may ask for notification
 * permission. Continue stores the welcome flag and finishes.
 */
package net.zentetor.babysleep;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.billingclient.api.ProductDetails;

import app.host.AnalyticsEvents;
import app.host.AppBootstrap;
import app.host.LocaleHelper;
import app.host.NotificationPermission;
import app.host.Prefs;
import app.host.TermsTextHelper;

import startup.StartupGate;

import billing.BillingActivity;

import kotlin.Unit;

import analytics.AnalyticsEvent;
import analytics.ScreenEvent;

import model.PromotionProduct;

public class WelcomeActivity extends BillingActivity {

    @Override
    protected boolean shouldShowAds() {
        // Ads are never shown on this screen.
        return false;
    }

    @Override
    protected PromotionProduct getRemoveAdsProduct() {
        return PromotionProduct.AD_FREE;
    }

    @Override
    protected Prefs.Key<Boolean> getAdFreeFlag() {
        return Prefs.proVersionPurchasedKey;
    }

    @Override
    protected void onRemoveAdsLost() {
        AnalyticsEvents.logEvent(AnalyticsEvent.REMOVE_ADS_LOST_FROM_WELCOME);
    }

    @Override
    protected void onProductDetailsLoaded(ProductDetails productDetails) {
    }

    @Override
    protected void onRemoveAdsPurchased() {
        AnalyticsEvents.logEvent(AnalyticsEvent.REMOVE_ADS_RESTORED_FROM_WELCOME);
    }

    @Override
    public void onErrorDuringPurchase(int responseCode) {

    }

    @Override
    public void onNetworkErrorDuringPurchase() {

    }

    /**
     * This class gives it no click listener until onConsentReady runs.
     */
    private Button continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        continueButton = findViewById(R.id.welcome_continue);
        setupSlides();
        setupLanguageButton();
        setupTitleText();
        StartupGate.prepare();
        // scheduleInit is posted to the main looper, so the consent wait starts after onCreate
        // returns. StartupGate.prepare runs before it.
        new Handler(Looper.getMainLooper()).post(this::scheduleInit);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NotificationPermission.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvents.logScreenEvent(ScreenEvent.WELCOME_SCREEN);
    }

    private void setupLanguageButton() {
        Button button = findViewById(R.id.welcome_continue_button);
        // The label comes from the string resource LocaleHelper gives for the current language.
        button.setText(getResources().getString(LocaleHelper.getLanguageResId()));
        button.setOnClickListener(this::openLanguagePicker);
    }

    private void setupSlides() {
        // Tapping any of the three slides animates the Continue button.
        int[] slideIds = { R.id.welcome_sound_panel, R.id.welcome_timer_panel, R.id.welcome_food_panel };
        for (int slideId : slideIds) {
            findViewById(slideId).setOnClickListener(this::animateSlide);
        }
    }

    private void setupTitleText() {
        TextView title = findViewById(R.id.welcome_title);
        TermsTextHelper.setTermsText(this, title);
    }

    private void animateSlide(View slide) {
        // The animation is reloaded on each tap. It only plays once the button has been found.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.swing_left);
        if (continueButton != null) {
            continueButton.startAnimation(animation);
        }
    }

    private void openLanguagePicker(View view) {
        LocaleHelper.showLanguageDialog(this);
    }

    private void scheduleInit() {
        AppBootstrap.onConsentReady(this::onConsentReady);
    }

    private Unit onConsentReady() {
        // Skipped if the activity is finishing or destroyed by the time consent is ready. Returns
        // null as Unit either way.
        if (!isDestroyed() && !isFinishing()) {
            bindContinue();
            NotificationPermission.requestIfNeeded(this);
        }
        return null;
    }

    private void bindContinue() {
        continueButton.setOnClickListener(this::onContinueClicked);
    }

    private void onContinueClicked(View view) {
        // Stores the flag before finishing, so MainActivity.showWelcomeIfNeeded stops opening this
        // screen.
        Prefs.putValue(Prefs.welcomeScreenShownKey, true);
        finish();
    }

}
