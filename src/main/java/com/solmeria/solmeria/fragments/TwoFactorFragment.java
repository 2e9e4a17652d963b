/*
 * Dialog that asks for a two-factor code and exchanges it for an AuthToken, together with the
 * username and password given to newInstance. newInstance puts the credentials in the arguments
 * and keeps the callback in a field. onCreate reads the credentials back, onCreateView inflates a
 * two-field code layout into codeFrame, and onStart builds a PINNumericCodeController over that
 * layout. When the controller reports a complete code, submitCode hides the keyboard and requests
 * the token. On success it hides the dialog tagged "twoFactorDialog" and reports true; on failure
 * it clears and refocuses the fields, shows the keyboard and reports false.
 */
package com.solmeria.solmeria.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.NumericCodeController;
import com.solmeria.solmeria.controllers.PINNumericCodeController;
import com.solmeria.solmeria.facade.models.AuthToken;
import com.solmeria.solmeria.fragments.privileges.CheckinPrivilegeFragment;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;

/**
 * A DialogFragment that prompts the user for the 2-factor authentication code.
 */

public class TwoFactorFragment extends AppCompatDialogFragment {

    private static final String TAG = CheckinPrivilegeFragment.class.getSimpleName();

    //callback to be invoked after the user inserts the auth code
    private TwoFactorCallback callback;

    private String username;
    private String password;
    private View rootView;
    private FrameLayout codeFrame;
    private PINNumericCodeController codeController;

    /**
     * INTERFACE METHODS
     */

    public interface TwoFactorCallback {
        /**
         * Called with true after a successful token request, once the dialog has been hidden.
         * Called with false after a failed attempt, once the fields have been reset.
         */
        void callback(final boolean result);
    }

    /**
     * NATIVE CALLBACKS AND COMPONENTS INITIALIZATIONS
     */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments is used without a null check, so the fragment must be created through
        // newInstance or be given a Bundle some other way.
        username = args.getString("username");
        password = args.getString("password");
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_two_factor, container, false);

        codeFrame = (FrameLayout) rootView.findViewById(R.id.codeFrame);
        // Inflated with attachToRoot set to false and then added by hand, so the code fields sit
        // inside codeFrame.
        View pinCodeView = inflater.inflate(R.layout.component_two_rectangles_fields, codeFrame, false);
        codeFrame.addView(pinCodeView);
        codeFrame.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        FontTextView descriptionTextView = (FontTextView) rootView.findViewById(R.id.textView);
        descriptionTextView.setText(R.string.two_factor_insert_code);

        LinearLayout mainLayout = (LinearLayout) codeFrame.findViewById(R.id.pinPukFieldsMainLayout);
        mainLayout.setVisibility(View.VISIBLE);
        AppCompatActivity currentActivity = (AppCompatActivity) getActivity();

        // A new controller is built each time the dialog starts, over the same
        // pinPukFieldsMainLayout found inside codeFrame.
        codeController = new PINNumericCodeController(currentActivity, mainLayout, 2, false, null);

        codeController.setToggleKeyboardOnLoad(true);
        codeController.setToggleKeyboardAfterEdit(false);
        codeController.setChangeColorOnEdit(true);
        // Two fields of up to three characters each, shown as plain text rather than masked.
        codeController.setMaxChars(3);
        codeController.setNumFields(2);
        codeController.setArePasswordFields(false);

        // init comes after all the configuration setters, and the editable state and first-field
        // focus are applied only after init has run.
        codeController.init(currentActivity);
        codeController.setEditable(true);
        codeController.setFocusOnFirstPart();

        codeController.addListener(new NumericCodeController.CodeChangeListener() {
            @Override
            public void gotCode(String code) {
                // Called by the controller once the code is complete; the other listener events
                // are left empty.
                submitCode(code);
            }

            @Override
            public void invalidCode() {

            }

            @Override
            public void deletePressedOnFirstPart() {

            }

            @Override
            public void gotFocus() {

            }
        });
    }

    /**
     * CONTROLLERS
     */

    private void submitCode(@NonNull final String authCode) {
        // The last field is focused and its window token is used to hide the soft keyboard before
        // the token request starts.
        FontEditText focusedEditText = codeController.getLastEditText();
        focusedEditText.requestFocus();
        InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMgr != null)
            inputMgr.hideSoftInputFromWindow(focusedEditText.getWindowToken(), 0);

        // The response is cast to AuthToken inside the callback, but only the success flag is
        // acted on here.
        AuthToken.getAuthTokenCallback(username, password, authCode, new ResponseCallback() {
            @Override
            public void requestCallback(boolean result, Object response) {
                onTokenResult(result, (AuthToken) response);
            }

            public void onTokenResult(boolean success, AuthToken authToken) {
                if (success) {
                    //dismiss
                    CommonUtilities.hideDialogFragment(getActivity(), "twoFactorDialog");
                    if (callback != null)
                        callback.callback(true);
                } else {
                    //clear the char fields
                    codeController.clearCode();
                    codeController.setFocusOnFirstPart();

                    //show back the keyboard
                    CommonUtilities.showKeyBoard(getActivity());

                    if (callback != null)
                        callback.callback(false);
                }
            }
        });
    }

    /**
     * HANDLERS
     */

    public static TwoFactorFragment newInstance(@NonNull final String username, @NonNull final String password, @Nullable final TwoFactorCallback callback) {
        TwoFactorFragment fragment = new TwoFactorFragment();
        Bundle args = new Bundle();
        args.putString("username", username);
        args.putString("password", password);
        fragment.setArguments(args);
        // The callback is kept only in this field, not in the Bundle, so a fragment recreated by
        // the system from its arguments has a null callback; submitCode checks for null before
        // each call.
        fragment.callback = callback;
        return fragment;
    }
}
