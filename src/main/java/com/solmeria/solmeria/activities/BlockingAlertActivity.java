/*
 * Full-screen modal alert built from intent extras. It needs a string array with title,
 * description and button text, an image resource id, and the ordinal of an AlertAction. The button
 * finishes with RESULT_OK and echoes the action ordinal. The close icon finishes with
 * RESULT_CANCELED. Back is swallowed, so one of these two is the only way out. A static reference
 * to the live instance is kept from onCreate until that same instance is destroyed.
 */
package com.solmeria.solmeria.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;

public class BlockingAlertActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String KEY_STRINGS = "strings";
    public static final String KEY_IMAGE_ID = "imageResId";
    public static final String KEY_ACTION = "action";
    private static final String logTag = BlockingAlertActivity.class.getSimpleName();
    /**
     * Points at the most recently created alert; onDestroy clears it only if it still refers to
     * itself, so an older alert being destroyed does not wipe a newer one.
     */
    private static BlockingAlertActivity instance;
    private LinearLayout alertContainer;
    private RelativeLayout blockingAlertLayout;
    private AlertAction alertAction;

    public static BlockingAlertActivity getInstance() {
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
        setContentView(R.layout.activity_blocking_alert);

        // All three extras must be present. The array needs at least three entries: index 0 is the
        // title, 1 the description and 2 the button label.
        String[] strings = getIntent().getExtras().getStringArray(KEY_STRINGS);
        int imageResId = getIntent().getExtras().getInt(KEY_IMAGE_ID);
        // Reconstructs the enum from its ordinal, so the sender must pass AlertAction.ordinal().
        alertAction = AlertAction.values()[getIntent().getExtras().getInt(KEY_ACTION)];

        blockingAlertLayout = (RelativeLayout) findViewById(R.id.blockingAlertLayout);
        // An empty listener makes the full-screen layout consume taps, so nothing behind the alert
        // reacts.
        blockingAlertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ImageView imageView = (ImageView) findViewById(R.id.blockingAlertImageView);
        ImageView closeAlertImageView = (ImageView) findViewById(R.id.closeAlertImageView);
        closeAlertImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        FontTextView initInfoMonoTextView = (FontTextView) findViewById(R.id.blockingAlertTitleTextView);
        FontTextView actionInfoMonoTextView = (FontTextView) findViewById(R.id.blockingAlertDescriptionTextView);

        FontButton alertButton = (FontButton) findViewById(R.id.blockingAlertButton);
        alertButton.setText(strings[2]);
        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                // The caller reads the ordinal back from the result intent to know which alert was
                // confirmed.
                intent.putExtra(KEY_ACTION, alertAction.ordinal());

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        imageView.setImageDrawable(getResources().getDrawable(imageResId));
        initInfoMonoTextView.setText(strings[0]);
        actionInfoMonoTextView.setText(strings[1]);

        alertContainer = (LinearLayout) findViewById(R.id.alertContainer);
        // Starts 200 px below its place; onStart animates it back to 0.
        float initPos = 200f;
        alertContainer.setTranslationY(initPos);

    }

    @Override
    public void onStart() {
        super.onStart();

        overridePendingTransition(R.anim.action_activity_in, R.anim.action_activity_out);

        // Slides the panel up into place over 250 ms each time the activity starts.
        alertContainer.animate().translationY(0f);
        alertContainer.animate().setDuration(250);
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Passed by ordinal through intents, so reordering these constants changes the meaning of
     * values already sent.
     */
    public enum AlertAction {
        CheckBluetooth,
        ApplicationUpdate
    }
}
