/*
 * Renders one lock's carousel page. It builds the circular button from the dilo layout, tints it
 * for the disabled, bordered and full states, and shows the door and knob readings. A long press
 * runs readLockStatus, which checks the date permission, authenticates over Bluetooth, reads the
 * in/out state and then calls reloadStatusesUI to redraw from lock.status. Both readLockStatus and
 * reloadStatusesUI cast solmeriaBTModel to SolmeriaLockPeripheral, so the page expects that model
 * type.
 */
package com.solmeria.solmeria.fragments.carousel;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.sclaklock.SolmeriaLockPeripheral;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.managers.PermissionsManager;

import java.util.Locale;

/**
 * Carousel page for a SolmeriaLockPeripheral. It draws the button with the dilo drawables, and a long
 * press reads the lock's door and knob status.
 */
public class SolmeriaLockCarouselPageFragment extends SolmeriaCarouselPageFragment {


    public SolmeriaLockCarouselPageFragment() {}

    /**
     * Packs the btcode, version and position under the same argument keys the UFO page factory
     * uses; setArguments only stores them, and nothing here reads them back.
     */
    public static SolmeriaLockCarouselPageFragment newInstance(String btcode, int position, String version) {

        Bundle args = new Bundle();
        SolmeriaLockCarouselPageFragment fragment = new SolmeriaLockCarouselPageFragment();

        args.putString("EXTRA_BTCODE", btcode);
        args.putString("peripheral_version_code", version);
        args.putInt("position", position);

        fragment.setArguments(args);

        return fragment;
    }

    // Authenticates with the lock and reads its in/out status to refresh the status UI
    private void readLockStatus() {
        PermissionsManager permissionsManager = new PermissionsManager();
        // A peripheral not enabled for the current date redraws the UI with true and does not
        // connect.
        boolean isEnabled = permissionsManager.getPeripheralPermissions(peripheral).isEnabledForDate;
        if(!isEnabled) {
            reloadUI(true);
            return;
        }
        // Assumes the model is a SolmeriaLockPeripheral. Any other type throws ClassCastException,
        // and null fails at connectAuthCallback.
        final SolmeriaLockPeripheral lock = (SolmeriaLockPeripheral) solmeriaBTModel;
        // Two chained asynchronous steps: the status read starts only after authentication
        // succeeds, and a failure at either step ends silently with no UI change.
        lock.connectAuthCallback(new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException exception) {
                if(success){
                    lock.getInOutCallback(new BluetoothResponseCallback() {
                        @Override
                        public void callback(boolean success, BluetoothResponseException exception) {
                            if(success){
                                // reloadStatusesUI redraws from lock.status, so the new values
                                // appear only if the read stored them there.
                                reloadStatusesUI();
                            }
                        }
                    });
                }
            }
        });
    }

    protected void printDisabledButton(){
        // SRC_IN keeps each drawable's shape but paints every visible pixel in this gray, on both
        // the ring and the logo.
        int color = getResources().getColor(R.color.solmeria_button_disabled_gray);
        lockButton.setEnabled(true);
        lockButton.setImageResource(R.drawable.dilo_button_bordered);
        lockButton.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        lockLogoButton.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    public void printEnabledButtonBorder(int colorR, int buttonDrawableRes) {
        int color = getResources().getColor(colorR);
        lockButton.setEnabled(true);
        lockButton.setImageResource(R.drawable.dilo_button_bordered);
        // The button's earlier gray filter is cleared so the bordered ring shows its own colors,
        // and only the logo takes the colorR tint.
        lockButton.clearColorFilter();
        lockLogoButton.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    protected void printEnabledButtonFull(int colorR,int buttonDrawableRes) {
        // The logo is tinted white whatever colorR holds, and the full drawable replaces the
        // bordered one.
        int color = getResources().getColor(R.color.white);
        lockButton.setEnabled(true);
        lockButton.setImageResource(R.drawable.dilo_button_full);
        lockButton.clearColorFilter();
        lockLogoButton.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    /**
     * The layout is inflated without a parent and then added to carouselSolmeriaLayout. The lookups
     * below search that container, so these ids must be unique within it.
     */
    protected void loadButtonLayout(ViewGroup container, LayoutInflater inflater){
        carouselSolmeriaLayout.addView(inflater.inflate(R.layout.component_dilo_button, null, false));

        lockButton = (ImageView) carouselSolmeriaLayout.findViewById(R.id.solmeriaImageButton);
        solmeriaInnerMask = (ImageView) carouselSolmeriaLayout.findViewById(R.id.solmeriaInnerMask);
        lockLogoButton = (ImageView) carouselSolmeriaLayout.findViewById(R.id.solmeriaFlashImageButton);
        solmeriaProgressBar = (ProgressBar) carouselSolmeriaLayout.findViewById(R.id.solmeriaProgressBar);
        // Progress runs from 0 to 100 and starts empty.
        solmeriaProgressBar.setProgress(0);
        solmeriaProgressBar.setMax(100);

        // make the progress background transparent
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop the background layer can be tinted directly.
            solmeriaProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.transparent)));
        }else{
            try{
                // Older versions replace the background layer instead; if the progress drawable is
                // not a LayerDrawable the cast throws, the exception is dropped and the default
                // background stays.
                LayerDrawable drawable = (LayerDrawable) solmeriaProgressBar.getProgressDrawable();
                drawable.setDrawableByLayerId(android.R.id.background,new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                solmeriaProgressBar.setProgressDrawable(drawable);
            }catch (Exception e){}
        }

    }

    @Override
    public void carouselButtonLongPressed() {
        // A long press only reads the status, going through the permission and authentication
        // steps of readLockStatus.
        readLockStatus();
    }

    @Override
    public void reloadStatusesUI(){

        // A null model passes the cast and falls to the prompt branch below, while any non-lock
        // model throws ClassCastException here.
        SolmeriaLockPeripheral lock = (SolmeriaLockPeripheral)(solmeriaBTModel);
        // The status views are made visible before either branch, so the first redraw also reveals
        // them.
        lockBistatusLayout.setVisibility(View.VISIBLE);
        lockBistatusImageView.setVisibility(View.VISIBLE);
        bistatusTextView.setVisibility(View.VISIBLE);

        if (lock!= null && lock.status!= null){
            // doorStatus true picks the not-pressed image, false the pressed one.
            if(lock.status.doorStatus){
                lockBistatusImageView.setImageResource(R.drawable.bistatus_not_pressed);
            }else {
                lockBistatusImageView.setImageResource(R.drawable.bistatus_pressed);
            }

            // Example: doorStatus true and doorKnobStatus false give the door label, the on text,
            // a comma, the knob label and the off text, in that order.
            bistatusTextView.setText( String.format(Locale.getDefault(),"%s %s, %s %s",
                    getString(R.string.lock_door), lock.status.doorStatus ? getString(R.string.status_on) : getString(R.string.status_off),
                    getString(R.string.knob),lock.status.doorKnobStatus ? getString(R.string.status_on) : getString(R.string.status_off)));
        }else {
            // With no model or no status read yet, the page asks the user to press and hold, which
            // is what triggers readLockStatus.
            lockBistatusImageView.setImageResource(R.drawable.bistatus_not_pressed);
            bistatusTextView.setText(R.string.press_and_hold_to_read_status);
        }

    }

}
