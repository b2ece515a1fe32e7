/*
 * Loads an animation resource against the view's own context, attaches the caller's end listener,
 * and starts it on the view at once.
 */
package app.host;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ui.AnimationEndListener;

public class AnimationHelper {
    public static void startAnimation(View view, int id, final AnimationEndListener listener) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), id);
        animation.setAnimationListener(listener);

        view.startAnimation(animation);
    }
}
