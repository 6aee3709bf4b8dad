/*
 * Runs a countdown on the main looper by reposting one Runnable. start fixes an end time on the
 * elapsedRealtime clock and runs the first tick at once. Each tick reports the time left and
 * schedules the next one, or calls onFinish once the end is reached. pause stores the remaining
 * time, and restart builds a new end time from it, so time spent paused is not counted.
 */
package com.obnonia.token.ui.countdown;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown on the main thread that can be stopped, paused and restarted.
 */
public abstract class CustomCountDownTimer {

    private final long mMillisInFuture;

    private final long mInterval;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private long mStopTime;

    private long mMillisLeftAtPause;

    private boolean mPaused = false;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            long left = mStopTime - SystemClock.elapsedRealtime();
            if (left <= 0) {
                onFinish();
            } else {
                onTick(left);
                // The delay is capped by the time left: with a 1000 ms interval and 300 ms left,
                // the next run comes after 300 ms and calls onFinish instead of overshooting.
                mHandler.postDelayed(this, Math.min(mInterval, left));
            }
        }
    };

    public CustomCountDownTimer(long millisInFuture, long interval) {
        mMillisInFuture = millisInFuture;
        mInterval = interval;
    }

    public void start() {
        mHandler.removeCallbacks(mTick);
        mPaused = false;
        mStopTime = SystemClock.elapsedRealtime() + mMillisInFuture;
        mTick.run();
    }

    public void stop() {
        mHandler.removeCallbacks(mTick);
        mPaused = false;
    }

    public void pause() {
        if (!mPaused) {
            mHandler.removeCallbacks(mTick);
            mMillisLeftAtPause = mStopTime - SystemClock.elapsedRealtime();
            mPaused = true;
        }
    }

    public void restart() {
        if (mPaused) {
            mPaused = false;
            mStopTime = SystemClock.elapsedRealtime() + mMillisLeftAtPause;
            mTick.run();
        }
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();
}
