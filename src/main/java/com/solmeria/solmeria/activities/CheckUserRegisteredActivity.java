/*
 * Registration gate. With no stored account it shows RegisterFragment, passing along whether the
 * flow came from an instant key or a QR code. With an account it shows the operative-code input
 * fragment. Both go into emptyLayout. When the email operative-code request returns, it broadcasts
 * OPCODE_SENT whether the result was OK or cancelled. Back with no fragments left finishes the
 * activity and starts the tutorial. Map touch events are relayed to an optional drag listener.
 */
package com.solmeria.solmeria.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.fragments.InputOperativeCodeFragment;
import com.solmeria.solmeria.fragments.RegisterFragment;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.SCKMapFrameLayout;

public class CheckUserRegisteredActivity extends BaseRegisterActivity implements
        SCKMapFrameLayout.UpdateMapAfterUserInteraction {

    public static final String REGISTRATION_PRESENTED_FROM_INSTANT_KEY = "presentedFromInstantKey";
    public static final String REGISTRATION_PRESENTED_FROM_QRCODE_KEY = "presentedFromQrCodeKey";
    private static final String logTag = CheckUserRegisteredActivity.class.getSimpleName();
    /**
     * Optional; touchDown and touchUp forward to it only when it is set.
     */
    public InstallerActivity.OnMapDragListener mapDragListener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        LogHelperApp.d(logTag, "*** onActivityResult, request code: " + requestCode + ", result code: " + resultCode);

        // Result codes other than OK and CANCELED are ignored without logging.
        switch (resultCode) {
            case RESULT_OK: {

                if (requestCode == RequestCode.EmailOperativeCodeSent.ordinal()) {
                    Intent opCodeSentIntent = new Intent("OPCODE_SENT");
                    sendBroadcast(opCodeSentIntent);
                } else {
                    LogHelperApp.d(logTag, "CheckUserRegisteredActivity OK result for " + requestCode);
                }

                break;
            }

            case RESULT_CANCELED: {

                if (requestCode == RequestCode.EmailOperativeCodeSent.ordinal()) {
                    Intent opCodeSentIntent = new Intent("OPCODE_SENT");
                    sendBroadcast(opCodeSentIntent);
                } else {
                    LogHelperApp.d(logTag, "CheckUserRegisteredActivity CANCEL result for " + requestCode);
                }

                break;
            }


        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_empty);

        // Both flags default to false when the extra is absent.
        boolean presentedFromInstantKey = getIntent().getBooleanExtra(REGISTRATION_PRESENTED_FROM_INSTANT_KEY, false);
        boolean presentedFromQrCodeKey = getIntent().getBooleanExtra(REGISTRATION_PRESENTED_FROM_QRCODE_KEY, false);

        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();

        // Both branches use R.id.emptyLayout, the same container getFrameToReplace returns for
        // this activity.
        if (!SCKFacade.getInstance().hasAccount()) {

            //Create user if needed
            RegisterFragment fragment = new RegisterFragment();
            fragment.setPresentedFromInstantKey(presentedFromInstantKey);
            fragment.setPresentedFromQrCode(presentedFromQrCodeKey);
            fTransaction.replace(R.id.emptyLayout, fragment);
            fTransaction.commit();

        } else {

            InputOperativeCodeFragment.presentInputOperativeCodeFragment(this, null, R.id.emptyLayout, false, false, false, false, false, false);
            
        }


    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A repeat count of 0 handles only the first press, so a held back key does not trigger
        // this several times.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            countFragments();

            // After countFragments runs, zero means nothing is left to pop, so the screen is
            // closed and the tutorial is opened instead of simply going back.
            if (fragmentsCount == 0) {

                finish();
                applicationController.startTutorial(this);

            } else {

                super.onBackPressed();
            }

            // Consumes the key so the default back handling does not run a second time.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void touchDown() {

        if (mapDragListener != null)
            mapDragListener.mapTouched();
    }

    @Override
    public void touchUp() {

        if (mapDragListener != null)
            mapDragListener.mapReleased();
    }
}
