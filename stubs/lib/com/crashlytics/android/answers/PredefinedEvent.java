package com.crashlytics.android.answers;

/**
 * Stand-in (see AnswersEvent): an event with the method used and whether it succeeded.
 */
public abstract class PredefinedEvent<T extends PredefinedEvent> extends AnswersEvent<T> {

    public String method;
    public Boolean success;

    @SuppressWarnings("unchecked")
    public T putMethod(String method) {
        this.method = method;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T putSuccess(boolean success) {
        this.success = success;
        return (T) this;
    }
}
