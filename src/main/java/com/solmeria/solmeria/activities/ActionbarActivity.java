/*
 * Base activity that wires a custom action bar (title, left icon, right option image) and a
 * sliding tooltip header from the layout, and drives fragment navigation through the support
 * FragmentManager. The title, icon, option and tooltip views are null-checked before use, so
 * layouts without them still work. The back key, onBackPressed and the pop and replace helpers all
 * work on the fragmentManager captured at the end of onCreate. Opening ContactsFragment first asks
 * for the contacts permission, and onRequestPermissionsResult reports the outcome to the stored
 * callback and to AndroidPermissionsManager.callback, showing a rationale dialog that can ask
 * again.
 */
package com.solmeria.solmeria.activities;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.OnPermissionGrantedCallback;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.ContactsFragment;
import com.solmeria.solmeria.managers.AndroidPermissionsManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.utilities.TypefaceManager;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public abstract class ActionbarActivity extends BaseActivity {

    /**
     * Tooltip height in pixels; the hidden position is a top margin of -(tooltipHeight + 1).
     */
    public int tooltipHeight;
    /**
     * Only refreshed by countFragments and onBackPressed, so it can be stale between those calls.
     */
    protected int fragmentsCount;
    private final String TAG = ActionbarActivity.class.getSimpleName();
    private final int animationDuration = 500;
    private RelativeLayout actionBarLayout;
    private OverPanelActivity.OverPanelCallback overPanelCallback;
    private FontTextView titleTextView, tooltipTextView;
    private ImageView optionImageView, iconImageView;
    private LinearLayout tooltipHeader;
    private PinManager pinManager;
    private FragmentManager fragmentManager;
    /**
     * Updated by animateTooltip when an animation starts, not when it ends.
     */
    public boolean tooltipShown = false;
    /**
     * False by default, which makes showTooltip and hideTooltip do nothing until a subclass
     * enables it; the initial hide in onCreate calls animateTooltip directly and bypasses it.
     */
    public boolean gestureListenerEnabled = false;

    /**
     * Set only while a contacts permission request is pending; it clears itself when it receives a
     * result.
     */
    public OnPermissionGrantedCallback onPermissionGrantedCallback = null;

    /**
     * Populates the Toolbar with the Parent Activity.
     *
     * @param savedInstanceState Bundle instance if activity is restored afer being closed
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception from locking portrait orientation is swallowed so that creation continues.
        try {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
        }
        actionBarLayout = (RelativeLayout) findViewById(R.id.customActionBar);
        titleTextView = (FontTextView) findViewById(R.id.title_TextView);
        iconImageView = (ImageView) findViewById(R.id.icon_ImageView);
        if (iconImageView != null) {
            iconImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The left icon acts as a back press.
                    onBackPressed();
                }
            });
        }
        optionImageView = (ImageView) findViewById(R.id.option_ImageView);
        if (optionImageView != null) {
            optionImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The right option button calls onRightButtonClicked, which finishes the
                    // activity unless a subclass overrides it.
                    onRightButtonClicked();
                }
            });
        }

        tooltipHeader = (LinearLayout) findViewById(R.id.genericTipHeader);
        // getDimension returns pixels as a float, which the cast truncates.
        tooltipHeight = (int) getResources().getDimension(R.dimen.tip_carousel_height_with_line);

        if (tooltipHeader != null) {
            tooltipTextView = (FontTextView) findViewById(R.id.tipTextView);
            if (getResources().getBoolean(R.bool.isMDPI))
                TypefaceManager.getInstance().setTypeface(tooltipTextView, "helveticaneue");
            // default: disabled: hide tooltip
            animateTooltip(0, -(tooltipHeight + 1));
        }
        pinManager = PinManager.getInstance();
        applicationController.setActivity(this);
        // Assigned last; until then the methods that check it log and return, and those that don't
        // check it would throw.
        fragmentManager = getSupportFragmentManager();
    }

    protected void onDestroy() {
        super.onDestroy();
        CommonUtilities.hideKeyBoard(this);
    }

    /**
     * Only the first back key event is handled and consumed; repeats go to super. With an empty
     * back stack this finishes directly, so MainActivity's drawer toggle in onBackPressed is not
     * reached from this path.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            countFragments();
            if (fragmentsCount == 0) {
                finish();
            } else {
                onBackPressed();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Recalculate fragment's back stack
     */
    protected void countFragments() {
        // Leaves fragmentsCount unchanged if the manager is missing or the count fails.
        if (fragmentManager == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: fragmentManager is null");
            return;
        }
        try {
            // Check how many entries are in the StackBack
            fragmentsCount = fragmentManager.getBackStackEntryCount();
            LogHelperApp.d(TAG, "Back stack entry count: " + fragmentsCount);
        } catch (Exception e) {
            LogHelperApp.e(TAG, "cannot count fragments: " + e.toString());
        }
    }

    /**
     * Notifies the current fragment, then pops the back stack.
     * <p/>
     * With an empty back stack the drawer of MainActivity is toggled, any other activity is finished.
     */
    public void onBackPressed() {
        if (fragmentManager == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: fragmentManager is null");
            return;
        }
        // The current fragment is told about the back press before anything is popped, and only
        // while canGoBack is true.
        if(canGoBack && getCurrFragment() != null) {
            getCurrFragment().onActivityBackPressedEvent();
        }
        try {
            // Check how many entries are in the StackBack
            fragmentsCount = fragmentManager.getBackStackEntryCount();
            LogHelperApp.d(TAG, "Back stack entry count: " + fragmentsCount);
            // An empty stack toggles MainActivity's drawer, open to closed or closed to open, and
            // finishes any other activity.
            if (fragmentsCount == 0) {
                if (this instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) this;
                    if (mainActivity.mDrawerLayout.isDrawerOpen(mainActivity.mDrawerLinearLayout)) {
                        mainActivity.mDrawerLayout.closeDrawer(mainActivity.mDrawerLinearLayout);
                    } else {
                        mainActivity.mDrawerLayout.openDrawer(mainActivity.mDrawerLinearLayout);
                    }
                } else {
                    finish();
                }
            } else
            {
                fragmentManager.popBackStack();
            }
            // Hides the tooltip without animation after every handled back press; this has no
            // effect unless it is shown and gestures are enabled.
            hideTooltip(false);
        } catch (Exception e) {
            LogHelperApp.e(TAG, "cannot go back in navigation: " + e.toString());
        }
    }

    /**
     * Pops back all the fragments immediately, after marking every ActionbarFragment in the back stack as popping
     */
    public void popAllFragments() {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        LogHelperApp.d(TAG, "pop #" + backStackEntryCount + " fragments");
        if (backStackEntryCount == 0) {
            return;
        }
        // Fragments are flagged before the pop, so each ActionbarFragment already has isPopping
        // set while it is torn down.
        markFragmentsPopping();
        // A null name with POP_BACK_STACK_INCLUSIVE removes every entry, synchronously rather than
        // on the next frame.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Pops the back stack down to the entry named fragmentName, which stays on top.
     */
    public void popFragmentBackStack(String fragmentName) {
        // Flag 0 keeps the named entry; if no entry has that name, nothing is popped.
        fragmentManager.popBackStack(fragmentName, 0);
    }

    /**
     * Used from fragments to pop back the topmost fragment, if any.
     */
    public void popBack() {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        LogHelperApp.d(TAG, "pop #" + backStackEntryCount + " fragments");
        if (backStackEntryCount == 0) {
            return;
        }
        // Asynchronous: the pop runs later on the main thread, not before this returns.
        fragmentManager.popBackStack();
    }

    /**
     * This function iterates all the fragments from back stack, checks if fragment is an instance of ActionBarFragment
     * and if so it sets isPopping true
     */
    private void markFragmentsPopping() {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < backStackEntryCount; i++) {
            // Walks from the top down: with 3 entries, i = 0, 1, 2 gives j = 2, 1, 0.
            int j = backStackEntryCount - 1 - i;
            String fragmentName = fragmentManager.getBackStackEntryAt(j).getName();
            // The entry name is used as the fragment tag; entries whose lookup is not an
            // ActionbarFragment are skipped.
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);
            if (fragment instanceof ActionbarFragment) {
                ((ActionbarFragment) fragment).isPopping = true;
            }
        }
    }

    public void replaceFragment(@NonNull Fragment newFragment) {
        // Goes through the permission-aware overload, so it targets the frame from
        // getFrameToReplace, names the entry after the fragment's class, adds it to the back stack
        // and animates it.
        replaceFragment(getFrameToReplace(), newFragment, newFragment.getClass().getName(), true, true);
    }

    public void startMain() {
        Intent intent = new Intent(this, MainActivity.class).
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        LogHelperApp.i(TAG, "starting activity Main");
        setCurrFragment(null);
        startActivity(intent);
    }

    public void onRightButtonClicked() {
        finish();
    }


    public PinManager getPinManager() {
        return pinManager;
    }


    /**
     * This method replaces the fragment calling
     * replaceFragment(int frameId, Fragment newFragment, String fragmentName, boolean addToBackStack, boolean shouldAnimate, boolean allowLosingState);
     * for the ContactsFragment the read contacts permission is requested first.*/
    public void replaceFragment(int frameId, final Fragment newFragment, final String fragmentName, final boolean addToBackStack, final boolean shouldAnimate) {
        // Gating matches only the entry name, so a ContactsFragment committed under another name
        // skips the permission check. The callback is kept in a field so that
        // onRequestPermissionsResult can reach it.
        if (fragmentName != null && fragmentName.equals(ContactsFragment.class.getName())) {
            onPermissionGrantedCallback = new OnPermissionGrantedCallback() {
                @Override
                public void onPermissionGranted(boolean granted) {
                    onPermissionGrantedCallback = null;
                    if (granted) {
                        // On grant the commit allows state loss, because the permission result can
                        // arrive after the activity's state was saved; on denial nothing is
                        // committed.
                        replaceFragment(frameId, newFragment, fragmentName, addToBackStack, shouldAnimate, true);
                    }
                }
            };
            /*check read contacts permission*/
            AndroidPermissionsManager.checkPermission(this, Manifest.permission.READ_CONTACTS, onPermissionGrantedCallback);
        } else replaceFragment(frameId, newFragment, fragmentName, addToBackStack, shouldAnimate, false);
    }

    public void replaceFragment(int frameId, Fragment newFragment, String fragmentName, boolean addToBackStack, boolean shouldAnimate, boolean allowLosingState) {
        if (newFragment == null) {
            LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: fragment is null");
            return;
        }
        if (fragmentManager == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: fragment manager is null");
            return;
        }
        // A transaction begun on a finishing activity is skipped instead of committed.
        if (isFinishing()) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: activity is finishing. skipping...");
            return;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (shouldAnimate) {
            // The arguments are enter, exit, popEnter and popExit, so going back plays the reverse
            // slide.
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        }
        fragmentTransaction.replace(frameId, newFragment);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(fragmentName);
        }
        if (allowLosingState) {
            // A plain commit throws IllegalStateException after onSaveInstanceState, while this
            // one drops the change from saved state instead.
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
    }

    public void addFragment(int frameId, Fragment newFragment, String fragmentName, boolean addToBackStack, boolean shouldAnimate) {
        addFragment(frameId, newFragment, fragmentName, addToBackStack, shouldAnimate, false);
    }

    /**
     * Also uses replace rather than add, so whatever is in the frame is removed. Unlike
     * replaceFragment, it has no manager or finishing checks.
     */
    public void addFragment(int frameId, Fragment newFragment, String fragmentName, boolean addToBackStack, boolean shouldAnimate, boolean allowLosingState) {
        if (newFragment == null) {
            LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: fragment is null");
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (shouldAnimate) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        }
        fragmentTransaction.replace(frameId, newFragment);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(fragmentName);
        }
        if (allowLosingState) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
    }

    public void replaceFragment(int frameId, Fragment newFragment, String fragmentName, boolean addToBackStack, boolean shouldAnimate, boolean allowLosingState, boolean isPopping) {
        if (newFragment == null) {
            LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: fragment is null");
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (shouldAnimate) {
            // When isPopping is true, the enter and pop animations are swapped, so a forward
            // replace slides like a back navigation.
            if (!isPopping) {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }
        fragmentTransaction.replace(frameId, newFragment);

        if (addToBackStack) {
            fragmentTransaction.addToBackStack(fragmentName);
        }
        if (allowLosingState) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
    }


    /**
     * @param title            set on the title view, if present
     * @param menu_resource_id optional, if a negative value is sent the icon is removed
     * @param resImage         optional, if a negative value is sent the option image is removed
     */
    public void setActionbar(String title, int menu_resource_id, int resImage) {
        if (titleTextView != null) titleTextView.setText(title);
        setIconImage(menu_resource_id);
        setOptionImage(resImage);
    }

    /**
     * @param menu_resource_id optional, if a negative value is sent the icon is removed
     */
    public void setIconImage(int menu_resource_id) {
        // A positive id sets the image and makes it clickable. Zero keeps the old image, visible
        // but not clickable. A negative id hides the icon, for example -1 gives GONE.
        if (iconImageView != null) {
            if (menu_resource_id > 0) {
                iconImageView.setImageResource(menu_resource_id);
                iconImageView.setClickable(true);
            } else iconImageView.setClickable(false);
            iconImageView.setVisibility(iconImageView != null && menu_resource_id < 0 ? View.GONE : View.VISIBLE);
        }
    }

    public void setOptionImage(int resImage) {
        if (optionImageView != null) {
            if (resImage > 0) {
                optionImageView.setImageResource(resImage);
                // The option is enabled again only for a positive id; other values do not disable
                // it.
                optionImageView.setEnabled(true);
                optionImageView.setClickable(true);
            } else optionImageView.setClickable(false);

            optionImageView.setVisibility(optionImageView != null && resImage < 0 ? View.GONE : View.VISIBLE);
        }
    }

    public void setTitle(String title) {
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    public void showTooltip() {
        // only if not shown already
        if (tooltipShown) return;
        // Slides the header to a top margin of 0 over 500 ms.
        if (gestureListenerEnabled) animateTooltip(animationDuration, 0);
    }

    public void hideTooltip() {
        // only if not hidden already
        if (!tooltipShown) return;
        if (gestureListenerEnabled) animateTooltip(animationDuration, -(tooltipHeight + 1));
    }

    public void hideTooltip(boolean animated) {
        if (!tooltipShown) return;
        // Passing false gives duration 0, an instant jump to the hidden margin.
        if (gestureListenerEnabled) animateTooltip(animated ? animationDuration : 0, -(tooltipHeight + 1));
    }

    public void showActionBar() {
        // Not null-checked, unlike the other views, so this needs a layout that contains
        // customActionBar.
        actionBarLayout.setVisibility(View.VISIBLE);
    }

    public void hideActionBar() {
        actionBarLayout.setVisibility(View.GONE);
    }

    public boolean hasFragmentInBackStack(String fragmentString) {
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            // Substring match, so any entry whose name contains fragmentString counts, for example
            // a class's simple name matching its full name.
            if (fragmentManager.getBackStackEntryAt(i).getName().contains(fragmentString))
                return true;
        }
        return false;
    }

    public void setOverPanelCallback(@NonNull OverPanelActivity.OverPanelCallback overPanelCallback) {
        this.overPanelCallback = overPanelCallback;
    }

    private void animateTooltip(int duration, int to) {
        if (tooltipHeader == null) {
            LogHelperApp.w(TAG, "this layout doesn't contain a tooltip header");
            return;
        }
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tooltipHeader.getLayoutParams();
        // Animates from the current top margin to the target, applying the margin and requesting
        // layout on every frame.
        ValueAnimator animator = ValueAnimator.ofInt(params.topMargin, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                params.topMargin = (Integer) animation.getAnimatedValue();
                tooltipHeader.requestLayout();
            }
        });
        animator.setDuration(duration);
        animator.start();
        // Set at the start of the animation: a target of 0 counts as shown, and a negative target
        // as hidden.
        tooltipShown = to >= 0;
    }

    public OverPanelActivity.OverPanelCallback getOverPanelCallback() {
        return overPanelCallback;
    }

    /**
     * set the content of the tooltip
     * with default background color
     */
    public void setTooltipText(String text) {
        if (tooltipTextView != null)
            tooltipTextView.setText(text);
        if (tooltipHeader != null)
            tooltipHeader.setBackgroundColor(getResources().getColor(R.color.light_gray));
    }

    /**
     * set the content of the tooltip
     * specifying a different background color
     */
    public void setTooltipText(String text, int color) {
        setTooltipText(text);
        if (tooltipHeader != null)
            tooltipHeader.setBackgroundColor(getResources().getColor(color));

    }

    private String getPermissionRationale(Context context, int RequestCode) {

        // Starts from the generic text; only the location, SMS and contacts result codes from
        // AndroidPermissionsManager get specific text.
        String rationale = context.getString(R.string.grant_permission);
        switch (RequestCode) {
            case AndroidPermissionsManager.FINE_LOCATION_PERMISSION_RESULT:
                rationale = context.getString(R.string.grant_gps_permission);
                break;
            case AndroidPermissionsManager.SMS_PERMISSION_RESULT:
                rationale = context.getString(R.string.grant_sms_permission);
                break;
            case AndroidPermissionsManager.CONTACTS_PERMISSION_RESULT:
                rationale = context.getString(R.string.grant_contacts_permission);
                break;
        }
        return rationale;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogHelperApp.d(TAG, "onRequestPermissionsResult");
        if (grantResults.length > 0) {
            LogHelperApp.d(TAG, "onRequestPermissionsResult grantResults == " + grantResults.length);
            int permissionsCount = 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    permissionsCount++;
                    LogHelperApp.d(TAG, "onRequestPermissionsResult permission granted for :" + grantResults[i]);
                    // True is reported only when the granted count reaches the array length, which
                    // can only happen at the last element. For example [granted, granted] reports
                    // at i = 1, while [granted, denied] never reaches 2.
                    if (onPermissionGrantedCallback != null && permissionsCount == grantResults.length) {
                        onPermissionGrantedCallback.onPermissionGranted(true);
                    }
                    if (AndroidPermissionsManager.callback != null && permissionsCount == grantResults.length)
                        AndroidPermissionsManager.callback.onPermissionGranted(true);
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    LogHelperApp.d(TAG, "onRequestPermissionsResult permission denied for :" + grantResults[i]);
                    // The rationale dialog's confirm button asks again for just this permission
                    // with the same request code. Its cancel button reports false to the stored
                    // callback only, not to AndroidPermissionsManager.callback.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        LogHelperApp.d(TAG, "onRequestPermissionsResult shouldShowRequestPermissionRationale for :" + grantResults[i]);
                        final int permissionIndex = i;
                        AlertUtils.sendOkCancelAlert(getString(R.string.permissions), getPermissionRationale(this, requestCode), this, new AlertUtils.OnYesClickListener() {
                            @Override
                            public void onClick(boolean isSurePressed) {
                                if (isSurePressed) {
                                    ActivityCompat.requestPermissions(ActionbarActivity.this,
                                            new String[]{permissions[permissionIndex]},
                                            requestCode);
                                } else {
                                    if (onPermissionGrantedCallback != null)
                                        onPermissionGrantedCallback.onPermissionGranted(false);
                                }

                            }
                        });
                    } else {
                        // Without a rationale to show, both callbacks are told false; several
                        // denials in one result can each report false or open a dialog.
                        if (onPermissionGrantedCallback != null)
                            onPermissionGrantedCallback.onPermissionGranted(false);
                        if (AndroidPermissionsManager.callback != null)
                            AndroidPermissionsManager.callback.onPermissionGranted(false);
                    }
                }
            }
        } else {
            // An empty result array means the request was interrupted, and it is reported as a
            // denial.
            LogHelperApp.d(TAG, "onRequestPermissionsResult grantResults == 0");
            if (onPermissionGrantedCallback != null) onPermissionGrantedCallback.onPermissionGranted(false);
            if (AndroidPermissionsManager.callback != null) AndroidPermissionsManager.callback.onPermissionGranted(false);
        }
    }
}
