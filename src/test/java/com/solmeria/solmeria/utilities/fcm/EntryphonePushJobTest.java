package com.solmeria.solmeria.utilities.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.controllers.IApplicationControllerListener;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.stubs.server.BackendServer;
import com.solmeria.stubs.start.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** J30: an entryphone request reaches the lock's admin as a notification, answered from its buttons or in the app. */
@RunWith(RobolectricTestRunner.class)
public class EntryphonePushJobTest {

    @Test
    public void theAdminAnswersFromTheNotificationOrTheApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        // the admin has given the guest a key that asks for the admin's confirmation
        String privilegeId = post("/privileges?btcode=4CE2F10A1B2C&user_email=guest@example.com&group_tag=guest&confirm_required=1").get("id").getAsString();
        // Fetches the data so that the app learns of the new privilege. The listener does nothing;
        // the wait below checks the result.
        GetDataManager.getInstance().getDataCallback(app, false, new IApplicationControllerListener() {
            @Override
            public void gotData(boolean started, boolean result, ResponseObject response) {
            }
        });
        AppFlow.waitUntil("the sent key", () -> SCKFacade.getInstance().getPrivilegeWithId(privilegeId) != null);
        // The screen-off broadcast is sent before any push. The matching screen-on is sent at the
        // end of the test.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppFlow.settle(100);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The content text equals the push's message extra.
        Notification shown = ring(privilegeId, manager);
        assertEquals("Guest User is at Front door", shadowOf(shown).getContentText().toString());
        // The first action is accept and the second is deny; the sends below depend on this order.
        assertEquals(app.getString(R.string.notification_accept), shown.actions[0].title.toString());
        assertEquals(app.getString(R.string.notification_deny), shown.actions[1].title.toString());
        shown.actions[0].actionIntent.send();
        AppFlow.waitUntil("the confirmation", () -> Integer.valueOf(1).equals(confirmed(privilegeId)));
        // Once answered, the notification with the privilege's id is gone.
        assertNull(shadowOf(manager).getNotification(Integer.parseInt(privilegeId)));

        // A fresh push is needed because the previous notification was removed.
        ring(privilegeId, manager).actions[1].actionIntent.send();
        AppFlow.waitUntil("the denial", () -> Integer.valueOf(-1).equals(confirmed(privilegeId)));
        assertNull(shadowOf(manager).getNotification(Integer.parseInt(privilegeId)));

        // a tap on the notification itself opens the app, which asks the admin
        Intent tapped = shadowOf(ring(privilegeId, manager).contentIntent).getSavedIntent();
        // The activity is started with the tap's saved intent, as a tap on the notification would
        // start it.
        Robolectric.buildActivity(MainActivity.class, tapped).setup();
        // The title is the resource string formatted with the guest's full name and the door's
        // name.
        String question = app.getString(R.string.alert_intercom_mode_request_title, "Guest User", "Front door");
        AppFlow.waitUntil("the admin's question", () -> ShadowDialog.getLatestDialog() instanceof SolmeriaDialog
                && question.equals(((SolmeriaDialog) ShadowDialog.getLatestDialog()).getTitle()));
        ((SolmeriaDialog) ShadowDialog.getLatestDialog()).ok.performClick();
        // The answer was -1 after the denial, so seeing 1 here proves the app's own answer
        // arrived.
        AppFlow.waitUntil("the confirmation from the app", () -> Integer.valueOf(1).equals(confirmed(privilegeId)));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    }

    /** The backend's push of the guest's request, delivered as PushJobTest delivers them; its notification. */
    private static Notification ring(String privilegeId, NotificationManager manager) {
        // The JSON payload is built by hand. It carries the logged-in user's id and the same
        // btcode, name and door as the key above.
        String model = "{\"action\":\"require_entryphone_confirm\",\"user_id\":\"" + SCKFacade.getInstance().getUser().id
                + "\",\"privilege_id\":\"" + privilegeId + "\",\"btcode\":\"4CE2F10A1B2C\",\"user_name\":\"Guest\","
                + "\"user_surname\":\"User\",\"peripheral_name\":\"Front door\"}";
        // This is the action and the extras that the messaging service reads from a delivered
        // message.
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("data", model).putExtra("message", "Guest User is at Front door");
        // The notification is read as soon as startCommand returns, so the test relies on it being
        // posted within that call.
        Robolectric.buildService(FCMListenerService.class, message).create().startCommand(0, 1);
        // The notification id is the privilege id parsed as an int, so a non-numeric id would
        // throw here.
        Notification shown = shadowOf(manager).getNotification(Integer.parseInt(privilegeId));
        assertTrue("the entryphone notification", shown != null);
        return shown;
    }

    /** The admin's answer as the backend stand-in holds it on the privilege. */
    private static Integer confirmed(String privilegeId) throws Exception {
        Field field = BackendServer.class.getDeclaredField("privileges");
        field.setAccessible(true);
        synchronized (HostApplication.backend) {
            JsonObject pr = ((Map<Integer, JsonObject>) field.get(HostApplication.backend)).get(Integer.valueOf(privilegeId));
            // The method returns null until an answer exists, so the callers' equals checks fail
            // until then.
            return pr.has("_confirmed") ? pr.get("_confirmed").getAsInt() : null;
        }
    }

    private static JsonObject post(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(HostApplication.backend.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("AUTHORIZATION", "token " + SCKFacade.getInstance().getToken());
        // The response body is parsed as one JSON object. getInputStream throws if the server
        // answers with an error status.
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }
}
