/*
 * Lets the user pick one of three security levels for a privilege and shows a description of the
 * chosen level. A caller must supply the privilege with setPrivilege before the view is created,
 * because initViews reads the privilege's current level straight away; a peripheral can also be
 * supplied through setUiPeripheral. Each button click writes the new level into the privilege's
 * options. It then calls reloadData, which restyles the buttons and notifies the listener, and
 * afterwards passes the peripheral to the facade's cache update. When a peripheral is known and
 * the level actually changes, the click also queues the peripheral's btcode with GetDataManager.
 */
package com.solmeria.solmeria.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.enums.SecurityLevel;
import com.solmeria.sclaksdk.managers.GetDataManager;

/**
 * Options for the security level of a privilege
 *
 */
public class SecurityLevelOptionsFragment extends Fragment {

    private static final String logTag = SecurityLevelOptionsFragment.class.getName();

    /**
     * Looked up from the facade by btcode in setUiPeripheral. While it stays null, reloadData
     * styles the buttons as if the level index were 0, and clicks queue no peripheral update.
     */
    private Peripheral uiPeripheral;

    private FontButton lowSecurityButton, midSecurityButton, highSecurityButton;

    private FontTextView descTextView;

    private View rootView;

    private SCKApplicationController applicationController;
    private SCKFacade sckFacade;
    /**
     * Only the caller's reference is stored, so clicks write security_level directly into the
     * caller's privilege_option object.
     */
    private Privilege privilege;
    private OnSecurityLevelOptionClickListener listener;

    public SecurityLevelOptionsFragment() {
        sckFacade = SCKFacade.getInstance();
        applicationController = SCKApplicationController.getInstance();
    }

    private void initViews() {
        // The three buttons come from the fragment_auto_open_options layout and are given the low,
        // mid and high security labels here.
        lowSecurityButton = (FontButton) rootView.findViewById(R.id.autoOpenSettingImmediate);
        lowSecurityButton.setText(getString(R.string.LOW_SECURITY));
        midSecurityButton = (FontButton) rootView.findViewById(R.id.autoOpenSettingNear);
        midSecurityButton.setText(getString(R.string.MID_SECURITY));
        highSecurityButton = (FontButton) rootView.findViewById(R.id.autoOpenSettingFar);
        highSecurityButton.setText(getString(R.string.HIGH_SECURITY));
        descTextView = (FontTextView) rootView.findViewById(R.id.autoOpenDescFontTextView);

        // security_level holds a SecurityLevel ordinal. A value matching none of the three leaves
        // the description text the layout already had.
        if (privilege.privilege_option.security_level == SecurityLevel.SecurityLevelLow.ordinal()) {
            descTextView.setText(R.string.LOW_SECURITY_DESCRIPTION);
        } else if(privilege.privilege_option.security_level == SecurityLevel.SecurityLevelMedium.ordinal()) {
            descTextView.setText(R.string.MID_SECURITY_DESCRIPTION);
        } else if(privilege.privilege_option.security_level == SecurityLevel.SecurityLevelHigh.ordinal()) {
            descTextView.setText(R.string.HIGH_SECURITY_DESCRIPTION);
        }

        lowSecurityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descTextView.setText(R.string.LOW_SECURITY_DESCRIPTION);
                // The peripheral is queued only on a real change. Clicking the level that is
                // already selected, for example low while security_level already equals
                // SecurityLevelLow's ordinal, skips the log and the addPeripheralUpdate call but
                // still reloads and updates the cache.
                if (uiPeripheral != null && privilege.privilege_option.security_level != SecurityLevel.SecurityLevelLow.ordinal()) {
                    LogHelperApp.d(logTag, "update security level for peripheral "+uiPeripheral.btcode);
                    GetDataManager.getInstance().addPeripheralUpdate(uiPeripheral.btcode);
                }
                // The level must be written before reloadData, because reloadData reads it back to
                // decide which button to highlight.
                privilege.privilege_option.security_level = SecurityLevel.SecurityLevelLow.ordinal();
                reloadData();
                updatePeripheralCache();
            }
        });

        midSecurityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descTextView.setText(R.string.MID_SECURITY_DESCRIPTION);
                if (uiPeripheral != null && privilege.privilege_option.security_level != SecurityLevel.SecurityLevelMedium.ordinal()) {
                    LogHelperApp.d(logTag, "update security level for uiPeripheral " + uiPeripheral.btcode);
                    GetDataManager.getInstance().addPeripheralUpdate(uiPeripheral.btcode);
                }
                privilege.privilege_option.security_level = SecurityLevel.SecurityLevelMedium.ordinal();
                reloadData();
                updatePeripheralCache();
            }
        });

        highSecurityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descTextView.setText(R.string.HIGH_SECURITY_DESCRIPTION);
                if (uiPeripheral != null && privilege.privilege_option.security_level != SecurityLevel.SecurityLevelHigh.ordinal()) {
                    LogHelperApp.d(logTag, "update security level for uiPeripheral " + uiPeripheral.btcode);
                    GetDataManager.getInstance().addPeripheralUpdate(uiPeripheral.btcode);
                }
                privilege.privilege_option.security_level = SecurityLevel.SecurityLevelHigh.ordinal();
                reloadData();
                updatePeripheralCache();
            }
        });

        // This is only the starting style. onResume runs after onCreateView and calls reloadData,
        // which restyles all three buttons from the stored level.
        CommonUtilities.changeCalendarButtonStatus(getResources(), lowSecurityButton, true, true, false, null);
        CommonUtilities.changeButtonStatus(getResources(), midSecurityButton, false, true, false, null);
        CommonUtilities.changeCalendarButtonStatus(getResources(), highSecurityButton, false, true, false, null);
    }

    /**
     * Passes the current peripheral to the facade with false as the second argument. The click
     * handlers ignore the true result.
     */
    private boolean updatePeripheralCache() {
        sckFacade.updatePeripheralCache(uiPeripheral, false);
        return true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_auto_open_options, container, false);

        initViews();

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        reloadData();
    }

    /**
     * Highlights the button for the stored level with changeButtonStatus and styles the other two
     * with changeCalendarButtonStatus. It then always notifies the listener, so onResume also
     * fires onSecurityLevelOptionClicked when nothing was clicked.
     */
    public void reloadData() {
        int securityLevel = 0;
        if(uiPeripheral != null) {
            securityLevel = privilege.privilege_option.security_level;
        }
        // The stored int is used as an index into SecurityLevel.values(). Without a peripheral the
        // index is 0, so the button for the first enum constant is highlighted.
        SecurityLevel sLevel = SecurityLevel.values()[securityLevel];
        if (sLevel.equals(SecurityLevel.SecurityLevelLow)) {
            CommonUtilities.changeButtonStatus(getResources(), lowSecurityButton, true, true, false, null);
            CommonUtilities.changeCalendarButtonStatus(getResources(), midSecurityButton, false, true, false, null);
            CommonUtilities.changeCalendarButtonStatus(getResources(), highSecurityButton, false, true, false, null);
        } else if (sLevel.equals(SecurityLevel.SecurityLevelMedium)) {
            CommonUtilities.changeCalendarButtonStatus(getResources(), lowSecurityButton, false, true, false, null);
            CommonUtilities.changeButtonStatus(getResources(), midSecurityButton, true, true, false, null);
            CommonUtilities.changeCalendarButtonStatus(getResources(), highSecurityButton, false, true, false, null);
        } else if (sLevel.equals(SecurityLevel.SecurityLevelHigh)) {
            CommonUtilities.changeCalendarButtonStatus(getResources(), lowSecurityButton, false, true, false, null);
            CommonUtilities.changeCalendarButtonStatus(getResources(), midSecurityButton, false, true, false, null);
            CommonUtilities.changeButtonStatus(getResources(), highSecurityButton, true, true, false, null);
        }
        if(listener != null) {
            listener.onSecurityLevelOptionClicked();
        }
    }

    public void setOnSecurityLevelOptionClickListener(OnSecurityLevelOptionClickListener listener) {
        this.listener = listener;
    }

    public void setPrivilege(Privilege privilege) {
        this.privilege = privilege;
    }

    /**
     * Resolves the btcode through the facade at once. It must therefore be called before a click
     * if that click is to log and queue the peripheral.
     */
    public void setUiPeripheral(String btCode) {
        this.uiPeripheral = sckFacade.getPeripheralWithBtcode(btCode);
    }

    /**
     * Called at the end of every reloadData, both after a click and on resume.
     */
    public static interface OnSecurityLevelOptionClickListener {
        void onSecurityLevelOptionClicked();
    }
}
