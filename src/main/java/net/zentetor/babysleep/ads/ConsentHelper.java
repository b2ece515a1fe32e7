/*
 * Runs a callback only once GDPR consent is settled. If consent is already stored, or the user is
 * not subject to GDPR, the callback runs at once. While the status is still initializing, it waits
 * for a one-time status event and then decides. For subject users, it shows an accept-only dialog
 * and also listens for a platform consent event. Accepting stores "has_gdpr_consent" before
 * running the callback.
 */
package net.zentetor.babysleep.ads;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;

import net.zentetor.babysleep.R;

public abstract class ConsentHelper {

    private static final String TAG = "ConsentHelper";

    private static void onConsentGiven(ConsentCallback callback) {
        PlatformHelper.Instance.SetUserData("has_gdpr_consent", true);
        callback.invoke();
    }

    private static void requestConsent(ConsentCallback callback) {
        // Lets consent given through the platform continue the flow, including when no activity is
        // available and no dialog appears.
        Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.PLATFORM_GDPR_ConsentGiven, (sender, args) -> {
            callback.invoke();
        });

        showConsentDialog(callback);
    }

    private static void showConsentDialog(ConsentCallback callback) {
        Context context = PlatformHelper.Instance.GetActivity();
        if (context == null) {
            // With no activity no dialog is shown, and the flow then depends only on the consent
            // event.
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.consent_dialog_title_v2);
        // API 24 and later need the mode flag; older versions use the single-argument form.
        builder.setMessage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(context.getString(R.string.consent_dialog_message_v2), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(context.getString(R.string.consent_dialog_message_v2)));
        builder.setPositiveButton(R.string.accept, (dialogInterface, i) -> onConsentGiven(callback));
        // Back and outside taps cannot dismiss the dialog, so the accept button is the only way
        // out.
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();

        // The message view is looked up after `show`, once the dialog's views exist, so links in
        // the HTML text become tappable.
        TextView dialogTextView = dialog.findViewById(android.R.id.message);
        if (dialogTextView != null) {
            dialogTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public static void startConsentProcess(ConsentCallback callback) {
        if (PlatformHelper.Instance.HasGDPRConsent()) {
            callback.invoke();
        } else {
            switch (PlatformHelper.Instance.GetSubjectToGDPRStatus()) {
                case Initializing:
                    Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.PLATFORM_GDPR_StatusInitialized, (sender, args) -> {
                        // The status is read again when the event fires, because it was unknown
                        // when the listener was added.
                        if (PlatformHelper.Instance.GetSubjectToGDPRStatus() == PlatformHelper.SubjectToGDPRStatus.SubjectToGDPR) {
                            requestConsent(callback);
                        } else {
                            callback.invoke();
                        }
                    });
                    break;
                case SubjectToGDPR:
                    requestConsent(callback);
                    break;
                default:
                    callback.invoke();
                    break;
            }
        }
    }

    public interface ConsentCallback {
        void invoke();
    }
}
