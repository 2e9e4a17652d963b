/*
 * Collects a name, surname and one email or mobile number, taken from an address-book contact, to
 * create a user for a peripheral or peripheral group. newInstance and onCreate resolve the target
 * peripheral, where a group is represented by its lowest-id peripheral. onCreateView inflates the
 * layout and clears contactFilled, and every onResume runs initViews again. initViews wires the
 * fields and then calls setupFields and refreshContactData, which fill the form from the contact
 * given to setContact. They also build email and phone lists where at most one entry is selected,
 * through buildSelectionMap. validateForm enables the create button only for a valid name plus a
 * selected email or phone. The create click then hands everything to
 * CreateUserController.createUser and keeps the contact it returns.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.adapters.ContactEmailPhoneAdapter;
import com.solmeria.solmeria.adapters.ContactFieldHolder;
import com.solmeria.solmeria.controllers.CreateUserController;
import com.solmeria.solmeria.enums.ViewMode;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.solmeria.viewmodels.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class allows to create a new user by addressbook
 */
public class CreateAddressBookUserFragment extends ActionbarFragment {

    private final String logTag = CreateAddressBookUserFragment.class.getCanonicalName();
    private PeripheralGroup peripheralGroup;
    /**
     * Edit by default. setMode can change it before the views are built, and Show disables both
     * name fields.
     */
    private ViewMode viewMode = ViewMode.Edit;
    private FontEditText nameEditText;
    private FontEditText surnameEditText;
    /**
     * Set through setContact, and replaced by the value createUser returns when the create button
     * is pressed.
     */
    private Contact contact = null;
    /**
     * Keeps refreshContactData from overwriting the user's name edits each time onResume runs
     * again. It is cleared in onCreateView so that a fresh view is filled.
     */
    private boolean contactFilled = false;
    private View rootView;
    private ListView emailListView;
    private ListView phoneListView;
    private ContactEmailPhoneAdapter emailAdapter;
    private ContactEmailPhoneAdapter phoneAdapter;
    /**
     * The chosen email, or "" once it is toggled off. refreshContactData uses it to preselect the
     * entry when the list is rebuilt.
     */
    private String selectedEmail;
    private String selectedPhone;
    private FontButton createButton;
    /**
     * Read by validateForm and passed to createUser. Only buildSelectionMap changes this flag and
     * phoneSelected.
     */
    private boolean emailSelected;
    private boolean phoneSelected;
    /**
     * A list holding one empty string. It backs the placeholder lists shown when there is no
     * contact in Edit mode.
     */
    private ArrayList<String> emptyValues;
    /**
     * Updated on each list tap, and used on create to read the tapped row's holder again.
     */
    private int selectedEmailPosition;
    private int selectedPhonePosition;
    private boolean nameValid;
    private ImageView nameAlertImageView;
    private View phoneSectionView;
    private View emailSectionView;
    private View bottomLine;
    private CreateUserController createUserController;

    public CreateAddressBookUserFragment() {
        super();
    }

    /**
     * Builds the map of the given emails or phones to their selected state.
     * The value of the given field is toggled and stored as the chosen
     * email or phone; every other value is unselected.
     *
     * @param values
     * @param selectedField
     * @return
     */
    private Map<String, Boolean> buildSelectionMap(List<String> values,
                                  ContactFieldHolder selectedField) {
        // Tapping an unselected value selects it and clears every other value. Tapping the
        // selected value clears them all. For example, with ["a@x","b@x"] a tap on unselected
        // "b@x" gives {a@x:false, b@x:true}, emailSelected true and selectedEmail "b@x". A second
        // tap sets both values false and selectedEmail to "". A null field marks every value false
        // and leaves the flags as they are.
        Map<String, Boolean> retMap = new HashMap<>();

        if (values != null) {
            boolean enabled = false;
            // enabled is true only for a tapped field that is not yet selected, which is what
            // makes a second tap deselect it.
            if (selectedField != null && !selectedField.selected) {
                enabled = true;
            }

            for (String value : values) {
                retMap.put(value, selectedField != null
                        && selectedField.value.equals(value) && enabled);
                if (selectedField != null
                        && selectedField.value.equals(value)) {
                    // Whether the value is an email or a phone is decided only by whether it
                    // contains "@".
                    if (value.contains("@")) {
                        this.emailSelected = enabled;
                        this.selectedEmail = enabled ? value : "";
                    } else {
                        this.phoneSelected = enabled;
                        this.selectedPhone = enabled ? value : "";
                    }
                }
            }
            // Runs only for a non-null list, after the selection flags have been updated.
            validateForm();
        }
        return retMap;
    }

    /**
     * Validates the form again after each edit to the name or surname.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateForm();
        }
    };

    private void initViews() {
        // set name, surname
        RelativeLayout contactHeaderText = (RelativeLayout) rootView.findViewById(R.id.addressbookUserHeader);
        LinearLayout nameTextView = (LinearLayout) contactHeaderText.findViewById(R.id.nameTextView);
        nameEditText = (FontEditText) nameTextView.findViewById(R.id.editFieldText);
        nameEditText.setHint(R.string.hint_name);
        nameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // initViews runs on every onResume, so the watcher is removed first to avoid stacking
        // duplicates on the same field.
        nameEditText.removeTextChangedListener(this.textWatcher);
        nameEditText.addTextChangedListener(this.textWatcher);
        nameAlertImageView = (ImageView) nameTextView.findViewById(R.id.alertImageView);

        View surnameTextView = contactHeaderText.findViewById(R.id.surnameTextView);
        surnameEditText = (FontEditText) surnameTextView.findViewById(R.id.editFieldText);
        surnameEditText.setHint(R.string.hint_surname);
        surnameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        surnameEditText.removeTextChangedListener(this.textWatcher);
        surnameEditText.addTextChangedListener(this.textWatcher);

        phoneSectionView = rootView.findViewById(R.id.addressbookUserPhoneSection);
        FontTextView sectionText = (FontTextView) phoneSectionView.findViewById(R.id.sectionTitleTextView);
        sectionText.setText(getString(R.string.mobile).toUpperCase());

        emailSectionView = rootView.findViewById(R.id.addressbookUserEmailSection);
        FontTextView sectionMailText = (FontTextView) emailSectionView.findViewById(R.id.sectionTitleTextView);

        sectionMailText.setText(getString(R.string.email).toUpperCase());
        emailListView = (ListView) rootView.findViewById(R.id.addressbookUserEmails);
        phoneListView = (ListView) rootView.findViewById(R.id.addressbookUserPhones);

        createButton = (FontButton) rootView.findViewById(R.id.addressbookUserCreateButton);
        bottomLine = rootView.findViewById(R.id.addressbookUserBottomLine1);

        emptyValues = new ArrayList<>();
        emptyValues.add("");
        // validateForm needs nameEditText, nameAlertImageView and createButton, so it can only run
        // after all of them are looked up above.
        setupFields();
        validateForm();
        createButton.setOnClickListener(createUserClickListener);

        // The name field gets focus and the keyboard only when no name has been filled in.
        if (TextUtils.isEmpty(nameEditText.getText())) {
            nameEditText.requestFocus();
            CommonUtilities.showKeyBoard(activity);
        }
    }

    View.OnClickListener createUserClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Builds a fresh row view for the stored position and takes the value from its holder
            // tag. That value replaces selectedEmail only while an email is selected; phones
            // follow the same rule below.
            if (!CreateAddressBookUserFragment.this.noEmails) {
                ContactFieldHolder holder = (ContactFieldHolder) CreateAddressBookUserFragment.this.emailAdapter.getView(CreateAddressBookUserFragment.this.selectedEmailPosition, null, CreateAddressBookUserFragment.this.emailListView).getTag();
                if (emailSelected)
                    selectedEmail = holder.value;
            }
            if (!CreateAddressBookUserFragment.this.noPhones) {
                ContactFieldHolder holder = (ContactFieldHolder) CreateAddressBookUserFragment.this.phoneAdapter.getView(CreateAddressBookUserFragment.this.selectedPhonePosition, null, CreateAddressBookUserFragment.this.phoneListView).getTag();

                if (phoneSelected)
                    selectedPhone = holder.value;
            }

            // A group is sent when the static CreateUserController.isLockGroupInvite flag is set,
            // and uiPeripheral otherwise. The returned contact replaces the current one.
            CreateAddressBookUserFragment.this.contact = createUserController.createUser(
                    3,
                    CreateUserController.isLockGroupInvite ? CreateAddressBookUserFragment.this.peripheralGroup : CreateAddressBookUserFragment.this.uiPeripheral,
                    CreateAddressBookUserFragment.this.emailSelected,
                    CreateAddressBookUserFragment.this.phoneSelected,
                    CreateAddressBookUserFragment.this.selectedEmail,
                    CreateAddressBookUserFragment.this.selectedPhone,
                    CreateAddressBookUserFragment.this.nameEditText.getText().toString(),
                    CreateAddressBookUserFragment.this.surnameEditText.getText().toString(),
                    CreateAddressBookUserFragment.this.contact,
                    CreateAddressBookUserFragment.this.activity,
                    CreateAddressBookUserFragment.this);
        }
    };

    //true when the contact has no email / no mobile phone
    private boolean noEmails = true;
    /**
     * Both flags start true, so until refreshContactData sees a contact with entries the form
     * cannot validate and the create click skips the lists.
     */
    private boolean noPhones = true;

    /**
     * Validates the form and enables the create button accordingly.
     */
    private void validateForm() {
        // Check name
        nameValid = CommonUtilities.validateNameOrSurname(nameEditText.getText().toString());
        // The alert appears only for a non-empty invalid name. An empty name hides it but still
        // leaves the form invalid.
        nameAlertImageView.setVisibility(!nameValid && nameEditText.getText().length() != 0 ? View.VISIBLE : View.GONE);
        // At least one selected email or phone is required

        boolean valid = ((!this.noEmails && emailSelected) || (!this.noPhones && phoneSelected)) && nameValid;
        // valid decides the create button's state.
        CommonUtilities.changeButtonStatus(getResources(), createButton, true, valid, false, null);
    }

    /**
     * contact must be non-null, because the log line dereferences it. It has to be set before
     * onResume for the form to be filled.
     */
    public void setContact(Contact contact) {
        this.contact = contact;

        LogHelperApp.d(logTag,
                "display nameTextView: " + this.contact.mDisplayName
                        + ", nameTextView: " + this.contact.mName
                        + ", surname: " + this.contact.mSurname
                        + ", email: " + this.contact.mEmail
                        + ", phone: " + this.contact.mMobile);
    }

    public void setMode(ViewMode mode) {
        this.viewMode = mode;
    }

    private void setupFields() {
        // Show mode disables both name fields; every other mode leaves them editable.
        nameEditText.setEnabled(this.viewMode != ViewMode.Show ? true : false);
        surnameEditText.setEnabled(this.viewMode != ViewMode.Show ? true : false);
        // In Edit mode with no contact, both lists get a single empty, unselected entry.
        // refreshContactData then returns at once.
        if (this.viewMode == ViewMode.Edit && this.contact == null) {
            emailAdapter = new ContactEmailPhoneAdapter(activity, R.layout.component_contact_select_item, buildSelectionMap(emptyValues, null), true);

            emailListView.setAdapter(emailAdapter);
            CommonUtilities.getListViewSize(emailListView);
            phoneAdapter = new ContactEmailPhoneAdapter(activity, R.layout.component_contact_select_item, buildSelectionMap(emptyValues, null), false);

            phoneListView.setAdapter(phoneAdapter);
            CommonUtilities.getListViewSize(phoneListView);
        }
        refreshContactData();
    }

    /**
     * Fills the name fields and the email and phone lists from the contact.
     */
    private void refreshContactData() {
        if (contact == null)
            return;
        // The name and surname are upper-cased and copied only on the first fill.
        if (!contactFilled && !TextUtils.isEmpty(contact.mName)) {
            nameEditText.setText(contact.mName.toUpperCase());
        }
        if (!contactFilled && !TextUtils.isEmpty(contact.mSurname)) {
            surnameEditText.setText(contact.mSurname.toUpperCase());
        }
        // This branch is used only when the contact has no name and no surname. The display name
        // is split on single spaces: two words fill name and surname, and one word fills only the
        // name. Three or more parts fill nothing, and a double space creates an empty part that
        // counts toward that total.
        if (!contactFilled && TextUtils.isEmpty(contact.mName) && TextUtils.isEmpty(contact.mSurname)
                && !TextUtils.isEmpty(contact.mDisplayName)) {
            String[] parts = contact.mDisplayName.split(" ");
            if (parts.length == 2) {
                nameEditText.setText(parts[0]);
                surnameEditText.setText(parts[1]);
            } else if (parts.length == 1) {
                nameEditText.setText(parts[0]);
            }
        }
        // Set even when nothing was copied, so later resumes keep whatever the user typed.
        contactFilled = true;

        this.noEmails = contact.mEmailList == null || contact.mEmailList.size() == 0;
        // show email section if email is present
        if (!this.noEmails) {
            // preselect the previously chosen email
            ContactFieldHolder selectedContact = new ContactFieldHolder();
            // The earlier choice is passed with selected=false, so buildSelectionMap treats it as
            // a new tap and marks it selected again. With no earlier choice, null leaves every
            // entry unselected.
            if (selectedEmail != null && !selectedEmail.isEmpty()) {
                selectedContact.value = selectedEmail;
                selectedContact.selected = false;
            } else {
                selectedContact = null;
            }

            // initialise adapter
            emailAdapter = new ContactEmailPhoneAdapter(activity, R.layout.component_contact_select_item, buildSelectionMap(contact.mEmailList, selectedContact), true);

            emailListView.setAdapter(emailAdapter);
            CommonUtilities.getListViewSize(emailListView);
            emailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, final int position, long itemId) {
                    selectedEmailPosition = position;
                    // The tapped row's holder is passed as the toggled field, so the map and
                    // selection flags are rebuilt around it.
                    emailAdapter.setList(buildSelectionMap(contact.mEmailList, (ContactFieldHolder) itemView.getTag()));
                    emailAdapter.notifyDataSetChanged();

                }
            });
        } else {
            // With no emails, the section title, the list and the shared bottom line are hidden.
            this.emailSectionView.setVisibility(View.GONE);
            this.emailListView.setVisibility(View.GONE);
            this.bottomLine.setVisibility(View.GONE);
        }

        this.noPhones = contact.mMobileList == null || contact.mMobileList.size() == 0;

        // show phone section if a phone is present

        if (!this.noPhones) {

            ContactFieldHolder selectedContact = new ContactFieldHolder();
            if (selectedPhone != null && !selectedPhone.isEmpty()) {
                selectedContact.value = selectedPhone;
                selectedContact.selected = false;
            } else {
                selectedContact = null;
            }

            // initialise adapter
            phoneAdapter = new ContactEmailPhoneAdapter(activity, R.layout.component_contact_select_item, buildSelectionMap(contact.mMobileList, selectedContact), false);

            phoneListView.setAdapter(phoneAdapter);
            CommonUtilities.getListViewSize(phoneListView);
            phoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, final int position, long itemId) {
                    selectedPhonePosition = position;
                    phoneAdapter.setList(buildSelectionMap(contact.mMobileList, (ContactFieldHolder) itemView.getTag()));
                    phoneAdapter.notifyDataSetChanged();
                }
            });
        } else {
            this.phoneSectionView.setVisibility(View.GONE);
            this.phoneListView.setVisibility(View.GONE);
            // The bottom line is shared, so it is hidden when either list is empty.
            this.bottomLine.setVisibility(View.GONE);
        }
        // Set state of button if is valid or not
        validateForm();
    }

    /**
     * A group takes precedence, and its lowest-id peripheral becomes uiPeripheral. Without a
     * group, peripheral must be non-null. The fields set here are resolved again from the
     * arguments in onCreate.
     */
    public static CreateAddressBookUserFragment newInstance(Peripheral peripheral, PeripheralGroup peripheralGroup) {
        Bundle args = new Bundle();
        CreateAddressBookUserFragment fragment = new CreateAddressBookUserFragment();
        if (peripheralGroup != null) {
            fragment.peripheralGroup = peripheralGroup;
            fragment.uiPeripheral = peripheralGroup.getPeripheralWithLowestId();
            args.putInt("EXTRA_PERIPHERAL_GROUP_ID", peripheralGroup.id);
        } else {
            fragment.uiPeripheral = peripheral;
            args.putString("EXTRA_BTCODE", peripheral.btcode);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt returns 0 when the key is absent, so any value that is not positive falls through
        // to the btcode lookup.
        int pgid = getArguments().getInt("EXTRA_PERIPHERAL_GROUP_ID");
        Peripheral peripheral = null;
        if (pgid > 0) {
            // The group returned here is dereferenced straight away, so this id must resolve to a
            // group.
            peripheralGroup = sckFacade.getPeripheralGroupWithId(pgid);
            peripheral = peripheralGroup.getPeripheralWithLowestId();
        } else {
            String btcode = getArguments().getString("EXTRA_BTCODE");
            peripheral = sckFacade.getPeripheralWithBtcode(btcode);
        }
        uiPeripheral = peripheral;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_addressbook_user, container, false);
        // Cleared so that a newly created view is filled from the contact once more.
        contactFilled = false;

        createUserController = new CreateUserController();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar(getString(R.string.title_create_user), R.drawable.left_arrow_black, -1, this);
        // Runs on every resume, so listeners and adapters are rebuilt, but the name fields are
        // filled only once per view.
        initViews();
    }
}
