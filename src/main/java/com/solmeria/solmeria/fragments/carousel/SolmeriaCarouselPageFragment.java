/*
 * Shows one carousel page for the peripheral picked by btcode and turns input on its big button
 * into command requests sent to PeripheralUsageManager. For secure-mode peripherals the button
 * works as press and hold: Activate is sent on touch down and Deactivate on release, on cancel or
 * when the page pauses. For other peripherals a tap sends Impulse. On latching peripherals a tap
 * sends the opposite of the port 1 state, and reads the status first when that state is unknown. A
 * listener registered under btcode locks and animates the button while an action runs, and frees
 * it when the action pauses or ends. The remaining methods draw the button, logo, RSSI bars and
 * progress bar according to peripheralVersionCode.
 */
package com.solmeria.solmeria.fragments.carousel;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.passepartout.services.SolmeriaSequenceActionType;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.listeners.IManualSolmeriaActionListener;
import com.solmeria.solmeria.realm.realmdaos.SolmeriaActionDao;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.AvatarImageView;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;

/**
 * Fields such as peripheral, solmeriaBTModel, lockButton, activity and carouselFragment are
 * declared in a superclass. This class assigns the bundle fields in onCreate, the views in
 * loadButtonLayout and logoDrawableRes in the print methods, but it never assigns solmeriaBTModel.
 */
public class SolmeriaCarouselPageFragment extends BaseSolmeriaCarouselPageFragment {

    /**
     * Tag used by the listener callbacks' LogHelperApp debug lines.
     */
    private String logTag = SolmeriaCarouselPageFragment.class.getSimpleName();



    /**
     * The keys written here must match the keys onCreate reads back. broadcastdata is stored under
     * peripheral_version_code and becomes peripheralVersionCode, which picks the logo and colours
     * in the print methods.
     */
    public static SolmeriaCarouselPageFragment newInstance(String btcode, int position,String broadcastdata) {
        Bundle args = new Bundle();
        SolmeriaCarouselPageFragment fragment = new SolmeriaCarouselPageFragment();
        args.putString("EXTRA_BTCODE", btcode);
        args.putString("peripheral_version_code", broadcastdata);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Brings the button back to idle after an action pauses or finishes without a follow-up
     * command. It stops the blinking and restores the action bar icon, reloads models, makes the
     * button enabled and clickable again, and calls reloadButtonUI as the last step.
     */
    void restoreIdleButton() {
        stopButtonAnimation(activity);
        reloadModels();
        lockButton.setEnabled(true);
        lockButton.setClickable(true);
        reloadButtonUI();
    }



    /**
     * Start of a secure-mode hold, called from the touch listener on ACTION_DOWN. The guard stops
     * a non-secure peripheral from sending Activate. Proximity search is switched off for the
     * hold, just as disableButtonForAction does for listener-driven actions.
     */
    @Override
    public void carouselButtonDownEvent() {
        boolean secure_mode = peripheral.getBooleanPeripheralSettingWithKey("secure_mode");
        if (!secure_mode) {
            return;
        }

        carouselFragment.setProximitySearchEnabled(false);

        // Secure mode registers no page listener. Any listener still kept under this btcode from
        // an earlier tap is removed, so this hold runs without createActionListener's callbacks.
        PeripheralUsageManager.getInstance().removeManualSolmeriaActionListener(btcode);

        // Activate goes out on touch down; the matching Deactivate comes from
        // carouselButtonUpEvent. Both secure-mode commands pass false as the sixth argument, while
        // the tap commands pass true.
        SCKPeripheralUsage peripheralUsage = SCKPeripheralUsage.build(
                activity,
                activity,
                SolmeriaCommand.SolmeriaCommandActivate,
                SCKAccessLogType.Access,
                peripheral,
                false,
                false);


        PeripheralUsageManager.getInstance().evaluateSolmeriaUsage(peripheralUsage);




    }


    /**
     * Tap handler for non-secure peripherals. Secure ones return at once because their button
     * works through touch down and up instead. The flow is: write the action log, register the
     * listener, then choose and send exactly one command.
     */
    @Override
    public void carouselButtonPressed() {
        boolean secure_mode = peripheral.getBooleanPeripheralSettingWithKey("secure_mode");
        if (secure_mode) {
            return;
        }

        //ACTION LOG
        SolmeriaActionDao.getInstance().writeSolmeriaAction(activity, peripheral.btcode, SolmeriaSequenceActionType.CarouselButtonPressed, false);

        // The listener must be registered before evaluateSolmeriaUsage. Otherwise the started and
        // finished callbacks for this press would not reach this page.
        createActionListener();


        //WRITE PERIPHERAL USAGE
        SCKPeripheralUsage peripheralUsage = null;
        // A latching output keeps its state, so the tap must know the current port 1 state to
        // choose the toggle direction.
        if (peripheral.isLatching()) {
            // When the state is unknown, only GetStatus is sent now. The toggle is sent later by
            // manualSolmeriaActionFinished once port1Status is set. The return stops a second
            // command going out in the same tap.
            if (solmeriaBTModel == null ||
                    solmeriaBTModel.port1Status == null) {
                peripheralUsage = SCKPeripheralUsage.build(
                        activity,
                        activity,
                        SolmeriaCommand.SolmeriaCommandGetStatus,
                        SCKAccessLogType.Access,
                        peripheral,
                        false,
                        false);
                PeripheralUsageManager.getInstance().evaluateSolmeriaUsage(peripheralUsage);
                return;
            }
            // Trace: if isPort1Status() returns true, Deactivate is sent; if it returns false,
            // Activate is sent.
            SolmeriaCommand oppositeCommandType = solmeriaBTModel.isPort1Status() ?
                    SolmeriaCommand.SolmeriaCommandDeactivate : SolmeriaCommand.SolmeriaCommandActivate;

            peripheralUsage = SCKPeripheralUsage.build(
                    activity,
                    activity,
                    oppositeCommandType,
                    SCKAccessLogType.Access,
                    peripheral,
                    true,
                    false);
        }
        else {
            // A non-latching peripheral always gets a single Impulse, so solmeriaBTModel is not
            // consulted here.
            peripheralUsage = SCKPeripheralUsage.build(
                    activity,
                    activity,
                    SolmeriaCommand.SolmeriaCommandImpulse,
                    SCKAccessLogType.Access,
                    peripheral,
                    true,
                    false);
        }
        PeripheralUsageManager.getInstance().evaluateSolmeriaUsage(peripheralUsage);
    }

    /**
     * End of a secure-mode hold. It is called on ACTION_UP, on ACTION_CANCEL and from onPause, so
     * each way a hold can end sends Deactivate. The guard keeps non-secure peripherals from
     * receiving it.
     */
    @Override
    public void carouselButtonUpEvent() {
        boolean secure_mode = peripheral.getBooleanPeripheralSettingWithKey("secure_mode");
        if (!secure_mode) {
            return;
        }
        // Same removal as on touch down, so the release also runs without this page's listener
        // callbacks.
        PeripheralUsageManager.getInstance().removeManualSolmeriaActionListener(btcode);

        SCKPeripheralUsage peripheralUsage = SCKPeripheralUsage.build(
                activity,
                activity,
                SolmeriaCommand.SolmeriaCommandDeactivate,
                SCKAccessLogType.Access,
                peripheral,
                false,
                false);


        PeripheralUsageManager.getInstance().evaluateSolmeriaUsage(peripheralUsage);
    }




    //****************************************************
    //*  SOLMERIA ACTION                                    *
    //****************************************************

    public void createActionListener() {
        // All four callbacks drive the button state. Started and resumed lock and animate the
        // button. Paused and non-status finishes restore it through restoreIdleButton.
        PeripheralUsageManager.getInstance().addManualSolmeriaActionListener(btcode, new IManualSolmeriaActionListener() {

            // The outcome depends on both the success flag and usg.command. Example: GetStatus
            // succeeds and port1Status is false, so Activate is sent next. A failure of any
            // command, or a successful finish of any other command, ends in restoreIdleButton.
            @Override
            public void manualSolmeriaActionFinished(boolean success, SCKPeripheralUsage usg) {
                LogHelperApp.d(logTag, "SOLMERIA action FINISHED");


                // This is the second half of the latching flow: a successful status read with a
                // known port 1 state is followed by the real toggle. Anything else resets the
                // button UI instead.
                if (success && SolmeriaCommand.SolmeriaCommandGetStatus == usg.command
                        && solmeriaBTModel != null && solmeriaBTModel.port1Status != null) {


                    // The condition above ensures the status read filled solmeriaBTModel before
                    // this callback runs.
                    SolmeriaCommand oppositeCommandType = solmeriaBTModel.isPort1Status() ? SolmeriaCommand.SolmeriaCommandDeactivate : SolmeriaCommand.SolmeriaCommandActivate;

                    SCKPeripheralUsage peripheralUsage = SCKPeripheralUsage.build(activity,
                            activity,
                            oppositeCommandType,
                            SCKAccessLogType.Access,
                            peripheral,
                            true,
                            false);
                    // The listener stays registered, so this toggle's own finish comes back into
                    // this method. Because its command is not GetStatus, it then ends in
                    // restoreIdleButton, closing the two-step latching flow.
                    PeripheralUsageManager.getInstance().evaluateSolmeriaUsage(peripheralUsage);

                }
                else {
                    restoreIdleButton();
                }
            }

            // A pause frees the button and stops the blinking. If the manager later resumes the
            // action, manualSolmeriaActionResumed locks the button again.
            @Override
            public void manualSolmeriaActionPaused() {
                LogHelperApp.d(logTag, "SOLMERIA action PAUSED");
                restoreIdleButton();
            }

            @Override
            public void manualSolmeriaActionResumed() {
                LogHelperApp.d(logTag, "SOLMERIA action RESUMED");
                disableButtonForAction();
            }

            // The button is locked as soon as the manager reports a start, so further taps cannot
            // request another command while this one runs.
            @Override
            public void manualSolmeriaActionStarted() {
                LogHelperApp.d(logTag,"SOLMERIA action STARTED");
                disableButtonForAction();
            }

        });
    }


    /**
     * The button is disabled for the duration of an action. restoreIdleButton is the only place in this
     * class that re-enables it.
     */
    void disableButtonForAction() {
        // Proximity search is turned off for the length of the action; the shown restoreIdleButton
        // does not turn it back on.
        carouselFragment.setProximitySearchEnabled(false);
        lockButton.setEnabled(false);
        lockButton.setClickable(false);
        // The animation only runs when the current fragment is a LockCarouselFragment, but the
        // button stays disabled either way.
        startButtonAnimation(activity);
    }




    @Override
    public void hideProgress() {
        // The value is reset to 0 so that the next time the bar is shown it does not start from
        // the last action's progress.
        solmeriaProgressBar.setProgress(0);
        solmeriaProgressBar.setVisibility(View.GONE);
    }



    /**
     * Wires input for one mode only, chosen from secure_mode as read at this moment; if the
     * setting changes, this method must run again. It returns with no listeners when onCreate's
     * facade lookup found no peripheral.
     */
    @Override
    public void initButtonListeners() {

        if (peripheral==null)
            return;

        boolean secure_mode = peripheral.getBooleanPeripheralSettingWithKey("secure_mode");

        if (!secure_mode) {
            lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    carouselButtonPressed();
                }

            });
            if (lockBistatusLayout != null) {
                lockBistatusLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        statusButtonPressed();
                    }
                });
            }

            // Returning true marks the long press as handled, so Android does not also run the
            // click listener for the same gesture.
            lockButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    carouselButtonLongPressed();
                    return true;
                }
            });
        }
else

            {
                // Secure mode uses a raw touch listener so that both the press and the release can
                // be seen. Returning true consumes every event, so the view's own click handling
                // never runs.
                lockButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // ACTION_CANCEL is handled like a release, so a gesture taken over by a
                        // parent view, such as a carousel swipe, still sends Deactivate.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            Log.i("TapEvent", "DOWN");
                            carouselButtonDownEvent();

                        } else if (MotionEvent.ACTION_UP == event.getAction()
                                || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            // release
                            Log.i("TapEvent", "UP");

                            carouselButtonUpEvent();
                        }
                        return true;
                    }
                });
            }


        }









    /**
     * The layout is inflated without attaching it, then added to carouselSolmeriaLayout, so every
     * view lookup that follows searches inside that container. A max of 100 sets the scale that
     * setProgress values are read against.
     */
    @Override
    protected void loadButtonLayout(ViewGroup rootView, LayoutInflater inflater) {
        /*SOLMERIA BUTTON*/
        View solmeriaView = inflater.inflate(R.layout.component_solmeria_button, null, false);
        carouselSolmeriaLayout.addView(solmeriaView);

        lockButton = (ImageView) carouselSolmeriaLayout.findViewById(R.id.solmeriaImageButton);
        solmeriaInnerMask = (ImageView) carouselSolmeriaLayout.findViewById(R.id.solmeriaInnerMask);
        lockLogoButton  = (ImageView) carouselSolmeriaLayout.findViewById(R.id.solmeriaFlashImageButton);

        barsImageView = (ImageView) carouselSolmeriaLayout.findViewById(R.id.barsImageView);

        cornerTriangleAvatarImageView = (AvatarImageView) carouselSolmeriaLayout.findViewById(R.id.cornerTriangleAvatarImageView);

        solmeriaProgressBar = (ProgressBar) carouselSolmeriaLayout.findViewById(R.id.solmeriaProgressBar);
        solmeriaProgressBar.setProgress(0);
        solmeriaProgressBar.setMax(100);

    }



    /**
     * Reads back the arguments written by newInstance, so the fragment must be created through
     * that method or getArguments() has nothing to read. peripheral stays null if the facade has
     * no peripheral for the btcode; initButtonListeners and onPause check for that case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt("position");
        peripheralVersionCode = getArguments().getString("peripheral_version_code");
        btcode = getArguments().getString("EXTRA_BTCODE");
        peripheral = SCKFacade.getInstance().getPeripheralWithBtcode(btcode);
    }




    /**
     * If the page pauses while a secure peripheral is authenticated, Deactivate is sent so the
     * output is not left on once the finger can no longer be released on this view. The check does
     * not test whether a hold is actually in progress, so Deactivate is sent whenever the other
     * conditions hold.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (peripheral != null &&
            peripheral.getBooleanPeripheralSettingWithKey("secure_mode") &&
            solmeriaBTModel != null &&
                solmeriaBTModel.isAuthenticated) {
            carouselButtonUpEvent();
        }
    }

    /**
     * For ENTR, lockButton gets an image and the mask gets a gray MULTIPLY tint. Other codes set
     * lockButton's background and give the mask the plain rounded shape. Here the code is compared
     * with an exact equals, while the enabled methods ignore case.
     */
    @Override
    protected void printDisabledButton() {
        if (Peripheral.getENTRType().equals(peripheralVersionCode)) {
            lockButton.setImageResource(R.drawable.solmeria_button_shape_rounded_grey);
            solmeriaInnerMask.setImageResource(backgroundDrawableRes);
            solmeriaInnerMask.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.MULTIPLY));

            lockLogoButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.solmeria_button_disabled_gray), PorterDuff.Mode.MULTIPLY));
        }else{
            lockButton.setBackgroundResource(R.drawable.solmeria_button_shape_rounded_grey);
            solmeriaInnerMask.setImageResource(R.drawable.solmeria_button_shape_rounded_background);
            lockLogoButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.solmeria_button_disabled_gray), PorterDuff.Mode.MULTIPLY));
        }
    }

    /**
     * Border style: lockButton gets drawableRes and the mask gets the plain rounded background.
     * The logo depends on the first version code that matches. Codes that match nothing keep their
     * current logo image, tinted with colorAccentRes. YALE only tints the logo black and leaves
     * its image as it is. peripheralVersionCode must not be null, because equalsIgnoreCase is
     * called on it.
     */
    @Override
    public void printEnabledButtonBorder(int colorAccentRes, int drawableRes) {
        lockButton.setImageResource(drawableRes);
        solmeriaInnerMask.setImageResource(R.drawable.solmeria_button_shape_rounded_background);

        if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeYALE())){
            lockLogoButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY));
        }else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeEntrematic())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.entrematic_colori : R.drawable.entrematic_colori;
            lockLogoButton.setImageResource(logoDrawableRes);
        }
        else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeTecnofer())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.tecnofer : R.drawable.tecnofer;
            lockLogoButton.setImageResource(logoDrawableRes);
        }else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeYoroom())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.yoroom_enabled : R.drawable.yoroom_enabled;
            lockLogoButton.setImageResource(logoDrawableRes);
        }else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeUsoni())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.usoni : R.drawable.usoni;
            lockLogoButton.setImageResource(logoDrawableRes);
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeMondialfer())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.mondialfer_blue : R.drawable.mondialfer_blue;
            lockLogoButton.setImageResource(logoDrawableRes);
        }else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeMeroni())) {
            logoDrawableRes = R.drawable.dilo_color;
            lockLogoButton.setImageResource(logoDrawableRes);
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeMelvelia())){
            logoDrawableRes=R.drawable.melvelia_blue;
            lockLogoButton.setImageResource(logoDrawableRes);
        }else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getENTRType())) {
            // For ENTR the mask is filled with drawableRes instead of the rounded background set
            // above, and the logo keeps its image with a black tint.
            lockButton.setImageResource(drawableRes);
            solmeriaInnerMask.setImageResource(drawableRes);
            lockLogoButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY));
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeWindGreece())) {
            logoDrawableRes = R.drawable.wind;
            lockLogoButton.setImageResource(logoDrawableRes);
            lockLogoButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.wind_blue), PorterDuff.Mode.MULTIPLY));
        }else{lockLogoButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor(colorAccentRes), PorterDuff.Mode.MULTIPLY));
        }
    }

    /**
     * Full style: both lockButton and the mask get drawableRes, and most codes switch to a white
     * or light variant of their logo. Unlike printEnabledButtonBorder, codes that match nothing
     * are tinted gray, and colorAccentRes is not used. Example: Meroni shows dilo_white here and
     * dilo_color in the border style.
     */
    @Override
    protected void printEnabledButtonFull(int colorAccentRes, int drawableRes) {
        lockButton.setEnabled (true);
        lockButton.setImageResource(drawableRes);
        solmeriaInnerMask.setImageResource(drawableRes);

        if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeYALE())){
            lockLogoButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor (R.color.black), PorterDuff.Mode.MULTIPLY));
        }else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeEntrematic())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.entrematic_colori : R.drawable.entrematic_colori;
            lockLogoButton.setImageResource(logoDrawableRes);
        }
        else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeTecnofer())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.tecnofer_white_text : R.drawable.tecnofer_white_text;
            lockLogoButton.setImageResource(logoDrawableRes);
        }else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeYoroom())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.yoroom_enabled_nearby : R.drawable.yoroom_enabled_nearby;
            lockLogoButton.setImageResource(logoDrawableRes);
        }else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeUsoni())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.usoni_white_text : R.drawable.usoni_white_text;
            lockLogoButton.setImageResource(logoDrawableRes);
        }else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeMondialfer())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.mondialfer_icons : R.drawable.mondialfer_icons;
            lockLogoButton.setImageResource(logoDrawableRes);
            lockLogoButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.white_opacity), PorterDuff.Mode.MULTIPLY));
        }else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeMeroni())) {
            logoDrawableRes = R.drawable.dilo_white;
            lockLogoButton.setImageResource(logoDrawableRes);
        }else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeMelvelia())){
            logoDrawableRes = R.drawable.melvelia_white;
            lockLogoButton.setImageResource(logoDrawableRes);
        }else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getENTRType())) {
            logoDrawableRes = R.drawable.entr;
            lockLogoButton.setImageResource(logoDrawableRes);
            lockLogoButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY));
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeIvri())) {
            logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.entrematic_colori : R.drawable.entrematic_colori;
            lockLogoButton.setImageResource(logoDrawableRes);
            lockLogoButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY));
        } else if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeWindGreece())) {
            logoDrawableRes = R.drawable.wind;
            lockLogoButton.setImageResource(logoDrawableRes);
            lockLogoButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY));
        } else{lockLogoButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.MULTIPLY));
        }

    }

    /**
     * barsImageView comes from loadButtonLayout's lookup and may be null, so the method does
     * nothing in that case.
     */
    @Override
    protected void printHiddenRssiBars() {
        if (barsImageView == null)
            return;

        barsImageView.setVisibility(View.GONE);
    }

    @Override
    protected void printRssiBars() {
        if (solmeriaBTModel == null)
            return;

        if (barsImageView==null)
            return;

        // Example: a proximity of 2 shows bars_near in white. A value of 0, or any value outside 1
        // to 3, leaves barsRssiRes at 0, and the bars are hidden.
        int beaconProximity = solmeriaBTModel.getBeaconProximity();

        // 1 = immediate, 2 = near, 3 = far
        int barsRssiRes = 0;
        if (1 == beaconProximity) {
            barsRssiRes = R.drawable.bars_very_near;
        } else if (2 == beaconProximity) {
            barsRssiRes = R.drawable.bars_near;
        } else if (3 == beaconProximity) {
            barsRssiRes = R.drawable.bars_far;
        }

        // Resource ids are positive, so a value above 0 means one of the three proximity cases
        // matched.
        if (barsRssiRes > 0) {
            barsImageView.setVisibility(View.VISIBLE);
            barsImageView.setImageResource(barsRssiRes);

            //APPLY COLOR
            int color = getResources().getColor(R.color.white);
            // SRC_IN keeps the drawable's shape and alpha but replaces its colour with white.
            barsImageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        } else {
            barsImageView.setVisibility(View.GONE);
        }
    }

    /**
     * A value of 99 or more counts as done: the bar is hidden instead of being drawn almost full.
     * A value of 50, against the max of 100 set in loadButtonLayout, shows a half-full bar. At 99
     * or more the stored value is not updated; hideProgress resets it to 0.
     */
    @Override
    public void setProgress(int progressValue) {
        if (progressValue >= 99) {
            solmeriaProgressBar.setVisibility(View.GONE);
        }
        else {
            solmeriaProgressBar.setVisibility(View.VISIBLE);
            solmeriaProgressBar.setProgress(progressValue);
        }
    }

    /**
     * Takes effect only when the logo view exists, the activity is not null and its current
     * fragment is a LockCarouselFragment. It then sets the action bar icon to secure_83 and makes
     * the logo blink.
     */
    protected void startButtonAnimation (@Nullable MainActivity activity) {
        if (lockLogoButton == null) {
            return;
        }

        if (activity == null) {
            return;
        }

        ActionbarFragment fragment = activity.getCurrFragment();
        if (fragment == null) {
            return;
        }




        if (fragment instanceof LockCarouselFragment) {
            activity.changeActionbarOptionIcon(R.drawable.secure_83);

            //START ANIMATION
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.blinking);
            lockLogoButton.startAnimation(animation);
        }

    }

    /**
     * The counterpart of startButtonAnimation, with the same guards. It sets the action bar icon
     * back to non_secure_83 and clears the logo's blinking.
     */
    protected void stopButtonAnimation(@Nullable MainActivity activity) {

        if (lockLogoButton == null) {
            return;
        }

        if (activity == null) {
            return;
        }

        ActionbarFragment fragment = activity.getCurrFragment();
        if (fragment == null) {
            return;
        }

        if (fragment instanceof LockCarouselFragment) {

            activity.changeActionbarOptionIcon(R.drawable.non_secure_83);

            lockLogoButton.clearAnimation();
        }
    }











}
