/*
 * Shows ENTR pairing instructions and, after a failed pairing attempt, an error title and
 * description chosen from the ENTRActionError stored through setErrorToHandle. onCreateView
 * inflates the layout, fills in the instructions text and wires the rescan button so it restarts
 * the installation in ENTRInstallationActivity. onResume then sets the error texts and the
 * instructions' visibility from that stored error. The caller must set errorToHandle, and SDKError
 * for connection failures, before the fragment resumes, because onResume reads them each time it
 * runs. When PRESENTED_FROM_START_INSTALL is true in the arguments, the rescan button and both
 * error texts are hidden.
 */
package com.solmeria.solmeria.fragments.entr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.melvelia.multilocksdk.objects.Error;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.ENTRInstallationActivity;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.managers.entr.ENTRController;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;

import java.util.Locale;

public class ENTRPairingInstructionsFragment extends ActionbarFragment {
    /**
     * Argument key; a true boolean under it hides the rescan button and the error views.
     */
    public static final String PRESENTED_FROM_START_INSTALL = "PRESENTED_FROM_START_INSTALL";
    private String logTag = ENTRPairingInstructionsFragment.class.getSimpleName();

    /**
     * Optional detail for ConnectionFailed; while it is null the error description stays an empty
     * string.
     */
    public Error SDKError = null;

    private ScrollView instructionsScrollView;
    private FontTextView errorTitleView, errorDescriptionView;

    /**
     * Defaults to NoDevicesFound, so a fragment shown without setErrorToHandle displays the
     * no-device texts together with the instructions.
     */
    private ENTRController.ENTRActionError errorToHandle =
            ENTRController.ENTRActionError.NoDevicesFound;

    /**
     * The arguments bundle starts empty, so PRESENTED_FROM_START_INSTALL reads as false unless it
     * is added to that bundle.
     */
    public static ENTRPairingInstructionsFragment newInstance() {
        Bundle args = new Bundle();
        ENTRPairingInstructionsFragment fragment = new ENTRPairingInstructionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_entr_pairing_instructions, container, false);
        Bundle args = getArguments();
        String howToInstallDescription = getString(R.string.entr_how_to_install_instructions);
        FontTextView textView = (FontTextView) rootView.findViewById(R.id.installationInstructionsEntr);
        textView.setText(howToInstallDescription);

        instructionsScrollView = (ScrollView) rootView.findViewById(R.id.pairingInstructionsScrollView);
        errorTitleView = (FontTextView) rootView.findViewById(R.id.errorTitleTextView);
        errorDescriptionView = (FontTextView) rootView.findViewById(R.id.errorDescriptionTextView);

        FontButton btn = (FontButton) rootView.findViewById(R.id.rescanBtn);

        // if presented from start install, hide these views
        if (args != null && args.getBoolean(PRESENTED_FROM_START_INSTALL, false)) {
            btn.setVisibility(View.GONE);
            errorTitleView.setVisibility(View.GONE);
            errorDescriptionView.setVisibility(View.GONE);
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside ENTRInstallationActivity the button click does nothing.
                if (activity instanceof ENTRInstallationActivity) {
                    ((ENTRInstallationActivity)activity).restartInstallation();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // ConnectionFailed and MultipleNearbyDevices hide the instructions, and NoDevicesFound
        // shows them; an error with no case here leaves every view as it was.
        switch (errorToHandle) {
            case ConnectionFailed: {
                instructionsScrollView.setVisibility(View.GONE);
                errorTitleView.setText(R.string.entr_connection_error);

                String descriptionText = "";
                if (SDKError != null) {
                    // Example: code 5, domain "BLE" and message "timeout" give "(5 BLE -
                    // timeout)"; the default locale decides how the number is written.
                    descriptionText = String.format(Locale.getDefault(), "(%d %s - %s)",
                            SDKError.mErrorCode, SDKError.mDomain, SDKError.mErrorMsg);
                }

                errorDescriptionView.setText(descriptionText);

                break;
            }
            case MultipleNearbyDevices: {
                instructionsScrollView.setVisibility(View.GONE);
                errorTitleView.setText(R.string.entr_error_multiple_nearby_devices);
                errorDescriptionView.setText(R.string.entr_error_multiple_nearby_devices_instructions);
                break;
            }
            case NoDevicesFound: {
                instructionsScrollView.setVisibility(View.VISIBLE);
                errorTitleView.setText(R.string.no_entr_device_found_title);
                errorDescriptionView.setText(R.string.no_entr_device_found_description);
                break;
            }
        }
    }

    /**
     * Takes effect at the next onResume, so calling it while the fragment is already resumed
     * changes nothing on screen until it resumes again.
     */
    public void setErrorToHandle(ENTRController.ENTRActionError errorToHandle) {
        this.errorToHandle = errorToHandle;
    }
}
