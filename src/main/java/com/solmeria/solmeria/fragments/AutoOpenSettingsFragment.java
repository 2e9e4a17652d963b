/*
 * Lets the user tune the knock-gesture and stationary-detection parameters held by the shared
 * TocTocGestureAnalyzer, and switch two global notification flags in NotificationUtility.
 * onCreateView inflates the layout, fetches the analyzer and calls initViews, which binds each
 * checkbox and seekbar to a listener that writes straight into the analyzer or the flags, with no
 * separate save step. onResume then calls reloadData to copy the current values into the controls.
 * setProgress and setChecked fire those same listeners when a value changes, so loading also
 * writes the shown, possibly rounded, values back. initViews must run before reloadData, since
 * reloadData uses the fields it assigns.
 */
package com.solmeria.solmeria.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.solmeria.passepartout.managers.TocTocGestureAnalyzer;
import com.solmeria.passepartout.utils.NotificationUtility;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontCheckBox;
import com.solmeria.solmeria.view.FontTextView;

/**
 * Fragment with the auto-open, knock-knock and stationary detection settings.
 */
public class AutoOpenSettingsFragment extends ActionbarFragment {

    private static final String TAG = AutoOpenSettingsFragment.class.getSimpleName();
    /**
     * Root of the inflated layout, kept so initViews can look up every control; it is null until
     * onCreateView runs.
     */
    private View rootView;
    /**
     * Shared analyzer instance: every listener below writes to it and reloadData reads from it.
     */
    private TocTocGestureAnalyzer gestureAnalyzer;

    private SeekBar forceZThresholdSeekBar;
    private SeekBar forceXYThresholdSeekBar;
    private SeekBar magnitudeThresholdSeekBar;
    private SeekBar exceptionsStaticSeekBar;
    private SeekBar exceptionsNotStaticSeekBar;
    private SeekBar stationarySamplesSeekBar;

    private FontTextView forceZThresholdValue;
    private FontTextView forceXYThresholdValue;
    private FontTextView magnitudeThresholdValue;
    private FontTextView exceptionsStaticValue;
    private FontTextView exceptionsNotStaticValue;
    private FontTextView stationarySamplesValue;

    private FontCheckBox stationaryOnTableCheckBox;
    private FontCheckBox enableNotificationsCheckBox;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_auto_open_settings, container, false);

        // Must be assigned before initViews, whose listeners call it, and before onResume's
        // reloadData reads from it.
        gestureAnalyzer = TocTocGestureAnalyzer.getInstance(activity);

        initViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionbar(getString(R.string.setting_auto_open), R.drawable.menu_black, -1, this);

        // Runs on every resume, after onCreateView has bound the controls, so they show the
        // analyzer's current values.
        reloadData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Sets the four section headers to upper-cased titles, then binds each control to one setter;
     * the seekbar maximum fixes the range that can be set (for example, 500 with a tenth scale
     * means 0.0 to 50.0).
     */
    private void initViews() {

        ((FontTextView) rootView.findViewById(R.id.autoOpenSection).findViewById(R.id.sectionTitleTextView)).setText(getString(R.string.setting_auto_open).toUpperCase());
        ((FontTextView) rootView.findViewById(R.id.knockKnockSection).findViewById(R.id.sectionTitleTextView)).setText(getString(R.string.setting_tock_tock).toUpperCase());
        ((FontTextView) rootView.findViewById(R.id.genericSection).findViewById(R.id.sectionTitleTextView)).setText(getString(R.string.settings).toUpperCase());
        ((FontTextView) rootView.findViewById(R.id.stationarySection).findViewById(R.id.sectionTitleTextView)).setText(getString(R.string.stationary).toUpperCase());

        stationaryOnTableCheckBox = (FontCheckBox) rootView.findViewById(R.id.stationaryOnTableCheckBox);
        // Also fires from reloadData's setChecked when the box's state changes, so loading the
        // screen can write the same value back.
        stationaryOnTableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                gestureAnalyzer.setSkipOnTable(isChecked);
            }
        });


        enableNotificationsCheckBox = (FontCheckBox) rootView.findViewById(R.id.enableNotificationsCheckBox);
        // One checkbox drives both flags: checking sets both true and unchecking sets both false,
        // so they cannot be set apart here.
        enableNotificationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // enabled / disabled noti apertura
                NotificationUtility.NOTIFICATION_ENABLED = isChecked;

                // enabled / disabled noti stationary
                NotificationUtility.STATIONARY_SOUND_ENABLED = isChecked;
            }
        });


        forceZThresholdSeekBar = (SeekBar) rootView.findViewById(R.id.forceZThresholdSeekbar);
        // Progress 0..500 divided by 10 gives thresholds from 0.0 to 50.0 in steps of 0.1.
        forceZThresholdSeekBar.setMax(500);
        forceZThresholdSeekBar.incrementProgressBy(1);
        forceZThresholdValue = (FontTextView) rootView.findViewById(R.id.forceZThresholdValue);
        forceZThresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The value passes through the label text: progress 37 gives 3.7f, shown as "3.7",
                // then parsed back to 3.7 for the analyzer, so the analyzer gets what the label
                // shows.
                forceZThresholdValue.setText(String.valueOf((float) progress / (float) 10));
                gestureAnalyzer.setForceZThreshold(Float.parseFloat(forceZThresholdValue.getText().toString()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        forceXYThresholdSeekBar = (SeekBar) rootView.findViewById(R.id.forceXYThresholdSeekbar);
        // Same 0.0 to 50.0 range and tenth scale as the Z threshold.
        forceXYThresholdSeekBar.setMax(500);
        forceXYThresholdSeekBar.incrementProgressBy(1);
        forceXYThresholdValue = (FontTextView) rootView.findViewById(R.id.forceXYThresholdValue);
        forceXYThresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                forceXYThresholdValue.setText(String.valueOf((float) progress / (float) 10));
                gestureAnalyzer.setForceXYThreshold(Float.parseFloat(forceXYThresholdValue.getText().toString()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        magnitudeThresholdSeekBar = (SeekBar) rootView.findViewById(R.id.magnitudeThresholdSeekbar);
        // Progress 0..20 over 10 gives 0.0 to 2.0; for example, progress 15 sets a magnitude
        // threshold of 1.5.
        magnitudeThresholdSeekBar.setMax(20);
        magnitudeThresholdValue = (FontTextView) rootView.findViewById(R.id.magnitudeThresholdValue);
        magnitudeThresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                magnitudeThresholdValue.setText(String.valueOf((float) progress / (float) 10));
                gestureAnalyzer.setMagnitudeThreshold(Float.parseFloat(magnitudeThresholdValue.getText().toString()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        stationarySamplesSeekBar = (SeekBar) rootView.findViewById(R.id.stationarySamplesSeekbar);
        // Plain integer count from 0 to 100, with no scaling; the label text is parsed back as an
        // int.
        stationarySamplesSeekBar.setMax(100);
        stationarySamplesValue = (FontTextView) rootView.findViewById(R.id.stationarySamplesValue);
        stationarySamplesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                stationarySamplesValue.setText(String.valueOf(progress));
                gestureAnalyzer.setStationarySamplesMaxCounter(Integer.parseInt(stationarySamplesValue.getText().toString()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        exceptionsStaticSeekBar = (SeekBar) rootView.findViewById(R.id.exceptionsStaticSeekbar);
        // Integer count from 0 to 50, passed through unscaled like the samples counter.
        exceptionsStaticSeekBar.setMax(50);
        exceptionsStaticValue = (FontTextView) rootView.findViewById(R.id.exceptionsStaticValue);
        exceptionsStaticSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                exceptionsStaticValue.setText(String.valueOf(progress));
                gestureAnalyzer.setStationaryExceptionsMaxCounterStatic(Integer.parseInt(exceptionsStaticValue.getText().toString()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // Same 0 to 50 range as the static exceptions counter, feeding the separate not-static
        // setter.
        exceptionsNotStaticSeekBar = (SeekBar) rootView.findViewById(R.id.exceptionsNotStaticSeekbar);
        exceptionsNotStaticSeekBar.setMax(50);
        exceptionsNotStaticValue = (FontTextView) rootView.findViewById(R.id.exceptionsNotStaticValue);
        exceptionsNotStaticSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                exceptionsNotStaticValue.setText(String.valueOf(progress));
                gestureAnalyzer.setStationaryExceptionsMaxCounterNotStatic(Integer.parseInt(exceptionsNotStaticValue.getText().toString()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }


    @Override
    public void reloadData() {
        // Checked when either flag is on. If this changes the box's state, the listener sets both
        // flags to match, so a state with only NOTIFICATION_ENABLED on becomes both on.
        enableNotificationsCheckBox.setChecked(NotificationUtility.NOTIFICATION_ENABLED || NotificationUtility.STATIONARY_SOUND_ENABLED);

        stationaryOnTableCheckBox.setChecked(gestureAnalyzer.isSkipOnTable());

        // The threshold is scaled by 10 and truncated: 2.57 gives progress 25, and if the progress
        // changes the listener stores 2.5 back. Values above 50.0 are clamped by the SeekBar to
        // 500.
        forceZThresholdSeekBar.setProgress((int) (10 * gestureAnalyzer.getForceZThreshold()));

        forceXYThresholdSeekBar.setProgress((int) (10 * gestureAnalyzer.getForceXYThreshold()));

        // The maximum is 20, so magnitudes above 2.0 clamp to 2.0; 1.25 truncates to progress 12,
        // which is written back as 1.2.
        magnitudeThresholdSeekBar.setProgress((int) (10 * gestureAnalyzer.getMagnitudeThreshold()));

        // Integer counters are passed unscaled, and the SeekBar clamps them to 0..50.
        exceptionsStaticSeekBar.setProgress(gestureAnalyzer.getStationaryExceptionsMaxCounterStatic());

        exceptionsNotStaticSeekBar.setProgress(gestureAnalyzer.getStationaryExceptionsMaxCounterNotStatic());

        // Clamped by the SeekBar to 0..100.
        stationarySamplesSeekBar.setProgress(gestureAnalyzer.getStationarySamplesMaxCounter());

    }

}
