/*
 * Wraps the map's own view in an SCKMapFrameLayout, and the fragment places that wrapper in the
 * view hierarchy. getView still returns the inner map view, which onCreateView stores in
 * mOriginalContentView.
 */
package com.solmeria.solmeria.fragments.installer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapFragment;
import com.solmeria.solmeria.view.SCKMapFrameLayout;

public class SCKMapFragment extends MapFragment {

    public View mOriginalContentView;
    public SCKMapFrameLayout mTouchView;

    @Override
    public View getView() {
        return mOriginalContentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        mOriginalContentView = super.onCreateView(inflater, container, savedInstanceState);
        mTouchView = new SCKMapFrameLayout(getActivity());
        mTouchView.addView(mOriginalContentView);
        return mTouchView;

    }

}
