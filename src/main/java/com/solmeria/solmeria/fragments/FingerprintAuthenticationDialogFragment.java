package com.solmeria.solmeria.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontButton;

/**
 * Asks the user to touch the fingerprint sensor while a fingerprint login runs. The caller shows
 * it, starts the scan and dismisses it when the fingerprint is recognised; Cancel closes it.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fingerprint_dialog, container, false);
        FontButton cancelButton = (FontButton) rootView.findViewById(R.id.fingerprintCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }
}
