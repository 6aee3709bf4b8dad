package com.obnonia.token.ui.countdown;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.obnonia.token.utils.StringUtils;

/**
 * Count Down TextView
 */
public class CountDownText extends AppCompatTextView {


    /**
     * Total countdown time, in milliseconds
     */
    private long mCount = 1 * 60 * 1000;

    /**
     * Tick period in milliseconds, passed to the timer and used as the divisor that turns
     * remaining milliseconds into the shown count; zero makes every tick throw.
     */
    private long mInterval = 1000;

    /**
     * Remaining time, in interval units
     */
    private long mCurrentCount = 60 * 1000;

    private CustomCountDownTimer mCustomCountDownTimer;

    private String mDefaultText;

    /**
     * Text before the number
     */
    private String mTickStartText;

    /**
     * Text after the number
     */
    private String mTickEndText;

    /**
     * Text shown when finished
     */
    private String mTickFinishText;


    /**
     * Countdown tick listener
     */
    private OnCountdownTickListener mOnCountdownTickListener;

    /**
     * Countdown end listener
     */
    private OnCountdownEndListener mOnCountdownEndListener;


    /**
     * True from the first tick until onFinish; stop, pause and the initial wait before the first
     * tick leave it unchanged.
     */
    private boolean mIsOnTick = false;

    /**
     * Time units, default second
     */
    private String mDefaultUnit = "s";


    public CountDownText(Context context) {
        super(context);
    }

    public CountDownText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountDownText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * start
     */
    public void start() {
        // Captures the current text so onFinish can restore it; mid-countdown the text is a tick
        // text, so the one captured before stays.
        if (!mIsOnTick) {
            mDefaultText = getText().toString();
        }

        // Built anew on each start, so mCount, mInterval and texts are read at that moment; a
        // previous timer is stopped first.
        stop();
        mCustomCountDownTimer = new CustomCountDownTimer(mCount, mInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                setEnabled(false);
                mIsOnTick = true;
                // Integer division truncates: with the default 1000 ms interval, 59999 ms
                // remaining shows 59.
                mCurrentCount = millisUntilFinished / mInterval;

                // Only when both custom texts are empty does the default unit apply, e.g. "59s";
                // if either is set, a null partner is formatted as is.
                if (TextUtils.isEmpty(mTickStartText) && TextUtils.isEmpty(mTickEndText)) {
                    setText(StringUtils.format("%1$s%2$d%3$s", ""
                            , mCurrentCount, mDefaultUnit));
                } else {
                    setText(StringUtils.format("%1$s%2$d%3$s", mTickStartText
                            , mCurrentCount, mTickEndText));
                }

                if (mOnCountdownTickListener != null) {
                    mOnCountdownTickListener.onTick(CountDownText.this, mCurrentCount);
                }
            }

            @Override
            public void onFinish() {
                setEnabled(true);
                mIsOnTick = false;

                if (TextUtils.isEmpty(mTickFinishText)) {
                    setText(mDefaultText);
                } else {
                    setText(mTickFinishText);
                }

                // Runs after the finish text is set, so the listener sees the final text.
                if (mOnCountdownEndListener != null) {
                    mOnCountdownEndListener.onEnd(CountDownText.this);
                }

            }
        };

        mCustomCountDownTimer.start();
    }


    /**
     * @param tickStartText ： text before the number
     * @param tickEndText : text after the number
     * @param tickFinishText : text shown when finished
     */
    public void setTimerText(String tickStartText, String tickEndText, String tickFinishText) {

        mTickStartText = tickStartText;

        mTickEndText = tickEndText;

        mTickFinishText = tickFinishText;
    }

    /**
     * Takes effect only on the next start.
     */
    public void setCount(long count) {
        this.mCount = count;
    }

    public long getCount() {
        return mCount;
    }

    /**
     * @param interval:Interval time
     */
    public void setInterval(long interval) {
        this.mInterval = interval;
    }

    public long getInterval() {
        return this.mInterval;
    }

    public boolean isOnTick() {
        return mIsOnTick;
    }

    public void setDefaultUnit(String defaultUnit) {
        this.mDefaultUnit = defaultUnit;
    }

    public String getDefaultUnit() {
        return this.mDefaultUnit;
    }

    /**
     * Each control call does nothing before the first start.
     */
    public void stop() {
        if (mCustomCountDownTimer != null) {
            mCustomCountDownTimer.stop();
        }
    }

    public void pause() {
        if (mCustomCountDownTimer != null) {
            mCustomCountDownTimer.pause();
        }
    }

    public void restart() {
        if (mCustomCountDownTimer != null) {
            mCustomCountDownTimer.restart();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }


    public void setOnCountdownTickListener(OnCountdownTickListener onCountdownTickListener) {
        this.mOnCountdownTickListener = onCountdownTickListener;
    }


    public void setOnCountdownEndListener(OnCountdownEndListener onCountdownEndListener) {
        this.mOnCountdownEndListener = onCountdownEndListener;
    }

}
