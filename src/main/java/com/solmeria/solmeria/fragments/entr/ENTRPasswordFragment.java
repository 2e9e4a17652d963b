/*
 * Collects an ENTR password in one text field and keeps the submit button active only while
 * ENTRController.isValidEntrPassword accepts the text. Each edit goes through the TextWatcher to
 * onPasswordChanged, which stores the result in passwordValid, shows or hides an alert icon and
 * restyles the button through updateSubmitButton. A tappable row switches the field between masked
 * and visible input; passwordVisible tracks the mode and the row's icon shows it. The inflated
 * view is cached in rootView and returned on later onCreateView calls, so the field and its state
 * survive view recreation.
 */
package com.solmeria.solmeria.fragments.entr;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.managers.entr.ENTRController;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.TypefaceManager;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;

public class ENTRPasswordFragment extends ActionbarFragment {

    private String logTag = ENTRPasswordFragment.class.getSimpleName();
    private ImageView alertImageView;
    private FontButton submitButton;
    private FontEditText passwordEditText;
    /**
     * passwordVisible starts false, matching the masked input type set in onCreateView;
     * passwordValid starts false, so the button begins inactive.
     */
    private boolean passwordVisible, passwordValid;
    private LinearLayout showPasswordLayout;
    private ImageButton showPasswordButton;
    private View rootView;

    /**
     * Only afterTextChanged acts, so validation runs once per edit against the final text.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override
        public void afterTextChanged(final Editable s) {
            onPasswordChanged();
        }
    };

    private void onRescanClicked() {

    }

    /**
     * Filled violet circle while the password is visible, grey outline while it is masked.
     */
    private void updateShowPasswordIcon(ImageButton button, boolean isChecked) {
        int resId = isChecked ? R.drawable.circle_small_violet : R.drawable.circle_stroke_grey;
        button.setImageResource(resId);
    }

    private void onPasswordChanged() {
        String pwd = passwordEditText.getText().toString();

        passwordValid = ENTRController.isValidEntrPassword(pwd);
        // The alert shows only for a non-empty invalid password, so an empty field carries no
        // warning before the user types.
        alertImageView.setVisibility(!passwordValid && !passwordEditText.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);

        updateSubmitButton();
    }

    private void updateSubmitButton() {

        boolean isActive = passwordValid;
        // Installer mode uses its own button styling; both calls pass passwordValid as the active
        // flag and leave the other arguments the same.
        if (SCKApplicationController.getInstance().activateAsInstaller) {
            CommonUtilities.changeInstallerButtonStatus(getResources(), submitButton, true, isActive, false, null);
        } else {
            CommonUtilities.changeButtonStatus(getResources(), submitButton, true, isActive, false, null);
        }
    }

    public static ENTRPasswordFragment newInstance() {
        Bundle args = new Bundle();
        ENTRPasswordFragment fragment = new ENTRPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Check if the root view is already created.
        if (rootView != null) {
            // A view can have only one parent, so the cached view is detached from its old
            // container before it is returned for reuse.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // Reached only on first creation; the child views below are looked up once and kept in
        // fields.
        rootView = inflater.inflate(R.layout.fragment_entr_password, container, false);

        // The label, field and alert icon sit inside the entrPassword container, so each one is
        // found through it.
        FontTextView label = (FontTextView) rootView.findViewById(R.id.entrPassword).findViewById(R.id.labelTextView);
        label.setText(getString(R.string.password));

        passwordEditText = (FontEditText) rootView.findViewById(R.id.entrPassword).findViewById(R.id.valueEditText);
        passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEditText.setHint(getString(R.string.password));
        // Starts masked, matching passwordVisible's initial false.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TypefaceManager.applyFont(passwordEditText, null, android.R.attr.editTextStyle);
        passwordEditText.addTextChangedListener(passwordWatcher);
        alertImageView = (ImageView) rootView.findViewById(R.id.entrPassword).findViewById(R.id.alertImageView);

        showPasswordButton = (ImageButton) rootView.findViewById(R.id.showPasswordCheckBox);
        showPasswordLayout = (LinearLayout) rootView.findViewById(R.id.showPasswordlayout);
        showPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordVisible = !passwordVisible;

                // Switches between the visible and masked text variations; both keep the text
                // class.
                int inputType = passwordVisible ?
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT :
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                passwordEditText.setInputType(inputType);
                passwordEditText.addTextChangedListener(passwordWatcher);
                // The font is applied again after the input type change, so both modes use the
                // same typeface setup.
                TypefaceManager.applyFont(passwordEditText, null, android.R.attr.editTextStyle);
                // Puts the cursor back at the end of the existing text after the mode switch.
                passwordEditText.setSelection(passwordEditText.getText().length());

                updateShowPasswordIcon(showPasswordButton, passwordVisible);
            }
        });

        // The submit button uses the rescanBtn id and starts disabled; the first edit runs
        // updateSubmitButton to restyle it.
        submitButton = (FontButton) rootView.findViewById(R.id.rescanBtn);
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRescanClicked();
            }
        });

        return rootView;
    }
}
