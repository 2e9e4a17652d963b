package com.crashlytics.android.answers;

/**
 * Stand-in (see AnswersEvent): a login attempt.
 */
public class LoginEvent extends PredefinedEvent<LoginEvent> {
}
