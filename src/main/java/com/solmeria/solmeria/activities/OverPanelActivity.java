/*
 * Shows a bottom panel of buttons whose titles, images and style come from intent extras, with a
 * cancel button beneath them. A tap finishes with RESULT_OK and an intent holding the button's
 * index under KEY_RESULT, plus the btcode, group id, email value, pop count, contact and purchase
 * flags copied from the launch intent. Cancel finishes with RESULT_CANCELED and no extras. The
 * panel slides up in onStart and back down as it closes, and a static reference to the latest
 * panel lets other code attach an IOverPanelListener that hears the pressed index.
 */
package com.solmeria.solmeria.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.controllers.CreateUserController;
import com.solmeria.solmeria.fragments.IOverPanelListener;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.viewmodels.Contact;

import java.util.ArrayList;

@SuppressWarnings("CanBeFinal")
public class OverPanelActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String logTag = OverPanelActivity.class.getSimpleName();
    public static final int ACTIVATE_PERIPHERAL_EXTRA = 0;
    public static final int IDENTIFY_EXTRA = 1;
    public static final String KEY_POP_FRAGMENTS = "fragmentsToPop";
    public static final String KEY_FROM_INSTALLER = "isInstaller";
    public static final String KEY_BUTTON_CANCEL_NAME = "cancelTitle";
    public static final String KEY_BUTTON_NAMES = "buttonTitles";
    public static final String KEY_BUTTON_IMAGES = "buttonImages";
    public static final String OVER_PANEL_EXTRA_EMAIL = "OVER_PANEL_EXTRA_EMAIL";
    public static final String KEY_RESULT = "result";

    private int fragmentsToPop;
    private boolean fromInstaller;
    private String btCode;
    private int peripheralGroupId;
    private int emailExtra;
    private IOverPanelListener overPanelListener;

    /**
     * Holds the last created panel until that panel is destroyed.
     */
    private static OverPanelActivity instance = null;

    public static OverPanelActivity getInstance() {
        return instance;
    }

    public void setOverPanelListener(IOverPanelListener overPanelListener) {
        this.overPanelListener = overPanelListener;
    }

    private RelativeLayout buttonsContainer;
    private Contact phoneContact;

    public OverPanelActivity() {
        super();
    }

    /**
     * Only logs, so the back key does not close the panel; the user must pick a button or cancel.
     */
    @Override
    public void onBackPressed() {
        LogHelperApp.i(logTag,"onBackPressed");
    }

    @Override
    public void onClick(View v) {
        // The tag is the button's position in KEY_BUTTON_NAMES, set in onCreate; with titles
        // {"Edit","Delete"}, a tap on "Delete" returns 1.
        Integer tag = (Integer) v.getTag();
        LogHelperApp.d(logTag, "overpanel, pressed over panel button: " + tag);
        Intent intent = new Intent();
        intent.putExtra("phoneContact", phoneContact);
        intent.putExtra(KEY_RESULT, tag);
        // These values are the launch extras copied back unchanged into the result.
        intent.putExtra(OverPanelActivity.KEY_POP_FRAGMENTS, fragmentsToPop);
        intent.putExtra("EXTRA_BTCODE", btCode);
        intent.putExtra("EXTRA_PERIPHERAL_GROUP_ID", peripheralGroupId);
        intent.putExtra(OverPanelActivity.OVER_PANEL_EXTRA_EMAIL, emailExtra);
        intent.putExtra(CreateUserController.BUY_GUEST_PACK, getIntent().getBooleanExtra(CreateUserController.BUY_GUEST_PACK, false));
        intent.putExtra(CreateUserController.BUY_OWNER_KEY, getIntent().getBooleanExtra(CreateUserController.BUY_OWNER_KEY, false));
        OverPanelActivity.this.setResult(Activity.RESULT_OK, intent);
        // The listener hears the press after the result is set and before finish.
        if (overPanelListener != null) {
            overPanelListener.buttonPressed(tag);
        }
        OverPanelActivity.this.finish();
        OverPanelActivity.this.overridePendingTransition(R.anim.action_activity_in, R.anim.action_activity_out);
        buttonsContainer.animate().translationY(200).setDuration(250);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        this.setContentView(R.layout.activity_over_panel);
        buttonsContainer = (RelativeLayout) findViewById(R.id.buttonsContainer);
        // Starts 200 px below its place; onStart animates it to 0 over 250 ms, which gives the
        // slide-up.
        buttonsContainer.setTranslationY(200);
        String[] buttonTitles = this.getIntent().getExtras().getStringArray(KEY_BUTTON_NAMES);
        int[] imagesResource = this.getIntent().getExtras().getIntArray(KEY_BUTTON_IMAGES);
        String cancelTitle    = this.getIntent().getExtras().getString(KEY_BUTTON_CANCEL_NAME);
        fromInstaller = this.getIntent().getExtras().getBoolean(KEY_FROM_INSTALLER,false);
        fragmentsToPop = this.getIntent().getIntExtra(KEY_POP_FRAGMENTS, 0);
        btCode = getIntent().getStringExtra("EXTRA_BTCODE");
        peripheralGroupId = getIntent().getIntExtra("EXTRA_PERIPHERAL_GROUP_ID", 0);
        // Email value defaults to -1 and the group id to 0 when the caller gave none.
        emailExtra = getIntent().getIntExtra(OVER_PANEL_EXTRA_EMAIL, -1);

        if (getIntent().hasExtra("phoneContact")) {
            this.phoneContact = (Contact) this.getIntent().getExtras().getSerializable("phoneContact");
        }

        final FontButton cancelButton = (FontButton) this.findViewById(R.id.cancelButton);
        cancelButton.setText(cancelTitle.toUpperCase());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                OverPanelActivity.this.setResult(Activity.RESULT_CANCELED, intent);
                OverPanelActivity.this.finish();
                OverPanelActivity.this.overridePendingTransition(R.anim.action_activity_in, R.anim.action_activity_out);
                buttonsContainer.animate().translationY(200).setDuration(250);
            }
        });

        // Each new button is placed above the previous one, starting from the cancel button. With
        // titles {A, B}, A sits just above cancel and B above A, so later titles appear higher.
        // Both branches of the i == 0 test set the same rules.
        int lastAdded = cancelButton.getId();
        for (int i = 0; i < buttonTitles.length; i++) {
            int newId;
            String name = buttonTitles[i];
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // RelativeLayout ABOVE rules refer to view ids, so each button gets a fresh id;
                // View.generateViewId exists only from API 17, so CommonUtilities supplies ids
                // before that.
                newId = CommonUtilities.generateViewId();
            }
            else {
                newId = View.generateViewId();
            }
            FontButton button;
            // Installer panels use their own button layout here and their own status styling
            // below.
            if (fromInstaller) {
                button = (FontButton) getLayoutInflater().inflate(R.layout.overpanel_installer_button, null);
            }
            else {
                button = (FontButton) getLayoutInflater().inflate(R.layout.overpanel_button, null);
            }
            button.setText(name.toUpperCase());
            button.setTag(i);
            button.setId(newId);
            button.setOnClickListener(this);
            RelativeLayout.LayoutParams params;
            if (i == 0) {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ABOVE, lastAdded);
            }
            else {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ABOVE, lastAdded);
            }
            params.setMargins(0, 0, 0, 40);

            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            button.setLayoutParams(params);
            lastAdded = newId;

            // An entry of zero or less at index i leaves the button without images. The second
            // image is read at index i + 2, so with two buttons the array holds the first images
            // of buttons 0 and 1, then their second images.
            if (imagesResource != null && imagesResource.length > 0 && imagesResource[i] > 0) {
                ArrayList<Integer> imagesToUse = new ArrayList<>();
                imagesToUse.add(0,imagesResource[i]);
                imagesToUse.add(1,imagesResource[i + 2]);

                if (fromInstaller) {

                    CommonUtilities.changeInstallerButtonStatus(getResources(), button, true, true, false, imagesToUse);

                }
                else {

                    CommonUtilities.changeButtonStatus(getResources(), button, false, true, false,imagesToUse);
                }
            }
            buttonsContainer.addView(button);


        }
    }

    @Override
    public void onStart() {
        super.onStart();
        overridePendingTransition(R.anim.action_activity_in, R.anim.action_activity_out);
        buttonsContainer.animate().translationY(0).setDuration(250);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if it still points to this panel, so a newer panel
        // created before this one is destroyed stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }


    /**
     * Receives activity results that another activity passes on from its onActivityResult, as
     * InstallerActivity does for request codes it does not handle itself.
     */
    public interface OverPanelCallback {
        public void callback(int requestCode, int resultCode, Intent data);
    }
}
