/*
 * Login screen for SolmeriaAuthenticator that follows the parent's flow but also shows an alert
 * when login fails. The parent's onCreate runs first and attaches its own listener. This onCreate
 * then sets the layout again, which replaces that view tree, so the button found afterwards
 * carries only this class's listener.
 */
package com.solmeria.solmeria.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.AuthToken;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class SolmeriaAccountAuthenticatorActivity extends GAccountAuthenticatorActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_authenticator_new_account);

        final Button doneBtn = (Button) findViewById(R.id.new_account_done);
        final EditText usernameField = (EditText) findViewById(R.id.new_account_username);
        final EditText passwordField = (EditText) findViewById(R.id.new_account_password);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are read at click time from the fields looked up once in onCreate.
                final String username = usernameField.getText().toString();
                final String password = passwordField.getText().toString();

                AuthToken.getAuthTokenCallback(username, password, new ResponseCallback() {
                    public void onAuthTokenResult(boolean success, AuthToken res) {
                        if (success) {
                            // The bundle built by SCKFacade becomes the authenticator result,
                            // which reaches the account manager when finish runs.
                            Bundle result = SCKFacade.getInstance().createOrUpdateAccountWith(username, password, res);
                            setAccountAuthenticatorResult(result);
                            finish();

                        } else {
                            // On failure the activity stays open and shows the server response in
                            // an alert titled with the login string.
                            AlertUtils.sendServerResponseAlert(res, getString(R.string.title_login), SolmeriaAccountAuthenticatorActivity.this);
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
