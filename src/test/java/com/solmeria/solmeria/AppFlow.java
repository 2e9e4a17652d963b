package com.solmeria.solmeria;

import static org.junit.Assert.assertTrue;

import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.AuthToken;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Test helper for tests that run the whole app (HostApplication, see robolectric.properties): runs
 * the app's main looper, advancing its clock, while the backend stand-in answers on its own threads.
 */
public final class AppFlow {

    private AppFlow() {
    }

    /** Runs the main looper for about the given time of the app's clock. */
    public static void settle(long millis) {
        for (long spent = 0; spent < millis; spent += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            sleep(5);
        }
    }

    /** Runs the main looper until the condition holds, failing after 30 seconds (a loaded machine is slow). */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in through the facade, as LoginFragment does, and returns whether the backend accepted. */
    public static boolean logIn(String email, String password) {
        // the app's start asks for a guest token when no one is logged in (SCKApplication's
        // single sign-on); its answer replaces the user, so it is awaited first. A later test in
        // the same JVM finds the token of the one before, as its start asks a stopped backend.
        waitUntil("the start's guest token", () -> SCKFacade.getInstance().getToken() != null);
        settle(300);
        final Boolean[] result = new Boolean[1];
        AuthToken.getAuthTokenCallback(email, password, new ResponseCallback<AuthToken>() {
            @Override
            public void requestCallback(boolean success, AuthToken response) {
                result[0] = success;
            }
        });
        waitUntil("the login answer", () -> result[0] != null);
        return result[0];
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
