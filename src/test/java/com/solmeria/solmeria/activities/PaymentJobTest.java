/*
 * Tests the store screen for the lock with btcode 4CE2F10A1B2C. The @Before method logs in,
 * refreshes the data until that lock is known and opens PaymentActivity for it, and the @After
 * method takes that activity through pause, stop and destroy. texts and alert read every text of
 * the dialog that is showing. redeem types a twelve-digit code into three four-digit fields and
 * waits for the coupon's answer. prepaidCoupon adds a prepaid coupon to the backend through
 * reflection, so a test can follow a coupon from unknown, to valid, to used.
 */
package com.solmeria.solmeria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.stubs.server.BackendServer;
import com.solmeria.stubs.start.HostApplication;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J27: the store screen for a lock, as the lock's detail screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobTest {

    /**
     * Twelve digits that redeem splits into 7319, 0452 and 6418.
     */
    private static final String COUPON = "731904526418";

    /**
     * Kept so that leaveStore can end the activity's lifecycle.
     */
    private ActivityController<PaymentActivity> controller;
    private PaymentActivity store;

    @Before
    public void openStore() {
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        Robolectric.buildActivity(MainActivity.class).setup();
        // the lock list's refresh, as a pull on it does
        GetDataManager.getInstance().getDataCallback(RuntimeEnvironment.getApplication(), false, null);
        AppFlow.waitUntil("the locks", () -> SCKFacade.getInstance().getPeripheralWithBtcode("4CE2F10A1B2C") != null);
        // EXTRA_BTCODE selects which lock the store sells for.
        controller = Robolectric.buildActivity(PaymentActivity.class,
                new Intent().putExtra("EXTRA_BTCODE", "4CE2F10A1B2C")).setup();
        store = controller.get();
        AppFlow.settle(300);
    }

    @After
    public void leaveStore() {
        // Destroying the activity keeps it from staying alive into the next test.
        controller.pause().stop().destroy();
    }

    /**
     * Works depth first: a view's own text comes before its children's texts, one per line, so a
     * dialog with title T and message M gives "T\nM\n".
     */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is missing or dismissed yields "", so later contains checks fail instead
        // of reading an old dialog.
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    private void redeem(String code) {
        // The three fields take code[0,4), code[4,8) and code[8,end); a code shorter than eight
        // characters throws at substring.
        View coupon = store.findViewById(R.id.twelveDigitCodeMainLayout);
        ((TextView) coupon.findViewById(R.id.code1EditText)).setText(code.substring(0, 4));
        ((TextView) coupon.findViewById(R.id.code2EditText)).setText(code.substring(4, 8));
        ((TextView) coupon.findViewById(R.id.code3EditText)).setText(code.substring(8));
        store.findViewById(R.id.use12DigitCodeButton).performClick();
        // A dialog left showing would satisfy this wait at once, which is why the tests dismiss
        // each alert before the next redeem.
        AppFlow.waitUntil("the coupon answer", () -> alert().contains(store.getString(R.string.prepaid_coupon))
                || alert().contains(store.getString(R.string.alert_prepaid_coupon_invalid)));
    }

    /**
     * A prepaid guest pack's coupon, as the store sells them outside the app: the backend makes and
     * sells none, so test code puts one among its coupons.
     */
    public static void prepaidCoupon(String code) {
        try {
            Method coupon = BackendServer.class.getDeclaredMethod("newCoupon", String.class, String.class, String.class,
                    JsonObject.class, String.class);
            coupon.setAccessible(true);
            // The backend's monitor is held while one of its coupons is made and marked _prepaid.
            synchronized (HostApplication.backend) {
                ((JsonObject) coupon.invoke(HostApplication.backend, code, "privilege", "guest", null, null)).addProperty("_prepaid", 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aKeyPackIsNeverPaidAndACouponWorksOnce() {
        View guestPack = store.findViewById(R.id.guestPack);
        assertEquals(View.VISIBLE, guestPack.getVisibility());
        View buy = guestPack.findViewById(R.id.footerButton);
        assertTrue(buy.isEnabled());
        buy.performClick();
        AppFlow.settle(200);
        // The store answers the purchase with an error, and nothing gets paid.
        assertTrue("the store answers unpaid", alert().contains("Error purchasing"));
        ShadowDialog.getLatestDialog().dismiss();
        redeem(COUPON);
        // The code is not among the backend's coupons yet, so it is refused.
        assertTrue("an unsold coupon is refused", alert().contains(store.getString(R.string.alert_prepaid_coupon_invalid)));
        ShadowDialog.getLatestDialog().dismiss();

        prepaidCoupon(COUPON);
        redeem(COUPON);
        assertTrue(alert().contains(store.getString(R.string.title_store_success_coupon)));
        ShadowDialog.getLatestDialog().dismiss();
        // The same code given a second time is refused once it has been used.
        redeem(COUPON);
        assertTrue("a used coupon is refused", alert().contains(store.getString(R.string.alert_prepaid_coupon_invalid)));
    }

    @Test
    public void anUnknownCouponIsRefusedAndAShortCodeCannotBeSent() {
        redeem("000011112222");
        assertTrue(alert().contains(store.getString(R.string.alert_prepaid_coupon_invalid)));
        ShadowDialog.getLatestDialog().dismiss();

        // The fields hold 4 + 4 + 2 = 10 digits, which is too short, so the send button must not
        // be clickable.
        View coupon = store.findViewById(R.id.twelveDigitCodeMainLayout);
        ((TextView) coupon.findViewById(R.id.code1EditText)).setText("7319");
        ((TextView) coupon.findViewById(R.id.code2EditText)).setText("0452");
        ((TextView) coupon.findViewById(R.id.code3EditText)).setText("64");
        assertFalse(store.findViewById(R.id.use12DigitCodeButton).isClickable());
    }
}
