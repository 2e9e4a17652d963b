/*
 * Logs demo in, adds a second address that is not yet verified through the facade, opens the
 * profile and taps that address's row, then answers the over panel started for it. The panel is a
 * separate activity: it is built from the intent the main screen started, its edit button finishes
 * it, and its result is handed back to the main screen as the system would. The test then types a
 * new address on the edit screen and checks which addresses the backend keeps for the user.
 */
package com.solmeria.solmeria.fragments;

import static com.solmeria.solmeria.fragments.AccountScreens.shown;
import static com.solmeria.solmeria.fragments.AccountScreens.type;
import static com.solmeria.solmeria.fragments.AccountScreens.waitForAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.activities.OverPanelActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.ResponseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J5 (and J30's over panel): an address not yet verified is replaced from the profile. */
@RunWith(RobolectricTestRunner.class)
public class EditEmailJobTest {

    @Before
    public void setUp() {
        // Runs before each test, so the test starts from the app that AccountScreens sets up for
        // it.
        AccountScreens.thisTestsApp();
    }

    @Test
    public void anUnverifiedAddressIsReplacedByTheNewOne() {
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        // the user has added a second address, not yet verified
        final Boolean[] added = new Boolean[1];
        // The one-element array lets the callback report back; null means no answer yet, which is
        // what the wait below polls for.
        SCKFacade.getInstance().addUserEmailCallback("old@example.com", new ResponseCallback<ResponseObject>() {
            @Override
            public void requestCallback(boolean success, ResponseObject response) {
                added[0] = success;
            }
        });
        AppFlow.waitUntil("the added address", () -> added[0] != null);
        assertTrue(added[0]);

        MainActivity main = AccountScreens.mainWithMenuItem("profile");
        ListView emails = main.findViewById(R.id.emailsListView);
        // The wait needs the profile shown, its adapter set and two rows: demo's own address and
        // the one just added.
        AppFlow.waitUntil("both addresses", () -> shown(main, R.id.content_frame) instanceof ProfileFragment
                && emails.getAdapter() != null && emails.getAdapter().getCount() == 2);
        // Position 1 is the second row, which the test takes to be the added address.
        emails.performItemClick(null, 1, 1);

        // the profile asks what to do with the address in the over panel
        ShadowActivity shadow = shadowOf(main);
        // Started activities are queued in order, so the loop drops any other start until it
        // reaches the over panel, or null when the queue runs out.
        Intent asked = shadow.getNextStartedActivity();
        while (asked != null && !OverPanelActivity.class.getName().equals(asked.getComponent().getClassName())) {
            asked = shadow.getNextStartedActivity();
        }
        assertTrue("the over panel is started", asked != null);
        // Building the panel from the started intent gives it the same extras, which choose its
        // buttons.
        OverPanelActivity panel = Robolectric.buildActivity(OverPanelActivity.class, asked).setup().get();
        ViewGroup buttons = panel.findViewById(R.id.buttonsContainer);
        assertEquals(main.getString(R.string.cancel).toUpperCase(), ((TextView) panel.findViewById(R.id.cancelButton)).getText().toString());
        // The panel's buttons are found by their tag, 0 for edit and 1 for validate, with
        // upper-cased labels.
        View edit = buttons.findViewWithTag(0);
        assertEquals(main.getString(R.string.edit_email).toUpperCase(), ((TextView) edit).getText().toString());
        assertEquals(main.getString(R.string.title_validate_email).toUpperCase(), ((TextView) buttons.findViewWithTag(1)).getText().toString());
        edit.performClick();
        assertTrue(panel.isFinishing());
        // Without handing the panel's result code and intent back, the main screen would never
        // open the edit screen.
        shadow.receiveResult(asked, shadowOf(panel).getResultCode(), shadowOf(panel).getResultIntent());

        AppFlow.waitUntil("the edit screen", () -> shown(main, R.id.content_frame) instanceof EditEmailFragment);
        EditEmailFragment editing = (EditEmailFragment) shown(main, R.id.content_frame);
        // Only the end of the text is checked, so any label before the address does not matter.
        assertTrue(((TextView) editing.getView().findViewById(R.id.currentEmail)).getText().toString().endsWith("old@example.com"));
        type(editing, R.id.editEmail, "new@example.com");
        editing.getView().findViewById(R.id.updateMailBtn).performClick();
        waitForAlert(main.getString(R.string.alert_profile_success));

        // The emails array is read as JSON text, so the quoted checks match whole addresses only.
        String kept = KeysFlow.backendGet("/users/0").get("emails").toString();
        assertTrue(kept, kept.contains("\"demo@example.com\"") && kept.contains("\"new@example.com\""));
        assertTrue(kept, !kept.contains("old@example.com"));
    }
}
