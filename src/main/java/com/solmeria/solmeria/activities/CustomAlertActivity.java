/*
 * Modal alert whose button behaviour depends on the type extra. The permissions type opens this
 * app's settings page and the GPS type opens location settings, each then finishing. The default
 * type hides the button and shows a close icon instead. Back is swallowed, and the panel slides up
 * when the activity starts. A static reference to the live instance is kept until that instance is
 * destroyed.
 */
package com.solmeria.solmeria.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;

public class CustomAlertActivity extends AppCompatActivity {

    public static final String KEY_STRINGS = "strings";
    public static final String KEY_ALERT_TYPE = "KEY_ALERT_TYPE";
    public static final String DEFAULT_TYPE = "DEFAULT_TYPE";
    public static final String PERMISSIONS_TYPE = "PERMISSIONS_TYPE";
    public static final String GPS_TYPE = "GPS_TYPE";

    private static final String logTag = CustomAlertActivity.class.getSimpleName();
    private static CustomAlertActivity instance;
    private RelativeLayout alertContainer;
    /**
     * Overwritten in onCreate from KEY_ALERT_TYPE; that extra must be present for the equals
     * checks to work.
     */
    private String alertType = "";

    public static CustomAlertActivity getInstance() {
        return instance;
    }

    @Override
    public void onBackPressed() {
        LogHelperApp.i(logTag, "onBackPressed");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_custom_alert);

        // The array needs three entries: title at 0, description at 1 and button label at 2. Index
        // 2 is read even for the default type, where the button is hidden.
        String[] strings = getIntent().getExtras().getStringArray(KEY_STRINGS);
        alertType = getIntent().getExtras().getString(KEY_ALERT_TYPE);

        FontTextView initInfoMonoTextView = (FontTextView) findViewById(R.id.blockingAlertTitleTextView);
        FontTextView actionInfoMonoTextView = (FontTextView) findViewById(R.id.blockingAlertDescriptionTextView);

        FontButton alertButton = (FontButton) findViewById(R.id.blockingAlertButton);

        // Default alerts are dismissed only through the close icon, since the button is removed
        // from layout.
        if (alertType.equals(DEFAULT_TYPE)) {

            ImageView closeIcon = (ImageView) findViewById(R.id.closeAlertImageView);
            closeIcon.setVisibility(View.VISIBLE);
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            alertButton.setVisibility(View.GONE);
        }

        alertButton.setText(strings[2]);
        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent;

                // Any type other than permissions or GPS just finishes when the button is pressed.
                if (alertType.equals(PERMISSIONS_TYPE)) {

                    intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);

                } else if (alertType.equals(GPS_TYPE)) {

                    intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
                finish();
            }
        });

        initInfoMonoTextView.setText(strings[0]);
        actionInfoMonoTextView.setText(strings[1]);

        alertContainer = (RelativeLayout) findViewById(R.id.alertContainer);
        // Positioned 200 px low and animated to 0 in onStart.
        float initPos = 200f;
        alertContainer.setTranslationY(initPos);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if no newer alert has replaced the static reference.
        if (instance == this) {
            instance = null;
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        overridePendingTransition(R.anim.action_activity_in, R.anim.action_activity_out);

        // Slides the panel up into place over 250 ms on each start.
        alertContainer.animate().translationY(0f);
        alertContainer.animate().setDuration(250);
    }

}
