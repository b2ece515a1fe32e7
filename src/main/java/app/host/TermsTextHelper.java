/*
 * Fills a TextView with a consent sentence in which "Terms of Service" and "Privacy Policy" are
 * tappable spans with no underline. Each tap logs an analytics event tagged "welcome" and then
 * opens the matching page through BrowserLauncher.
 */
package app.host;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import analytics.AnalyticsEvent;

public class TermsTextHelper {


    public static void setTermsText(final Context context, TextView termsAndConditionsTextView) {
        SpannableStringBuilder strBuilder = new SpannableStringBuilder("By continuing, you agree to the ");
        strBuilder.append("Terms of Service");
        strBuilder.setSpan(new NoUnderlineClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                AnalyticsEvents.logEventWithParams(AnalyticsEvent.TERMS_OF_USE_CLICKED, "welcome");
                BrowserLauncher.openUrl(context,"https://publisher.example/terms-of-service/");
            }
        }, strBuilder.length() - 16, strBuilder.length(), 0);

        strBuilder.append(" and ");
        strBuilder.append("Privacy Policy");
        strBuilder.setSpan(new NoUnderlineClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                AnalyticsEvents.logEventWithParams(AnalyticsEvent.PRIVACY_POLICY_CLICKED, "welcome");
                BrowserLauncher.openPrivacyPolicy();
            }
        }, strBuilder.length() - 14, strBuilder.length(), 0);

        // Without LinkMovementMethod the TextView does not send touches to ClickableSpan, and the
        // links would not respond.
        termsAndConditionsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsAndConditionsTextView.setText(strBuilder, TextView.BufferType.SPANNABLE);
    }


    abstract static class NoUnderlineClickableSpan extends ClickableSpan{
        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            // Runs after the default link styling so the link color is kept and only the underline
            // is removed.
            ds.setUnderlineText(false);
        }
    }
}
