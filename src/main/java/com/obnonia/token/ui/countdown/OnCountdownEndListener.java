/*
 * Callback the countdown views call when their timer finishes.
 */
package com.obnonia.token.ui.countdown;

import android.view.View;

/**
 * Countdown end listener
 */
public interface OnCountdownEndListener {
    /**
     * Receives the finished view, called after it is re-enabled and its text reset.
     */
    void onEnd(View view);
}
