/*
 * Runs a lock firmware update in two screens: step 1 shows DownloadFirmwareFragment, and step 2
 * shows OTAUFragment with firmwareFile. Other code moves between them by setting the public step
 * and firmwareFile fields and calling changeStepFragment. The peripheral comes from SCKFacade by
 * the btcode extra, with AccessoriesActivity.accessory as fallback. The activity ends through
 * cancel with RESULT_CANCELED or finishSuccess with RESULT_OK and the btcode, each first
 * cancelling discoveredPeripheral's connection when one is set.
 */
package com.solmeria.solmeria.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Firmware;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.otau.DownloadFirmwareFragment;
import com.solmeria.solmeria.fragments.otau.OTAUFragment;

import java.io.File;

public class OTAUActivity extends ActionbarActivity implements View.OnClickListener {

    private static final String logTag = OTAUActivity.class.getSimpleName();

    @BindView (R.id.otauMainLayout) RelativeLayout layout;
    @BindView (R.id.otauCloseImageView) ImageView closeIcon;

    /**
     * While true, the close icon does nothing, so the user cannot leave mid-update through it.
     */
    public boolean installing = false;
    public Peripheral peripheral;
    public Firmware latestFirmware;
    /**
     * 1 shows the download screen and 2 the update screen; any other value leaves the current
     * screen in place.
     */
    public int step = 1;
    /**
     * Read only when OTAUFragment is first created, so it must be set before step 2 is shown for
     * the first time.
     */
    public File firmwareFile = null;

    private DownloadFirmwareFragment downloadFragment;
    private OTAUFragment otauFragment;

    public PPLDiscoveredPeripheral discoveredPeripheral;

    public OTAUActivity() {
        super();
    }

    public void cancel() {
        if (discoveredPeripheral != null) {
            discoveredPeripheral.cancelConnection();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    public void finishSuccess() {
        if (discoveredPeripheral != null) {
            discoveredPeripheral.cancelConnection();
        }
        Intent intent = new Intent();
        intent.putExtra("EXTRA_BTCODE", peripheral.btcode);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Finishes with RESULT_OK but without the btcode extra that finishSuccess adds.
     */
    @Override
    public void onClick(View v) {
        OTAUActivity.this.setResult(RESULT_OK);
        OTAUActivity.this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otau);
        ButterKnife.bind(this);

        final String btcode  = getIntent().getStringExtra("EXTRA_BTCODE");
        peripheral = SCKFacade.getInstance().getPeripheralWithBtcode(btcode);

        // Fallback when the facade does not know the btcode; peripheral stays null if no accessory
        // is held either.
        if (peripheral == null) {
            if (AccessoriesActivity.accessory != null) {
                peripheral = AccessoriesActivity.accessory.peripheral;
            }
        }

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!installing) {
                    cancel();
                }
            }
        });

        step = 1;
        changeStepFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the connection here as well, so it does not outlive the screen when the screen
        // closes without cancel or finishSuccess, which already do this on their paths.
        if (discoveredPeripheral != null) {
            discoveredPeripheral.cancelConnection();
        }
    }

    public void changeStepFragment() {
        ActionbarFragment fragment = null;
        switch(step) {
            case 1: {
                // Each fragment is built once and reused, so showing a step again gives the same
                // instance with the arguments it was first given.
                if (downloadFragment == null) {
                    downloadFragment = DownloadFirmwareFragment.newInstance(this,peripheral.btcode);
                }

                fragment = downloadFragment;
                break;
            }
            case 2: {
                if (otauFragment == null) {
                    otauFragment = OTAUFragment.newInstance(this, peripheral.btcode, firmwareFile);
                }
                fragment = otauFragment;
                break;
            }
            default: {
                break;
            }
        }

        if (fragment != null) {
            String fragmentName = fragment.getClass().getName();
            // Replaces without a back-stack entry, so back does not step through the stages.
            replaceFragment(R.id.otauFragment,fragment,fragmentName,false,false);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        overridePendingTransition(R.anim.action_activity_in, R.anim.action_activity_out);
    }
}
