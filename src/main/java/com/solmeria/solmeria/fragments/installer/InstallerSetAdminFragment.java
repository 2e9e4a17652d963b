/*
 * Lets the installer choose who administers a peripheral, identified by the btcode given to
 * newInstance and resolved in onCreate. Two buttons hand off to other screens: pick a contact or
 * create a user. Two grant the current user the Administrator privilege, one of them followed by
 * Owner, and one skips the choice. The grant paths, and the skip path inside InstallerActivity,
 * converge on setAdminAndReport. It posts the current user as installer and admin through
 * InstallationManager, refreshes the peripheral, sets the activity result, and closes through
 * closeAfterSetAdmin. A progress dialog held in a field is shown before each request and dismissed
 * on error or when the refresh answers.
 */
package com.solmeria.solmeria.fragments.installer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.ENTRInstallationActivity;
import com.solmeria.solmeria.activities.InstallerActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.IGeneralResultListener;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.ContactsFragment;
import com.solmeria.solmeria.fragments.privileges.CreateNewUserFragment;
import com.solmeria.solmeria.fragments.privileges.PrivilegeDetailFragment;
import com.solmeria.solmeria.managers.InstallationManager;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;

public class InstallerSetAdminFragment extends ActionbarFragment {

    private static final String TAG = "InstallerSetAdminFragment";

    private Unbinder unbinder;
    /**
     * Set to true by both self-grant paths before the first privilege request; nothing in this
     * class reads it or sets it back to false.
     */
    public boolean selfInvite;
    /**
     * Replaced by a new dialog on each grant or skip, so only the latest one stays reachable for
     * dismissal.
     */
    private CustomProgressDialog progressDialog;

    /**
     * The btcode travels in the arguments bundle, which survives fragment recreation. onCreate
     * reads it from there, so a fragment built without this factory has null arguments and fails
     * in onCreate.
     */
    public static InstallerSetAdminFragment newInstance(String btcode) {
        Bundle args = new Bundle();
        InstallerSetAdminFragment fragment = new InstallerSetAdminFragment();
        args.putString("EXTRA_BTCODE", btcode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActionBarBackPressed() {
        super.onActionBarBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // uiPeripheral is set here, before any view exists, and every click handler below
        // dereferences it. Whatever getPeripheralWithBtcode returns for an unknown btcode is
        // stored without a check.
        uiPeripheral = sckFacade.getPeripheralWithBtcode(getArguments().getString("EXTRA_BTCODE"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_installer_set_admin, container, false);
        // The returned Unbinder holds the five button views and their listeners until
        // onDestroyView releases them.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unbinding before the superclass call detaches listeners while the views still exist;
        // each onCreateView creates a fresh Unbinder, so this runs once per view.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, so the action bar is reset to this screen's title and back
        // arrow whenever the fragment returns to the foreground.
        setActionbar(getString(R.string.title_set_admin), R.drawable.left_arrow_black,
                -1, this);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    // ------------------------------------
    // UI Events
    // ------------------------------------

    @OnClick(R.id.installerSetAdminFromAddressButton)
    void setAdminAddressBook() {
        // The Installer tag is added only when the peripheral has no tag list at all; an existing
        // list, even an empty one, is left unchanged.
        if (uiPeripheral.group_tags == null) {
            uiPeripheral.group_tags = new ArrayList<String>();
            uiPeripheral.group_tags.add(GroupTags.Installer.getValue());
        }
        // A static flag shared by all PrivilegeDetailFragment instances; it is raised here and
        // nothing in this class resets it.
        PrivilegeDetailFragment.presentedFromSetAdmin = true;
        ContactsFragment contactsFragment = ContactsFragment.newInstance(this.uiPeripheral, null);
        contactsFragment.presentedFromSetAdmin = true;
        replaceFragment(contactsFragment,
                ContactsFragment.class.getName(), true, true);
    }

    @OnClick(R.id.installerCreateNewAdminButton)
    void setAdminNewUser() {
        CreateNewUserFragment fragment = CreateNewUserFragment.newInstance(this.uiPeripheral, null);
        if (uiPeripheral.group_tags == null) {
            uiPeripheral.group_tags = new ArrayList<String>();
            uiPeripheral.group_tags.add(GroupTags.Installer.getValue());
        }

        // Raises the same static flag as setAdminAddressBook, but the new-user fragment gets no
        // instance flag of its own.
        PrivilegeDetailFragment.presentedFromSetAdmin = true;
        replaceFragment(fragment, CreateNewUserFragment.class.getName(), true, true);
    }

    @OnClick(R.id.installerSetAdminLaterButton)
    void setLater() {
        // Only InstallerActivity goes through setAdminAndReport, with a null message, so no alert
        // is shown and the screen closes right after the peripheral refresh. Any other host closes
        // at once without posting anything to InstallationManager.
        if (activity instanceof InstallerActivity) {
            progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.dialog_updating_message));
            progressDialog.show();
            setAdminAndReport(null);
        } else {
            closeAfterSetAdmin();
        }
    }

    @OnClick(R.id.installerSetMeAdminButton)
    void setMeAdmin() {
        // The privilege request starts only when the user confirms the yes/no alert; answering no
        // leaves the screen as it was.
        AlertUtils.OnYesClickListener simpleAlert =
                new AlertUtils.OnYesClickListener() {
                    @Override
                    public void onClick(boolean okClicked) {
                        if (okClicked) {
                            progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.dialog_updating_message));
                            progressDialog.show();

                            selfInvite = true;

                            Privilege adminPrivilege = new Privilege();
                            adminPrivilege.group_tag = GroupTags.Administrator.getValue();

                            privilegeActivationController.activatePrivilege(activity, this,
                                    adminPrivilege, uiPeripheral, true,
                                    true, false, false, false, null, new IGeneralResultListener() {
                                        @Override
                                        public void onError() {
                                            // On failure only the dialog is dismissed; the user
                                            // stays on this screen and can choose again.
                                            if (progressDialog != null) progressDialog.dismiss();
                                        }

                                        @Override
                                        public void onUpdateSuccess(@NonNull Privilege privilege, boolean willSendAppInvitation) {
                                        }

                                        @Override
                                        public void onSaveSuccess(@NonNull Privilege privilege, boolean willSendAppInvitation) {
                                            // getString and the activity calls in
                                            // setAdminAndReport need an attached fragment, so a
                                            // save callback arriving after detachment is dropped.
                                            if (!isAdded()) return;
                                            setAdminAndReport(getString(R.string.alert_set_me_admin_success));
                                        }
                                    });

                        }
                    }
                };

        AlertUtils.sendYesNoAlert(
                getString(R.string.alert_set_admin_title),
                getString(R.string.alert_set_me_admin_question),
                activity, simpleAlert);


    }

    @OnClick(R.id.installerSetMeAdminOwnerButton)
    void setMeAdminOwner() {
        AlertUtils.OnYesClickListener simpleAlert =
                new AlertUtils.OnYesClickListener() {
                    @Override
                    public void onClick(boolean okClicked) {
                        if (okClicked) {
                            progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.dialog_updating_message));
                            progressDialog.show();

                            selfInvite = true;

                            Privilege adminPrivilege = new Privilege();
                            adminPrivilege.group_tag = GroupTags.Administrator.getValue();

                            // grant administrator first, then owner once that succeeded
                            privilegeActivationController.activatePrivilege(activity, this, adminPrivilege,
                                    uiPeripheral, true,
                                    true, false, false, false, null,
                                    new IGeneralResultListener() {
                                        @Override
                                        public void onError() {
                                            if (progressDialog != null) progressDialog.dismiss();
                                        }

                                        @Override
                                        public void onUpdateSuccess(@NonNull Privilege privilege, boolean willSendAppInvitation) {
                                        }

                                        @Override
                                        public void onSaveSuccess(@NonNull Privilege privilege, boolean willSendAppInvitation) {
                                            // The Owner request is nested inside the Administrator
                                            // save callback. If the first request fails, Owner is
                                            // never attempted. Only the second save success
                                            // reports and closes.
                                            Privilege ownerPrivilege = new Privilege();
                                            ownerPrivilege.group_tag = GroupTags.Owner.getValue();

                                            privilegeActivationController.activatePrivilege(
                                                    activity, this, ownerPrivilege,
                                                    uiPeripheral,
                                                    true,
                                                    true, false, false, false, null, new IGeneralResultListener() {
                                                        @Override
                                                        public void onError() {
                                                            // A failure of the Owner step dismisses the dialog
                                                            // in the same way as the first step and shows no
                                                            // alert.
                                                            if (progressDialog != null)
                                                                progressDialog.dismiss();
                                                        }

                                                        @Override
                                                        public void onUpdateSuccess(@NonNull Privilege privilege, boolean willSendAppInvitation) {
                                                        }

                                                        @Override
                                                        public void onSaveSuccess(@NonNull Privilege privilege, boolean willSendAppInvitation) {
                                                            if (!isAdded()) return;
                                                            setAdminAndReport(getString(R.string.alert_set_me_admin_and_owner_success));
                                                        }
                                                    });
                                        }
                                    });
                        }
                    }
                };

        AlertUtils.sendYesNoAlert(
                getString(R.string.alert_set_admin_title),
                getString(R.string.alert_set_me_admin_and_owner_question),
                activity, simpleAlert);
    }

    /**
     * alertMessage is null on the skip path and a success text on the grant paths; it only decides
     * whether an alert must be acknowledged before closing.
     */
    private void setAdminAndReport(final String alertMessage) {
        if (!isAdded()) return;
        User user = sckFacade.getUser();

        // The builder chain records the current user as installer and as admin, with email and
        // phone, and post sends it with no callback. Its outcome does not affect the result set
        // below.
        InstallationManager.getInstance().setInstaller(user.id, user.getPrimaryEmail()).setAdmin(user.id, user.getPrimaryEmail(), user.phone_number).post(activity);

        // The peripheral is fetched again by btcode; this callback decides the activity result and
        // when the screen closes.
        sckFacade.getPeripheralCallback(uiPeripheral.btcode, new ResponseCallback() {
            public void handlePeripheralResult(boolean success, Peripheral peripheral) {
                // The dialog is dismissed before the isAdded check, so it closes even when the
                // rest of the callback is skipped.
                AlertUtils.dismissDialog(progressDialog);
                if (!isAdded()) return;
                // A failed refresh sets RESULT_CANCELED. When the host is InstallerActivity or
                // ENTRInstallationActivity, closeAfterSetAdmin then calls finishWithInstallDone,
                // which overwrites it with RESULT_OK and the installDone extra.
                if (success) {
                    activity.setResult(Activity.RESULT_OK);
                } else {
                    LogHelperApp.e(TAG, "getPeripheralsCallback error");
                    activity.setResult(Activity.RESULT_CANCELED);
                }

                if (alertMessage != null) {
                    AlertUtils.sendAlert(
                            getString(R.string.alert_set_admin_title),
                            alertMessage,
                            activity, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    closeAfterSetAdmin();
                                }
                            });
                } else {
                    closeAfterSetAdmin();
                }

            }

            @Override
            public void requestCallback(boolean success, Object result) {
                // The generic callback entry point casts the result to Peripheral and hands off to
                // the helper above.
                handlePeripheralResult(success, (Peripheral) result);
            }
        });
    }

    private void closeAfterSetAdmin() {
        // Installer hosts are finished with a result; any other host receives a back press
        // instead.
        if (activity instanceof InstallerActivity || activity instanceof ENTRInstallationActivity) {
            LogHelperApp.d(TAG, "finish set admin.. installer activity");
            finishWithInstallDone();
        } else {
            LogHelperApp.d(TAG, "finish set admin.. pop all fragment");
            activity.onBackPressed();
        }
    }

    private void finishWithInstallDone() {
        // The caller receives RESULT_OK with installDone set to true, replacing any result set
        // earlier in setAdminAndReport.
        Intent intent = new Intent();
        intent.putExtra("installDone", true);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
