/*
 * Shows the device address book as a searchable list with letter separator rows, and passes the
 * tapped contact on so a user can be created from it. onResume calls readContacts. After the
 * READ_CONTACTS permission check, readContacts counts the matching rows and queues a
 * ContactsLoader on the shared executor. The loader fills applicationController.contacts and posts
 * progress and completion messages to a main-thread handler, which sorts the list, rebuilds the
 * separators and installs a new ContactsAdapter. Typing either reruns that load with a LIKE
 * selection or filters the cached list in memory. The searching and filtering flags, the progress
 * counter and the cached list are shared between the UI thread and the loader thread.
 */
package com.solmeria.solmeria.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.adapters.ContactsAdapter;
import com.solmeria.solmeria.callbacks.OnPermissionGrantedCallback;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.fragments.privileges.CreateAddressBookUserFragment;
import com.solmeria.solmeria.fragments.privileges.CreateNewUserFragment;
import com.solmeria.solmeria.managers.AndroidPermissionsManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.viewmodels.Contact;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

public class ContactsFragment extends ActionbarFragment {
    /**
     * Extra key for the selected Contact in the reply intent, used when the activity finishes with
     * a result instead of opening another fragment.
     */
    public static final String KEY_CONTACT = "phoneContact";
    private static final Uri contentUri = ContactsContract.Contacts.CONTENT_URI;

    /**
     * Selection applied only when searchQuery is non-empty. Its single placeholder is bound from
     * selectionArgs, which onTextChanged sets to "%query%", so it matches names that contain the
     * query anywhere.
     */
    @SuppressLint("InlinedApi")
    private static final String displayNameSelection = Build.VERSION.SDK_INT
            >= Build.VERSION_CODES.HONEYCOMB ?
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " LIKE ?" :
            ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
    /**
     * The column order matters: the loader reads projection[0] as the contact ID and projection[1]
     * as the display name.
     */
    private static final String[] projection;
    /**
     * Used only as the log tag.
     */
    private static final String contactsProviderName = ContactsContract.class.getName();
    static {
        // Select columns
        projection = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME
        };
    }

    /**
     * Set when the fragment works on a group. uiPeripheral is then that group's lowest-id
     * peripheral, and both are handed to the user-creation fragments.
     */
    private PeripheralGroup peripheralGroup;
    private ListView listView;
    private ContactsAdapter adapter;
    private Contact selectedContact;
    private String searchQuery;
    /**
     * The array is built while searchQuery is still null. onTextChanged overwrites element 0
     * before any query binds it, because queries bind it only when searchQuery is non-empty.
     */
    private String[] selectionArgs = { searchQuery };
    public boolean presentedFromSetAdmin;

    /**
     * Created in onViewCreated, which comes before onResume calls readContacts, so the dialog
     * exists by the time it is configured.
     */
    private ProgressDialog progressDialog;
    /**
     * contactCount is the row count from countContacts and becomes the dialog maximum. progress is
     * written by the loader thread and read by the handler on the main thread.
     */
    private int contactCount, progress;
    /**
     * searching is true from queuing a loader until its completion message is handled, and it
     * blocks a second loader. filtering is set by typing and cleared in onResume, and it
     * suppresses the progress dialog.
     */
    private boolean searching, filtering;

    /**
     * A non-null group takes precedence: only its id goes into the arguments and uiPeripheral is
     * ignored. Otherwise the peripheral's btcode is stored. onCreate rebuilds both fields from
     * these arguments.
     */
    public static ContactsFragment newInstance(final Peripheral uiPeripheral,
                                               final PeripheralGroup peripheralGroup) {
        Bundle bundle = new Bundle();
        ContactsFragment fragment = new ContactsFragment();
        if (peripheralGroup != null) {
            fragment.peripheralGroup = peripheralGroup;
            fragment.uiPeripheral = peripheralGroup.getPeripheralWithLowestId();
            bundle.putInt("EXTRA_PERIPHERAL_GROUP_ID", peripheralGroup.id);
        } else {
            fragment.uiPeripheral = uiPeripheral;
            bundle.putString("EXTRA_BTCODE", uiPeripheral.btcode);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    private void readContacts() {
        LogHelperApp.i(contactsProviderName, "startReadingContacts");
        AndroidPermissionsManager.checkPermission(activity, Manifest.permission.READ_CONTACTS,
                new OnPermissionGrantedCallback() {
            @Override
            public void onPermissionGranted(boolean success) {
                // The permission callback can arrive after the fragment is detached, when
                // getString and the views can no longer be used.
                if (!ContactsFragment.this.isAdded()) return;
                if (success) {
                    // Get the number of contacts
                    countContacts();
                    if (contactCount > 0) {
                        // While a load is running, a new query is not started here; the running
                        // loader keeps the query it began with.
                        if (searching) {
                            LogHelperApp.v(contactsProviderName, "still searching...");
                        } else {
                            if (!filtering) {
                                progressDialog.setCancelable(false);
                                progressDialog.setMessage(getString(R.string.loading_contacts));
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setProgress(0);
                                progressDialog.setMax(contactCount);
                                progressDialog.show();
                            }
                            // Run the thread for reading contacts
                            searching = true;
                            // The flag is set before queuing, so a second call made before the
                            // loader starts cannot queue another one.
                            applicationController.executorService.execute(new ContactsLoader());
                        }
                    } else {
                        // With zero matching rows the adapter is built on the cached list as it
                        // stands, which may still hold entries from an earlier load.
                        LogHelperApp.v(contactsProviderName, "no contacts found");
                        adapter = new ContactsAdapter(activity, applicationController.contacts);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(onItemClickListener);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Precondition: when searchQuery is non-empty, selectionArgs[0] must already hold the
     * "%query%" pattern. The cursor is closed as soon as the count is read.
     */
    private void countContacts() {
        Cursor cursor = activity.getContentResolver().query(
                contentUri,
                projection,
                searchQuery != null && searchQuery.length() > 0 ? displayNameSelection : null,
                searchQuery != null && searchQuery.length() > 0 ? selectionArgs : null,
                null
        );
        contactCount = cursor.getCount();
        cursor.close();
        LogHelperApp.v(contactsProviderName, "num contacts found: " + contactCount);
    }

    /**
     * Runs on an executor thread and reports only through a handler on the main looper. Message 2
     * is a progress tick; message 1 signals completion and carries the number of stored contacts
     * as obj.
     */
    private class ContactsLoader implements Runnable {
        public ContactsLoader() { }

        private Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The dialog shows whatever progress value is current when the tick is handled,
                // which may be ahead of the tick that was sent.
                if (msg.what == 2) {
                    progressDialog.setProgress(progress);
                }
                else if (msg.what == 1 && msg.obj != null) {
                    LogHelperApp.d(contactsProviderName, "read all contacts: " + msg.obj);
                    if (applicationController.contacts != null
                            && !applicationController.contacts.isEmpty()) {
                        // The sort runs before separators are removed, so every entry, separators
                        // included, passes through the case-insensitive name comparison.
                        Collections.sort(applicationController.contacts, new Comparator() {
                            @Override
                            public int compare(Object first, Object second) {
                                return compareContacts((Contact) first, (Contact) second);
                            }

                            public int compareContacts(Contact first, Contact second) {
                                return first.mDisplayName.compareToIgnoreCase(second.mDisplayName);
                            }
                        });
                        // The loader's separators are stripped from the cached list itself, not a
                        // copy, and then rebuilt after the sort into a new display list. Example:
                        // alice, bart, Bob gives "a", alice, "b", bart, Bob, because 'B'
                        // lowercases to 'b'.
                        ArrayList<Contact> contacts = new ArrayList<>();
                        ListIterator<Contact> listIterator = applicationController.contacts.listIterator();
                        while (listIterator.hasNext()) {
                            Contact contact = listIterator.next();
                            if (contact.mIsSeparator) listIterator.remove();
                        }
                        char[] currentCharacter;
                        for (int i = 0; i < applicationController.contacts.size(); i++) {
                            boolean different;
                            if (i == 0) {
                                different = true;
                                currentCharacter = applicationController.contacts
                                        .get(i).mDisplayName.toCharArray();
                            } else {
                                String currentString = applicationController.contacts
                                        .get(i).mDisplayName;
                                char[] previousCharacter = applicationController.contacts
                                        .get(i - 1).mDisplayName.toCharArray();
                                currentCharacter = currentString.toCharArray();
                                // Requires every display name to have at least one character. The
                                // separator label is the first character of the group's first
                                // contact, with its case unchanged.
                                different = Character.toLowerCase(currentCharacter[0])
                                        != Character.toLowerCase(previousCharacter[0]);
                            }
                            if (different) {
                                Contact separator = new Contact(String.valueOf(currentCharacter[0]),
                                        null, null, null, null, different);
                                contacts.add(separator);
                            }
                            contacts.add(applicationController.contacts.get(i));
                        }
                        // Each completion installs a new adapter on a new list rather than
                        // updating the existing adapter.
                        adapter = new ContactsAdapter(activity, contacts);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(onItemClickListener);
                        adapter.notifyDataSetChanged();
                    }
                    // Runs even when the list is empty, so a later readContacts can start a load
                    // again.
                    AlertUtils.dismissDialog(progressDialog);
                    searching = false;
                }
            }
        };

        @Override
        public void run() {
            // Set by readContacts before the loader is queued and cleared only by the completion
            // message. readContacts skips starting a second loader while it is true.
            searching = true;
            // searchQuery is read again here, when the loader actually runs. The ascending
            // DISPLAY_NAME order is what the neighbouring-row separator test below relies on.
            Cursor cursor = activity.getContentResolver().query(
                    contentUri,
                    projection,
                    searchQuery != null && searchQuery.length() > 0 ? displayNameSelection : null,
                    searchQuery != null && searchQuery.length() > 0 ? selectionArgs : null,
                    ContactsContract.Contacts.DISPLAY_NAME + " ASC"
            );
            // Get the position of the columns that contain the ID and the name
            final int CONTACT_ID_INDEX = cursor.getColumnIndex(projection[0]);
            final int CONTACT_NAME_INDEX = cursor.getColumnIndex(projection[1]);
            Message message;
            // progress rises once per stored contact, but a tick is sent for every row, including
            // rows skipped for a null name.
            progress = 1;
            int contactsCount = 0;
            try {
                // The shared cached list is emptied and refilled here, off the UI thread.
                applicationController.contacts.clear();

                while (cursor.moveToNext()) {
                    message = handler.obtainMessage(2, null);
                    handler.sendMessage(message);
                    // Gets the ID and the name for the current contact
                    String contactId = cursor.getString(CONTACT_ID_INDEX);
                    String contactDisplayName = cursor.getString(CONTACT_NAME_INDEX);
                    // Rows without a display name get no separator and do not count toward
                    // contactsCount.
                    if (contactDisplayName == null) {
                        continue;
                    }
                    char[] currentCharacter;
                    boolean different;
                    // contactsCount is zero until the first contact is stored, so the first stored
                    // contact always gets a separator.
                    if (contactsCount == 0) {
                        different = true;
                        currentCharacter = contactDisplayName.toCharArray();
                    } else {
                        // Steps back one row to read the previous row's name, then moveToNext
                        // restores the position so the loop continues correctly. This comparison
                        // is case-sensitive; the handler rebuilds separators case-insensitively
                        // anyway.
                        cursor.moveToPrevious();
                        String previousName = cursor.getString(CONTACT_NAME_INDEX);
                        char[] previousCharacter = previousName.toCharArray();
                        currentCharacter = contactDisplayName.toCharArray();
                        different = currentCharacter[0] != previousCharacter[0];
                        cursor.moveToNext();
                    }
                    if (different) {
                        Contact separator = new Contact(String.valueOf(currentCharacter[0]), null, null,
                                null, null, different);
                        applicationController.contacts.add(separator);
                    }
                    Contact contact = new Contact(contactId, contactDisplayName, "", false);
                    applicationController.contacts.add(contact);
                    contactsCount++;
                    progress++;
                }
            } catch(Exception e) {
                LogHelperApp.e(contactsProviderName, "error reading phone contacts", e);
            } finally {
                cursor.close();
            }
            message = handler.obtainMessage(1, contactsCount);
            handler.sendMessage(message);
        }
    }

    /**
     * Fills selectedContact, which must already be set, using three provider queries on the
     * calling thread. For names, each structured-name row overwrites both fields, and the loop
     * stops at the first row where both are non-null; otherwise the last row's values remain.
     * mEmail and mMobile end up as the last row read, while the lists keep each distinct value in
     * first-seen order.
     */
    public void getContactDetail(String contactId) {
        String name, surname;
        ContentResolver cr = activity.getContentResolver();
        String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] params = new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
        Cursor namesCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where, params, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
        while (namesCursor.moveToNext()) {
            name = namesCursor.getString(namesCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
            surname = namesCursor.getString(namesCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
            LogHelperApp.d(contactsProviderName, String.format("first nameTextView: %s, last nameTextView: %s", name, surname));
            selectedContact.mName = name;
            selectedContact.mSurname = surname;
            if (name != null && surname != null) break;
        }
        namesCursor.close();
        ArrayList<String> emails = new ArrayList<>();
        Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{contactId}, null);
        while (emailCursor.moveToNext()) {
            String email = emailCursor.getString(emailCursor.getColumnIndex(
                    ContactsContract.CommonDataKinds.Email.DATA));
            String emailType = emailCursor.getString(emailCursor.getColumnIndex(
                    ContactsContract.CommonDataKinds.Email.TYPE));
            selectedContact.mEmail = email;
            if (!emails.contains(email)) {
                LogHelperApp.d(contactsProviderName, "Email:" + email + ", Email type:" + emailType);
                emails.add(email);
            }
        }
        emailCursor.close();
        selectedContact.setEmailList(emails);
        ArrayList<String> phoneNumbers = new ArrayList<>();
        Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{contactId}, null);
        while (phoneCursor.moveToNext()) {
            // Spaces are removed before the duplicate check, so numbers that differ only in
            // spacing count once.
            String phone = CommonUtilities.removeSpaces(phoneCursor.getString(
                    phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            selectedContact.mMobile = phone;
            if (!phoneNumbers.contains(phone)) {
                LogHelperApp.d(contactsProviderName, "Mobile:" + phone);
                phoneNumbers.add(phone);
            }
        }
        phoneCursor.close();
        selectedContact.setMobileList(phoneNumbers);
    }

    /**
     * position indexes the adapter's list, which includes separator rows.
     */
    private AdapterView.OnItemClickListener onItemClickListener =
            new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            LogHelperApp.d(contactsProviderName, "create new contact using phone address book");
            selectedContact = (Contact)adapter.getItem(position);
            getContactDetail(selectedContact.mId);
            Intent replyIntent = new Intent();
            replyIntent.putExtra(KEY_CONTACT, selectedContact);
            // A positive frame id means navigation stays inside the app. A contact with no emails
            // and no phone numbers opens CreateNewUserFragment; any other contact opens
            // CreateAddressBookUserFragment. Without a frame id, the contact is returned as the
            // activity result and the activity finishes.
            int frameId = activity.getFrameToReplace();
            if (frameId > 0) {
                ActionbarFragment fragment;
                String fragmentTag;
                if (selectedContact.mEmailList.isEmpty() && selectedContact.mMobileList.isEmpty()) {
                    CreateNewUserFragment newUserFragment =
                            CreateNewUserFragment.newInstance(uiPeripheral, peripheralGroup);
                    fragment = newUserFragment;
                    newUserFragment.setContact(selectedContact);
                    fragmentTag = CreateNewUserFragment.class.getName();
                } else {
                    CreateAddressBookUserFragment addressBookUserFragment =
                            CreateAddressBookUserFragment.newInstance(uiPeripheral, peripheralGroup);
                    fragment = addressBookUserFragment;
                    addressBookUserFragment.setContact(selectedContact);
                    fragmentTag = CreateAddressBookUserFragment.class.getName();
                }
                ContactsFragment.this.replaceFragment(frameId, fragment, fragmentTag, true, true);
            }
            else {
                activity.setResult(Activity.RESULT_OK, replyIntent);
                activity.finish();
            }
        }
    };

    /**
     * getInt returns 0 when the group key is absent, so a fragment built from a single peripheral
     * falls through to the btcode lookup.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int peripheralGroupId = getArguments().getInt("EXTRA_PERIPHERAL_GROUP_ID");
        Peripheral peripheral;
        if (peripheralGroupId > 0) {
            peripheralGroup = sckFacade.getPeripheralGroupWithId(peripheralGroupId);
            peripheral = peripheralGroup.getPeripheralWithLowestId();
        } else {
            peripheral = sckFacade.getPeripheralWithBtcode(
                    getArguments().getString("EXTRA_BTCODE"));
        }
        uiPeripheral = peripheral;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        activity.findViewById(R.id.actionbarBottomLine).setVisibility(View.INVISIBLE);
        listView = view.findViewById(R.id.contactsListView);
        final FontEditText searchEditText = view.findViewById(R.id.searchEditText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // filtering is set so that a reload triggered by typing skips the progress dialog.
                ContactsFragment.this.filtering = true;
                ContactsFragment.this.searchQuery = s.toString();
                ContactsFragment.this.selectionArgs[0] = "%" + searchQuery + "%";
                // While a load is running, or with no cached contacts, it goes through
                // readContacts. Otherwise it filters the cached list in memory with a
                // case-insensitive contains.
                if (searching || applicationController.contacts == null
                        || applicationController.contacts.isEmpty()) {
                    readContacts();
                } else {
                    // In-memory path: separators are stripped from the cached list in place.
                    // Matches are copied into a new list, with a separator inserted before the
                    // first match of each letter group.
                    ArrayList<Contact> contacts = new ArrayList<>();
                    ListIterator<Contact> listIterator = applicationController.contacts.listIterator();
                    while (listIterator.hasNext()) {
                        Contact contact = listIterator.next();
                        if (contact.mIsSeparator) listIterator.remove();
                    }
                    char[] currentCharacter;
                    // different carries across iterations. Example: Anna, Bea, Bob with query "o".
                    // Bea starts a new group but does not match, so the separator stays pending;
                    // Bob matches, giving "B", Bob.
                    boolean different = false;
                    for (int i = 0; i < applicationController.contacts.size(); i++) {
                        if (i == 0) {
                            different = true;
                            currentCharacter = applicationController.contacts.get(i)
                                    .mDisplayName.toCharArray();
                        } else {
                            String currentString = applicationController.contacts.get(i).mDisplayName;
                            char[] previousCharacter = applicationController.contacts.get(i - 1).mDisplayName.toCharArray();
                            currentCharacter = currentString.toCharArray();
                            // a pending separator stays pending until a matching contact is added
                            if (Character.toLowerCase(currentCharacter[0])
                                    != Character.toLowerCase(previousCharacter[0])) {
                                different = true;
                            }
                        }
                        // A case-insensitive contains, using the default locale's lowercasing on
                        // both sides.
                        if (applicationController.contacts.get(i).mDisplayName.toLowerCase()
                                .contains(searchQuery.toLowerCase())) {
                            if (different) {
                                Contact separator = new Contact(String.valueOf(currentCharacter[0]),
                                        null, null, null, null, different);
                                contacts.add(separator);
                                different = false;
                            }
                            contacts.add(applicationController.contacts.get(i));
                        }
                    }
                    adapter = new ContactsAdapter(activity, contacts);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(onItemClickListener);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return view;
    }

    /**
     * filtering is reset so the load started on every resume shows the progress dialog. The title
     * is the same either way. Only one icon slot gets a drawable: a left arrow for MainActivity or
     * presentedFromSetAdmin, otherwise a cross, with -1 in the other slot.
     */
    @Override
    public void onResume() {
        super.onResume();
        filtering = false;
        readContacts();
        setActionbar(presentedFromSetAdmin ? getString(R.string.title_import_user) :
                getString(R.string.title_import_user),
                presentedFromSetAdmin || activity instanceof MainActivity ? R.drawable.left_arrow_black : -1,
                presentedFromSetAdmin || activity instanceof MainActivity ? -1 : R.drawable.cross_black,
                this);
    }

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();
        if (activity instanceof MainActivity) {
            onActionBarBackPressed();
        } else {
            activity.finish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressDialog = new ProgressDialog(activity);
    }
}
