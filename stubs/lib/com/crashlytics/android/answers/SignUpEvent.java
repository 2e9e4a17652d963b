package com.crashlytics.android.answers;

/**
 * Stand-in (see AnswersEvent): a sign-up attempt.
 */
public class SignUpEvent extends PredefinedEvent<SignUpEvent> {
}
