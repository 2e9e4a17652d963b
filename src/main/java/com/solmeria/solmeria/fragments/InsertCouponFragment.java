/*
 * Lets the user type a 12-digit prepaid coupon as three 4-character fields and redeem it for the
 * current peripheral. The code controller's listener keeps code and the confirm button's enabled
 * state in step. Confirm calls submitCoupon, which sends the coupon with the peripheral's btcode
 * and the user id. On success it reloads the peripheral, refreshes the host PaymentActivity's
 * package tiles and shows a success alert that closes this screen.
 */
package com.solmeria.solmeria.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.PaymentActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.NumericCodeController;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PurchaseResponse;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class InsertCouponFragment extends ActionbarFragment {

    private static final String TAG = InsertCouponFragment.class.getSimpleName();

    private View rootView;
    private FontButton confirmButton;

    private NumericCodeController codeController;
    private String code;
    /**
     * Shown while the coupon is being verified and dismissed as soon as a reply arrives, whatever
     * it says.
     */
    private ProgressDialog progressDialog;

    private void setupCodeController() {
        NumericCodeController.CodeChangeListener codeChangeListener = new NumericCodeController.CodeChangeListener() {
            @Override
            public void gotCode(String code) {
                InsertCouponFragment.this.code = code;
                updateConfirmButton();
            }

            @Override
            public void deletePressedOnFirstPart() {

            }

            @Override
            public void gotFocus() {

            }

            @Override
            public void invalidCode() {
                InsertCouponFragment.this.code = "";
                updateConfirmButton();
            }
        };

        // Three fields of four characters each, so a complete code has 12 digits; the keyboard is
        // not raised on load.
        codeController = new NumericCodeController(activity, rootView.findViewById(R.id.twelveDigitCodeMainLayout), 3, false, null);
        codeController.setMaxChars(4);
        codeController.setNumFields(3);
        codeController.addListener(codeChangeListener);
        codeController.setToggleKeyboardOnLoad(false);
        codeController.setToggleKeyboardAfterEdit(true);
        codeController.init(activity);
        updateConfirmButton();
    }

    /**
     * The button is both restyled and made unclickable while the code is incomplete, so a tap only
     * reaches submitCoupon once the controller reports a valid code.
     */
    private void updateConfirmButton() {
        boolean codeIsValid = codeController.isValidCode();

        CommonUtilities.changeButtonStatus(getResources(), confirmButton, true, codeIsValid, false, null);
        confirmButton.setClickable(codeIsValid);
    }

    public InsertCouponFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_coupon, container, false);

        // Swipe hint gestures on the code area are active only when the show-hint setting is on.
        gestureListenerEnabled = SettingsUtilities.getInstance().getAppSettings().isShowHint();
        ((LinearLayout) rootView.findViewById(R.id.twelveDigitCodeMainLayout)).setOnTouchListener(tooltipSwipeGestureListener);

        confirmButton = (FontButton) rootView.findViewById(R.id.use12DigitCodeButton);
        confirmButton.setText(R.string.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitCoupon();
            }
        });

        setupCodeController();

        return rootView;
    }

    private void submitCoupon() {
        if (code != null && code.length() != 0) {
            progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.alert_verifying_message));
            progressDialog.show();

            // The reply arrives through requestCallback, which casts the result to
            // PurchaseResponse. After a verified coupon the peripheral is fetched again, and
            // uiPeripheral is replaced only if that load succeeds. The tiles refresh and the
            // success alert appears either way, and dismissing the alert pops this fragment.
            F.purchasesPrepaidCouponCallback(uiPeripheral.btcode, F.getUser().id, code, new ResponseCallback() {
                public void onCouponVerified(boolean verified, PurchaseResponse response) {
                    AlertUtils.dismissDialog(progressDialog);

                    if (verified) {
                        F.getPeripheralCallback(uiPeripheral.btcode, new ResponseCallback() {
                            public void onPeripheralLoaded(boolean success, Peripheral p) {
                                if (success) {
                                    uiPeripheral = p;
                                }
                                ((PaymentActivity) activity).updatePackagesTiles("");

                                AlertUtils.sendAlert(getString(R.string.prepaid_coupon), getString(R.string.title_store_success_coupon), activity, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        popBack();
                                    }
                                });
                            }

                            @Override
                            public void requestCallback(boolean success, Object result) {
                                onPeripheralLoaded(success, (Peripheral) result);
                            }
                        });
                    } else {
                        AlertUtils.sendAlert(getString(R.string.alert_generic_error_title), getString(R.string.alert_prepaid_coupon_invalid), activity, null);
                    }
                }

                @Override
                public void requestCallback(boolean success, Object result) {
                    onCouponVerified(success, (PurchaseResponse) result);
                }
            });
        } else {
            // Reached when code is null or empty, for example before any code was entered or after
            // invalidCode cleared it.
            AlertUtils.sendAlert(getString(R.string.alert_warning_title), getString(R.string.alert_verify_failure_code), activity, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, with a back arrow and no right icon.
        setActionbar(getString(R.string.title_store), R.drawable.left_arrow_black, -1, this);
    }

}
