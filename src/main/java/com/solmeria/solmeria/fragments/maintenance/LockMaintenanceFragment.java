/*
 * Shows the maintenance screen for one lock peripheral, picked by a btcode passed in the fragment
 * arguments. From it the user can request, start, cancel, accept or begin a replacement. onCreate
 * looks the peripheral up from the facade singleton, and onResume registers a broadcast receiver
 * and calls updateViews. updateViews picks the visible sections from the user's privilege flags
 * and the replacement's state. Each section button carries an integer tag that onClick maps to an
 * action, and each network action shows a progress dialog, stores the server's replacement on the
 * peripheral, refreshes the facade cache and redraws.
 */
package com.solmeria.solmeria.fragments.maintenance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.PeripheralReplacement;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import org.apache.commons.lang3.text.WordUtils;

public class LockMaintenanceFragment extends ActionbarFragment implements View.OnClickListener {

    private static final String TAG = "LockMaintenanceFragment";

    /**
     * Button tags that onClick reads back. Each updateViews pass sets one of these on the matching
     * section's button, so the values only need to be distinct from one another.
     */
    private static final int REQUEST_REPLACEMENT = 1000;
    private static final int START_REPLACEMENT = 1001;
    private static final int CANCEL_REPLACEMENT = 1002;
    private static final int ACCEPT_REPLACEMENT = 1003;
    private static final int BEGIN_REPLACEMENT = 1004;

    @BindView(R.id.maintenanceHeader)
    LinearLayout maintenanceHeader;

    @BindView(R.id.requestReplacementSection)
    LinearLayout requestReplacementSection;

    @BindView(R.id.startReplacementSection)
    LinearLayout startReplacementSection;

    @BindView(R.id.cancelReplacementSection)
    LinearLayout cancelReplacementSection;

    @BindView(R.id.replacementInProgressTextView)
    FontTextView replacementInProgressTextView;

    @BindView(R.id.acceptReplacementSection)
    LinearLayout acceptReplacementSection;

    @BindView(R.id.beginReplacementSection)
    LinearLayout beginReplacementSection;

    /**
     * Set in onCreateView and released in onDestroyView, so the bound view fields are valid only
     * between those two calls.
     */
    private Unbinder unbinder;

    /**
     * Shared by all network actions. Each action overwrites it before its call, and the callback
     * dismisses whatever dialog the field holds when the response arrives.
     */
    private CustomProgressDialog progressDialog;

    /**
     * Redraws when the facade broadcasts a peripheral update, so changes made elsewhere show
     * without reopening the screen. It is registered in onResume and removed in onPause, so it
     * only runs while the fragment is resumed.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            final String action = intent.getAction();

            LogHelperApp.d(TAG, "LockCarouselFragment received broadcast " + action);

            // The filter built in onResume holds only this action; the check keeps any other
            // intent from triggering a redraw.
            if ("kFacadePeripheralUpdatedNotification".equals(action)) {
                updateViews();
            }
        }
    };

    /**
     * Configures every section, hides them all, then reveals those that fit. Because every section
     * starts GONE, a state change never leaves an earlier button showing. This reads bound views,
     * so it returns without changes while the view is not bound.
     */
    private void updateViews() {

        if (requestReplacementSection == null) {
            return;
        }

        // The flags come from the peripheral looked up in onCreate. Admin and owner are treated
        // alike below, while the installer flag changes which sections they see.
        boolean hasAdministration = uiPeripheral.isPrivilegeAdmin();
        boolean hasOwnership = uiPeripheral.isPrivilegeOwner();
        boolean isInstaller = uiPeripheral.isPrivilegeInstaller();

        //Request Replacement
        {
            // Every section reuses the same inner layout, so the same two child ids are looked up
            // inside each container and given that section's text and tag.
            FontTextView descriptionTextView = (FontTextView) requestReplacementSection.findViewById(R.id.descriptionTextView);
            descriptionTextView.setText(R.string.request_replacement_description);

            FontButton actionButton = (FontButton) requestReplacementSection.findViewById(R.id.replacementButton);
            actionButton.setText(R.string.request_replacement);
            actionButton.setTag(REQUEST_REPLACEMENT);
            actionButton.setOnClickListener(this);

            requestReplacementSection.setVisibility(View.GONE);
        }

        //Start Replacement
        {
            FontTextView descriptionTextView = (FontTextView) startReplacementSection.findViewById(R.id.descriptionTextView);
            descriptionTextView.setText(R.string.start_replacement_description);

            FontButton actionButton = (FontButton) startReplacementSection.findViewById(R.id.replacementButton);
            actionButton.setText(R.string.start_replacement);
            actionButton.setTag(START_REPLACEMENT);
            actionButton.setOnClickListener(this);

            startReplacementSection.setVisibility(View.GONE);
        }

        //Cancel Replacement
        {
            FontTextView descriptionTextView = (FontTextView) cancelReplacementSection.findViewById(R.id.descriptionTextView);
            descriptionTextView.setText(R.string.cancel_replacement_description);

            FontButton actionButton = (FontButton) cancelReplacementSection.findViewById(R.id.replacementButton);
            actionButton.setText(R.string.cancel_replacement);
            actionButton.setTag(CANCEL_REPLACEMENT);
            actionButton.setOnClickListener(this);

            cancelReplacementSection.setVisibility(View.GONE);
        }

        //Accept Replacement
        {
            FontTextView descriptionTextView = (FontTextView) acceptReplacementSection.findViewById(R.id.descriptionTextView);
            descriptionTextView.setText(R.string.accept_replacement_description);

            FontButton actionButton = (FontButton) acceptReplacementSection.findViewById(R.id.replacementButton);
            actionButton.setText(R.string.accept_replacement);
            actionButton.setTag(ACCEPT_REPLACEMENT);
            actionButton.setOnClickListener(this);

            acceptReplacementSection.setVisibility(View.GONE);
        }

        //Begin Replacement
        {
            FontTextView descriptionTextView = (FontTextView) beginReplacementSection.findViewById(R.id.descriptionTextView);
            descriptionTextView.setText(R.string.begin_replacement_description);

            FontButton actionButton = (FontButton) beginReplacementSection.findViewById(R.id.replacementButton);
            actionButton.setText(R.string.begin_replacement);
            actionButton.setTag(BEGIN_REPLACEMENT);
            actionButton.setOnClickListener(this);

            beginReplacementSection.setVisibility(View.GONE);
        }

        //Header
        {
            FontTextView sectionTitle = (FontTextView) maintenanceHeader.findViewById(R.id.sectionTitleTextView);
            sectionTitle.setText(R.string.maintenance);
        }

        replacementInProgressTextView.setVisibility(View.GONE);

        // Admin or owner always gets Start. With no replacement or a completed one, Request is
        // added unless the user is also an installer. A requested one adds Cancel. An accepted one
        // shows the in-progress text and adds Cancel for non-installers. Any other replacement
        // state shows Start alone.
        if (hasAdministration || hasOwnership) {

            startReplacementSection.setVisibility(View.VISIBLE);

            if (uiPeripheral.peripheral_replacement == null || uiPeripheral.peripheral_replacement.isCompleted()) {

                if (!isInstaller) {
                    requestReplacementSection.setVisibility(View.VISIBLE);
                }
            }

            else if (uiPeripheral.peripheral_replacement.isRequested()) {
                cancelReplacementSection.setVisibility(View.VISIBLE);
            }

            else if (uiPeripheral.peripheral_replacement.isAccepted()) {
                replacementInProgressTextView.setVisibility(View.VISIBLE);

                if (!isInstaller) {
                    cancelReplacementSection.setVisibility(View.VISIBLE);
                }
            }
        }

        else if (isInstaller) {

            // An installer without admin or owner rights sees no section at all unless a
            // replacement exists.
            if (uiPeripheral.peripheral_replacement != null) {

                if (uiPeripheral.peripheral_replacement.isRequested()) {

                    // A requested replacement is offered to any installer when none is assigned,
                    // or else only to the assigned one. With the current user id 42, installer_id
                    // 42 or null shows Accept, while installer_id 7 shows the in-progress text.
                    // The id is boxed so that equals compares values.
                    if (uiPeripheral.peripheral_replacement.installer_id == null || uiPeripheral.peripheral_replacement.installer_id.equals(Integer.valueOf(sckFacade.getUser().id))) {
                        acceptReplacementSection.setVisibility(View.VISIBLE);
                    }

                    else {
                        replacementInProgressTextView.setVisibility(View.VISIBLE);
                    }
                }

                else if (uiPeripheral.peripheral_replacement.isAccepted()) {
                    // Once a replacement is accepted, the installer gets Begin. This branch does
                    // not compare installer_id, so any installer sees it.
                    beginReplacementSection.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void requestReplacement() {

        LogHelperApp.i(TAG, "requestReplacementAction");

        // The callback dismisses this dialog in both the success and the failure branch.
        progressDialog = CustomProgressDialog.init(getActivity(), WordUtils.capitalize(getString(R.string.updating)));
        progressDialog.show();

        PeripheralReplacement.requestCallback(uiPeripheral, new ResponseCallback() {

            public void handleResponse(boolean success, PeripheralReplacement peripheral_replacement) {

                AlertUtils.dismissDialog(progressDialog);

                if (success) {

                    // The server's replacement replaces the local one, and the facade cache is
                    // updated before redrawing so that updateViews reads the new state.
                    uiPeripheral.peripheral_replacement = peripheral_replacement;
                    sckFacade.updatePeripheralCache(uiPeripheral, true);

                    updateViews();
                }

                else {
                    // On failure the response object goes to the alert helper under the
                    // Maintenance title and is not stored on the peripheral.
                    AlertUtils.sendServerResponseAlert(peripheral_replacement, getString(R.string.maintenance), activity);
                }
            }

            @Override
            public void requestCallback(boolean success, Object response) {
                handleResponse(success, (PeripheralReplacement) response);
            }
        });
    }

    private void cancelReplacement() {

        LogHelperApp.i(TAG, "cancelReplacementAction");

        progressDialog = CustomProgressDialog.init(getActivity(), WordUtils.capitalize(getString(R.string.updating)));
        progressDialog.show();

        PeripheralReplacement.cancelCallback(uiPeripheral, new ResponseCallback() {

            public void handleResponse(boolean success, PeripheralReplacement peripheral_replacement) {

                AlertUtils.dismissDialog(progressDialog);

                if (success) {

                    // Cancel clears the replacement instead of storing the response. updateViews
                    // then falls back to the no-replacement case, which shows Request and Start
                    // for an admin or owner who is not an installer.
                    uiPeripheral.peripheral_replacement = null;
                    sckFacade.updatePeripheralCache(uiPeripheral, true);

                    updateViews();
                }

                else {
                    AlertUtils.sendServerResponseAlert(peripheral_replacement, getString(R.string.maintenance), activity);
                }
            }

            @Override
            public void requestCallback(boolean success, Object response) {
                handleResponse(success, (PeripheralReplacement) response);
            }
        });
    }

    private void acceptReplacement() {

        LogHelperApp.i(TAG, "acceptReplacementAction");

        progressDialog = CustomProgressDialog.init(getActivity(), WordUtils.capitalize(getString(R.string.updating)));
        progressDialog.show();

        // Uses the same server call as the first step of startReplacement, but only redraws and
        // leaves navigation to the Begin button.
        PeripheralReplacement.acceptCallback(uiPeripheral, new ResponseCallback() {

            public void handleResponse(boolean success, PeripheralReplacement peripheral_replacement) {

                AlertUtils.dismissDialog(progressDialog);

                if (success) {

                    uiPeripheral.peripheral_replacement = peripheral_replacement;
                    sckFacade.updatePeripheralCache(uiPeripheral, true);

                    updateViews();
                }

                else {
                    AlertUtils.sendServerResponseAlert(peripheral_replacement, getString(R.string.maintenance), activity);
                }
            }

            @Override
            public void requestCallback(boolean success, Object response) {
                handleResponse(success, (PeripheralReplacement) response);
            }
        });
    }

    /**
     * With no replacement on the peripheral, or only a completed one, the accept call runs first and
     * the replacement screen opens only after it succeeds. If an open replacement already exists,
     * the screen opens straight away.
     */
    private void startReplacement() {

        LogHelperApp.i(TAG, "startReplacementAction");

        if (uiPeripheral.peripheral_replacement == null || uiPeripheral.peripheral_replacement.isCompleted()) {

            progressDialog = CustomProgressDialog.init(getActivity(), WordUtils.capitalize(getString(R.string.updating)));
            progressDialog.show();

            PeripheralReplacement.acceptCallback(uiPeripheral, new ResponseCallback() {

                public void handleResponse(boolean success, PeripheralReplacement peripheral_replacement) {

                    AlertUtils.dismissDialog(progressDialog);

                    if (success) {

                        uiPeripheral.peripheral_replacement = peripheral_replacement;
                        sckFacade.updatePeripheralCache(uiPeripheral, true);

                        updateViews();

                        // Navigation follows the redraw inside the success branch, so a failed
                        // accept leaves the user on this screen with an alert.
                        beginReplacement();
                    }

                    else {
                        AlertUtils.sendServerResponseAlert(peripheral_replacement, getString(R.string.maintenance), activity);
                    }
                }

                @Override
                public void requestCallback(boolean success, Object response) {
                    handleResponse(success, (PeripheralReplacement) response);
                }
            });
        }

        else {
            beginReplacement();
        }
    }

    private void beginReplacement() {

        LogHelperApp.i(TAG, "beginReplacementAction");

        // Passes only the btcode on, the same way this fragment is itself created through
        // newInstance.
        replaceFragment(LockReplacementFragment.newInstance(uiPeripheral.btcode));
    }

    /**
     * Stores the btcode under EXTRA_BTCODE, the key that onCreate reads back. Both keys must
     * match, or the lookup receives null.
     */
    public static LockMaintenanceFragment newInstance(@NonNull String btcode) {

        Bundle args = new Bundle();
        LockMaintenanceFragment fragment = new LockMaintenanceFragment();

        args.putString("EXTRA_BTCODE", btcode);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(final View view) {

        // Each section button's tag is one of the constants set in updateViews. An integer not in
        // the switch falls through and does nothing.
        int tag = (Integer) view.getTag();

        switch (tag) {

            case REQUEST_REPLACEMENT: requestReplacement(); break;
            case START_REPLACEMENT: startReplacement(); break;
            case CANCEL_REPLACEMENT: cancelReplacement(); break;
            case ACCEPT_REPLACEMENT: acceptReplacement(); break;
            case BEGIN_REPLACEMENT: beginReplacement(); break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Runs before any view exists, so uiPeripheral is set for every later lifecycle call and
        // callback. The peripheral comes from the facade singleton, not from the arguments.
        uiPeripheral = SCKFacade.getInstance().getPeripheralWithBtcode(getArguments().getString("EXTRA_BTCODE"));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lock_maintenance_settings, container, false);

        // Assigns the annotated fields through the generated binding and keeps the returned
        // unbinder for onDestroyView.
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onDestroyView() {

        // This clears the bound view fields, so updateViews returns without changes after this
        // point.
        unbinder.unbind();

        super.onDestroyView();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Pairs with the registration in onResume. Android throws when unregistering a receiver
        // that is not registered, so the two calls must stay balanced.
        activity.unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {

        super.onResume();

        setActionbar(getString(R.string.maintenance), R.drawable.left_arrow_black, -1, this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("kFacadePeripheralUpdatedNotification");
        // Registered on the host activity so that onPause can remove the same receiver instance.
        activity.registerReceiver(updateReceiver, intentFilter);

        // Redraws after registering so that changes made while the fragment was paused appear now.
        updateViews();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
