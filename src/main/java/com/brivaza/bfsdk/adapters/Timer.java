/*
 * Runs a callback on the main thread through a Handler, either after one tick, until a total
 * duration has elapsed, or indefinitely. Every constructor ends in the first one, which builds the
 * repeating Runnable and starts it at once. stopTimer, startTimer and resetTimer then change the
 * running flag and the accumulated run time that the Runnable reads on each tick.
 */
package com.brivaza.bfsdk.adapters;

import android.os.Handler;
import android.os.Looper;

public class Timer {

    private final String TAG = "Timer";
    private final Handler handler;
    private final Runnable runnable;
    private final long tickRate;
    private boolean timerIsRunning = false;
    private long totalRunTimeInMs;

    public static final long INFINITE_DURATION = -1;
    public static final long SINGLE_TICK = -2;

    public Timer(long tickRateInMs, long durationInMs, final TimerCallback callback) {
        handler = new Handler(Looper.getMainLooper(), msg -> {
            return false;
        });

        tickRate = tickRateInMs;

        runnable = new Runnable() {
            @Override
            public void run() {
                // Time is added before the checks below. With a 500 ms rate and a 1500 ms
                // duration, the third tick brings the total to 1500 and stops the timer, so onTick
                // runs three times.
                totalRunTimeInMs += tickRateInMs;

                callback.onTick();

                if (durationInMs == SINGLE_TICK) {
                    stopTimer();
                } else if (totalRunTimeInMs >= durationInMs && durationInMs != INFINITE_DURATION) {
                    stopTimer();
                } else if (timerIsRunning) {
                    // Rescheduling only while the flag is set lets a stopTimer call made inside
                    // onTick end the loop.
                    handler.postDelayed(this, tickRateInMs);
                }
            }
        };

        startTimer();
    }

    /**
     * The immediate tick runs synchronously after the first delayed post and is not added to the
     * run time.
     */
    public Timer(long tickRateInMs, long durationInMs, final TimerCallback callback, boolean immediateCallback) {
        this(tickRateInMs, durationInMs, callback);
        if (immediateCallback) {
            callback.onTick();
        }
    }

    /**
     * Duration is rate times ticks, so 200 ms and 5 ticks give 1000 ms. An int second argument
     * selects this overload, so pass a long to mean a duration.
     */
    public Timer(long tickRateInMs, int ticks, final TimerCallback callback) {
        this(tickRateInMs, (tickRateInMs * ticks), callback);
    }

    public Timer(long tickRateInMs, int ticks, final TimerCallback callback, boolean immediateCallback) {
        this(tickRateInMs, (tickRateInMs * ticks), callback, immediateCallback);
    }

    public void stopTimer() {
        if (timerIsRunning) {
            BFLog.INSTANCE.debug(TAG, "==== STOPPING TIMER ====");
            handler.removeCallbacks(runnable);

            timerIsRunning = false;
        } else {
            BFLog.INSTANCE.debug(TAG, "==== TIMER ALREADY STOPPED ====");
        }
    }

    /**
     * Returns false when the timer is already running, which is the case right after construction.
     */
    public boolean startTimer() {
        if (!timerIsRunning) {
            BFLog.INSTANCE.debug(TAG, "==== STARTING TIMER ====");
            timerIsRunning = true;
            handler.postDelayed(runnable, tickRate);
        } else {
            BFLog.INSTANCE.debug(TAG, "==== COULD NOT START TIMER. ALREADY RUNNING! ====");
            return false;
        }

        return timerIsRunning;
    }

    public void resetTimer() {
        BFLog.INSTANCE.debug(TAG, "==== RESTING TIMER ====");
        stopTimer();
        // Zeroing between stop and start gives the restarted timer its full duration again.
        totalRunTimeInMs = 0;
        startTimer();
    }

    public boolean isTimerIsRunning() {
        return timerIsRunning;
    }

    public abstract static class TimerCallback {
        public abstract void onTick();
    }

}
