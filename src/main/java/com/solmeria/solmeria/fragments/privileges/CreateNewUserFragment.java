/*
 * Lets the user enter a new user's name, surname, email and mobile number and passes them to
 * CreateUserController. onCreateView inflates the layout and creates a new controller. Each
 * onResume sets the action bar and calls fillData, which looks the fields up again, attaches one
 * shared TextWatcher, applies the view mode, copies any Contact into the fields once, and
 * validates. After that, every edit in any of the four fields reruns validateFields, which updates
 * the alert icons and the create button. Values given through setContact or setMode show at the
 * next onResume.
 */
package com.solmeria.solmeria.fragments.privileges;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.controllers.CreateUserController;
import com.solmeria.solmeria.enums.ViewMode;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.managers.SCKAuthManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.solmeria.viewmodels.Contact;

public class CreateNewUserFragment extends ActionbarFragment {

    private final String logTag = CreateNewUserFragment.class.getCanonicalName();


    private FontEditText nameEditText;
    private FontEditText surnameEditText;
    private FontEditText emailEditText;
    private FontEditText mobileEditText;
    private FontButton createButton;
    private CreateUserController createUserController;
    private View rootView;
    private ImageView nameAlertImage;
    private ImageView emailAlertImage;
    private ImageView mobileAlertImage;
    /**
     * Each flag is recomputed from the current field text on every validateFields call and read
     * only there to decide the button state.
     */
    private boolean nameValid;
    private boolean emailValid;
    private boolean phoneValid;
    /**
     * Set only by newInstance when a group is passed; when it is null, the inherited uiPeripheral
     * is the target of checks and of the create call.
     */
    private PeripheralGroup peripheralGroup;

    /**
     * Recomputed on every fillData; when true, validateFields asks only for a valid name.
     */
    private boolean accessoriesPaired;
    /**
     * Show disables all four inputs; any other mode leaves them editable.
     */
    private ViewMode mode = ViewMode.Edit;
    private Contact contact = null;
    /**
     * Makes sure the contact is copied into the fields only once per view, so later onResume calls
     * don't overwrite what the user typed; onCreateView and setContact reset it.
     */
    private boolean contactFilled = false;

    private void fillData() {
        LogHelperApp.i(logTag, "fillData");
        // newInstance sets uiPeripheral in both of its branches, so the fallback here has a
        // peripheral to ask when no group was given.
        accessoriesPaired = peripheralGroup != null ? peripheralGroup.hasPairedAccessories() : uiPeripheral.hasPairedAccessories();

        // The name and surname rows sit inside the header and each exposes editFieldText; only the
        // name row's alertImageView is used, so surname has no alert icon.
        nameEditText = rootView.findViewById(R.id.createUserHeader).findViewById(R.id.nameTextView).findViewById(R.id.editFieldText);
        nameEditText.setHint(R.string.hint_name);
        nameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Removing the same watcher instance before adding it keeps repeated onResume calls from
        // stacking copies, which would run validateFields several times per keystroke.
        nameEditText.removeTextChangedListener(textWatcher);
        nameEditText.addTextChangedListener(textWatcher);
        nameAlertImage = rootView.findViewById(R.id.createUserHeader).findViewById(R.id.nameTextView).findViewById(R.id.alertImageView);

        surnameEditText = rootView.findViewById(R.id.createUserHeader).findViewById(R.id.surnameTextView).findViewById(R.id.editFieldText);
        surnameEditText.setHint(R.string.hint_surname);
        surnameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        surnameEditText.removeTextChangedListener(textWatcher);
        surnameEditText.addTextChangedListener(textWatcher);

        // The email and mobile rows reuse one row layout, so their label text is set here.
        LinearLayout emailLayout = rootView.findViewById(R.id.newUserEmail);
        ((FontTextView) emailLayout.findViewById(R.id.editFieldLabel)).setText(getString(R.string.email).toUpperCase());
        emailEditText = emailLayout.findViewById(R.id.editFieldText);
        emailEditText.setHint(R.string.hint_email);
        emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEditText.removeTextChangedListener(textWatcher);
        emailEditText.addTextChangedListener(textWatcher);
        emailAlertImage = emailLayout.findViewById(R.id.alertImageView);

        LinearLayout phoneLayout = rootView.findViewById(R.id.newUserMobile);
        ((FontTextView) phoneLayout.findViewById(R.id.editFieldLabel)).setText(getString(R.string.mobile));
        mobileEditText = phoneLayout.findViewById(R.id.editFieldText);
        mobileEditText.setHint(R.string.hint_mobile);
        mobileEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        mobileEditText.removeTextChangedListener(textWatcher);
        mobileEditText.addTextChangedListener(textWatcher);
        mobileAlertImage = phoneLayout.findViewById(R.id.alertImageView);

        createButton = rootView.findViewById(R.id.newUserCreateButton);

        // Also copies the contact into the fields, so the validation below sees the prefilled
        // text.
        setFieldsEnabled();

        // Runs once now so the icons and button match the current text even if the user never
        // types.
        validateFields();

        createButton.setOnClickListener(createClickListener);

        // Focus and keyboard only for an empty name, as on a blank form; a prefilled contact
        // leaves the keyboard hidden.
        if (TextUtils.isEmpty(nameEditText.getText())) {
            nameEditText.requestFocus();
            CommonUtilities.showKeyBoard(activity);
        }

    }

    private void setFieldsEnabled() {
        nameEditText.setEnabled(mode != ViewMode.Show);
        surnameEditText.setEnabled(mode != ViewMode.Show);
        mobileEditText.setEnabled(mode != ViewMode.Show);
        emailEditText.setEnabled(mode != ViewMode.Show);

        fillContactData();
    }

    private void fillContactData() {

        if (contact != null && !contactFilled) {
            contactFilled = true;
            // Name and surname are stored uppercased, while mobile and email are copied unchanged;
            // each setText also fires the text watcher.
            if (contact.mName != null) nameEditText.setText(contact.mName.toUpperCase());
            if (contact.mSurname != null) surnameEditText.setText(contact.mSurname.toUpperCase());
            if (contact.mMobile != null) mobileEditText.setText(contact.mMobile);
            if (contact.mEmail != null) emailEditText.setText(contact.mEmail);

            // Falls back to the display name only when both name and surname are null or empty;
            // mDisplayName is dereferenced here, so it must not be null in that case.
            if ((contact.mSurname == null || contact.mSurname.isEmpty()) &&
                    (contact.mName == null || contact.mName.isEmpty()) && !contact.mDisplayName.isEmpty()) {
                // The split is on single spaces: "Ada Lovelace" gives two parts, so name "Ada" and
                // surname "Lovelace"; "Ada" fills the name only; three or more parts set nothing.
                // Unlike the contact's own fields, these parts are not uppercased.
                String[] displayNames = contact.mDisplayName.split(" ");
                if (displayNames.length == 2) {
                    nameEditText.setText(displayNames[0]);
                    surnameEditText.setText(displayNames[1]);
                } else if (displayNames.length == 1) {
                    nameEditText.setText(displayNames[0]);
                }
            }
            validateFields();

        }
    }

    /**
     * Shared by all four fields; only afterTextChanged acts, by revalidating the whole form.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            validateFields();
        }
    };

    /**
     * An alert icon shows only for text that is non-empty and invalid; an empty field shows no
     * icon but still counts as invalid for the button.
     */
    private void validateFields() {
        emailValid = SCKAuthManager.validateEmail(emailEditText.getText().toString());
        if (emailValid || emailEditText.getText().length() == 0) {
            emailAlertImage.setVisibility(View.GONE);
        } else {
            emailAlertImage.setVisibility(View.VISIBLE);
        }

        // Only the name is checked; the surname never affects the alerts or the button.
        nameValid = CommonUtilities.validateNameOrSurname(nameEditText.getText().toString());
        if (nameValid || nameEditText.getText().length() == 0) {
            nameAlertImage.setVisibility(View.GONE);
        } else {
            nameAlertImage.setVisibility(View.VISIBLE);
        }

        phoneValid = SCKAuthManager.validatePhoneNumber(mobileEditText.getText().toString());
        if (phoneValid || mobileEditText.getText().length() == 0) {
            mobileAlertImage.setVisibility(View.GONE);
        } else {
            mobileAlertImage.setVisibility(View.VISIBLE);
        }

        // With paired accessories a valid name is enough, otherwise a valid mobile or email is needed too

        boolean enableCreate = accessoriesPaired ? nameValid : nameValid && (phoneValid || emailValid);
        // Example with no paired accessories: valid name, empty email and mobile "12" that fails
        // validation gives nameValid true and both others false, so enableCreate is false.
        CommonUtilities.changeButtonStatus(getResources(), createButton, true, enableCreate, false, null);
    }

    /**
     * A group takes precedence: uiPeripheral becomes its lowest-id peripheral and the group id
     * goes into the arguments; otherwise the btcode is stored, so uiPeripheral must not be null
     * then.
     */
    public static CreateNewUserFragment newInstance(Peripheral uiPeripheral,PeripheralGroup peripheralGroup) {
        Bundle args = new Bundle();
        CreateNewUserFragment fragment = new CreateNewUserFragment();
        if (peripheralGroup != null) {
            fragment.peripheralGroup = peripheralGroup;
            fragment.uiPeripheral = peripheralGroup.getPeripheralWithLowestId();
            args.putInt("EXTRA_PERIPHERAL_GROUP_ID", peripheralGroup.id);
        }else{
            fragment.uiPeripheral = uiPeripheral;
            args.putString("EXTRA_BTCODE", uiPeripheral.btcode);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resetting contactFilled lets a newly inflated view be prefilled from the contact again.
        rootView = inflater.inflate(R.layout.fragment_create_new_user, container, false);
        contactFilled = false;
        createUserController = new CreateUserController();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar(getString(R.string.title_create_user), R.drawable.left_arrow_black, -1, this);

        // Runs on every resume, so views are looked up and the form is revalidated each time the
        // screen comes back.
        fillData();
    }


    View.OnClickListener createClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The static CreateUserController.isLockGroupInvite chooses between the group and the
            // single peripheral. The returned contact replaces the field, but contactFilled stays
            // set, so it is not copied back into the inputs.
            contact = createUserController.createUser(2,
                    (CreateUserController.isLockGroupInvite ? peripheralGroup : uiPeripheral), false, false,
                    emailEditText.getText().toString(), mobileEditText.getText().toString(),
                    nameEditText.getText().toString(), surnameEditText.getText().toString(), contact,
                    activity, CreateNewUserFragment.this);
        }
    };

    public void setContact(Contact contact) {
        this.contact = contact;
        // Cleared so the next fillData copies this contact into the fields.
        contactFilled = false;
    }

    public void setMode(ViewMode mode){
        // Applied by setFieldsEnabled at the next fillData, not right away.
        this.mode = mode;
    }
}
