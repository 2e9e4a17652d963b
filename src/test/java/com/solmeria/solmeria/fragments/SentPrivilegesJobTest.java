package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.activities.OverPanelActivity;
import com.solmeria.solmeria.activities.PaymentJobTest;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.fragments.privileges.CreateNewUserFragment;
import com.solmeria.solmeria.fragments.privileges.PrivilegeDetailFragment;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.CaldroidFragment;
import com.solmeria.stubs.lock.StandInLock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TimeZone;

/**
 * J11: the admin of Front door sends a key to guest@example.com from the lock detail's user list, once for an address,
 * with a guest pack; without one the app sends the admin to the store. A guest key of Back gate with its keypad gets a
 * PIN of the lock's pool, shown whole in the alert and the invitation.
 */
@RunWith(RobolectricTestRunner.class)
public class SentPrivilegesJobTest {

    private static final TimeZone PHONE_ZONE = TimeZone.getDefault();

    @After
    public void restoreTheTimeZone() {
        TimeZone.setDefault(PHONE_ZONE);
    }

    @Test
    public void adminSendsAGuestKeyFromTheLockDetail() {
        MainActivity main = KeysFlow.start("demo@example.com", "Demo1234");
        redeemGuestPack("4CE2F10A1B2C"); // a second pack, for the second guest below
        ShadowActivity.IntentForResult mail = sendGuestKey(main, true);
        JsonArray sent = KeysFlow.backendGet("/privileges/sent").getAsJsonArray("list");
        assertEquals(1, sent.size());
        JsonObject key = sent.get(0).getAsJsonObject();
        assertEquals("guest@example.com", key.get("user_email").getAsString());
        assertEquals("guest", key.get("group_tag").getAsString());
        JsonObject days = key.getAsJsonObject("time_constraints").getAsJsonArray("periods").get(0).getAsJsonObject();
        assertEquals(24 * 3600, days.get("to_date").getAsLong() - days.get("from_date").getAsLong());

        // back from the mail app: the invitation is confirmed, and its alert leads back to the list
        SolmeriaDialog alert = mailSent(main, mail);
        assertEquals(main.getString(R.string.alert_check_invite_success), alert.messageView.getText().toString());
        alert.ok.performClick();
        AppFlow.waitUntil("the user list", () -> main.getCurrFragment() instanceof SentPrivilegesFragment);
        AppFlow.settle(500);
        SentPrivilegesFragment list = (SentPrivilegesFragment) main.getCurrFragment();
        assertEquals(1, list.privileges.size());
        assertNotNull(find(list.getView().findViewById(R.id.contactsSwipeListView), TextView.class, "Guest User"));

        // a second key for the same address is refused before it reaches the backend
        main.findViewById(R.id.option_ImageView).performClick();
        choose(main, main.getString(R.string.op_create_user));
        AppFlow.settle(500);
        createUser(main);
        assertEquals(main.getString(R.string.already_invited_message_error, "guest@example.com", "Front door - Main entrance"),
                ((SolmeriaDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString());
        assertTrue(main.getCurrFragment() instanceof CreateNewUserFragment);
        assertEquals(1, KeysFlow.backendGet("/privileges/sent").getAsJsonArray("list").size());

        // st@example.com, though within guest@example.com, is another guest's address: the key is sent
        field(main.getCurrFragment().getView().findViewById(R.id.newUserEmail)).setText("st@example.com");
        main.getCurrFragment().getView().findViewById(R.id.newUserCreateButton).performClick();
        AppFlow.settle(300);
        assertEquals("st@example.com not refused as already invited", main.getString(R.string.already_invited_message_error, "guest@example.com", "Front door - Main entrance"),
                ((SolmeriaDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString());
        choose(main, main.getString(R.string.btn_as_guest));
        AppFlow.settle(500);
        confirmAndMail(main);
        sent = KeysFlow.backendGet("/privileges/sent").getAsJsonArray("list");
        assertEquals(2, sent.size());
        assertEquals("st@example.com", sent.get(1).getAsJsonObject().get("user_email").getAsString());
    }

    @Test
    public void withoutAGuestPackTheAdminIsSentToTheStore() {
        MainActivity main = KeysFlow.start("demo@example.com", "Demo1234");
        inviteAsGuest(main);

        assertTrue(main.getCurrFragment() instanceof CreateNewUserFragment);
        assertNotNull(find(main.getCurrFragment().getView().findViewById(R.id.gotoStorePanel), TextView.class,
                main.getString(R.string.btn_goto_store).toUpperCase()));
        assertEquals(0, KeysFlow.backendGet("/privileges/sent").getAsJsonArray("list").size());
    }

    @Test
    public void aGuestKeyWithTheKeypadHoldsAPinOfTheLocksPoolShownWhole() {
        StandInLock lock = new StandInLock(RuntimeEnvironment.getApplication(), PinSyncJobTest.BACK_GATE, PinSyncJobTest.SECRET);
        MainActivity main = PinSyncJobTest.backGateWithAPinToSync(lock); // its pool holds the five-digit PIN 43210
        redeemGuestPack(PinSyncJobTest.BACK_GATE);
        main.findViewById(R.id.lockInfoGuestSection).performClick();
        AppFlow.settle(500);
        createGuest(main);
        main.findViewById(R.id.keyboardPermissionSettings).findViewById(R.id.pinPukSettingsSwitch).performClick();
        AppFlow.settle(300);
        ShadowActivity.IntentForResult mail = confirmAndMail(main);
        Intent invitation = mail.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(invitation.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("43210A"));

        assertTrue(mailSent(main, mail).messageView.getText().toString().contains(main.getString(R.string.pin_code_is) + " 43210A"));
        // the key holds the pool's PIN
        JsonObject key = KeysFlow.backendGet("/privileges/sent").getAsJsonArray("list").get(0).getAsJsonObject();
        JsonObject pin = KeysFlow.backendGet("/peripherals/" + PinSyncJobTest.BACK_GATE + "/pin_codes").getAsJsonArray("list")
                .get(0).getAsJsonObject();
        assertEquals(key.get("id").getAsString(), pin.get("privilege_id").getAsString());
    }

    @Test
    public void afterAnOpeningTheKeyNamesItsInvitationLanguageInThePhonesLanguage() throws ReflectiveOperationException {
        // a fresh central manager, the lock reached at its address without a scan (see AccessLogJobTest)
        Field client = PPLCentralManager.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
        SettingsUtilities.getInstance().getAppSettings().setUseProximity(false);
        SettingsUtilities.getInstance().writeAppSettingsPrefs();
        StandInLock lock = new StandInLock(RuntimeEnvironment.getApplication(), "4CE2F10A1B2C", "00112233445566778899AABBCCDDEEFF");
        lock.install();
        MainActivity main = KeysFlow.start("demo@example.com", "Demo1234");
        AccessLogJobTest.opensFromTheList(main, lock);
        SettingsUtilities.getInstance().getAppSettings().setUseProximity(true);
        SettingsUtilities.getInstance().writeAppSettingsPrefs();

        redeemGuestPack("4CE2F10A1B2C");
        inviteAsGuest(main);
        // the opening's access log formats its time in Italian; the phone's language stays
        assertEquals("English", ((TextView) main.findViewById(R.id.invitationLanguageText)).getText().toString());
    }

    @Test
    public void aTouchAfterACancelledTwoFingerDragMovesTheNearerHour() {
        MainActivity main = KeysFlow.start("demo@example.com", "Demo1234");
        redeemGuestPack("4CE2F10A1B2C");
        inviteAsGuest(main);
        // the calendar day by day, not in check-in and check-out periods; today picked
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        ((CompoundButton) main.findViewById(R.id.userSettingCalendar).findViewById(R.id.settingsSwitch)).setChecked(true);
        AppFlow.settle(500);
        CalendarFragment days = (CalendarFragment) main.getSupportFragmentManager().findFragmentById(R.id.calendarFrame);
        days.getView().findViewById(R.id.checkinCheckoutSection).findViewById(R.id.settingsSwitch).performClick();
        AppFlow.settle(500);
        CaldroidFragment calendar = days.caldroidFragment;
        GridView month = calendar.getFragments().get(calendar.getDateViewPager().getCurrentItem() % CaldroidFragment.NUMBER_OF_PAGES).getGridView();
        int today = ((CaldroidGridAdapter) month.getAdapter()).getDatetimeList().indexOf(DateTime.today(TimeZone.getDefault()).getStartOfDay());
        month.performItemClick(month.getChildAt(today), today, 0);
        AppFlow.settle(500);
        ViewGroup bars = main.findViewById(R.id.barLayout);
        View bar = bars.getChildAt(bars.getChildCount() - 1);
        float end = bar.getWidth() - 1, y = bar.getHeight() / 2f;
        // a finger at the bar's right end, a second at its left end; the system cancels the drag
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, end, y, 0));
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = end;
        at[0].y = at[1].y = y;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_CANCEL, end, y, 0));
        // a tap at a quarter of the bar moves the start hour, the nearer one, to 06:00
        bar.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, bar.getWidth() / 4f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(1000, 1050, MotionEvent.ACTION_UP, bar.getWidth() / 4f, y, 0));
        AppFlow.settle(300);
        assertEquals("06:00", ((TextView) main.findViewById(R.id.startTextView)).getText().toString());
    }

    /**
     * Front door's admin, on the main screen, sends a guest key to Guest User, guest@example.com, from the lock
     * detail's user list, with a guest pack, for two days when asked; returns the invitation mail, started for a result.
     */
    static ShadowActivity.IntentForResult sendGuestKey(MainActivity main, boolean twoDays) {
        redeemGuestPack("4CE2F10A1B2C");
        inviteAsGuest(main);
        assertTrue(main.getCurrFragment() instanceof PrivilegeDetailFragment);
        if (twoDays) {
            pickTwoDays(main);
        }
        return confirmAndMail(main);
    }

    /** Confirms the key on its screen; returns the invitation mail, started for a result. */
    private static ShadowActivity.IntentForResult confirmAndMail(MainActivity main) {
        main.findViewById(R.id.confirmButton).performClick();
        ShadowActivity.IntentForResult[] mail = new ShadowActivity.IntentForResult[1];
        AppFlow.waitUntil("the invitation mail", () -> (mail[0] = started(main, Intent.ACTION_CHOOSER)) != null);
        return mail[0];
    }

    /** Back from the mail app, the mail sent: the alert that the app then shows. */
    private static SolmeriaDialog mailSent(MainActivity main, ShadowActivity.IntentForResult mail) {
        shadowOf(main).receiveResult(mail.intent, Activity.RESULT_OK, new Intent());
        AppFlow.waitUntil("the invitation alert", () -> ShadowDialog.getLatestDialog() instanceof SolmeriaDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (SolmeriaDialog) ShadowDialog.getLatestDialog();
    }

    /** Turns the key's calendar on and taps two days in it, today and the next, the phone in the lock's time zone (no warning). */
    private static void pickTwoDays(MainActivity main) {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        ((CompoundButton) main.findViewById(R.id.userSettingCalendar).findViewById(R.id.settingsSwitch)).setChecked(true);
        AppFlow.settle(500);
        CaldroidFragment calendar = ((CalendarFragment) main.getSupportFragmentManager().findFragmentById(R.id.calendarFrame)).caldroidFragment;
        GridView month = calendar.getFragments().get(calendar.getDateViewPager().getCurrentItem() % CaldroidFragment.NUMBER_OF_PAGES).getGridView();
        List<DateTime> shown = ((CaldroidGridAdapter) month.getAdapter()).getDatetimeList();
        DateTime today = DateTime.today(TimeZone.getDefault()).getStartOfDay();
        // tomorrow, or yesterday when the month's last row ends today
        for (DateTime day : new DateTime[]{today, shown.contains(today.plusDays(1)) ? today.plusDays(1) : today.minusDays(1)}) {
            month.performItemClick(month.getChildAt(shown.indexOf(day)), shown.indexOf(day), 0);
            AppFlow.settle(500);
        }
    }

    /** Front door's user list; an empty list offers the invite panel at once: "create user", Guest User as a guest. */
    private static void inviteAsGuest(MainActivity main) {
        openUserList(main);
        createGuest(main);
    }

    /** From the lock's user list: "create user", Guest User as a guest. */
    private static void createGuest(MainActivity main) {
        choose(main, main.getString(R.string.op_create_user));
        AppFlow.settle(500);
        createUser(main);
        choose(main, main.getString(R.string.btn_as_guest));
        AppFlow.settle(500);
    }

    /** Front door's lock detail, then its user list. */
    private static void openUserList(MainActivity main) {
        ((LockListFragment) main.getCurrFragment()).selectItemAtIndex(1);
        AppFlow.waitUntil("the lock detail", () -> main.getCurrFragment() instanceof LockDetailFragment);
        AppFlow.settle(500);
        main.findViewById(R.id.lockInfoGuestSection).performClick();
        AppFlow.settle(500);
        assertTrue(main.getCurrFragment() instanceof SentPrivilegesFragment);
    }

    /** A guest pack for the lock from a prepaid coupon, as the store's coupon page redeems it; the locks are loaded again. */
    private static void redeemGuestPack(String btcode) {
        PaymentJobTest.prepaidCoupon("GUESTPK1");
        final Boolean[] redeemed = new Boolean[1];
        SCKFacade.getInstance().purchasesPrepaidCouponCallback(btcode, SCKFacade.getInstance().getUser().id, "GUESTPK1",
                (ok, response) -> redeemed[0] = ok);
        AppFlow.waitUntil("the coupon", () -> redeemed[0] != null);
        assertTrue(redeemed[0]);
        LockGroupsJobTest.loadLocks();
    }

    /** Fills the create-user form for Guest User, guest@example.com, and presses create. */
    private static void createUser(MainActivity main) {
        View form = main.getCurrFragment().getView();
        field(form.findViewById(R.id.createUserHeader).findViewById(R.id.nameTextView)).setText("Guest");
        field(form.findViewById(R.id.createUserHeader).findViewById(R.id.surnameTextView)).setText("User");
        field(form.findViewById(R.id.newUserEmail)).setText("guest@example.com");
        form.findViewById(R.id.newUserCreateButton).performClick();
        AppFlow.settle(300);
    }

    private static EditText field(View cell) {
        return cell.findViewById(R.id.editFieldText);
    }

    /** Presses the button of the over panel that the main screen started, and hands its answer back. */
    static void choose(MainActivity main, String title) {
        ShadowActivity.IntentForResult started = started(main, null);
        assertNotNull(started);
        OverPanelActivity panel = Robolectric.buildActivity(OverPanelActivity.class, started.intent).setup().get();
        Button button = find(panel.findViewById(android.R.id.content), Button.class, title.toUpperCase(), title);
        assertNotNull(title, button);
        button.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(panel).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(panel).getResultIntent());
    }

    /** The next activity started for a result with the action, or of the over panel when null. */
    private static ShadowActivity.IntentForResult started(MainActivity main, String action) {
        for (ShadowActivity.IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (action == null ? next.intent.getComponent() != null
                    && OverPanelActivity.class.getName().equals(next.intent.getComponent().getClassName())
                    : action.equals(next.intent.getAction())) {
                return next;
            }
        }
        return null;
    }

    /** The first shown view of the type, under v, whose text is one of the texts. */
    static <T extends TextView> T find(View v, Class<T> type, String... texts) {
        if (type.isInstance(v) && v.isShown()) {
            for (String text : texts) {
                if (text.contentEquals(((TextView) v).getText())) {
                    return type.cast(v);
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, texts);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
