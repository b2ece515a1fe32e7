/*
 * Boots MainActivity with setup() and checks whether it asked to start WelcomeActivity. If it did,
 * the welcome screen is built from that intent, shown, and continued with its button, and then the
 * activity is destroyed. MainActivity is then restarted and resumed before the home screen is
 * shown. For each screen, show prints the visible texts and renders the decor view to a PNG. It
 * does the same for each dialog still showing whose context unwraps to that activity.
 */
package net.zentetor.babysleep;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): boots the app under Robolectric as Android's launcher does (App from
 * the manifest, then MainActivity), goes through the first run, prints what each screen shows and
 * saves a picture of it under target/. Not a test: it is the host's part only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Returns and removes the oldest recorded start request, or null when MainActivity started
        // nothing.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(WelcomeActivity.class.getName())) {
            // Main is stopped first and later restarted, so its lifecycle passes through the same
            // callbacks as when another activity covers it.
            main.pause().stop();
            ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup();
            idle();
            show("welcome", welcome.get());
            welcome.get().findViewById(R.id.welcome_continue).performClick();
            welcome.pause().stop().destroy();
            main.restart().start().resume();
            idle();
        }
        show("home", main.get());
    }

    /**
     * Runs the tasks already due on the paused main looper without moving its clock, so delayed
     * posts stay pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(String name, Activity activity) throws Exception {
        System.out.println("== " + name + " screen (" + activity.getClass().getSimpleName() + ")");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        save(name, root);
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dismissed dialogs, hence isShowing. The owner check
            // leaves out dialogs that belong to another activity, such as the welcome screen's.
            if (dialog.isShowing() && ownerOf(dialog.getContext()) == activity) {
                System.out.println("== " + name + " dialog");
                printTexts(dialog.getWindow().getDecorView());
                // Dialog pictures are numbered per screen, starting at 1, for example
                // screen-home-dialog1.png.
                save(name + "-dialog" + (++shown), dialog.getWindow().getDecorView());
            }
        }
    }

    /**
     * Dialogs often hold a theme wrapper around their activity. The loop unwraps base contexts
     * until it reaches an Activity, or a context that is not a wrapper, which is then returned as
     * is.
     */
    private static Context ownerOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees print
        // nothing.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private static void save(String name, View view) throws Exception {
        // A view that was never laid out has width 0. It gets a 480 by 800 default and is measured
        // and laid out at exactly that size before drawing.
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws FileNotFoundException.
        File file = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (saved " + file.getPath() + ")");
    }
}
