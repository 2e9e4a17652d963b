package com.solmeria.solmeria.fragments.entr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.fragments.ActionbarFragment;

/**
 * Shown while ENTRInstallationActivity scans for ENTR locks; the activity replaces it with the
 * pairing instructions, the password entry or the installer once the scan answers.
 */
public class ENTRInstallationScanFragment extends ActionbarFragment {

    public static ENTRInstallationScanFragment newInstance() {
        Bundle args = new Bundle();
        ENTRInstallationScanFragment fragment = new ENTRInstallationScanFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_entr_installation_scan, container, false);
    }
}
