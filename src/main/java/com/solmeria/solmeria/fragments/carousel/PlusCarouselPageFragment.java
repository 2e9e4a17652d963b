/*
 * Shows the carousel's add-a-lock page, a single rounded grey button that starts InstallerActivity
 * for a result. onCreateView inflates the layout, styles the button and sets its click to
 * openInstaller. The installer opens only while the app's proximity setting is on; otherwise an
 * install-disabled alert appears and nothing is started.
 */
package com.solmeria.solmeria.fragments.carousel;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.InstallerActivity;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class PlusCarouselPageFragment extends BaseCarouselPageFragment {

    private View rootView;
    private ImageView solmeriaButton;

    /**
     * Looks the button up in rootView, so it must run after inflation in onCreateView, before the
     * click listener is attached.
     */
    private void styleButton() {
        solmeriaButton = (ImageView)rootView.findViewById(R.id.solmeriaImageButton);
        solmeriaButton.setBackgroundResource(R.drawable.solmeria_button_shape_rounded_grey);
    }

    private void openInstaller() {
        boolean isProximityEnabled = SettingsUtilities.getInstance().getAppSettings().isUseProximity();
        if (!isProximityEnabled) {
            AlertUtils.sendAlert(getString(R.string.install), getString(R.string.install_disabled), this.activity);
            return;
        }

        Intent installerIntent = new Intent(getContext(), InstallerActivity.class);
        // The extra tells the installer it was opened from the add-lock page.
        installerIntent.putExtra("PRESENTED_FROM_ADD_LOCK", true);
        // The ordinal of RequestCode.LockCode is the request code, so a result handler has to
        // compare against that same ordinal.
        startActivityForResult(installerIntent, RequestCode.LockCode.ordinal());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_carousel_plus, container, false /* attachToRoot */);

        this.styleButton();

        this.solmeriaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInstaller();
            }
        });

        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
