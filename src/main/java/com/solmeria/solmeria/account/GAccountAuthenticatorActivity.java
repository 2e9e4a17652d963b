/*
 * Login screen opened by the account authenticator's addAccount intent. When the done button is
 * pressed, it reads the typed username and password and requests a token through
 * AuthToken.getAuthTokenCallback. On success, SCKFacade builds the account result bundle, which is
 * set as this activity's authenticator result. Finishing the activity then hands that bundle back
 * to the waiting account manager request.
 */
package com.solmeria.solmeria.account;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solmeria.facade.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.AuthToken;

public class GAccountAuthenticatorActivity extends AccountAuthenticatorActivity {

    private static final String logTag = GAccountAuthenticatorActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_authenticator_new_account);

        Button doneBtn = (Button) findViewById(R.id.new_account_done);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read when the button is clicked, not in onCreate, so they hold
                // whatever was typed last.
                final String username = ((EditText) findViewById(R.id.new_account_username)).getText().toString();
                final String password = ((EditText) findViewById(R.id.new_account_password)).getText().toString();

                AuthToken.getAuthTokenCallback(username, password, new ResponseCallback() {
                    public void onAuthTokenResult(boolean success, AuthToken res) {
                        // On failure nothing is shown and the activity stays open for another try.
                        if (success) {
                            Bundle result = SCKFacade.getInstance().createOrUpdateAccountWith(username, password, res);
                            setAccountAuthenticatorResult(result);
                            finish();
                        }
                    }

                    @Override
                    public void requestCallback(boolean success, Object res) {
                        onAuthTokenResult(success, (AuthToken) res);
                    }
                });
            }
        });
    }
}
