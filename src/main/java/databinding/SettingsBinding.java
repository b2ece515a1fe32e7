/*
 * Binds the settings screen: a LinearLayout root holding a ScrollView of TextView rows, plus a
 * container and carousel for the promotions. Inflating builds the layout without a parent, and
 * bind looks up every view by its id so that callers can reach each one as a public field.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torverel.trumpet.ui.carousel.TrumpetCarouselView;

import net.zentetor.babysleep.R;

/**
 * View binding of layout settings.
 */
public final class SettingsBinding {

    private final LinearLayout rootView;
    public final TextView backButton;
    public final TextView privacyCenterButton;
    public final TextView privacyPolicyButton;
    public final TextView acknowledgementsButton;
    public final TextView supportButton;
    public final TextView consentButton;
    public final TextView shareRow;
    public final TextView helpButton;
    public final TextView appStoreButton;
    public final TextView removeAdsButton;
    public final TextView termsButton;
    public final TextView moreLullabiesButton;
    public final FrameLayout trumpetContainer;
    public final TrumpetCarouselView trumpetCarousel;
    public final ScrollView scrollView;

    /**
     * Each lookup returns null when the layout has no view with that id, and nothing here checks
     * for it.
     */
    private SettingsBinding(LinearLayout rootView) {
        this.rootView = rootView;
        backButton = rootView.findViewById(R.id.back_button);
        privacyCenterButton = rootView.findViewById(R.id.privacy_center_button);
        privacyPolicyButton = rootView.findViewById(R.id.privacy_policy_button);
        acknowledgementsButton = rootView.findViewById(R.id.acknowledgements_button);
        supportButton = rootView.findViewById(R.id.support_button);
        consentButton = rootView.findViewById(R.id.consent_button);
        shareRow = rootView.findViewById(R.id.share_row);
        helpButton = rootView.findViewById(R.id.help_button);
        appStoreButton = rootView.findViewById(R.id.app_store_button);
        removeAdsButton = rootView.findViewById(R.id.remove_ads_button);
        termsButton = rootView.findViewById(R.id.terms_button);
        moreLullabiesButton = rootView.findViewById(R.id.more_lullabies_button);
        // Both the container and the carousel are looked up from the root, so finding the carousel
        // does not depend on being inside the container.
        trumpetContainer = rootView.findViewById(R.id.trumpet_container);
        trumpetCarousel = rootView.findViewById(R.id.trumpet_carousel);
        scrollView = rootView.findViewById(R.id.scroll_view);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static SettingsBinding inflate(LayoutInflater inflater) {
        // Inflating with a null parent means the root's layout_ attributes are not applied, and
        // the caller must attach the returned root itself.
        return bind(inflater.inflate(R.layout.settings, null, false));
    }

    public static SettingsBinding bind(View rootView) {
        // Throws ClassCastException when the root is not a LinearLayout.
        return new SettingsBinding((LinearLayout) rootView);
    }
}
