/*
 * Hosts the lock-activation screen. onCreate reads three optional intent extras, picks an entry
 * slide animation from two of them, and places an ActivateLockFragment built from the passed code
 * into the content frame. Leaving goes through finishActivity, which picks the exit animation from
 * the same kind of flags. A back press calls it only when fragmentsCount is zero. Activity results
 * are only logged.
 */
package com.solmeria.solmeria.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.fragments.ActivateLockFragment;
import com.solmeria.solmeria.utilities.LogHelperApp;

public class ActivateLockActivity extends BaseRegisterActivity {

    public static final String FROM_BACK_PRESS = "backPressed";
    public static final String BT_CODE_KEY = "btcode_key";
    public static final String KEY_FROM_MAIN = "fromMainActivity";

    private static final String LOG_TAG = ActivateLockActivity.class.getSimpleName();

    public boolean fromMain = false;
    private boolean startedFromOther = false;
    private boolean fromBackPress = false;

    /**
     * A true fromSlideIn always uses right-in/left-out. Otherwise left-in/right-out is applied
     * only when neither fromMain nor startedFromOther is set, and any other case keeps the default
     * transition. finish() runs in every case.
     */
    public void finishActivity(boolean fromSlideIn) {

        if (fromSlideIn) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            if (!fromMain) {
                if (!startedFromOther) {
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogHelperApp.d(LOG_TAG, "*** onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);

        // Results change no state here: OK and CANCELED are logged, and any other code is ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                LogHelperApp.d(LOG_TAG, "ActivateLockActivity OK result for " + requestCode);
                break;
            case Activity.RESULT_CANCELED:
                LogHelperApp.d(LOG_TAG, "ActivateLockActivity CANCEL result for " + requestCode);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super handles the back press first. The activity closes itself with the right-in
        // animation only once fragmentsCount is zero.
        if (fragmentsCount == 0) {
            this.finishActivity(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_code);

        if (getIntent().hasExtra(KEY_FROM_MAIN)) {
            this.fromMain = getIntent().getBooleanExtra(KEY_FROM_MAIN, false);
        }

        if (getIntent().hasExtra(FROM_BACK_PRESS)) {
            this.fromBackPress = getIntent().getBooleanExtra(FROM_BACK_PRESS, false);
        }

        // A missing extra leaves btCode as an empty string for the fragment.
        String btCode = "";
        if (getIntent().hasExtra(BT_CODE_KEY)) {
            btCode = getIntent().getStringExtra(BT_CODE_KEY);
        }

        // Mirrors finishActivity, with fromBackPress taking the place of fromSlideIn.
        if (this.fromBackPress) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            if (!this.fromMain) {
                if (!this.startedFromOther) {
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }
        }
        // The fragment class name serves as its tag.
        replaceFragment(R.id.content_lock_code_frame, ActivateLockFragment.newInstance(btCode), ActivateLockFragment.class.getName(), false, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
