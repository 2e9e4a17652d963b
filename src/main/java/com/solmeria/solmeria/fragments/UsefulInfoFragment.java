/*
 * Shows device and app details as label/value rows and lets the user share them as plain text.
 * ButterKnife binds the twelve text views in onCreateView and releases them in onDestroyView.
 * onViewCreated fills the six value views, and onResume sets the actionbar with a black share icon
 * on the right. onRightButtonClicked sends the rows joined by getUsefulInfos through a chooser,
 * reading the views' current text, so it relies on the view being bound and already filled.
 */
package com.solmeria.solmeria.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.FeaturesManager;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.view.FontTextView;

import java.util.Date;
import java.util.TimeZone;

/**
 * A display-only class showing useful info about device and application state.
 */
public class UsefulInfoFragment extends ActionbarFragment{

    private static final String TAG = "UsefulInfoFragment";

    @BindView(R.id.scanModeTextView)FontTextView scanModeTextView;
    @BindView(R.id.deviceManufacturerTextView)FontTextView deviceManufacturerTextView;
    @BindView(R.id.dateHourTextView)FontTextView dateHourTextView;
    @BindView(R.id.deviceNameTextView)FontTextView deviceNameTextView;
    @BindView(R.id.apiVersionTextView)FontTextView apiVersionTextView;
    @BindView(R.id.buildTextView)FontTextView buildTextView;

    @BindView(R.id.dateHourLabelTextView)FontTextView dateHourLabelTextView;
    @BindView(R.id.deviceManufacturerLabelTextView) FontTextView deviceManufacturerLabelTextView;
    @BindView(R.id.deviceNameLabelTextView)FontTextView deviceNameLabelTextView;
    @BindView(R.id.apiVersionLabelTextView)FontTextView apiVersionLabelTextView;
    @BindView(R.id.buildLabelTextView)FontTextView buildLabelTextView;
    @BindView(R.id.scanModeLabelTextView)FontTextView scanModeLabelTextView;


    /**
     * Returned by ButterKnife.bind. Unbinding sets every bound view field to null, so those fields
     * must not be read after onDestroyView.
     */
    private Unbinder unbinder;
    /**
     * INTERFACE METHODS
     */

    @Override
    public void onActionBarBackPressed() {
        super.onActionBarBackPressed();
    }

    @Override
    public void onRightButtonClicked(){
        super.onRightButtonClicked();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The share text is read from the views at click time, not recomputed, so it matches what
        // is on screen.
        intent.putExtra(Intent.EXTRA_TEXT, getUsefulInfos());
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getString(R.string.alert_information_title)));

    }

    /**
     * NATIVE CALLBACKS AND COMPONENTS INITIALIZATIONS
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.fragment_useful_info, container, false);
        // Binding here, before onViewCreated runs, is what lets populateDeviceInfo write into the
        // view fields.
        unbinder = ButterKnife.bind(this, view);

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding's unbind throws if it is called a second time, so it must run once for each
        // bind.
        unbinder.unbind();
    }



    @Override
    public void onResume() {
        super.onResume();

        Drawable rightDrawable = ContextCompat.getDrawable(activity, android.R.drawable.ic_menu_share);
        // SRC_ATOP with black keeps the share icon's shape and alpha and replaces its colour with
        // black.
        rightDrawable.setColorFilter(activity.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

        setActionbar(getString(R.string.about), R.drawable.left_arrow_black, rightDrawable, this);
    }



    public String getUsefulInfos(){
        StringBuilder builder = new StringBuilder();
        // Each row is the label, a space and the value, with newlines between rows and none after
        // the last. For example, a label "Build:" with value "1.2" gives "Build: 1.2".
        builder.append(dateHourLabelTextView.getText() + " " + dateHourTextView.getText() + "\n");
        builder.append(deviceManufacturerLabelTextView.getText() + " " + deviceManufacturerTextView.getText() + "\n");
        builder.append(deviceNameLabelTextView.getText() + " " + deviceNameTextView.getText() + "\n");
        builder.append(apiVersionLabelTextView.getText() + " " + apiVersionTextView.getText() + "\n");
        builder.append(buildLabelTextView.getText() + " " + buildTextView.getText() + "\n");
        builder.append(scanModeLabelTextView.getText() + " " + scanModeTextView.getText());
        return builder.toString();
    }

    /**
     * HANDLERS
     */

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        populateDeviceInfo();

    }

    private void populateDeviceInfo(){
        //1- Scan Mode: legacy or regular
        scanModeTextView.setText(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? "Legacy" :"Regular");
        //2- Current date hour
            //hours utc
        Date rightNowUtc = SCKDateUtils.getDate(ServerDateManager.getInstance().getNow(TimeZone.getTimeZone("UTC"), null).getMilliseconds(TimeZone.getTimeZone("UTC"))/1000L);
        // rightNowUtc comes from the server-derived UTC clock in milliseconds, divided by 1000
        // into seconds for SCKDateUtils.getDate. For example, 1,700,000,000,500 ms becomes
        // 1,700,000,000 s, so the sub-second part is dropped before formatting.
        String utcTime = SCKDateUtils.dateToString(rightNowUtc, SCKDateUtils.timestampDateFormat());
        dateHourTextView.setText(utcTime);

        //3- Device Manufacturer
        deviceManufacturerTextView.setText(FeaturesManager.getDeviceManufacturer());
        //4- Device Name
        deviceNameTextView.setText(FeaturesManager.getDeviceName());
        //5- Api version
        apiVersionTextView.setText(Build.VERSION.RELEASE);
        //6- Build Version
        buildTextView.setText(CommonUtilities.getAppVersionName(activity));

    }
}
