package com.solmeria.sclaksdk.managers.security;

/**
 * Countdown listener
 */
public interface CountDownListener
{

    /**
     * This will be returned when the security countdown for a particular key is finished
     *
     * @param key key for the countdown
     */
    void onFinish(String key);

    /**
     * This will be returned when there is a new timer tick for a particular key
     * @param key key for the tick
     * @param millisUntilFinished millisecond left for the security countdown to finish
     */
    void onCountDown(String key, long millisUntilFinished);

    /**
     * Countdown was canceled
     * @param key key of the countdown that was canceled
     */
    void countDownCanceled(String key);

}
