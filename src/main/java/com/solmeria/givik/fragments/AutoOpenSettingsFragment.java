/*
 * Lets the user pick two auto-open signal thresholds, near and far, on a two-thumb slider and
 * persists them. Preferences and GivikPeripheral hold the thresholds as negative dB numbers. The
 * slider and the nearRssi/farRssi fields hold their positive magnitudes, so every crossing between
 * the two flips the sign. onResume reloads the stored values into the slider and labels, the
 * slider listener updates the fields as thumbs move, and onPause writes the fields to preferences
 * and pushes them to GivikPeripheral.
 */
package com.solmeria.givik.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.solmeria.passepartout.peripherals.givik.GivikPeripheral;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;

import io.apptik.widget.MultiSlider;

import java.util.Locale;

public class AutoOpenSettingsFragment extends ActionbarFragment {

    private static final String logTag = "AutoOpenSettingsFragment";
    private Unbinder unbinder;

    @BindView(R.id.minNearTextView) TextView minNearTextView;
    @BindView(R.id.maxFarTextView) TextView maxFarTextView;
    @BindView(R.id.multiSlider) MultiSlider multiSlider;
    @BindView(R.id.versionTextView) TextView versionTextView;
    /**
     * Positive magnitudes of the near and far thresholds; saveRssiOptions negates them before
     * storing.
     */
    private int nearRssi;
    private int farRssi;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_givik_settings, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clears the bound view fields before the base class tears the view down; each bind in
        // onCreateView needs exactly one unbind, because a second unbind throws.
        this.unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves on every pause, even if the slider was never touched, rewriting the loaded values
        // and pushing them to GivikPeripheral again.
        this.saveRssiOptions();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setActionbar(this.getString(R.string.title_settings), R.drawable.menu_black, -1, this);
        this.refreshViews();
    }

    private void refreshViews() {
        this.versionTextView.setText(String.format(Locale.getDefault(), "v. %s build %s", CommonUtilities.getAppVersionName(activity), CommonUtilities.getAppVersionBuild(activity)));

        SharedPreferences preferences = activity.getSharedPreferences("AUTO_OPEN_RSSI_PREFERENCES", Context.MODE_PRIVATE);
        // These defaults apply until something has been saved: near -60 dB, far -75 dB.
        int nearRssiOption = preferences.getInt("NEAR_RSSI", -60);
        int farRssiOption = preferences.getInt("FAR_RSSI", -75);

        // keep the stored values if the slider is not moved before leaving
        nearRssi = nearRssiOption * -1;
        farRssi = farRssiOption * -1;

        // The slider range 40..90 corresponds to thresholds from -40 to -90 dB.
        multiSlider.setMin(40);
        multiSlider.setMax(90);
        multiSlider.getThumb(0).setValue(nearRssiOption * -1);
        multiSlider.getThumb(1).setValue(farRssiOption * -1);

        multiSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override public void onValueChanged(MultiSlider multiSlider,
                                                 MultiSlider.Thumb thumb,
                                                 int thumbIndex,
                                                 int value) {
                // Thumb 0 is near and thumb 1 is far; dragging thumb 0 to 70 sets nearRssi to 70
                // and shows "-70 dB", which onPause later stores as -70.
                if (0 == thumbIndex) {
                    nearRssi = value;
                    minNearTextView.setText(String.format("%s dB", value * -1));
                } else if (1 == thumbIndex) {
                    farRssi = value;
                    maxFarTextView.setText(String.format("%s dB", value * -1));
                }
            }
        });

        // The labels are filled from the stored negative values directly, so they read "-60 dB"
        // and "-75 dB" with the defaults before any thumb moves.
        this.minNearTextView.setText(String.format("%s dB", nearRssiOption));
        this.maxFarTextView.setText(String.format("%s dB", farRssiOption));
    }

    private void saveRssiOptions() {
        this.saveNearRssiOption(this.nearRssi * -1);
        this.saveFarRssiOption(this.farRssi * -1);
    }

    private void saveNearRssiOption(int nearRssiOption) {
        LogHelperApp.i(logTag, "saveAutoOpenNearOption: " + nearRssiOption);
        SharedPreferences.Editor editor = activity.getSharedPreferences("AUTO_OPEN_RSSI_PREFERENCES", Context.MODE_PRIVATE).edit();
        editor.putInt("NEAR_RSSI", nearRssiOption);
        editor.apply();
        // Also hands the negative value to GivikPeripheral's static setter; the preference write
        // from apply happens asynchronously.
        GivikPeripheral.setNearRssiOption(nearRssiOption);
    }

    private void saveFarRssiOption(int farRssiOption) {
        LogHelperApp.i(logTag, "saveAutoOpenFarOption: " + farRssiOption);
        SharedPreferences.Editor editor = activity.getSharedPreferences("AUTO_OPEN_RSSI_PREFERENCES", Context.MODE_PRIVATE).edit();
        editor.putInt("FAR_RSSI", farRssiOption);
        editor.apply();
        GivikPeripheral.setFarRssiOption(farRssiOption);
    }
}
