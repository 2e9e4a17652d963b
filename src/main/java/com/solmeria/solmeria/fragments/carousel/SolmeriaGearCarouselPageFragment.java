/*
 * Draws a two-button gear control on a carousel page: lockButton opens and lockButton2 closes.
 * Each touch listener dims its button while the finger stays inside the bounds captured on press,
 * and calls performAction(true or false) on release inside. performAction sends one impulse
 * command whose direction is carried by a custom mask and a log type. It hands that command to
 * PeripheralUsageManager and shows toasts from the callbacks. loadButtonLayout fills the view
 * fields, which initButtonListeners, the print methods and the animation methods then use.
 */
package com.solmeria.solmeria.fragments.carousel;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.passepartout.enums.SolmeriaActionError;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.interfaces.SCKPeripheralEvaluationCallback;
import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.solmeria.view.TopToast;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;

public class SolmeriaGearCarouselPageFragment extends SolmeriaCarouselPageFragment{
    //region private properties
    private static final String TAG = "SolmeriaGearCarouselPageFragment";
    /**
     * The logo, label and button fields below are set in loadButtonLayout; the print methods that
     * recolour them need that to have run.
     */
    private ImageView logoUpImageView;
    private ImageView logoDownImageView;
    private FontTextView upTextView;
    private FontTextView downTextView;
    /**
     * Shared by both touch listeners and replaced on each ACTION_DOWN. It is held in parent
     * coordinates, from the view's left, top, right and bottom.
     */
    private Rect touchBounds;
    protected ImageView lockButton2;
    /**
     * Set by performAction to the pressed button and read by startButtonAnimation and
     * stopButtonAnimation. Those two return early while it is null.
     */
    protected ImageView lockButtonToAnimate;
    protected ImageView solmeriaInnerMask2;
    //endregion

    //region action button methods
    @Override
    public void carouselButtonPressed(){

    }

    @Override
    public void carouselButtonLongPressed(){

    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public  void initButtonListeners(){
        LogHelperApp.i(TAG,"initButtonListeners");
        // Event x and y are local to the view, so adding getLeft and getTop converts them to the
        // coordinates of touchBounds. For example, a button at left 100 and top 50 of size 200
        // gives bounds (100,50,300,250), and a release at local (30,40) tests (130,90), which is
        // inside.
        lockButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Breaking to the final return true consumes the down event, so the listener
                    // keeps receiving the move and up events of this gesture.
                    case MotionEvent.ACTION_DOWN: {
                        touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        lockButton.setAlpha(0.8f);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // A release outside the bounds is consumed without any action. The alpha
                        // is already 1 from the move that left the button.
                        if (touchBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            //User released the finger over the button
                            lockButton.setAlpha(1f);
                            performAction(true);
                        }

                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Moving back inside dims the button again, so the alpha follows whether a
                        // release would trigger the action.
                        if (touchBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            //User is moving finger over the button
                            lockButton.setAlpha(0.8f);
                        } else {
                            //User moved the finger outside the button
                            lockButton.setAlpha(1f);
                            return true;
                        }
                        break;
                    }
                    // A cancel is not consumed and restores full alpha.
                    case MotionEvent.ACTION_CANCEL: {
                        //Touch cancelled, restore full alpha
                        lockButton.setAlpha(1f);
                        return false;
                    }
                    default:
                        // All other actions are consumed without any change.
                        return true;
                }

                return true;

            }
        });
        // Mirrors the first listener for lockButton2, which calls performAction(false) to close.
        lockButton2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        lockButton2.setAlpha(0.8f);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (touchBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            //User released the finger over the button
                            lockButton2.setAlpha(1f);
                            performAction(false);
                        }

                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (touchBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            //User is moving finger over the button
                            lockButton2.setAlpha(0.8f);
                        } else {
                            //User moved the finger outside the button
                            lockButton2.setAlpha(1f);
                            return true;
                        }
                        break;
                    }
                    // Like the first listener, a cancel is not consumed and restores full alpha.
                    case MotionEvent.ACTION_CANCEL: {
                        //Touch cancelled, restore full alpha
                        lockButton2.setAlpha(1f);
                        return false;
                    }
                    default:
                        return true;
                }

                return true;

            }
        });

    }
    //endregion

    //region actions called once from activity

    public static SolmeriaGearCarouselPageFragment newInstance(String btCode, int position, String version_code) {

        Bundle args = new Bundle();
        SolmeriaGearCarouselPageFragment fragment = new SolmeriaGearCarouselPageFragment();
        args.putString("EXTRA_BTCODE", btCode);
        args.putString("peripheral_version_code", version_code);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;

    }


    //endregion

    //region action methods

    void performAction(final boolean open){
        LogHelperApp.i(TAG,"performAction "+ ( open ? "open" : "close"));
        lockButtonToAnimate = open ? lockButton : lockButton2;
        createActionListener();

        // Both directions send the impulse command; the direction travels only in
        // customCommandMask (0x01 for open, 0x02 for close) and in the log type.
        SCKPeripheralUsage peripheralUsage = SCKPeripheralUsage.build(activity, activity, SolmeriaCommand.SolmeriaCommandImpulse,
                open ? SCKAccessLogType.Access : SCKAccessLogType.Close,
                peripheral,
                true,
                false);
        peripheralUsage.customCommandMask = (byte)(open ? 0x01 : 0x02);

        final PeripheralUsageManager usageManager = PeripheralUsageManager.getInstance();
        usageManager.evaluateSolmeriaUsage(
                peripheralUsage,
                new SCKPeripheralEvaluationCallback() {
                    @Override
                    public void callback(boolean success, Privilege privilege, @Nullable SolmeriaActionError error, @Nullable String info) {
                        // Only a granted, attached and in-proximity evaluation shows the opening
                        // toast. A refusal shows nothing and is not otherwise handled here.
                        if (success && isAdded() && usageManager.checkProximity(solmeriaBTModel)) {
                            showOpeningClosingToast(open);
                        }
                    }
                }, new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException exception) {
                        // The done toast needs both a successful response and an attached
                        // fragment.
                        if (success && isAdded()) {
                            showOpenedClosedToast(open);
                        }
                    }
                }, new BluetoothResponseCallback() {
                    // The third callback is passed but ignores its result.
                    @Override
                    public void callback(boolean success, BluetoothResponseException exception) {
                    }
                }
        );
    }

    //endregion

    //region base class methods
    @Override
    protected void loadButtonLayout( ViewGroup contentLayout, LayoutInflater inflater){
        // Every lookup below searches carouselSolmeriaLayout, so they must follow this addView.
        carouselSolmeriaLayout.addView(inflater.inflate(R.layout.component_gear_button, null,false));
        lockButton = (ImageView)carouselSolmeriaLayout.findViewById(R.id.solmeriaImageButton);
        lockButton2 = (ImageView)carouselSolmeriaLayout.findViewById(R.id.solmeriaImageButton2);
        barsImageView = (ImageView)carouselSolmeriaLayout.findViewById(R.id.barsImageView);
        solmeriaInnerMask = (ImageView)carouselSolmeriaLayout.findViewById(R.id.solmeriaInnerMask);
        solmeriaInnerMask2 = (ImageView)carouselSolmeriaLayout.findViewById(R.id.solmeriaInnerMask2);
        upTextView = (FontTextView)carouselSolmeriaLayout.findViewById(R.id.solmeriaUpTextView);
        downTextView = (FontTextView)carouselSolmeriaLayout.findViewById(R.id.solmeriaDownTextView);
        logoUpImageView = (ImageView)carouselSolmeriaLayout.findViewById(R.id.solmeriaLogoUp);
        logoDownImageView = (ImageView)carouselSolmeriaLayout.findViewById(R.id.solmeriaLogoDown);
        // Labels are upper-cased copies of the open and close strings.
        upTextView.setText(getString(R.string.open).toUpperCase());
        downTextView.setText(getString(R.string.close).toUpperCase());
        solmeriaProgressBar = (ProgressBar)carouselSolmeriaLayout.findViewById(R.id.solmeriaProgressBar);
        // Progress runs from 0 to 100.
        solmeriaProgressBar.setProgress(0);
        solmeriaProgressBar.setMax(100);
        // Above KITKAT_WATCH the progress background is made transparent with a tint list. Older
        // versions replace the background layer of the progress drawable with a transparent
        // ColorDrawable instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
            solmeriaProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.transparent)));
        } else {
            // If the progress drawable is not a LayerDrawable or the swap throws, the exception is
            // dropped and the bar keeps its default background.
            try {
                LayerDrawable layerDrawable = (LayerDrawable) solmeriaProgressBar.getProgressDrawable();
                layerDrawable.setDrawableByLayerId(android.R.id.background, new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                solmeriaProgressBar.setProgressDrawable(layerDrawable);
            } catch (Exception exx){
                //do nothing
            }
        }

    }


    /**
     * Show a gray version of the buttons
     */
    @Override
    protected void printDisabledButton(){
        // The gray is applied with SRC_IN, so only the shape of each image keeps its alpha and all
        // its colour becomes the tint. The inner masks stay visible, as in the border style.
        final int colorButtonDisabled = getResources().getColor(R.color.solmeria_button_disabled_gray);
        lockButton.setEnabled(true);
        lockButton2.setEnabled(true);
        solmeriaInnerMask.setVisibility(View.VISIBLE);
        solmeriaInnerMask2.setVisibility(View.VISIBLE);
        logoUpImageView.setColorFilter(new PorterDuffColorFilter(colorButtonDisabled, PorterDuff.Mode.SRC_IN));
        logoDownImageView.setColorFilter(new PorterDuffColorFilter(colorButtonDisabled, PorterDuff.Mode.SRC_IN));
        lockButton.setColorFilter(new PorterDuffColorFilter(colorButtonDisabled, PorterDuff.Mode.SRC_IN));
        lockButton2.setColorFilter(new PorterDuffColorFilter(colorButtonDisabled, PorterDuff.Mode.SRC_IN));
        upTextView.setTextColor(colorButtonDisabled);
        downTextView.setTextColor(colorButtonDisabled);
    }
    /**
     * Show an empty button with a colored border
     */
    @Override
    public void printEnabledButtonBorder(int borderColorId,int buttonDrawableRes){
        // The border style tints logos, buttons and labels all in one colour and shows the inner
        // masks. buttonDrawableRes is not read.
        final int colorButtonEnabled = getResources().getColor(borderColorId);
        lockButton.setEnabled(true);
        lockButton2.setEnabled(true);
        logoUpImageView.setColorFilter(new PorterDuffColorFilter(colorButtonEnabled, PorterDuff.Mode.SRC_IN));
        logoDownImageView.setColorFilter(new PorterDuffColorFilter(colorButtonEnabled, PorterDuff.Mode.SRC_IN));
        lockButton.setColorFilter(new PorterDuffColorFilter(colorButtonEnabled, PorterDuff.Mode.SRC_IN));
        lockButton2.setColorFilter(new PorterDuffColorFilter(colorButtonEnabled, PorterDuff.Mode.SRC_IN));
        solmeriaInnerMask.setVisibility(View.VISIBLE);
        solmeriaInnerMask2.setVisibility(View.VISIBLE);
        upTextView.setTextColor(colorButtonEnabled);
        downTextView.setTextColor(colorButtonEnabled);
    }

    /**
     * Show a filled button
     * @param colorId color to fill the button with
     */
    @Override
    protected void printEnabledButtonFull(int colorId, int buttonDrawableRes){
        // Differs from the border style by hiding the inner masks and drawing logos and labels in
        // white over the tinted buttons.
        int colorButtonWhite = getResources().getColor(R.color.white);
        final int colorButtonEnabled = getResources().getColor(colorId);
        lockButton.setEnabled(true);
        lockButton2.setEnabled(true);
        logoUpImageView.setColorFilter(new PorterDuffColorFilter(colorButtonWhite, PorterDuff.Mode.SRC_IN));
        logoDownImageView.setColorFilter(new PorterDuffColorFilter(colorButtonWhite, PorterDuff.Mode.SRC_IN));
        lockButton.setColorFilter(new PorterDuffColorFilter(colorButtonEnabled, PorterDuff.Mode.SRC_IN));
        lockButton2.setColorFilter(new PorterDuffColorFilter(colorButtonEnabled, PorterDuff.Mode.SRC_IN));
        solmeriaInnerMask.setVisibility(View.GONE);
        solmeriaInnerMask2.setVisibility(View.GONE);
        upTextView.setTextColor(colorButtonWhite);
        downTextView.setTextColor(colorButtonWhite);
    }

    public void showOpenedClosedToast(boolean open) {
        // Overridden as a no-op in SolmeriaFleetCarouselPageFragment.
        new TopToast(activity).show(getString(open ? R.string.opening_done : R.string.closing_done));
    }

    public void showOpeningClosingToast(boolean open) {
        new TopToast(activity).show(getString(open ? R.string.opening : R.string.closing));
    }


    @Override
    protected void startButtonAnimation(@Nullable MainActivity activity) {
        // Returns quietly when no action has chosen a button yet, when there is no activity, or
        // when the current fragment is missing or is not a LockCarouselFragment.
        if (lockButtonToAnimate==null) return;
        if (activity==null) return;
        ActionbarFragment currFragment = activity.getCurrFragment();
        if (currFragment == null) {
            return;
        }
        if (!(currFragment instanceof LockCarouselFragment)) {
            //nothing to change
            return;
        }
        // The action-bar icon changes first, then the gear_blinking animation starts on the
        // pressed button.
        activity.changeActionbarOptionIcon(R.drawable.secure_83);
        Animation blinkAnimation = AnimationUtils.loadAnimation(activity, R.anim.gear_blinking);
        lockButtonToAnimate.startAnimation(blinkAnimation);
    }

    @Override
    protected void stopButtonAnimation(@Nullable MainActivity activity) {
        if (lockButtonToAnimate==null) return;
        if (activity==null) return;
        ActionbarFragment currFragment = activity.getCurrFragment();
        if (currFragment == null) return;
        // Mirrors startButtonAnimation: both the icon reset and clearAnimation happen only while a
        // LockCarouselFragment is current.
        if (currFragment instanceof LockCarouselFragment) {
            activity.changeActionbarOptionIcon(R.drawable.non_secure_83);
            lockButtonToAnimate.clearAnimation();
        }
    }

    //endregion



}
