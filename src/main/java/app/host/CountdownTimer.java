/*
 * Counts a fixed number of ticks spread evenly across a duration and reports each one to a
 * listener on the thread that created the timer. A daemon java.util.Timer fires at a fixed period
 * and each firing posts work to a Handler, so decrementing the count and calling the listener
 * never happen on the timer thread. The timer stops itself after the last tick or when cancel is
 * called.
 */
package app.host;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownTimer {
    private Timer timer;
    private int remainingTicks;
    private CountdownListener listener;
    private Handler handler = new Handler();

    public CountdownTimer(int ticks, long durationInMillis, CountdownListener listener) {

        if (ticks == 0) {
            // Zero ticks finish at once inside the constructor, with no timer or listener stored.
            listener.onFinished();
        } else {
            cancel();
            this.listener = listener;
            this.remainingTicks = ticks;
            timer = new Timer(true);
            scheduleTicks(ticks, durationInMillis);
        }
    }

    private void scheduleTicks(int ticksCount, long millis) {
        TimerTask task = createTask();
        // For example 10 ticks over 5000 ms give a 500 ms period.
        long duration = computePeriod(ticksCount, millis);
        // The first firing has no delay, so with 3 ticks the listener gets onTick(2) at once,
        // onTick(1) one period later and onFinished after two periods.
        timer.schedule(task, 0, duration);
    }

    public void cancel(){
        if (null != timer) {
            timer.cancel();
            timer.purge();
            timer = null;
            // Also drops tick callbacks already posted to the Handler but not yet run, so no tick
            // is reported after cancel.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private long computePeriod(int ticks, long durationInMillis) {
        long period = durationInMillis / ticks;
        // Integer division can give 0, for example 3 ticks over 2 ms; the period is raised to 1 ms
        // because the Timer needs a positive period.
        if(period < 1){
            period = 1;
        }
        return period;
    }

    private TimerTask createTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // The no-argument Handler is bound to the Looper of the thread that built this
                // object, so that thread needs a Looper and it receives every callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        remainingTicks--;
                        if (remainingTicks <= 0) {
                            listener.onFinished();
                            cancel();
                        } else {
                            listener.onTick(remainingTicks);
                        }
                    }
                });
            }
        };
    }


    public interface CountdownListener{
        void onTick(int remainingTicks);
        void onFinished();
    }
}
