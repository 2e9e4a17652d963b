package com.crashlytics.android.answers;

/**
 * Stand-in (see AnswersEvent): an event under the app's own name.
 */
public class CustomEvent extends AnswersEvent<CustomEvent> {

    public final String name;

    public CustomEvent(String name) {
        this.name = name;
    }
}
