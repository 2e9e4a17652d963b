/*
 * Account manager authenticator that opens GAccountAuthenticatorActivity for new accounts and
 * serves only auth tokens already cached in the account manager. addAccount returns an intent that
 * carries the caller's response. getAuthToken returns the cached token, or a bundle with a null
 * token. confirmCredentials always reports success. editProperties, updateCredentials and
 * hasFeatures throw UnsupportedOperationException. The last peeked token stays in the authToken
 * field between calls.
 */
package com.solmeria.solmeria.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.solmeria.solmeria.utilities.LogHelperFacade;

public class GSolmeriaAuthenticator extends AbstractAccountAuthenticator {

    private static final String logTag = GSolmeriaAuthenticator.class.getSimpleName();

    public static final String AUTH_SOLMERIA_TOKEN_API = "SCKToken";

    private Handler handler = new Handler();
    private Context context;

    /**
     * Overwritten with the peeked value on every getAuthToken call.
     */
    private String authToken = null;

    public GSolmeriaAuthenticator(Context context) {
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
        Intent intent = new Intent(context, GAccountAuthenticatorActivity.class);
        // The response travels inside the intent so the activity can deliver its result to this
        // same request when it finishes.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        for (String key : options.keySet()) {

        }
        /*
         * This check could be changed to actually check with the server.
         */
        final Bundle result = new Bundle();
        // Returns true without checking the stored credentials.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // No label is supplied for any token type.
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        for (String key : options.keySet()) {

        }
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle options) {
        final AccountManager am = AccountManager.get(context);
        // peekAuthToken reads only the account manager's cache and makes no network request. It
        // returns null when no token is stored for this type.
        authToken = am.peekAuthToken(account, authTokenType);

        /*
         * 1. if valid auth token already stored, then can give it back to client immediately
         */
        if (!TextUtils.isEmpty(authToken)) {
            LogHelperFacade.i(logTag, "auth token restored from SolmeriaAuthenticator (peekAuthToken)");

            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }

        String password = am.getPassword(account);
        // authToken is known to be empty at this point, so this is true exactly when the stored
        // password is null or empty.
        boolean invalidCredentials = TextUtils.isEmpty(authToken) && (password == null || password.length() == 0);

        /*
         * no saved password
         */
        if (invalidCredentials) {
            LogHelperFacade.e(logTag, "ILLEGAL STATE: saved auth params not valid");

            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, null);
            return result;
        }

        // Reached when a password is stored but no token is cached. No login is attempted here, so
        // the caller gets the same null-token bundle as in the branch above.
        LogHelperFacade.e(logTag, "login didn't get token in authenticator: returning error to app...");

        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, null);
        return result;
    }
}
