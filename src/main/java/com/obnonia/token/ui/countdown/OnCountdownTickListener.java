package com.obnonia.token.ui.countdown;

import android.view.View;

/**
 * Countdown tick listener
 */
public interface OnCountdownTickListener {
    /**
     * @param countUntilFinished remaining time in interval units
     */
    void onTick(View view, long countUntilFinished);
}
