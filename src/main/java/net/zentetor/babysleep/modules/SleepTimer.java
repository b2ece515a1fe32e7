package net.zentetor.babysleep.modules;

/**
 * Contract for a countdown sleep timer measured in whole seconds, whose listeners hear each tick
 * and the finish.
 */
public interface SleepTimer {

    void addListener(TimerListener listener);

    void cancel();

    int getRemainingSeconds();

    boolean isRunning();

    void removeListener(SleepTimer.TimerListener listener);

    void start(int durationSec);

    interface TimerListener {

        void onFinish();

        void onTick(int remainingSeconds);
    }
}
