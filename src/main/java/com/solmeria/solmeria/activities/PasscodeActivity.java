/*
 * Shows a four-dot passcode screen and checks the digits the user types against the passcode
 * stored in app settings. Each digit button calls doPasscodeClick, which appends the button's text
 * and redraws the dots through updatePasscodeDots; the fourth digit triggers verifyPasscode. A
 * match records success in SCKApplication.rightPasscodeInserted and closes the screen, while a
 * mismatch shakes the dots and clears the entry. pinCount and insertedPasscode are the shared
 * entry state, which onResume clears before any input and the action bar's right button trims by
 * one digit.
 */
package com.solmeria.solmeria.activities;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.SCKApplication;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class PasscodeActivity extends ActionbarActivity {
    
    protected static final String TAG = PasscodeActivity.class.getCanonicalName();
    /**
     * Number of digits typed so far; updatePasscodeDots only draws counts 0 to 4.
     */
    private int pinCount;
    /**
     * Typed digits in order; stays null until onResume calls resetPasscode, so input methods rely
     * on onResume having run.
     */
    private String insertedPasscode;
    private LinearLayout passcodePointsLinearLayout;
    private Button firstPasscode;
    private Button secondPasscode;
    private Button thirdPasscode;
    private Button fourthPasscode;
    
    /**
     * Display Passcode charts during insertion.
     */
    private void updatePasscodeDots() {
        // Fills the first pinCount dots and empties the rest, for example pinCount 2 fills dots
        // one and two only; any count outside 0 to 4 leaves the dots unchanged.
        switch (pinCount) {
            
            case 1: {
                firstPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_violet_full));
                secondPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_empty));
                thirdPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_empty));
                fourthPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_empty));
                break;
            }
            
            case 2: {
                firstPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_violet_full));
                secondPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_violet_full));
                thirdPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_empty));
                fourthPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_empty));
                break;
            }
            
            case 3: {
                firstPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_violet_full));
                secondPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_violet_full));
                thirdPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_violet_full));
                fourthPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_empty));
                break;
            }
            
            case 4: {
                firstPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_violet_full));
                secondPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_violet_full));
                thirdPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_violet_full));
                fourthPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_violet_full));
                // The fourth filled dot is the point at which the entry is checked, so
                // verification never runs on a shorter entry.
                verifyPasscode();
                break;
            }
            
            case 0: {
                firstPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_empty));
                secondPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_empty));
                thirdPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_empty));
                fourthPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_empty));
                break;
            }
            
            default:
                break;
                
        }
        
    }
    
    private void verifyPasscode() {
        
        // If the stored passcode is empty, no entry can be checked, so an alert is shown and its
        // button turns passcode use off and closes the screen.
        if (SettingsUtilities.getInstance().getAppSettings().getAppPasscode().equals("")) {
            AlertUtils.sendAlert(getString(R.string.alert_passcode_title), getString(R.string.alert_passcode_empty), this, new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    SettingsUtilities.getInstance().getAppSettings().setUsePasscode(false);
                    finish();
                }
            });
            return;
        }
        
        // On a match the killed status is cleared and the application-wide flag is set before
        // finishing, so other code can tell that the screen ended by success rather than by being
        // closed.
        if (insertedPasscode.equals(SettingsUtilities.getInstance().getAppSettings().getAppPasscode())) {
            SettingsUtilities.getInstance().saveKilledStatus(false);
            SCKApplication.rightPasscodeInserted = true;
            finish();
        } else {
            // On a mismatch the dots shake and the entry is cleared so the user can start again
            // from the first digit.
            animate();
            resetPasscode();
        }
    }
    
    private void resetPasscode() {
        // Clears both the count and the text together, since doDeletePasscodeClick uses the count
        // as the text length.
        pinCount = 0;
        insertedPasscode = "";
        firstPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_empty));
        secondPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_empty));
        thirdPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_empty));
        fourthPasscode.setBackground(getResources().getDrawable(R.drawable.button_circle_empty));
    }
    
    public void animate() {
        Animator animator;
        int dpi = getResources().getDisplayMetrics().densityDpi;
        // Picks a shake resource by screen density: low, medium and high share the hdpi one, xhigh
        // has its own, and every other density falls through to the xxhdpi one.
        if (dpi == DisplayMetrics.DENSITY_LOW || dpi == DisplayMetrics.DENSITY_MEDIUM || dpi == DisplayMetrics.DENSITY_HIGH) {
            animator = AnimatorInflater.loadAnimator(this, R.animator.shake_hdpi);
        } else if (dpi == DisplayMetrics.DENSITY_XHIGH) {
            animator = AnimatorInflater.loadAnimator(this, R.animator.shake_xhdpi);
        } else {
            animator = AnimatorInflater.loadAnimator(this, R.animator.shake_xxhdpi);
        }
        // The cast needs each shake resource to have an animator set as its root.
        AnimatorSet animatorSet = (AnimatorSet) animator;
        animatorSet.setTarget(passcodePointsLinearLayout);
        animatorSet.start();
        
    }
    
    /*
     * Delete buttons for passcode
     */
    public void doDeletePasscodeClick() {
        // With nothing typed there is nothing to remove, so the count never goes below zero.
        if (pinCount == 0) {
            return;
        }
        pinCount--;
        // Drops the last digit by cutting the text to the new count, for example "123" with count
        // 3 becomes count 2 and "12".
        insertedPasscode = insertedPasscode.substring(0, pinCount);
        updatePasscodeDots();
    }
    
    /*
     * Insertion the passcode numbers
     */
    public void doPasscodeClick(View v) {
        // The count goes up before the limit check, so a fifth press is ignored and adds no text.
        pinCount++;
        if (pinCount > 4) {
            return;
        }
        FontButton passcodeButton = (FontButton) v;
        // Uses the button's own trimmed label as the digit, so the layout's button text decides
        // what is appended.
        insertedPasscode = insertedPasscode + passcodeButton.getText().toString().trim();
        updatePasscodeDots();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_passcode);
        super.onCreate(savedInstanceState);
        LinearLayout mainPassContainerLinearLayout = (LinearLayout) findViewById(R.id.passcodeContainerLinearLayout);
        passcodePointsLinearLayout = (LinearLayout) mainPassContainerLinearLayout.findViewById(R.id.passcodePointsLinearLayout);
        
        // Initialize view elements.
        firstPasscode = (Button) passcodePointsLinearLayout.findViewById(R.id.pass1_imageView);
        secondPasscode = (Button) passcodePointsLinearLayout.findViewById(R.id.pass2_imageView);
        thirdPasscode = (Button) passcodePointsLinearLayout.findViewById(R.id.pass3_imageView);
        fourthPasscode = (Button) passcodePointsLinearLayout.findViewById(R.id.pass4_imageView);
        // Cleared on creation so that only a later successful verifyPasscode can set it again.
        SCKApplication.rightPasscodeInserted = false;
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the first back press so the screen cannot be left without a passcode; other
        // keys and repeated back events return false without reaching the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            return true;
        }
        return false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The action bar's right button is given a back arrow, but onRightButtonClicked uses it to
        // delete the last digit.
        setActionbar(getString(R.string.title_passcode), -1, R.drawable.back_arrow_black);
        // Starts every visit with an empty entry and empty dots, which also gives insertedPasscode
        // its first non-null value.
        resetPasscode();
    }
    
    @Override
    public void onRightButtonClicked() {
        // Routes the action bar's right button to single-digit deletion.
        doDeletePasscodeClick();
        
    }
}
