/*
 * Shows up to three purchasable packs for one peripheral: an owner key pack and two guest packs.
 * Purchases start through the hosting PaymentActivity. The peripheral is found by the btcode
 * argument set in newInstance. refreshData re-reads it, decides from its privileges and features
 * which packs to make visible, binds each pack's child views and greys out packs that cannot be
 * bought. fillPackagesInfo then copies store titles, descriptions and prices into those views and
 * closes the progress dialog opened in onCreateView. The per-pack view fields are assigned only
 * inside refreshData, so the fill and disable methods depend on it having run for that pack.
 */
package com.solmeria.solmeria.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.PaymentActivity;
import com.solmeria.solmeria.billing.SkuDetails;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.facade.models.Features;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontAutoResizeTextView;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.Date;
import java.util.List;

public class BuyPackagesFragment extends ActionbarFragment {

    /**
     * Written by refreshData from the peripheral's privilege actions. A pack's view fields are
     * bound only when its flag is true, so fillPackagesInfo checks these flags before touching
     * those fields.
     */
    private boolean canPurchaseOwnerKeys;
    private boolean canPurchaseGuestPacks;

    /**
     * The three containers share the same child view ids (packTitleText, footerButton and others),
     * which refreshData resolves inside each container separately.
     */
    private LinearLayout ownerPackLayout;
    private LinearLayout guestPackLayout;
    private LinearLayout guest20PackLayout;

    private FontTextView ownerPackDesc;
    private FontTextView ownerPackPrice;
    private FontTextView guestPackDesc;
    private FontTextView guestPackPrice;
    private FontTextView guest20PackDesc;
    private FontTextView guest20PackPrice;

    private FontTextView guestPackPriceDesc;
    private FontTextView ownerPackPriceDesc;
    private FontTextView guest20PackPriceDesc;

    private FontAutoResizeTextView ownerPackTitle;
    private FontAutoResizeTextView guestPackTitle;
    private FontAutoResizeTextView guest20PackTitle;

    private FontButton ownerPackButton;
    private FontButton guestPackButton;
    private FontButton guest20PackButton;

    private FontAutoResizeTextView ownerPeriodTitle;
    private FontAutoResizeTextView guestPeriodTitle;
    private FontAutoResizeTextView guest20PeriodTitle;

    private View ownerPackLine;
    private View guest20PackLine;
    private View guestPackLine;

    private ImageView ownerPackImage;
    private ImageView guest20PackImage;
    private ImageView guestPackImage;

    /**
     * Opened in onCreateView and closed by dismissDialog, which fillPackagesInfo calls when it
     * finishes.
     */
    private ProgressDialog progressDialog;

    /**
     * The host activity, cast in onCreateView; the pack buttons call its buy methods and read this
     * field only when clicked.
     */
    private PaymentActivity paymentActivity;


    private final String TAG = BuyPackagesFragment.class.getSimpleName();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the btcode stored by newInstance. onCreate runs before onCreateView, so
        // uiPeripheral is set when refreshData reads its btcode.
        uiPeripheral = sckFacade.getPeripheralWithBtcode(getArguments().getString("EXTRA_BTCODE"));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy_packages, container, false);

        ownerPackLayout = (LinearLayout) view.findViewById(R.id.ownerPack);
        guestPackLayout = (LinearLayout) view.findViewById(R.id.guestPack);
        guest20PackLayout = (LinearLayout) view.findViewById(R.id.guest20Pack);

        progressDialog = CustomProgressDialog.init(activity, getString(R.string.loading_data));
        progressDialog.show();
        // refreshData needs the three containers found just above, and it fills the flags and view
        // fields that fillPackagesInfo uses, so it runs between those steps.
        refreshData();

        // Throws ClassCastException if another activity hosts this fragment. Assigning it after
        // refreshData still works because the button listeners read it only on click.
        paymentActivity = (PaymentActivity) activity;

        try {
            final List<SkuDetails> skuDetailsList = sckFacade.getPurchaseItems();
            // The store list is read by position: 0 is the owner key, 1 the unlimited guest pack
            // and 2 the twenty-phone pack. An empty list skips filling and leaves the dialog open;
            // a list with one or two entries throws, and the catch only logs it.
            if (skuDetailsList.size() > 0) {
                fillPackagesInfo(skuDetailsList.get(0), skuDetailsList.get(1), skuDetailsList.get(2));
            }
        } catch (Exception e) {
            Log.e(TAG,"Exception",e);
        }
        return view;
    }

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();
        // The right action bar button closes the whole activity rather than popping this fragment.
        activity.finish();
    }

    @Override
    public void onActionBarBackPressed() {
        // Back also closes the activity, using the reverse slide animation.
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Greys a pack's image, texts and line, and swaps the button to a gray background that is
     * disabled and not clickable, so that pack cannot start a purchase.
     */
    private void styleDisabledPack(LinearLayout packLayout, FontAutoResizeTextView packTitle, FontTextView packDesc, FontTextView packPrice, FontTextView packPriceDesc, FontAutoResizeTextView periodTitle, FontButton packButton, ImageView packImage, int packImageId, View line) {
        packImage.setImageDrawable(getResources().getDrawable(packImageId));
        packTitle.setTextColor(getResources().getColor(R.color.disabled_gray));
        packDesc.setTextColor(getResources().getColor(R.color.disabled_gray));
        packPrice.setTextColor(getResources().getColor(R.color.disabled_gray));
        packPriceDesc.setTextColor(getResources().getColor(R.color.disabled_gray));
        periodTitle.setBackgroundResource(R.drawable.button_circle_gray_full);
        packButton.setBackground(getResources().getDrawable(R.drawable.button_rectangular_full_gray));
        packButton.setEnabled(false);
        packButton.setClickable(false);
        line.setBackgroundColor(getResources().getColor(R.color.line));
        packLayout.setBackgroundResource(R.drawable.border_gray_bg_white);

        // Padding is set after setBackgroundResource because setting a background can replace the
        // view's padding with the drawable's.
        final int padding = (int) getResources().getDimension(R.dimen.padding_large);
        packLayout.setPadding(padding, padding, padding, padding);
    }

    /**
     * Uses the guest view fields, so it needs refreshData to have bound them; refreshData calls it
     * only inside the canPurchaseGuestPacks branch.
     */
    public void disableGuestPack() {
        styleDisabledPack(guestPackLayout, guestPackTitle, guestPackDesc, guestPackPrice, guestPackPriceDesc, guestPeriodTitle, guestPackButton, guestPackImage, R.drawable.guest_pack_ico_deactivated, guestPackLine);
    }

    public void disableGuest20Pack() {
        styleDisabledPack(guest20PackLayout, guest20PackTitle, guest20PackDesc, guest20PackPrice, guest20PackPriceDesc, guest20PeriodTitle, guest20PackButton, guest20PackImage, R.drawable.guest_pack_ico_deactivated, guest20PackLine);
    }

    public void disableOwnerKey() {
        styleDisabledPack(ownerPackLayout, ownerPackTitle, ownerPackDesc, ownerPackPrice, ownerPackPriceDesc, ownerPeriodTitle, ownerPackButton, ownerPackImage, R.drawable.owner_pack_ico_deactivated, ownerPackLine);
    }

    /**
     * Stores the btcode under the key that onCreate reads back, so the fragment can rebuild its
     * peripheral from its arguments.
     */
    public static BuyPackagesFragment newInstance(String btcode) {
        Bundle args = new Bundle();
        BuyPackagesFragment buyPackagesFragment = new BuyPackagesFragment();
        args.putString("EXTRA_BTCODE", btcode);
        buyPackagesFragment.setArguments(args);
        return buyPackagesFragment;
    }

    public void dismissDialog() {
        AlertUtils.dismissDialog(progressDialog);
    }

    /**
     * Each pack is filled only if its purchase flag is set and the SKU and its price, description
     * and title are all non-null; otherwise its texts keep what refreshData set.
     */
    public void fillPackagesInfo(SkuDetails ownerKey, SkuDetails guestUnlimitedPhone, SkuDetails guest20Phones) {

        if (canPurchaseOwnerKeys && ownerKey != null && ownerKey.getPrice() != null && ownerKey.getDescription() != null && ownerKey.getTitle() != null) {
            // Removes the literal "(Solmeria)" from the store title; "Keys (Solmeria)" becomes
            // "Keys " with the trailing space kept.
            ownerPackTitle.setText(ownerKey.getTitle().replace("(Solmeria)", ""));
            ownerPackDesc.setText(ownerKey.getDescription());
            ownerPackPrice.setText(ownerKey.getPrice());
        }

        if (canPurchaseGuestPacks && guestUnlimitedPhone != null && guestUnlimitedPhone.getPrice() != null && guestUnlimitedPhone.getDescription() != null && guestUnlimitedPhone.getTitle() != null) {
            guestPackTitle.setText(guestUnlimitedPhone.getTitle().replace("(Solmeria)", ""));
            guestPackDesc.setText(guestUnlimitedPhone.getDescription());
            guestPackPrice.setText(guestUnlimitedPhone.getPrice());
        }

        if (canPurchaseGuestPacks && guest20Phones != null && guest20Phones.getPrice() != null && guest20Phones.getDescription() != null && guest20Phones.getTitle() != null) {
            guest20PackTitle.setText(guest20Phones.getTitle().replace("(Solmeria)", ""));
            guest20PackDesc.setText(guest20Phones.getDescription());
            guest20PackPrice.setText(guest20Phones.getPrice());
        }

        // One LayoutParams instance with large margins is shared by all three containers and
        // applied whether or not each pack was filled.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = (int) getResources().getDimension(R.dimen.padding_large);
        layoutParams.setMargins(margin, margin, margin, margin);

        ownerPackLayout.setLayoutParams(layoutParams);
        guestPackLayout.setLayoutParams(layoutParams);
        guest20PackLayout.setLayoutParams(layoutParams);

        this.dismissDialog();
    }

    /**
     * Re-reads the peripheral, works out purchase rights and enabled state, then binds and labels
     * only the packs that may be shown. Each call sets the button listeners again.
     */
    public void refreshData(){

        // aggiorno periferica
        uiPeripheral = sckFacade.getPeripheralWithBtcode(this.uiPeripheral.btcode);

        // Null features are only logged: isFeatureGuestPackEnabled then stays false, so both guest
        // packs are greyed out.
        Features peripheralFeatures = uiPeripheral.features;
        if(peripheralFeatures == null) {
            LogHelperApp.e(TAG, "feature is NULL");
        }
        Privilege ownerPrivilege = uiPeripheral.getPrivilegeForGroupTag(GroupTags.Owner.getValue());
        Privilege guestPrivilege = uiPeripheral.getPrivilegeForGroupTag(GroupTags.Guest.getValue());

        // Each flag comes from the peripheral's answer to a privilege action with a null second
        // argument.
        this.canPurchaseOwnerKeys = uiPeripheral.can(PrivilegeAction.PurchaseKeys, null).can;
        this.canPurchaseGuestPacks = uiPeripheral.can(PrivilegeAction.PurchaseGuestPacks, null).can;

        // A peripheral with a guest privilege but no owner privilege never gets the owner pack,
        // whatever the PurchaseKeys check returned.
        if (ownerPrivilege == null && guestPrivilege != null)
            this.canPurchaseOwnerKeys = false;

        // Server time, not device time, is what the feature check receives.
        Date serverDate = ServerDateManager.getInstance().getServerDateNow();

        boolean isFeatureGuestPackEnabled = false;
        // The owner pack is enabled only with an owner privilege whose expire_time is non-zero;
        // with expire_time 0 it is shown but greyed out.
        boolean isOwnerPrivilegeEnabled = ownerPrivilege != null && ownerPrivilege.expire_time != 0;

        if (peripheralFeatures != null) {
            isFeatureGuestPackEnabled = peripheralFeatures.canPurchaseGuestPack(serverDate);
        }

        // OWNER PACKAGE
        if (this.canPurchaseOwnerKeys) {

            // Shown only when owner keys can be purchased; the views are then bound, the title,
            // period and button labels are set, and the click starts buyOwnerKey.
            ownerPackLayout.setVisibility(View.VISIBLE);

            ownerPackTitle = (FontAutoResizeTextView) ownerPackLayout.findViewById(R.id.packTitleText);
            ownerPackTitle.setText(R.string.buy_owner_pack_title);

            ownerPackDesc = (FontTextView) ownerPackLayout.findViewById(R.id.packDescText);

            ownerPeriodTitle = (FontAutoResizeTextView) ownerPackLayout.findViewById(R.id.periodTitleText);
            ownerPeriodTitle.setText(R.string.buy_for_ever);

            ownerPackButton = (FontButton) ownerPackLayout.findViewById(R.id.footerButton);
            ownerPackButton.setText(R.string.buy_key_pack);
            ownerPackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    paymentActivity.buyOwnerKey();
                }
            });

            ownerPackImage = (ImageView) ownerPackLayout.findViewById(R.id.packImage);
            ownerPackImage.setImageDrawable(getResources().getDrawable(R.drawable.owner_pack_ico));

            ownerPackLine = ownerPackLayout.findViewById(R.id.packLine);

            ownerPackPrice = (FontTextView) ownerPackLayout.findViewById(R.id.packPriceText);

            ownerPackPriceDesc = (FontTextView) ownerPackLayout.findViewById(R.id.packPriceDescText);

            // Styling is applied after every owner view is bound, since styleDisabledPack uses all
            // of them.
            if (!isOwnerPrivilegeEnabled) {
                disableOwnerKey();
            }
        }

        // GUEST PACKAGES
        if (this.canPurchaseGuestPacks) {

            // Both guest packs share the same purchase flag and feature check, so they are shown
            // and greyed out together.
            guestPackLayout.setVisibility(View.VISIBLE);
            guest20PackLayout.setVisibility(View.VISIBLE);

            guestPackTitle = (FontAutoResizeTextView) guestPackLayout.findViewById(R.id.packTitleText);
            guestPackTitle.setText(R.string.buy_guest_pack_title);

            guestPackDesc = (FontTextView) guestPackLayout.findViewById(R.id.packDescText);

            guestPeriodTitle = (FontAutoResizeTextView) guestPackLayout.findViewById(R.id.periodTitleText);
            guestPeriodTitle.setText(R.string.buy_1_year);

            guestPackButton = (FontButton) guestPackLayout.findViewById(R.id.footerButton);
            guestPackButton.setText(R.string.buy_guest_pack);
            guestPackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    paymentActivity.buyGuestKeys();
                }
            });

            guestPackImage = (ImageView) guestPackLayout.findViewById(R.id.packImage);
            guestPackImage.setImageDrawable(getResources().getDrawable(R.drawable.guest_pack_ico));

            guestPackLine = guestPackLayout.findViewById(R.id.packLine);

            guestPackPrice = (FontTextView) guestPackLayout.findViewById(R.id.packPriceText);

            guestPackPriceDesc = (FontTextView) guestPackLayout.findViewById(R.id.packPriceDescText);

            // Greyed out when the features do not allow a guest pack purchase at the server date,
            // or when features are null.
            if (!isFeatureGuestPackEnabled) {
                disableGuestPack();
            }

            guest20PackTitle = (FontAutoResizeTextView) guest20PackLayout.findViewById(R.id.packTitleText);
            guest20PackTitle.setText(R.string.buy_guest_20_pack_title);

            guest20PackDesc = (FontTextView) guest20PackLayout.findViewById(R.id.packDescText);

            guest20PeriodTitle = (FontAutoResizeTextView) guest20PackLayout.findViewById(R.id.periodTitleText);
            guest20PeriodTitle.setText(R.string.buy_1_year);

            guest20PackButton = (FontButton) guest20PackLayout.findViewById(R.id.footerButton);
            guest20PackButton.setText(R.string.buy_guest_20_pack);
            guest20PackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    paymentActivity.buyGuest20Key();
                }
            });

            guest20PackImage = (ImageView) guest20PackLayout.findViewById(R.id.packImage);
            guest20PackImage.setImageDrawable(getResources().getDrawable(R.drawable.guest_pack_ico));

            guest20PackLine = guest20PackLayout.findViewById(R.id.packLine);

            guest20PackPrice = (FontTextView) guest20PackLayout.findViewById(R.id.packPriceText);

            guest20PackPriceDesc = (FontTextView) guest20PackLayout.findViewById(R.id.packPriceDescText);

            // Same condition as the unlimited guest pack, applied after the twenty-phone views are
            // bound.
            if (!isFeatureGuestPackEnabled) {
                disableGuest20Pack();
            }
        }

    }
}
