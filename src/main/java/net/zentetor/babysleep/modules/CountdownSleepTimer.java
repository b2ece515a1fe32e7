/*
 * Sleep timer built on Android's CountDownTimer with one-second ticks. It stores its start time
 * and duration in Prefs, so a new instance can pick up a countdown that is still running. The
 * constructor works out what is left and restarts with that many seconds. Each tick updates
 * remainingSeconds and notifies listeners; on finish it logs an analytics event, notifies
 * listeners, then cancels to clear the stored values.
 */
package net.zentetor.babysleep.modules;

import android.os.CountDownTimer;

import analytics.AnalyticsEvent;

import app.host.AnalyticsEvents;
import app.host.Prefs;

import java.util.ArrayList;
import java.util.List;

public class CountdownSleepTimer implements SleepTimer {

    private List<TimerListener> listeners = new ArrayList<>();

    private int remainingSeconds;

    private CountDownTimer timer;

    public CountdownSleepTimer() {
        // Example: a stored start T with a duration of 600000 ms, read at T+120500, gives
        // (600000-120500)/1000 = 479 seconds; start then stores the current time and 479 s.
        int remaining = loadRemainingSeconds();
        if (remaining > 0) {
            this.remainingSeconds = remaining;
            start(remaining);
        }
    }

    private void clearStoredEndTime() {
        Prefs.putValue(Prefs.timerStartedKey, 0L);
        Prefs.putValue(Prefs.timerDurationKey, 0L);
    }

    private int loadRemainingSeconds() {
        long timerStarted = Prefs.getValue(Prefs.timerStartedKey);
        long timerDurationMs = Prefs.getValue(Prefs.timerDurationKey);
        long endTime = timerStarted + timerDurationMs;
        // A past end time, or cleared values where both are zero, yields 0, so the constructor
        // leaves the timer stopped.
        if (endTime > System.currentTimeMillis()) {
            return (int) ((endTime - System.currentTimeMillis()) / 1000);
        } else {
            return 0;
        }
    }

    private void notifyFinished() {
        for (TimerListener timerListener : listeners) {
            timerListener.onFinish();
        }
    }

    private void notifyTick(int remainingSeconds) {
        for (TimerListener listener : listeners) {
            listener.onTick(remainingSeconds);
        }
    }

    private void saveEndTime(int timeSeconds) {
        Prefs.putValue(Prefs.timerStartedKey, System.currentTimeMillis());
        Prefs.putValue(Prefs.timerDurationKey, timeSeconds * 1000L);
    }

    @Override
    public void addListener(TimerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void cancel() {
        if (timer != null) {
            // Stored values are cleared only when a countdown existed, so cancelling an idle timer
            // leaves Prefs untouched.
            timer.cancel();
            clearStoredEndTime();
        }
        timer = null;
    }

    @Override
    public int getRemainingSeconds() {
        return remainingSeconds;
    }

    @Override
    public boolean isRunning() {
        return timer != null;
    }

    @Override
    public void removeListener(TimerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void start(int durationSec) {
        // Cancelling first stops any old countdown and clears its stored values before the new end
        // time is written.
        cancel();
        saveEndTime(durationSec);
        timer = new CountDownTimer(1000L * durationSec, 1000) {
            @Override
            public void onFinish() {
                AnalyticsEvents.logEvent(AnalyticsEvent.TIMER_FINISHED);
                notifyFinished();
                CountdownSleepTimer.this.cancel();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors the value, so 4999 ms left reports 4 seconds.
                remainingSeconds = (int) millisUntilFinished / 1000;
                notifyTick(remainingSeconds);
            }
        };
        timer.start();
    }
}
