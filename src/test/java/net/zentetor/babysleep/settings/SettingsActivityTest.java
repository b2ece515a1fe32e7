/*
 * Builds a fresh SettingsActivity before each test and works its rows by clicking them. A row that
 * leaves the app is checked through the intent Robolectric recorded; a row that opens a dialog is
 * checked through the dialog's title. Further tests cover three things: a language choice
 * recreating the activity, the ad-dependent rows being re-evaluated on resume, and the trumpet
 * carousel's auto-scroll timer following scroll position, pause and its remote flag.
 */
package net.zentetor.babysleep.settings;

import android.content.Intent;
import android.view.View;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import app.host.Prefs;
import com.torverel.ivorysdk.core.Ivory_Java;
import localization.Language;
import net.zentetor.babysleep.Host;
import net.zentetor.babysleep.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before
    public void openSettings() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Idles the main looper so work posted by the click runs before the recorded start is read.
     * The result is null when the row started nothing.
     */
    private Intent tap(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
        return Host.nextStarted();
    }

    /**
     * Reads the title view of the newest dialog through the AppCompat alertTitle id.
     */
    private String tapForDialogTitle(int id) {
        tap(id);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The remove-ads and more-lullabies rows show only while ads are shown, and the share row
     * shows only while they are not.
     */
    private void assertAdRows(boolean adsShown) {
        assertEquals(adsShown, visible(R.id.remove_ads_button));
        assertEquals(adsShown, visible(R.id.more_lullabies_button));
        assertEquals(!adsShown, visible(R.id.share_row));
    }

    // Every row.
    @Test
    public void everyRowOpensItsScreen() {
        assertEquals("https://helpdesk.example/hc/en-us", tap(R.id.help_button).getDataString());
        assertEquals("https://publisher.example/terms-of-service/", tap(R.id.terms_button).getDataString());
        assertEquals("https://publisher.example/soundsleep/acknowledgement.html",
                tap(R.id.acknowledgements_button).getDataString());
        Intent privacy = tap(R.id.privacy_policy_button);
        assertEquals("https://publisher.example/privacy-policy/", privacy.getDataString());
        // The privacy link must carry FLAG_ACTIVITY_NEW_TASK.
        assertNotEquals(0, privacy.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("market://details?id=net.zentetor.babysleep", tap(R.id.app_store_button).getDataString());
        assertEquals("market://details?id=net.zentetor.lullabo", tap(R.id.more_lullabies_button).getDataString());
        Intent mail = tap(R.id.consent_button);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@company.example", mail.getDataString());

        assertEquals("Privacy Center", tapForDialogTitle(R.id.privacy_center_button));
        assertEquals("Baby Sleep Pro", tapForDialogTitle(R.id.remove_ads_button));
        assertEquals("Select language", tapForDialogTitle(R.id.support_button));
        // The language dialog lists one row per Language constant.
        assertEquals(Language.values().length,
                ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());

        assertFalse(activity.isFinishing());
        tap(R.id.back_button);
        assertTrue(activity.isFinishing());
    }

    // The chosen language shows on the recreated screen.
    @Test
    public void chosenLanguageShowsInRecreatedScreen() {
        tap(R.id.support_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // Deutsch
        Host.idle();
        // A language choice recreates the activity, so controller.get() now returns a new instance
        // and the field is refreshed before reading its texts.
        assertNotSame(activity, controller.get());
        activity = controller.get();
        assertEquals("Sprache", ((TextView) activity.findViewById(R.id.support_button)).getText().toString());
        assertEquals("Werbung entfernen", ((TextView) activity.findViewById(R.id.remove_ads_button)).getText().toString());
    }

    @Test
    public void rowsFollowTheAdStateOnEveryResume() {
        assertAdRows(true);
        controller.pause();
        // The pro flag changes while paused, so the rows can only be correct if resume reads the
        // ad state again.
        Prefs.putValue(Prefs.proVersionPurchasedKey, true);
        controller.resume();
        assertAdRows(false);

        // With ads off, the share row wraps a send intent in a chooser whose text is the Play
        // Store page of this app.
        Intent chooser = tap(R.id.share_row);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=net.zentetor.babysleep",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A user's scroll; the tree observer hears it on the next drawn frame (Robolectric draws none). */
    private static void scrollTo(ScrollView scroll, int y) {
        scroll.scrollTo(0, y);
        // scrollTo alone notifies no scroll listener here, so the observer's hidden dispatch
        // method is called by reflection.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    private boolean autoScrolling() {
        // Reads the carousel's private timerRunning field by reflection.
        return ReflectionHelpers.getField(activity.findViewById(R.id.trumpet_carousel), "timerRunning");
    }

    @Test
    public void carouselShowsByItsFlagAndStartsAndStopsWithScrolling() throws Exception {
        ScrollView scroll = activity.findViewById(R.id.scroll_view);
        assertTrue(visible(R.id.trumpet_container));

        scrollTo(scroll, 0);
        assertTrue(autoScrolling());
        // Scrolling down to 2000 stops the timer, and scrolling back to 0 restarts it.
        scrollTo(scroll, 2000);
        assertFalse(autoScrolling());
        scrollTo(scroll, 0);
        assertTrue(autoScrolling());
        controller.pause();
        assertFalse(autoScrolling());

        Ivory_Java.Instance.LoadConfig("{\"remote_configs\":{\"trumpet_placements\":{\"carousel_settings\":false}}}");
        Ivory_Java.Instance.RemoteConfigs.DownloadAndApplyRemoteConfig();
        // openSettings builds a new activity and replaces both fields, so the carousel_settings
        // flag set above applies to it.
        openSettings();
        assertFalse(visible(R.id.trumpet_container));
    }
}
