/*
 * Shows a dialog for one privilege, which it looks up again by the id stored in the fragment
 * arguments. onCreateView takes a display name, a peripheral type code and a time zone from the
 * privilege's peripheral, or else from its peripheral group. It fills a summary with the next
 * check-in date and, when a clear PIN exists, builds a read-only digit display through
 * PINNumericCodeController. The email and SMS buttons pass the privilege and the resolved model to
 * PrivilegeActivationController.sendInvitation. codeFrame must be assigned before initKeypadFields
 * or toggleKeypadFields runs, because both dereference it.
 */
package com.solmeria.solmeria.fragments.privileges;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.controllers.PINNumericCodeController;
import com.solmeria.solmeria.controllers.PrivilegeActivationController;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralBaseModel;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.managers.PinPukUtils;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.view.FontTextView;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CheckinPrivilegeFragment extends AppCompatDialogFragment {

    private static final String TAG = "CheckinPrivilegeFragment";

    /**
     * Created only in initKeypadFields, so it stays null when the privilege has no clear PIN.
     */
    private PINNumericCodeController pinController;
    /**
     * Null until initKeypadFields inflates the PIN fields; toggleKeypadFields checks for this.
     */
    private LinearLayout pinFieldsLayout;
    /**
     * Assigned in onCreateView just before the keypad methods are called, which both depend on it.
     */
    private FrameLayout codeFrame;
    private Privilege privilege;

    public CheckinPrivilegeFragment() {
        super();
    }

    /**
     * Only the privilege id goes into the arguments, and onCreateView resolves the object again
     * through SCKFacade.
     */
    public static CheckinPrivilegeFragment newInstance(@NonNull Privilege privilege) {
        CheckinPrivilegeFragment fragment = new CheckinPrivilegeFragment();
        Bundle args = new Bundle();
        args.putString("privilege_id", privilege.id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requires codeFrame to be set and clearPinCode to be non-null. The PIN length sets the number
     * of fields, so a 6-character PIN gives 6 fields of one character each (setMaxChars(1)). All
     * options are set before init(activity), and insertCode runs last, once the fields exist.
     */
    public void initKeypadFields(String clearPinCode, String peripheralTypeCode) {

        codeFrame.addView(PinPukUtils.getPinFieldView(getActivity(), clearPinCode.length(), codeFrame));

        //get fields in which write the typed digits
        pinFieldsLayout = (LinearLayout) codeFrame.findViewById(R.id.pinPukFieldsMainLayout);

        // The host activity must be an AppCompatActivity, or this cast throws ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        pinController = new PINNumericCodeController(activity,pinFieldsLayout, clearPinCode.length(), true, peripheralTypeCode);
        pinController.setToggleKeyboardOnLoad(false);
        pinController.setChangeColorOnEdit(false);
        pinController.setMaxChars(1);
        // Not password fields, so the inserted digits are shown in the clear.
        pinController.setArePasswordFields(false);
        pinController.init(activity);
        pinController.insertCode(clearPinCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_checkin_privilege,
                container, false);

        String pid = getArguments().getString("privilege_id");
        this.privilege = SCKFacade.getInstance().getPrivilegeWithId(pid);
        // With no matching privilege, the bare layout is returned: no summary text, keypad or
        // button listeners are set up.
        if (this.privilege == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: null privilege with id: " + pid);
            return rootView;
        }

        String peripheralTypeCode = null;
        String peripheralName = "";
        TimeZone timeZone = null;
        PeripheralBaseModel clickModel = null;

        // A direct peripheral takes precedence. Otherwise the group's name is shown, but its
        // lowest-id peripheral supplies the type code and time zone. With neither, the name stays
        // empty and the type code and time zone stay null.
        Peripheral peripheral = this.privilege.peripheral();
        if (peripheral == null) {
            PeripheralGroup peripheralGroup = this.privilege.peripheralGroup();
            if (peripheralGroup != null) {
                clickModel = peripheralGroup;
                peripheral = peripheralGroup.getPeripheralWithLowestId();
                peripheralName = peripheralGroup.getName();
                peripheralTypeCode = peripheral.peripheral_type.code;
                // For an id string it does not recognise, TimeZone.getTimeZone returns GMT.
                timeZone = TimeZone.getTimeZone(peripheral.time_zone);
            }
        } else {
            clickModel = peripheral;
            peripheralName = peripheral.getPresentationName();
            peripheralTypeCode = peripheral.peripheral_type.code;
            timeZone = TimeZone.getTimeZone(peripheral.time_zone);
        }
        // The anonymous click listeners below need a final variable, and clickModel is assigned on
        // several paths.
        final PeripheralBaseModel invitationModel = clickModel;

        FontTextView tv = (FontTextView) rootView.findViewById(R.id.textView);

        String name = this.privilege.getFullName();

        Date now = ServerDateManager.getInstance().getServerDateNow();
        // The next check-in is computed from server time, not the device clock. A null result
        // turns into an empty date string below.
        Date next = this.privilege.nextFutureCheckinDate(now, timeZone);
        String checkinDate = next != null ? SCKDateUtils.dateToString(next, "E d MMM, HH.mm") : "";

        // An active privilege uses the PIN summary, otherwise the not-accepted summary. Both are
        // filled with the full name, the check-in date and the peripheral name, in that order.
        String summaryFormat = getString(this.privilege.isActive() ? R.string.checkin_privilege_summary_pin : R.string.checkin_privilege_summary_no_accept);
        tv.setText(String.format(Locale.getDefault(),
                                 summaryFormat,
                                 name,
                                 checkinDate,
                                 peripheralName));

        codeFrame = (FrameLayout) rootView.findViewById(R.id.codeFrame);
        String clearPinCode = this.privilege.getClearPinCode();
        // With no clear PIN the keypad is never built, so only codeFrame is hidden and
        // pinFieldsLayout stays null.
        if (clearPinCode == null) {
            toggleKeypadFields(false);
        } else {
            initKeypadFields(clearPinCode, peripheralTypeCode);
            toggleKeypadFields(true);
        }

        //invitation buttons
        Button emailButton = (Button) rootView.findViewById(R.id.emailButton);
        // The email button is shown only when the privilege has an email address. The SMS button
        // follows the same rule with the phone number.
        emailButton.setVisibility(TextUtils.isEmpty(this.privilege.user_email) ? View.GONE : View.VISIBLE);
        emailButton.setText(R.string.send_email);
        emailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PrivilegeActivationController.getInstance().sendInvitation(privilege, invitationModel, false, true, null);
            }
        });

        Button smsButton = (Button) rootView.findViewById(R.id.smsButton);
        smsButton.setVisibility(TextUtils.isEmpty(this.privilege.user_phone_number) ? View.GONE : View.VISIBLE);
        smsButton.setText(R.string.send_sms);
        smsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same call as the email button, with the two boolean flags swapped.
                PrivilegeActivationController.getInstance().sendInvitation(privilege, invitationModel, true, false, null);
            }
        });

        Button cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Removes whatever fragment is tagged "dialog", if one exists. The transaction is
                // committed even when there is nothing to remove.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.commit();
            }
        });


        return rootView;
    }

    /**
     * Hides or shows the PIN fields and their frame together. It must not be called before
     * onCreateView has assigned codeFrame.
     */
    public void toggleKeypadFields(boolean show) {
        // the fields layout exists only once the keypad has been initialised
        if (pinFieldsLayout != null) {
            pinFieldsLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        codeFrame.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
