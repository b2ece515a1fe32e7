package state;

import android.content.Context;

import analytics.AnalyticsLogger;
import core.SoundControl;
import net.zentetor.babysleep.modules.CountdownSleepTimer;
import net.zentetor.babysleep.modules.SleepTimer;
import net.zentetor.babysleep.modules.SoundController;

/**
 * The app state: the sleep timer, the sound controller, the home screen's mix and the analytics
 * logger, one of each per process.
 */
public class Analytics {

    private static Analytics instance;

    private final AnalyticsLogger logger = new AnalyticsLogger();

    private SleepTimer sleepTimer;

    private SoundController soundController;

    private PlaybackController playbackController;

    private Analytics() {
    }

    /**
     * Only the first call creates the state. The instance is set before the controllers are made,
     * because SoundController's constructor reads the sleep timer through getInstance.
     */
    public static synchronized void init(Context context) {
        if (instance != null) return;
        instance = new Analytics();
        instance.sleepTimer = new CountdownSleepTimer();
        instance.soundController = new SoundController(context);
        instance.playbackController = new PlaybackController(instance.soundController);
    }

    public static Analytics getInstance() {
        return instance;
    }

    public PlaybackController getPlaybackController() {
        return playbackController;
    }

    public SleepTimer getSleepTimer() {
        return sleepTimer;
    }

    public SoundControl getSoundControl() {
        return soundController;
    }

    public AnalyticsLogger getLogger() {
        return logger;
    }
}
