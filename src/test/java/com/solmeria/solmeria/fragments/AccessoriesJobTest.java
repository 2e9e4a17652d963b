/*
 * Opens the accessories of Front door as the lock detail does and checks the empty list from the
 * backend and the way to pair one. It logs in and opens the main screen through
 * LockGroupsJobTest's helpers, with proximity on, then starts AccessoriesActivity with the lock's
 * btcode as its extra. Once the empty text shows, the plus button must put the accessory
 * categories into the pairing container.
 */
package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.AccessoriesActivity;
import com.solmeria.solmeria.fragments.accessories.AccessoryCategoriesFragment;
import com.solmeria.solmeria.utilities.SettingsUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * J16: the accessories of Front door, as the lock detail opens them: the backend's list (none yet)
 * and, with proximity on, the plus button leads to the accessory categories to pair one.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessoriesJobTest {

    @Test
    public void accessoriesOfALockFromTheBackend() {
        LockGroupsJobTest.logIn();
        // Proximity is set before the main screen opens, so the screens that follow read it on.
        SettingsUtilities.getInstance().getAppSettings().setUseProximity(true);
        LockGroupsJobTest.openMain();
        // EXTRA_BTCODE picks the lock whose accessories the screen asks the backend for.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AccessoriesActivity.class)
                .putExtra("EXTRA_BTCODE", "4CE2F10A1B2C");
        AccessoriesActivity accessories = Robolectric.buildActivity(AccessoriesActivity.class, open).setup().get();
        TextView empty = accessories.findViewById(R.id.noAccessoryText);
        // The empty text becomes visible once the backend's answer arrives with no accessories.
        AppFlow.waitUntil("the backend's accessories", () -> empty.getVisibility() == View.VISIBLE);
        // The extra wait lets any error alert from the answer appear before the check that none
        // did.
        AppFlow.settle(500);
        assertEquals(accessories.getString(R.string.add_first_accessory), empty.getText().toString());
        assertNull("no error alert", ShadowDialog.getLatestDialog());

        accessories.findViewById(R.id.option_ImageView).performClick();
        AppFlow.settle(500);
        // The plus button's result shows in the pairingLayout container, which must hold the
        // categories fragment.
        Fragment shown = accessories.getSupportFragmentManager().findFragmentById(R.id.pairingLayout);
        assertTrue(shown instanceof AccessoryCategoriesFragment);
    }
}
