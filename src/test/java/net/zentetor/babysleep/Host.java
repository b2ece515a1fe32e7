package net.zentetor.babysleep;

import android.content.Intent;
import android.os.Looper;

import app.host.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** What tests share: running the main looper and starting the home screen past the first run. */
public final class Host {

    private Host() {}

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity on a second launch (welcome already shown), after the consent callback ran. */
    public static ActivityController<MainActivity> launchHome() {
        Prefs.putValue(Prefs.welcomeScreenShownKey, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** The next activity intent the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
