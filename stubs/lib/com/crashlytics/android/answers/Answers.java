package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the analytics kit (the analytics service is not served): it takes each event,
 * logs its name on the device log and sends nothing.
 */
public class Answers extends Kit {

    private static final String TAG = "Answers";
    private static Answers instance;

    public Answers() {
        instance = this;
    }

    /**
     * The kit last made (the one handed to Fabric at start), or a new one.
     */
    public static synchronized Answers getInstance() {
        return instance != null ? instance : new Answers();
    }

    public void logLogin(LoginEvent event) {
        take("login", event);
    }

    public void logSignUp(SignUpEvent event) {
        take("sign up", event);
    }

    public void logCustom(CustomEvent event) {
        take(event.name, event);
    }

    private void take(String name, AnswersEvent event) {
        Log.d(TAG, name + " " + event.customAttributes);
    }
}
