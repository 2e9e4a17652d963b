package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.stubs.lock.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * J13's error path of the PIN sync: a lock that keeps another PUK refuses the phone's; the phone
 * forgets it, writes no PIN, and the next tap on the sync asks for the PUK again.
 */
@RunWith(RobolectricTestRunner.class)
public class PinSyncWrongPukTest {

    @Test
    public void aPukTheLockRefusesIsForgotten() {
        StandInLock lock = new StandInLock(RuntimeEnvironment.getApplication(), PinSyncJobTest.BACK_GATE, PinSyncJobTest.SECRET);
        lock.puk = "1357"; // given to the lock from another phone
        MainActivity main = PinSyncJobTest.backGateWithAPinToSync(lock);
        View sync = main.findViewById(R.id.lockDetailPinSyncComponent);

        sync.performClick();
        AppFlow.waitUntil("the refused PUK forgotten", () -> !PinManager.getInstance().hasPUKForBtcode(PinSyncJobTest.BACK_GATE));
        AppFlow.settle(1000);
        assertTrue(lock.pins.isEmpty());
        assertEquals("1357", lock.puk);

        sync.performClick();
        SolmeriaDialog ask = (SolmeriaDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(main.getString(R.string.puk_code_not_valid_reinsert_question), ask.messageView.getText().toString());
    }
}
