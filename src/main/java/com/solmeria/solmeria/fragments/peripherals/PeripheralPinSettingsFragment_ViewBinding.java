/*
 * Connects the fragment's annotated view fields to views in its inflated layout, and sends confirm
 * button clicks to saveAction. unbind undoes all of it. The fragment keeps this object as the
 * Unbinder that ButterKnife.bind returns in onCreateView, and it calls unbind in onDestroyView.
 */
package com.solmeria.solmeria.fragments.peripherals;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;

import info.hoang8f.android.segmented.SegmentedGroup;

public class PeripheralPinSettingsFragment_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which also marks the bindings as already cleared.
     */
    private PeripheralPinSettingsFragment target;

    /**
     * Kept so that unbind can remove the click listener from the same view.
     */
    private View confirmButtonView;

    @UiThread
    public PeripheralPinSettingsFragment_ViewBinding(final PeripheralPinSettingsFragment target, View source) {
        this.target = target;

        View view;
        // Each lookup is required: if the view is missing or has the wrong type, it fails with an
        // exception that names the field from the description string.
        target.preloadedPinsDetailSection = Utils.findRequiredViewAsType(source, R.id.preloadedPinsDetailSection, "field \'preloadedPinsDetailSection\'", LinearLayout.class);
        target.preloadedPinsValueTextView = Utils.findRequiredViewAsType(source, R.id.preloadedPinsValueTextView, "field \'preloadedPinsValueTextView\'", FontTextView.class);
        target.preloadedPinsSeekbar = Utils.findRequiredViewAsType(source, R.id.preloadedPinsSeekbar, "field \'preloadedPinsSeekbar\'", SeekBar.class);
        target.pinCodeDigitsDetailSection = Utils.findRequiredViewAsType(source, R.id.pinCodeDigitsDetailSection, "field \'pinCodeDigitsDetailSection\'", LinearLayout.class);
        target.pinCodeDigitsTextView = Utils.findRequiredViewAsType(source, R.id.pinCodeDigitsTextView, "field \'pinCodeDigitsTextView\'", FontTextView.class);
        target.pinCodeDigitsSegmentedGroup = Utils.findRequiredViewAsType(source, R.id.pinCodeDigitsSegmentedGroup, "field \'pinCodeDigitsSegmentedGroup\'", SegmentedGroup.class);
        view = Utils.findRequiredView(source, R.id.confirmButton, "field \'confirmButton\' and method \'saveAction\'");
        target.confirmButton = Utils.castView(view, R.id.confirmButton, "field \'confirmButton\'", FontButton.class);
        confirmButtonView = view;
        // The debouncing listener drops rapid repeat clicks, so a double tap does not start
        // saveAction twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.saveAction();
            }
        });
        target.minValueSeekbar = Utils.findRequiredViewAsType(source, R.id.minValueSeekbar, "field \'minValueSeekbar\'", FontTextView.class);
        target.medValueSeekbar = Utils.findRequiredViewAsType(source, R.id.medValueSeekbar, "field \'medValueSeekbar\'", FontTextView.class);
        target.maxValueSeekbar = Utils.findRequiredViewAsType(source, R.id.maxValueSeekbar, "field \'maxValueSeekbar\'", FontTextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        PeripheralPinSettingsFragment target = this.target;
        // A second call to unbind throws instead of failing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.preloadedPinsDetailSection = null;
        target.preloadedPinsValueTextView = null;
        target.preloadedPinsSeekbar = null;
        target.pinCodeDigitsDetailSection = null;
        target.pinCodeDigitsTextView = null;
        target.pinCodeDigitsSegmentedGroup = null;
        target.confirmButton = null;
        target.minValueSeekbar = null;
        target.medValueSeekbar = null;
        target.maxValueSeekbar = null;

        // Removing the listener drops the anonymous listener's reference to the fragment.
        confirmButtonView.setOnClickListener(null);
        confirmButtonView = null;
    }
}
