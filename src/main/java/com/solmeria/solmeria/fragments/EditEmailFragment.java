/*
 * Shows a screen for replacing one of the user's email addresses. newInstance stores an index into
 * the user's email list in the fragment arguments, and onCreateView turns it into currentEmail.
 * onCreateView also shows the address being replaced and attaches a text watcher to the
 * new-address field. The watcher validates every edit, shows the alert icon and sets the update
 * button state. A tap on the button calls updateEmail, which sends the old and new address in a
 * PUT request. On success it shows an alert whose dismissal goes back to the previous screen.
 */
package com.solmeria.solmeria.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.Email;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.managers.SCKAuthManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

public class EditEmailFragment extends ActionbarFragment {
    private FontEditText emailEditText;
    private FontButton updateButton;
    private ImageView alertImage;
    /**
     * Written only by the text watcher. It starts false, so the update button is inactive until
     * the user types a valid address.
     */
    private boolean emailValid = false;
    /**
     * Stays null when no index argument was given. The current-address label then falls back to
     * the user's primary email.
     */
    private Email currentEmail = null;
    private FontTextView currentEmailText;

    static final private String logTag = "EditEmailFragment";

    private void updateEmail(){
        final ProgressDialog progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.waiting));
        progressDialog.show();

        HashMap<String, String> params = new HashMap<>();
        // current_email names the address being replaced and email carries the new address typed
        // by the user.
        params.put("current_email", currentEmail.email);
        params.put("email", emailEditText.getText().toString());

        // The PUT response is parsed into an Email, and both outcomes go through handleResponse.
        sckFacade.gsonCallback("/users_emails", Request.Method.PUT, params, Email.class, new ResponseCallback<Email>() {
            @Override
            public void requestCallback(boolean success, Email response) {
                handleResponse(success, response);
            }

            public void handleResponse(boolean success, Email response) {
                // The waiting dialog is dismissed before either branch, so it never stays visible
                // after the reply.
                AlertUtils.dismissDialog(progressDialog);
                if (success) {
                    // The screen closes only when the user taps the success alert, because that
                    // click handler calls onActionBarBackPressed.
                    AlertUtils.sendAlert(getString(R.string.edit_email), getString(R.string.alert_profile_success),
                            activity, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onActionBarBackPressed();
                                }
                            });
                }
                else{
                    LogHelperApp.e(logTag, "Edit email failure");
                    // fragmentTitle was set in onCreateView and is used as the error alert's
                    // title.
                    AlertUtils.sendServerResponseAlert(response, fragmentTitle, activity);
                }
            }
        });
    }

    private void updateButtonStatus(){
        // Only the button's look and active state come from emailValid. Clickability is not
        // changed here.
        CommonUtilities.changeButtonStatus(getResources(), updateButton, true, emailValid, false, null);
    }

    public static EditEmailFragment newInstance(final int emailIndex) {
        Bundle args = new Bundle();
        // The key must match the one read in onCreateView, where -1 is the default meaning no
        // email was picked.
        args.putInt("EMAIL_KEY", emailIndex);

        EditEmailFragment fragment = new EditEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_email, container, false);
        if(this.getArguments() != null){
            User user = sckFacade.getUser();
            // For example, newInstance(0) selects the first entry in user.emails. A missing key
            // gives -1 and leaves currentEmail null.
            int email_index = this.getArguments().getInt("EMAIL_KEY", -1);
            if(email_index != -1)
                currentEmail = user.emails.get(email_index);
            }

        // WordUtils.capitalize upper-cases the first letter of each whitespace-separated word for
        // the action bar title.
        this.fragmentTitle = WordUtils.capitalize(getString(R.string.edit_email));

        gestureListenerEnabled = true;
        LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.editEmailLayout);
        layout.setOnTouchListener(tooltipSwipeGestureListener);

        setTooltipText(getString(R.string.edit_email));

        //title
        FontTextView title = (FontTextView) rootView.findViewById(R.id.editEmail).findViewById(R.id.labelTextView);
        title.setText(getString(R.string.new_email));
        alertImage = (ImageView) rootView.findViewById(R.id.editEmail).findViewById(R.id.alertImageView);

        //email
        currentEmailText = (FontTextView)rootView.findViewById(R.id.currentEmail);
        User user = sckFacade.getUser();
        // This label shows the address being edited, or the primary address when none was picked.
        SpannableString content = new SpannableString(getString(R.string.current_email).toUpperCase() +
                ": " + (currentEmail != null ? currentEmail.email : user.getPrimaryEmail()));
        // The colored span covers the label length plus one character, so it includes the colon.
        // For example, a 13-character label colors characters 0 to 13, which is the upper-cased
        // label and ":". The address after it stays uncolored.
        content.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.violet)), 0,
                getString(R.string.current_email).length() + 1,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        currentEmailText.setText(content, TextView.BufferType.SPANNABLE);

        this.emailEditText = (FontEditText)rootView.findViewById(R.id.editEmail).findViewById(R.id.valueEditText);
        emailEditText.setHint(getString(R.string.hint_email));
        emailEditText.requestFocus();
        // The web-email input variation asks the keyboard for an email-friendly layout.
        emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole field is re-validated after every edit, not just the changed
                // characters.
                emailValid = SCKAuthManager.validateEmail(emailEditText.getText().toString());
                // The alert icon shows only for non-empty text that fails validation, so an empty
                // field shows no error.
                alertImage.setVisibility((!emailValid && !emailEditText.getText().toString().isEmpty()) ?
                        View.VISIBLE : View.GONE);
                updateButtonStatus();
            }
        });

        this.updateButton = (FontButton)rootView.findViewById(R.id.updateMailBtn);
        this.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateEmail();
            }
        });

        // The keyboard is opened after focus was requested on the new-address field.
        CommonUtilities.showKeyBoard(activity);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setActionbar(fragmentTitle, R.drawable.left_arrow_black, -1, this);
        // The button is refreshed on every resume so that its state matches emailValid.
        updateButtonStatus();
    }
}
