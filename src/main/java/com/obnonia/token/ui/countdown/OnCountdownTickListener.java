package com.obnonia.token.ui.countdown;

import android.view.View;

/**
 * Countdown tick listener
 */
public interface OnCountdownTickListener {
    /**
     * The second value is remaining time in interval units, not milliseconds.
     */
    void onTick(View view, long millisUntilFinished);
}
