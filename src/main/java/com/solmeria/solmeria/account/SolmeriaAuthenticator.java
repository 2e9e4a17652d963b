/*
 * Account manager authenticator that returns a cached token while it is still valid, and otherwise
 * logs in again with the stored username and password. getAuthToken checks the cached token
 * against an expiry time kept in the account's user data, using the server clock from
 * ServerDateManager. If a new login is needed, it runs AuthToken.getAuthTokenCallback on a
 * single-thread executor and blocks the calling thread on a latch for up to 10 seconds. A token
 * from a successful login is saved into the account's user data and returned. A timeout, an
 * interrupt or missing credentials returns a null token. New accounts are created through
 * SolmeriaAccountAuthenticatorActivity.
 */
package com.solmeria.solmeria.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.AuthToken;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SolmeriaAuthenticator extends AbstractAccountAuthenticator {

    private static final String logTag = SolmeriaAuthenticator.class.getSimpleName();

    /**
     * Uses a single worker thread, so logins from overlapping getAuthToken calls run one after
     * another. A queued call's 10-second wait therefore includes the time spent waiting behind
     * earlier logins.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Context context;

    public SolmeriaAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        for (String key : options.keySet()) {

        }
        /*
         * Create activity to set the username / password
         */
        Intent intent = new Intent(context, SolmeriaAccountAuthenticatorActivity.class);
        // The response travels in the intent so the login activity can return its result to this
        // same request.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        for (String key : options.keySet()) { }
        /*
         * This check could be changed to actually check with the server.
         */
        final Bundle result = new Bundle();
        // Reports the credentials as confirmed without contacting the server.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Labels every token type with the application name string.
        return this.context.getString(R.string.application_name);
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        for (String key : options.keySet()) { }
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle options) {
        // A one-element array, so the anonymous callback can write the token that this method
        // returns later.
        final String[] authToken = {""};

        final AccountManager am = AccountManager.get(this.context);

        final Bundle result = new Bundle();

        //
        // 1. if valid, not expired auth token already stored, then can give it back to client immediately
        //
        authToken[0] = am.peekAuthToken(account, authTokenType);

        // The cached token is used only when it is non-empty and the server's current time in
        // milliseconds is below the expiry stored under AUTH_TOKEN_EXPIRATION_KEY. For example,
        // with an expiry of 5000, a current time of 4000 returns the cached token, while 6000
        // falls through to a new login.
        if (authToken[0] != null && authToken[0].length() > 0
                && ServerDateManager.getInstance().getNow(null).getMilliseconds(TimeZone.getDefault())
                < Long.valueOf(am.getUserData(account, "AUTH_TOKEN_EXPIRATION_KEY"))) {
            LogHelperApp.i(logTag, "auth token restored from SolmeriaAuthenticator (peekAuthToken)");

            //
            // fill result bundle and return
            //
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken[0]);

            return result;
        }

        //
        // 2. login.
        //
        final String password = am.getPassword(account);
        // The account name is used as the login username.
        final String username = account.name;

        //
        // if saved credentials are missing
        //
        if (password == null || password.length() == 0 || username == null || username.length() == 0) {
            // Unless both a password and a username are present, no login is attempted and the
            // returned token is null.
            LogHelperApp.e(logTag, "ILLEGAL STATE: saved auth params not valid");

            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, null);

            return result;
        }

        //
        // run the login on the executor and block the current thread until it answers
        //
        final CountDownLatch signal = new CountDownLatch(1);

        // The login runs on the executor while this thread waits on the latch below. The callback
        // counts the latch down once, on both success and failure.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                SCKFacade.getInstance().setContext(SolmeriaAuthenticator.this.context);

                LogHelperFacade.d(logTag + " #GetAuthToken", "SolmeriaAuthenticator getAuthToken");

                AuthToken.getAuthTokenCallback(username, password, new ResponseCallback() {
                    public void onAuthTokenResult(boolean success, AuthToken res) {
                        if (success) {
                            authToken[0] = res.token;
                        } else {
                            LogHelperApp.e(logTag, "login error");
                        }

                        signal.countDown();
                    }

                    @Override
                    public void requestCallback(boolean success, Object res) {
                        onAuthTokenResult(success, (AuthToken) res);
                    }
                });
            }
        });

        //
        // wait on AuthToken.getAuthToken callback response
        //
        boolean completed = false;
        try {
            //
            // timeout 10 seconds
            //
            completed = signal.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag. completed stays false, so the timeout branch returns a
            // null token.
            Thread.currentThread().interrupt();
            LogHelperApp.e(logTag, "SCKFacade getAuthTokenCallback interrupted");
        }

        if (!completed) {
            LogHelperApp.e(logTag, "SCKFacade getAuthTokenCallback timed out");

            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, null);

            return result;
        }

        //
        // got auth token from login
        //
        if (authToken[0] != null && authToken[0].length() > 0) {
            LogHelperApp.i(logTag, "got auth token from login in authenticator");

            //
            // save token in account user data, keyed by authTokenType
            //
            am.setUserData(account, authTokenType, authToken[0]);
        }

        //
        // fill result bundle
        //
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken[0]);

        return result;
    }
}
