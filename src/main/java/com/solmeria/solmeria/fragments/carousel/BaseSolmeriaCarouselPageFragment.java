/*
 * Renders one page of a lock carousel: it inflates the page layout, binds its views, and fills
 * them from the peripheral, privilege and BT model state held in the base carousel page class.
 * reloadUI is the entry point. It bails out while the fragment is detached or its view is not yet
 * created; in the second case it sets doFillData so that onResume replays the reload. It then runs
 * button and status rendering under the isReloading flag. The print methods override base hooks to
 * show the address, name, summary, latching state and counts of sent privileges. Several hooks
 * stay empty here so subclasses can supply progress, button drawing and button events.
 */
package com.solmeria.solmeria.fragments.carousel;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solmeria.passepartout.utils.NotificationUtility;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.fragments.LockDirectionsFragment;
import com.solmeria.solmeria.fragments.SentPrivilegesFragment;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.AvatarImageView;
import com.solmeria.solmeria.view.FontTextView;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

public class BaseSolmeriaCarouselPageFragment extends BaseCarouselPageFragment implements View.OnClickListener {

    /**
     * Tag passed to every log call in this class.
     */
    private static String logTag = "BaseSolmeriaCarouselPageFragment";
    /**
     * Shared between printSummaryAndPermissionsAndIAP and printInAppPurchase: the former builds
     * it, the latter appends expiry text to it, and only then is it shown.
     */
    private String summaryText = "";
    //views
    protected ImageView lockButton;
    // solmeria
    protected FrameLayout carouselSolmeriaLayout;
    protected ImageView solmeriaInnerMask;
    protected ProgressBar solmeriaProgressBar;
    protected RelativeLayout carouselItemLayout;
    // user
    protected RelativeLayout carouselUserLayout;
    protected FontTextView userText;
    protected AvatarImageView cornerTriangleAvatarImageView;
    protected FontTextView summaryTextView;
    protected LinearLayout lockNameLayout;
    protected FontTextView lockNameText;
    protected FontTextView lockDescriptionText;
    protected FontTextView lockAddressText;
    protected ImageView lockAddressIcon;
    /**
     * This class never assigns it, so reloadButtonUI sets its image only when it is non-null.
     */
    protected ImageView lockLogoButton;
    protected ImageView barsImageView;
    protected ImageView tipImage;
    //layout bistatus
    protected RelativeLayout lockBistatusLayout;
    protected FontTextView bistatusTextView;
    protected ImageView lockBistatusImageView;
    //model
    protected String btcode;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base result is discarded; this class inflates its own layout with attachToRoot false
        // and returns that as the fragment's view.
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_lock_carousel_page, container, false);
		// Read before setLayoutElements, which uses it to resize the address text.
		isMDPI = getResources().getBoolean(R.bool.isMDPI);
		try {
			// A failure while loading the BT model is only logged, so the page is still built
			// without it.
			loadBTModel();
		} catch (Exception e) {
			Log.e(logTag, "Exception", e);
		}

        // Views must be bound before loadButtonLayout and before any listener or print method
        // touches them.
        setLayoutElements(rootView);
        loadButtonLayout(rootView, inflater);
        return rootView;
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // Both views come from setLayoutElements, so this must run after onCreateView or it throws
        // on null.
        lockNameLayout.setOnClickListener(this);
        carouselUserLayout.setOnClickListener(this);
    }

    /**
     * Empty hook that receives the root and inflater so subclasses can add their button layout.
     */
    protected void loadButtonLayout(ViewGroup masterLay, LayoutInflater inflater) {
    }

    protected void setLayoutElements(@NonNull ViewGroup rootView) {
        carouselItemLayout = (RelativeLayout) rootView.findViewById(R.id.carouselItemLayout);
        carouselSolmeriaLayout = (FrameLayout) rootView.findViewById(R.id.carouselSolmeriaLayout);
        summaryTextView = (FontTextView) rootView.findViewById(R.id.summaryTextView);
        lockNameLayout = (LinearLayout) rootView.findViewById(R.id.lockNameLayout);
        lockNameText = (FontTextView) rootView.findViewById(R.id.lockCarouselNameTextView);
        lockDescriptionText = (FontTextView) rootView.findViewById(R.id.lockCarouselDescriptionTextView);

        userText = (FontTextView) rootView.findViewById(R.id.guestTextView);
        tipImage = (ImageView) rootView.findViewById(R.id.tipImageView);
        carouselUserLayout = (RelativeLayout) rootView.findViewById(R.id.carouselUserLayout);

        // The address text and icon are looked up inside the address container, not the whole
        // root.
        RelativeLayout view = (RelativeLayout) rootView.findViewById(R.id.lockCarouselAddressLayout);
        lockAddressText = (FontTextView) view.findViewById(R.id.lockAddressSubTextView);
        lockAddressIcon = (ImageView) view.findViewById(R.id.locationImageView);
        lockAddressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation happens only when both coordinates are non-zero, so a lock at
                // latitude 45.0 and longitude 0.0 is treated as having no location.
                if (0.0 != peripheral.latitude && 0.0 != peripheral.longitude) {
                    activity.replaceFragment(R.id.content_frame, LockDirectionsFragment.newInstance(peripheral.btcode), LockDirectionsFragment.class.getName(), true, true);
                }
            }
        });
        if (isMDPI) {
            // On MDPI screens the address text size is replaced by the value of a dimen resource.
            lockAddressText.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_big_lock_carousel_page));
        }

        // Latching
        lockBistatusLayout = (RelativeLayout) rootView.findViewById(R.id.lockBistatusLayout);
        bistatusTextView = (FontTextView) rootView.findViewById(R.id.lockBistatusTextView);
        lockBistatusImageView = (ImageView) rootView.findViewById(R.id.lockBistatusImageView);
    }

    public void setProgress(int progress) {
    }

    public void hideProgress() {
    }

    @Override
    protected void toggleTriangle() {
        // Toggling before the view exists is only logged, since the triangle view is not available
        // yet.
        if (!viewCreated) {
            LogHelperApp.w(logTag, "cannot toggle triangle, view not created");
            return;
        }
        if (cornerTriangleAvatarImageView == null || peripheral == null) {
            return;
        }
        // The triangle is shown only when the colour tag is non-empty and Peripheral.getColorCode
        // maps it to a non-null code; in every other case it falls through and is hidden.
        if (!TextUtils.isEmpty(peripheral.color_tag)) {
            LogHelperApp.d(logTag, "set triangle color " + peripheral.color_tag + " for btcode " + peripheral.btcode);
            cornerTriangleAvatarImageView.setVisibility(View.VISIBLE);
            String colorCode = Peripheral.getColorCode(peripheral.color_tag);
            if (colorCode != null) {
                int color = Color.parseColor(colorCode);
                // MULTIPLY tints the avatar drawable with the tag colour instead of replacing its
                // pixels.
                cornerTriangleAvatarImageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                return;
            }
        }
        cornerTriangleAvatarImageView.setVisibility(View.GONE);
    }

    @Override
    public void reloadUI(boolean forceRefresh) {
        // Guards are checked in order: detached fragment, view not created, missing peripheral,
        // reload already running.
        if (!isAdded()) {
            LogHelperApp.w(logTag, "View NOT added any more! " + (peripheral == null ? "" : CommonUtilities.getBtcodeSuffix(peripheral.btcode)));
            return;
        }
        if (!viewCreated) {
            // Deferred reload: onResume checks this flag and calls reloadUI again.
            doFillData = true;
            LogHelperApp.w(logTag, "View NOT created yet! " + (peripheral == null ? "" : CommonUtilities.getBtcodeSuffix(peripheral.btcode)));
            return;
        }
        if (peripheral == null) {
            LogHelperApp.e(logTag, "ILLEGAL STATE: peripheral is null");
            return;
        }

        // The re-entrancy flag is set only after super.reloadUI, so it covers the button and
        // status steps below, not the base reload.
        if (isReloading) {
            LogHelperApp.w(logTag, "is currently reloading, reloadUI skipped!");
            return;
        }
        super.reloadUI(forceRefresh);
        isReloading = true;
        // Buttons first, then statuses, then the progress indicator is hidden.
        reloadButtonUI();
        reloadStatusesUI();
        hideProgress();
        isReloading = false;
    }

    @Override
    public void reloadButtonUI() {
        // The base runs first; the isAdded check then guards getResources, which needs an attached
        // fragment.
        super.reloadButtonUI();

        if (!isAdded()) {
            return;
        }

        // Default violet colour, logo and background are written to these fields before
        // defineColorAndLogo; the values read from the same fields afterwards are what get drawn.
        colorRes = R.color.violet;
        logoDrawableRes = getResources().getBoolean(R.bool.isTablet) ? R.drawable.solmeria_flash_tablet : R.drawable.solmeria_flash_big;
        backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_violet;

        defineColorAndLogo();

        if (lockLogoButton != null) {
            lockLogoButton.setImageResource(logoDrawableRes);
        }

        // Three states: a disabled button and a bordered button both hide the RSSI bars, and only
        // the full button shows them.
        if (shouldPeripheralAppearDisabled(peripheral)) {
            printDisabledButton();
            printHiddenRssiBars();
            LogHelperApp.d(logTag, "CAR print disabled button at index: " + position);
        } else if (shouldPeripheralAppearBorder()) {
            printEnabledButtonBorder(colorRes, backgroundDrawableRes);
            printHiddenRssiBars();
            LogHelperApp.d(logTag, "CAR print border button at index: " + position);
        } else {
            printEnabledButtonFull(colorRes, backgroundDrawableRes);
            printRssiBars();
            LogHelperApp.d(logTag, "CAR print full button at index: " + position);
        }
    }

    protected void printDisabledButton() {
    }

    protected void printEnabledButtonFull(int colorRes, int buttonDrawableRes) {
    }

    protected void printEnabledButtonBorder(int colorRes, int buttonDrawableRes) {
    }

    public void reloadModels() {
        if (peripheral != null) {
            // Re-fetches the peripheral from the facade by its btcode, then reloads the BT model
            // whether or not a peripheral was present.
            peripheral = SCKFacade.getInstance().getPeripheralWithBtcode(peripheral.btcode);
        }
        loadBTModel();
    }

    public void carouselButtonUpEvent() {
    }

    public void carouselButtonDownEvent() {
    }

    public void carouselButtonPressed() {
    }

    public void carouselButtonLongPressed() {
    }

    public void statusButtonPressed() {
    }

    public void statusButtonLongPressed() {
    }

    @Override
    protected void printAddress() {
        // Only the text view is checked for null; the icon comes from the same container and is
        // assumed present.
        if (lockAddressText == null) {
            LogHelperApp.w(logTag, "lockAddressText is NULL");
            return;
        }

        boolean enabled = !SettingsUtilities.getInstance().getAppSettings().isHideLocation();
        // Non-short-circuit AND: both conditions are evaluated, and a null or empty address hides
        // the row even when location display is allowed.
        enabled = enabled & !TextUtils.isEmpty(peripheral.address); //don't print location if no peripheral address
        lockAddressText.setVisibility(enabled ? View.VISIBLE : View.GONE);
        lockAddressIcon.setVisibility(enabled ? View.VISIBLE : View.GONE);

        if (!enabled) {
            return;
        }

        // Newlines become spaces and each word is capitalised, so "12 main street\nrome" becomes
        // "12 Main Street Rome".
        String address = peripheral.address.replace("\n", " ");
        String addressFormatted = WordUtils.capitalize(address);
        lockAddressText.setText(addressFormatted);
        // Multi-line display lets a long address wrap instead of being cut to one line.
        lockAddressText.setSingleLine(false);
    }

    @Override
    protected void printSummaryAndPermissionsAndIAP() {
        if (summaryTextView == null) {
            LogHelperApp.w(logTag, "summaryTextView is NULL");
            return;
        }

        summaryTextView.setVisibility(View.VISIBLE);

        // Role prefix: admin wins over owner, owner over guest; with none of the three the prefix
        // is cleared to an empty string.
        summaryText = getString(R.string.you_are) + " ";
        String permission2 = "";
        if (isPrivilegeAdmin) {
            summaryText += getString(R.string.admin);
        } else if (isPrivilegeOwner) {
            summaryText += getString(R.string.owner);
        } else if (isPrivilegeGuest) {
            summaryText += getString(R.string.guest);
        } else {
            summaryText = "";
        }

        String enabledStr = "";
        // Each restriction adds its own line. For example, confirmRequired and oneTime together
        // give "\n<entryphone>\n <and> <just one time>", while oneTime alone gives "\n<just one
        // time>".
        if (confirmRequired) {
            enabledStr += "\n" + getString(R.string.entryphone);
        }
        if (oneTime) {
            if (confirmRequired) {
                enabledStr += "\n" + " " + getString(R.string.key_and) + " ";
            } else {
                enabledStr += "\n";
            }
            enabledStr += getString(R.string.just_one_time);
        }
        if (!peripheralEnabled) {
            enabledStr += "\n" + getString(R.string.disabled_by_admin);
        }
        // For a disabled privilege the sender's full name is put into the message when a sender
        // exists; otherwise a generic disabled text is used.
        if (privilege != null && privilege.isDisabled()) {
            if (privilege.sender != null) {
                String senderName = privilege.sender.getFullName();
                enabledStr += "\n" + String.format(getString(R.string.solmeria_action_error_privilege_disabled), senderName);
            } else {
                enabledStr += "\n" + getString(R.string.lock_disabled);
            }
        }
        if (!isEnabledForDate) {
            enabledStr += "\n" + getString(R.string.calendar_access_denied);
        }
        if (isExpired) {
            enabledStr += "\n" + getString(R.string.lock_key_expired);
        }
        if (!TextUtils.isEmpty(enabledStr)) {
            permission2 = enabledStr;
        }
        summaryText = summaryText + permission2;

        // Pending acceptance goes on a new line only when something precedes it, so an empty
        // summary does not start with a blank line.
        if (privilege != null && privilege.isPendingAcceptance()) {
            if (summaryText.length() > 0 ) {
                summaryText += "\n";
            }
            summaryText += getString(R.string.user_status_pending_acceptance);
        }

        // Must run before setText because it appends expiry text to summaryText; the whole result
        // is then upper-cased.
        printInAppPurchase();
        summaryTextView.setText(summaryText.toUpperCase());
        summaryTextView.setTextColor(getResources().getColor(R.color.line));
    }

    @Override
    protected void printLockNameAndDescription() {
        if (lockNameText == null) {
            LogHelperApp.w(logTag, "lockNameText is NULL");
        } else {
            if (peripheral.name != null && peripheral.name.length() > 0) {
                lockNameText.setText(peripheral.name);
            } else {
                if (peripheral.btcode != null && peripheral.btcode.length() > 0) {
                    lockNameText.setText(peripheral.btcode);
                }
            }
        }
        if (lockDescriptionText == null) {
            LogHelperApp.w(logTag, "lockDescriptionText is NULL");
        } else {
            lockDescriptionText.setText(peripheral.desc);
            lockDescriptionText.setVisibility((TextUtils.isEmpty(peripheral.desc)) ? View.GONE : View.VISIBLE);
        }
    }

    //IAP
    protected void printInAppPurchase() {
        try {
            // Only the page at the carousel's current position changes the shared info button, and
            // it is re-enabled before the expiry checks.
            if (carouselFragment.currPosition == position) {
                carouselFragment.enableOpenInfoLockButton(true);
            }
            String extraMsg = "";
            // The store panel is hidden first and shown again only for an expired owner, so a page
            // that is no longer expired loses the panel.
            showHideGotoStorePanel(false);

            // An expired non-owner gets no extra text here; the expired line comes from the
            // summary builder.
            if (isExpired) {
                if (isPrivilegeOwner) {
                    extraMsg = getString(R.string.lock_owner_key_expired_description);
                    showHideGotoStorePanel(true, getString(R.string.lock_owner_key_expired), extraMsg, R.drawable.alert_owner_pack);
                    if (carouselFragment.currPosition == position) {
                        LogHelperApp.d(logTag, "Update carousel container!");
                        // Expiry has timed out for the owner: disable the info button and close the panel
                        carouselFragment.enableOpenInfoLockButton(false);
                        // For the visible page of an expired owner, the info button is disabled
                        // and any open info panel is closed.
                        carouselFragment.closeInfoPanel();
                    }
                }
            } else {
                // owner: show the expire date
                if (isPrivilegeOwner) {
                    if (expireDate != null) {
                        // A non-expired owner with an expiry date gets "\n<label>: <date>",
                        // formatted with the default DateFormat style for the default locale.
                        extraMsg = String.format("\n%s: %s", getString(R.string.lock_key_expire_on), DateFormat.getDateInstance().format(expireDate));
                    }
                }
            }
            summaryText += extraMsg;
        } catch (Exception e) {
            // Any failure is reported through a notification instead of propagating, so the
            // summary is still set by the caller.
            String msg = "Cannot calculate IAP for '" + peripheral.btcode + "', ex: " + e.getMessage();
            NotificationUtility.sendNotification(activity, msg, "Carousel", getClass(), false, false, true, true);
        }

    }

    @Override
    protected void printLatchingInfo() {
        if (lockBistatusLayout == null) {
            return;
        }
        // Latching info needs a latching peripheral and a BT model with a known port1 status; the
        // text and image both follow isPort1Status.
        if (peripheral.isLatching() && solmeriaBTModel != null && solmeriaBTModel.port1Status != null) {
            lockBistatusLayout.setVisibility(View.VISIBLE);
            bistatusTextView.setText(getString(solmeriaBTModel.isPort1Status() ? R.string.bistatus_active_desc : R.string.bistatus_not_active_desc));
            lockBistatusImageView.setVisibility(View.VISIBLE);
            lockBistatusImageView.setImageDrawable(solmeriaBTModel.isPort1Status() ? getResources().getDrawable(R.drawable.bistatus_pressed) : getResources().getDrawable(R.drawable.bistatus_not_pressed));

        }
        else {
            // INVISIBLE rather than GONE keeps the row's space in the layout.
            lockBistatusLayout.setVisibility(View.INVISIBLE);
        }
    }

    //USER
    @Override
    protected void printUsersInfo() {
        if (peripheral == null) {
            LogHelperApp.e(logTag, "ILLEGAL ARGUMENT: peripheral is NULL");
            return;
        }
        // Guest-only locks hide the users row entirely.
        if (peripheral.isOnlyGuest()) {
            carouselUserLayout.setVisibility(View.INVISIBLE);
            return;
        }
        carouselUserLayout.setVisibility(View.VISIBLE);
        try {
            List<Privilege> sentPriv = peripheral.getAllSentPrivileges();
            int numOfOwner = 0;
            int numOfGuest = 0;
            // Only owner and guest privileges are counted; any other kind is skipped and is not
            // counted in either total.
            for (Privilege p : sentPriv) {
                if (p.isPrivilegeOwner()) {
                    numOfOwner++;
                } else if (p.isPrivilegeGuest()) {
                    numOfGuest++;
                }
            }
            if (numOfOwner > 0 && numOfGuest > 0) {
                // With 2 owners and 3 guests the text reads "2 <owner label>, 3 <guest label>",
                // each label chosen from the group tag and its count.
                userText.setText(String.format(Locale.getDefault(), "%d %s, %d %s", numOfOwner, CommonUtilities.getStringForGroupTag(GroupTags.Owner.getValue(), numOfOwner, activity.getApplicationContext()), numOfGuest, CommonUtilities.getStringForGroupTag(GroupTags.Guest.getValue(), numOfGuest, activity.getApplicationContext())));
            } else if (numOfOwner > 0) {
                userText.setText(String.format(Locale.getDefault(), "%d %s", numOfOwner, CommonUtilities.getStringForGroupTag(GroupTags.Owner.getValue(), numOfOwner, activity.getApplicationContext())));
            } else if (numOfGuest > 0) {
                userText.setText(String.format(Locale.getDefault(), "%d %s", numOfGuest, CommonUtilities.getStringForGroupTag(GroupTags.Guest.getValue(), numOfGuest, activity.getApplicationContext())));
            } else if (sentPriv.size() != 0){
                carouselUserLayout.setVisibility(View.INVISIBLE);
            } else {
                userText.setText(getString(R.string.no_user));
            }

            // Clickable is set on every path that leaves the try without throwing, including the
            // hidden case.
            carouselUserLayout.setClickable(true);
        } catch (Exception e) {
            String msg = "Cannot count owner or guest, ex: " + e.getMessage();
            NotificationUtility.sendNotification(activity, msg, "Carousel", getClass(), false, false, true, true);
            carouselUserLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        LogHelperApp.v(logTag, "onClick");
        // Dispatch by view: the name row opens lock info, the users row opens the sent-privileges
        // screen, anything else is ignored.
        if  (v.equals(lockNameLayout)) {
            onTitleClick();
            return;
        }
        if  (v.equals(carouselUserLayout)) {
            openUsersFragment();
        }
    }

    /**
     * Title click listener
     */
    private void onTitleClick() {
        LogHelperApp.i(logTag, "titleAction");
        // Without a registered listener the title click does nothing.
        if (mListener != null) {
            mListener.onLockInfoClickEvent();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays a reload that reloadUI deferred because the view was not yet created.
        if (doFillData) {
            reloadUI(false);
        }
    }

    private void openUsersFragment() {
        LogHelperApp.i(logTag, "usersAction");
        // Opens the peripheral's sent privileges in update-permissions mode, swapped in through
        // the carousel fragment.
        SentPrivilegesFragment fragment = SentPrivilegesFragment.newInstance(peripheral);
        fragment.currMode = SentPrivilegesFragment.LockUserMode.UpdatePermissions;
        carouselFragment.replaceFragment(fragment);
    }
}
