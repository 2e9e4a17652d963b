/*
 * Shows and edits one peripheral group: a name field plus a tappable text listing the member
 * peripherals. The group comes from newInstance, or from sckFacade by the id kept in the
 * arguments, and onResume fetches it again by id. Tapping the list opens
 * LockGroupSelectPeripheralsFragment, whose callback writes the chosen peripherals back into the
 * group. The confirm icon appears only with at least two peripherals, a non-empty name and a name
 * differing from the stored one. The right button then sends a create or update request built from
 * the field text and the group's btcodes, and on success goes back.
 */
package com.solmeria.solmeria.fragments.lockgroups;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.PeripheralGroupUpdateParams;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class LockGroupDetailFragment extends ActionbarFragment {

    /**
     * Argument key under which newInstance stores the group id and onCreate reads it back.
     */
    public static String NEW_LOCK_GROUP_KEY = "NEW_LOCK_GROUP_KEY";

    /**
     * Group being edited; null when none was passed and none was found by id.
     */
    private PeripheralGroup peripheralGroup;
    private View rootView;
    private ProgressDialog progressDialog;
    /**
     * Set by nameWatcher: true when there is no group or the field text differs from the group's
     * stored name.
     */
    private boolean nameChanged;
    private FontEditText nameField;
    private LinearLayout peripheralListLayout;
    private FontTextView peripheralListText;

    public LockGroupDetailFragment() {
    }

    /**
     * Picks the action bar title and right icon. Example: a group "Office" with 3 peripherals and
     * an unchanged name gets title "Office" and no confirm icon (0). Typing "Office2" shows
     * confirm. A group with 1 peripheral gets the create title and no confirm, whatever the name.
     */
    private void updateActionbar() {
        // A null group counts as zero peripherals, so it always takes the first branch below.
        int numberOfPeripherals = peripheralGroup != null ? peripheralGroup.getPeripheralBtcodes().size() : 0;

        if (numberOfPeripherals < 2 || nameField.getText().length() <= 0) {
            setActionbar(getString(R.string.create_peripheral_group), R.drawable.left_arrow_black, 0, this);
            return;
        }

        String title;

        if (peripheralGroup == null) {
            title = getString(R.string.create_peripheral_group);
            setActionbar(title, R.drawable.left_arrow_black, R.drawable.confirm_black, this);
            return;
        }
        if (nameChanged) {
            title = peripheralGroup.name;
            setActionbar(title, R.drawable.left_arrow_black, R.drawable.confirm_black, this);
            return;
        }

        title = peripheralGroup.name;
        setActionbar(title, R.drawable.left_arrow_black, 0, this);
    }

    /**
     * Builds one text block: a heading, a blank line, then one line per peripheral. Example:
     * peripherals "Front" and one with an empty presentation name and btcode X give heading +
     * "\n\nFront\nX\n". With no peripherals it shows the selection prompt instead.
     */
    private void updatePeripheralList() {
        List<com.solmeria.solmeria.facade.models.Peripheral> peripherals = peripheralGroup.getPeripheralsInGroup();

        String text;

        if (peripherals.size() > 0) {
            text = getString(R.string.keys_in_keyring) + "\n\n";

            for (Peripheral peripheral : peripherals) {

                String aPresentationName = TextUtils.isEmpty(peripheral.getPresentationName()) ? peripheral.btcode : peripheral.getPresentationName();
                text += aPresentationName + "\n";
            }
        } else {
            text = getString(R.string.lock_group_peripheral_selection_description);
        }

        peripheralListText.setText(text);
    }

    /**
     * Passes saveImmediately = true, so for an existing group the selection fragment saves to the
     * server itself. It calls back only after that succeeds. The callback then replaces the local
     * peripheral list and redraws the text.
     */
    private void showPeripheralSelection() {
        LockGroupSelectPeripheralsFragment fragment = LockGroupSelectPeripheralsFragment.newInstance(peripheralGroup, true, new LockGroupSelectPeripheralsFragment.LockGroupSelectionCallback() {
            @Override
            public void onSelectedPeripherals(ArrayList<String> btCodes, ArrayList<com.solmeria.solmeria.facade.models.Peripheral> peripherals) {
                peripheralGroup.peripherals = peripherals;
                updatePeripheralList();
            }
        });
        replaceFragment(fragment);
    }

    /*
        factory methods
    */

    public static LockGroupDetailFragment newInstance() {
        // No group means no id in the arguments, so onCreate reads 0 and fetches nothing.
        return LockGroupDetailFragment.newInstance(null);
    }

    /**
     * @param peripheralGroup Instance of a saved peripheralgroup.
     * @return A new instance of fragment LockGroupDetailFragment.
     */
    public static LockGroupDetailFragment newInstance(PeripheralGroup peripheralGroup) {
        // The id is stored only for a real group; getInt's default of 0 then stands for "no
        // group".
        Bundle args = new Bundle();
        if (peripheralGroup != null) {
            args.putInt(NEW_LOCK_GROUP_KEY, peripheralGroup.id);
        }

        LockGroupDetailFragment fragment = new LockGroupDetailFragment();
        fragment.setArguments(args);
        // Also set directly so the instance has the group before onCreate runs; after the system
        // recreates the fragment only the id in the arguments remains.
        fragment.peripheralGroup = peripheralGroup;

        return fragment;
    }

    /*
        data methods
    */

    public void createPeripheralGroup() {

        // Sends the field text and the group's btcodes as a new group. The progress dialog stays
        // up until the response arrives. On success it leaves through onActionBarBackPressed so
        // the groups list is notified; on failure it shows the server's alert and stays.
        ArrayList<String> btcodes = peripheralGroup.getPeripheralBtcodes();

        progressDialog = CustomProgressDialog.init(activity, getString(R.string.updating));
        progressDialog.show();

        PeripheralGroupUpdateParams params = new PeripheralGroupUpdateParams();
        params.name = nameField.getText().toString();
        // Copies the btcodes into a fresh list owned by the params object.
        params.btcodes = new ArrayList<>();
        params.btcodes.addAll(btcodes);
        PeripheralGroup.createPeripheralGroupCallback(params, new ResponseCallback<PeripheralGroup>() {
            @Override
            public void requestCallback(boolean status, PeripheralGroup response) {
                AlertUtils.dismissDialog(progressDialog);
                if (status) {
                    onActionBarBackPressed();
                } else {
                    AlertUtils.sendServerResponseAlert(response, getString(R.string.peripheral_group), activity);
                }
            }
        });
    }

    @Override
    public void onActionBarBackPressed() {
        // After the normal back handling, fires the static callback once and clears it, so a later
        // back press does not fire it again.
        super.onActionBarBackPressed();
        if (LockGroupsFragment.onLockGroupUpdatedCallback != null) {
            LockGroupsFragment.onLockGroupUpdatedCallback.callback();
            LockGroupsFragment.onLockGroupUpdatedCallback = null;
        }
    }

    /*
        lifecycle
    */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        // getInt returns 0 when the key is absent, so a new-group fragment keeps whatever
        // newInstance set.
        int lockGroupId = bundle.getInt(NEW_LOCK_GROUP_KEY);

        if (lockGroupId > 0) {
            peripheralGroup = sckFacade.getPeripheralGroupWithId(lockGroupId);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once and kept across view recreations. Before it is
        // returned again it is detached from its old parent, since a view can have only one
        // parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_lock_group_detail, container, false);

            View infoHeaderContainer = rootView.findViewById(R.id.lockGroupDetailInfoHeader);
            FontTextView infoHeader = (FontTextView) infoHeaderContainer.findViewById(R.id.sectionTitleTextView);
            // Lower-cases the string, then capitalizes each word.
            infoHeader.setText(WordUtils.capitalize(getString(R.string.hint_name).toLowerCase()));

            View listHeaderContainer = rootView.findViewById(R.id.lockGroupLockListHeader);
            FontTextView listHeader = (FontTextView) listHeaderContainer.findViewById(R.id.sectionTitleTextView);
            listHeader.setText(WordUtils.capitalize(getString(R.string.title_peripherals_list)));

            nameField = (FontEditText) rootView.findViewById(R.id.lockGroupNameTextField);
            // Leaves the field empty when there is no group yet.
            nameField.setText(peripheralGroup != null ? peripheralGroup.name : null);
            nameField.setHint(getString(R.string.hint_name).toLowerCase());
            // The watcher is added after setText, so filling in the stored name does not mark it
            // as changed.
            nameField.addTextChangedListener(nameWatcher);

            peripheralListLayout = (LinearLayout) rootView.findViewById(R.id.lockGroupListLayout);
            peripheralListLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPeripheralSelection();
                }
            });

            peripheralListText = (FontTextView) rootView.findViewById(R.id.editLockListTextView);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (peripheralGroup != null) {
            // Replaces the local object with the facade's current copy, so changes saved from the
            // selection screen are shown.
            peripheralGroup = sckFacade.getPeripheralGroupWithId(peripheralGroup.id);
        }

        String title;
        int rightIcon;
        // Names longer than 2 characters get a confirm icon here, but updateActionbar right after
        // sets the bar again under its own rules.
        if (nameField.getText().toString().length() > 2) {
            title = getString(R.string.peripheral_group);
            rightIcon = R.drawable.confirm_black;
        } else {
            title = getString(R.string.peripheral_group);
            rightIcon = -1;
        }

        setActionbar(title, R.drawable.left_arrow_black, rightIcon, this);
        updateActionbar();
        if (peripheralGroup != null) {
            updatePeripheralList();
        }
    }

    /*
        ui events
    */

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();
        // No group means create; otherwise the existing group is updated by id.
        if (peripheralGroup == null) createPeripheralGroup();
        else updatePeripheralGroup();
    }


    /**
     * Same request as createPeripheralGroup, but sent as an update for the group's id converted to
     * a string.
     */
    public void updatePeripheralGroup() {

        ArrayList<String> btcodes = peripheralGroup.getPeripheralBtcodes();
        progressDialog = CustomProgressDialog.init(activity, getString(R.string.updating));
        progressDialog.show();

        PeripheralGroupUpdateParams params = new PeripheralGroupUpdateParams();
        params.name = nameField.getText().toString();
        params.btcodes = new ArrayList<>();
        params.btcodes.addAll(btcodes);
        String groupId = String.valueOf(peripheralGroup.id);
        PeripheralGroup.updatePeripheralGroupCallback(groupId, params, new ResponseCallback<PeripheralGroup>() {
            @Override
            public void requestCallback(boolean status, PeripheralGroup response) {
                AlertUtils.dismissDialog(progressDialog);
                if (status) {
                    onActionBarBackPressed();
                } else {
                    AlertUtils.sendServerResponseAlert(response, getString(R.string.peripheral_group), activity);
                }
            }
        });
    }

    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: for a group named "Home", typing "Homes" sets true, and deleting back to
            // "Home" sets false.
            nameChanged = peripheralGroup == null || !nameField.getText().toString().equals(peripheralGroup.name);
            updateActionbar();
        }
    };

}
