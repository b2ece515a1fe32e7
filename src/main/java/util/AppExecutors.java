package util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One background thread for loading work, and the main thread for applying it to views.
 */
public final class AppExecutors {

    private static final Executor BACKGROUND = Executors.newSingleThreadExecutor();

    private static final Executor MAIN = command -> new Handler(Looper.getMainLooper()).post(command);

    private AppExecutors() {
    }

    public static Executor background() {
        return BACKGROUND;
    }

    public static Executor main() {
        return MAIN;
    }
}
