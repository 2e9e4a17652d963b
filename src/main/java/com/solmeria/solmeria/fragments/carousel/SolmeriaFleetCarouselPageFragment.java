/*
 * Shows the door status of a fleet peripheral, and the immobilizer status when the peripheral's
 * immobilizer_installed setting is true. loadBTModel keeps a typed reference to the loaded model
 * and reads that flag. The status button then runs connect and authenticate, a status read and a
 * disconnect, in that order, before reloadStatusesUI rebuilds the status text. Open and close come
 * from the inherited SolmeriaGearACarouselPageFragment actions. Here the opening, opened and
 * latching feedback methods are overridden to do nothing.
 */
package com.solmeria.solmeria.fragments.carousel;

import android.os.Bundle;
import android.view.View;

import com.solmeria.passepartout.peripherals.SolmeriaFleetPeripheral;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.solmeria.R;

public class SolmeriaFleetCarouselPageFragment extends SolmeriaGearACarouselPageFragment{
    //region private properties
    private static final String TAG = "SolmeriaFleetCarouselPageFragment";

    /**
     * Stays null unless solmeriaBTModel is a SolmeriaFleetPeripheral; reloadStatusesUI then falls
     * to its unknown-status text.
     */
    private SolmeriaFleetPeripheral fleetPeripheral;
    /**
     * Decides whether the immobilizer part is added to the status text.
     */
    private boolean immobilizerInstalled = false;
    //endregion

    //region action button methods
    @Override
    public void carouselButtonPressed(){
    }

    @Override
    public void statusButtonPressed(){
        // connectAuth + readStatuses
        readStatuses();
    }

    /**
     * Runs connect and authenticate, then read statuses, then disconnect, then redraw. If either
     * step reports failure, the statuses are not redrawn; a failed read still disconnects.
     */
    private void readStatuses(){
        fleetPeripheral.connectAuthCallback(new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException exception) {
                // When connect or authentication fails, this path never reaches the disconnect
                // call, which only the read callback makes.
                if (success) {
                    fleetPeripheral.readStatusesCallback(new BluetoothResponseCallback() {
                        @Override
                        public void callback(boolean success, BluetoothResponseException exception) {
                            fleetPeripheral.disconnect();
                            if (success) {
                                reloadStatusesUI();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void carouselButtonLongPressed(){

    }
    //endregion

    //region actions called once from activity
    public static SolmeriaFleetCarouselPageFragment newInstance(String btCode, int position, String version_code) {

        // Uses the same three argument keys as the other carousel factories shown here.
        Bundle args = new Bundle();
        SolmeriaFleetCarouselPageFragment fragment = new SolmeriaFleetCarouselPageFragment();
        args.putString("EXTRA_BTCODE", btCode);
        args.putString("peripheral_version_code", version_code);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void loadBTModel() {
        // The cast and setting lookup below read solmeriaBTModel and peripheral only after
        // super.loadBTModel() returns.
        super.loadBTModel();
        // With no activity, both fields keep their previous values, which are null and false on a
        // first call.
        if (activity != null) {
            if (solmeriaBTModel instanceof SolmeriaFleetPeripheral) {
                fleetPeripheral = (SolmeriaFleetPeripheral) solmeriaBTModel;
            }
            // Read outside the instanceof check, so the flag is set even when fleetPeripheral
            // stays null.
            immobilizerInstalled = peripheral.getBooleanPeripheralSettingWithKey("immobilizer_installed");
        }
    }
    //endregion

    //region base class methods
    @Override
    public void reloadStatusesUI(){
        lockBistatusLayout.setVisibility(View.VISIBLE);
        lockBistatusImageView.setVisibility(View.GONE);
        bistatusTextView.setVisibility(View.VISIBLE);

        // The known branch needs at least one status that is not Unknown. For example, door
        // Unknown, immobilizer Activated and no immobilizer installed still gives "Door Status
        // Unknown".
        if (fleetPeripheral != null &&
                (SolmeriaFleetPeripheral.SolmeriaAMStatus.SolmeriaAMStatusUnknown != fleetPeripheral.doorStatus
                || SolmeriaFleetPeripheral.SolmeriaAMStatus.SolmeriaAMStatusUnknown != fleetPeripheral.immobilizerStatus)) {
            StringBuffer statusText = new StringBuffer();
            switch (fleetPeripheral.doorStatus) {
                case SolmeriaAMStatusActivated:
                    // Only Activated sets the pressed image; Deactivated keeps whatever image
                    // resource was set before, and the image view is hidden anyway.
                    lockBistatusImageView.setImageResource(R.drawable.bistatus_pressed);
                    statusText.append("Door Locked");
                    break;
                case SolmeriaAMStatusDeactivated:
                    statusText.append("Door Unlocked");
                    break;
                case SolmeriaAMStatusUnknown:
                default:
                    statusText.append("Door Status Unknown");
            }
            // With the immobilizer installed, the text reads like "Door Locked, Immobilizer
            // Unlocked".
            if (immobilizerInstalled) {
                statusText.append(", ");
                switch (fleetPeripheral.immobilizerStatus) {
                    case SolmeriaAMStatusActivated:
                        lockBistatusImageView.setImageResource(R.drawable.bistatus_pressed);
                        statusText.append("Immobilizer Locked");
                        break;
                    case SolmeriaAMStatusDeactivated:
                        statusText.append("Immobilizer Unlocked");
                        break;
                    case SolmeriaAMStatusUnknown:
                    default:
                        statusText.append("Immobilizer Unknown");
                }
            }
            bistatusTextView.setText(statusText);
        } else {
            // Resets the image to not pressed, unlike the known branch, which never sets it back.
            lockBistatusImageView.setImageResource(R.drawable.bistatus_not_pressed);
            if (immobilizerInstalled) {
                bistatusTextView.setText("Door & Immobilizer Unknown");
            } else {
                bistatusTextView.setText("Door Status Unknown");
            }
        }
    }


    /**
     * Empty override, so no latching info is printed for this peripheral.
     */
    @Override
    protected void printLatchingInfo() {
        // do nothing
    }

    /**
     * Empty override, so the opened or closed toast from the inherited performAction callbacks is
     * suppressed.
     */
    @Override
    public void showOpenedClosedToast(boolean open) {
        // do nothing
    }

    /**
     * Empty override, so the opening or closing toast shown after the proximity check is
     * suppressed.
     */
    @Override
    public void showOpeningClosingToast(boolean open) {
        // do nothing
    }

    //endregion

}
