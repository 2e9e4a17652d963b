package com.solmeria.solmeria.utilities.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.stubs.server.BackendServer;
import com.solmeria.stubs.start.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

/** J30: push messages, driven into the app's own services as the push service delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    private Context app;

    @Before
    public void logIn() {
        app = RuntimeEnvironment.getApplication();
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        // MainActivity is started so that the added-device push finds the app in the foreground.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppFlow.settle(300);
    }

    @Test
    public void theDeviceTokenReachesTheBackend() {
        // The token is read before the refresh so that the test can search for that exact value.
        String token = FirebaseInstanceId.getInstance().getToken();
        // The refresh action runs the token service, which sends the token to the backend.
        Robolectric.buildService(FCMFirebaseInstanceIDService.class, new Intent(FirebaseInstanceId.ACTION_TOKEN_REFRESH))
                .create().startCommand(0, 1);
        AppFlow.waitUntil("the token in the backend's devices", () -> backendDevices().toString().contains(token));
    }

    /** A push of the given action for the logged-in user, with its text, as Firebase hands it to the service. */
    private static void receive(String action, String text) {
        // The payload holds only the action and the logged-in user's id.
        String model = "{\"action\":\"" + action + "\",\"user_id\":\"" + SCKFacade.getInstance().getUser().id + "\"}";
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("data", model).putExtra("message", text);
        // The service is created and started with the message, as the push service would start it.
        Robolectric.buildService(FCMListenerService.class, message).create().startCommand(0, 1);
    }

    /** The backend stand-in's devices (its state, read as the server holds it). */
    private static Object backendDevices() throws Exception {
        Field devices = BackendServer.class.getDeclaredField("devices");
        devices.setAccessible(true);
        synchronized (HostApplication.backend) {
            return devices.get(HostApplication.backend).toString();
        }
    }

    @Test
    public void aMessageForTheUserBuildsTheNotification() {
        receive("updated_peripherals", "You received a key for Front door");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification is expected, so a duplicate post would fail the test.
        assertEquals(1, shown.size());
        assertEquals("You received a key for Front door", shadowOf(shown.get(0)).getContentText().toString());
        // The title comes from the app's resource, while the text comes from the push.
        assertEquals(app.getString(R.string.notification_title), shadowOf(shown.get(0)).getContentTitle().toString());
    }

    @Test
    public void aNewDeviceWhileTheAppIsOpenAsksToOpenTheProfile() {
        receive("added_device", "A new device was added to your account");
        // The dialog must be showing and must carry the push's text as its message.
        AppFlow.waitUntil("the alert in the app", () -> ShadowDialog.getLatestDialog() instanceof SolmeriaDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && "A new device was added to your account".equals(((SolmeriaDialog) ShadowDialog.getLatestDialog()).getMessage()));
        // The dialog's ok button is labelled with the profile menu's string.
        assertEquals(app.getString(R.string.menu_profile), ((SolmeriaDialog) ShadowDialog.getLatestDialog()).ok.getText().toString());
    }
}
