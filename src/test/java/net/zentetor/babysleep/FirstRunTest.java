/*
 * Robolectric tests of app start and first launch: process-wide setup done by App, the welcome
 * screen shown before the main screen on a first run, and a language choice that is saved to Prefs
 * and applied to activity and application contexts. Tests drive real activities through
 * ActivityController, read started intents with Host.nextStarted, and drain the main looper with
 * Host.idle wherever the code posts work.
 */
package net.zentetor.babysleep;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.host.Prefs;
import app.remoteconfig.RemoteConfigManager;
import com.torverel.ivorysdk.core.Ivory_Java;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void appStartInitializesOncePerProcess() {
        // Startup created channels with ids equal to the package name and "channel_sounds", and
        // applied remote config, which sets email_collection_app_sessions to 5.
        App app = (App) RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(app.getPackageName()));
        assertNotNull(nm.getNotificationChannel("channel_sounds"));
        assertTrue(RemoteConfigManager.INSTANCE.isConfigApplied());
        assertEquals(5, Ivory_Java.Instance.RemoteConfigs.GetLongValue("email_collection_app_sessions", 0));
        // A second initialize call returns false and leaves an already set upgrade-closed flag as
        // it is.
        Prefs.setUpgradeScreenClosed(true);
        assertFalse(App.initialize(app));
        assertTrue(Prefs.isUpgradeScreenClosed());
    }

    @Test
    public void firstRunWelcomeThenPromo() throws Exception {
        // On a first run the main screen starts WelcomeActivity, which is then built from that
        // same intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = Host.nextStarted();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        main.pause().stop();
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, next).create().start().resume();
        WelcomeActivity w = welcome.get();
        Button cont = w.findViewById(R.id.welcome_continue);
        // Tapping the timer panel starts an animation on the continue button.
        w.findViewById(R.id.welcome_timer_panel).performClick();
        assertNotNull(cont.getAnimation());

        // This button shows the current language and opens the language dialog.
        Button language = w.findViewById(R.id.welcome_continue_button);
        assertEquals("English", language.getText().toString());
        language.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        TextView terms = w.findViewById(R.id.welcome_title);
        // The title holds clickable spans: the first opens the terms and the second the privacy
        // page, both through ACTION_VIEW intents.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        links[0].onClick(terms);
        next = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertTrue(next.getDataString().contains("terms"));
        links[1].onClick(terms);
        assertTrue(Host.nextStarted().getDataString().contains("privacy"));

        // The first tap does not finish the screen; once the looper has run the posted work, a
        // second tap records the welcome as shown and finishes.
        cont.performClick();
        assertFalse(w.isFinishing());
        Host.idle();
        cont.performClick();
        assertTrue(Prefs.getValue(Prefs.welcomeScreenShownKey));
        assertTrue(w.isFinishing());
        welcome.pause().stop().destroy();

        // Returning to the main screen runs the fresh-install promo flow: one upgrade display,
        // plus a what's-new mark for the installed version code, narrowed to int.
        main.restart().start().resume();
        Host.idle();
        assertTrue(Prefs.getValue(Prefs.freshInstallPromoShownKey));
        assertEquals(1, Prefs.getUpgradeDisplayCount());
        long version = w.getPackageManager().getPackageInfo(w.getPackageName(), 0).getLongVersionCode();
        assertTrue(Prefs.isWhatsNewDisplayed((int) version)); // the promo flow ran to its end
    }

    @Test
    public void languageChoiceIsSavedAndWrapsContexts() {
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity first = c.get();
        first.findViewById(R.id.welcome_continue_button).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Four languages are listed, and row 1 is German.
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Host.idle();

        assertEquals("de", Prefs.getValue(Prefs.preselectedLanguageKey));
        // Choosing a language recreates the activity, so the controller now holds a new instance
        // that uses the German locale.
        assertNotSame(first, c.get());
        assertEquals("de", c.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Deutsch", ((Button) c.get().findViewById(R.id.welcome_continue_button)).getText().toString());

        // A new App attached to the raw base context wraps it in one that carries the saved
        // language.
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        App next = new App();
        next.attachBaseContext(base);
        assertNotSame(base, next.getBaseContext());
        assertEquals("de", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
