package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.GApplication;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.models.MenuItem;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.stubs.start.HostApplication;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Test helper for the account jobs' tests (J3, J5, J6): form filling and the app's alerts. */
final class AccountScreens {

    private AccountScreens() {
    }

    /**
     * The app's singletons outlive a test in Robolectric's sandbox, while each test gets a new
     * application and backend: point the facade at this test's. Then the start's own device-token
     * request answers, before a test logs in.
     */
    static void thisTestsApp() {
        SCKFacade.getInstance().app = GApplication.getInstance();
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        AppFlow.settle(500);
    }

    /** MainActivity as the app starts it for the logged user, with the drawer item of that id opened. */
    static MainActivity mainWithMenuItem(String id) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppFlow.settle(300);
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (id.equals(((MenuItem) drawer.getAdapter().getItem(i)).id)) {
                drawer.performItemClick(null, i, i);
            }
        }
        AppFlow.settle(300);
        return main;
    }

    static Fragment shown(Activity activity, int frame) {
        return ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(frame);
    }

    /** Types into the value field of a labelled row (component with R.id.valueEditText). */
    static void type(Fragment f, int row, String text) {
        ((EditText) f.getView().findViewById(row).findViewById(R.id.valueEditText)).setText(text);
    }

    /** Types a code digit by digit into the code1EditText... fields under the container. */
    static void typeCode(Fragment f, int container, String code) {
        for (int i = 0; i < code.length(); i++) {
            int id = f.getResources().getIdentifier("code" + (i + 1) + "EditText", "id", f.getActivity().getPackageName());
            ((EditText) f.getView().findViewById(container).findViewById(id)).setText(code.substring(i, i + 1));
        }
        AppFlow.settle(300);
    }

    /** The message of the app's alert on screen, or null. */
    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof SolmeriaDialog && d.isShowing() ? ((SolmeriaDialog) d).getMessage() : null;
    }

    static void waitForAlert(String message) {
        AppFlow.waitUntil("the alert " + message, () -> message.equals(alert()));
    }

    static void tapAlertOk() {
        SolmeriaDialog d = (SolmeriaDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.ok.performClick();
        AppFlow.settle(300);
    }
}
