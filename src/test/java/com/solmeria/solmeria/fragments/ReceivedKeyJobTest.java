package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.BrowsableActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.activities.SplashActivity;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.enums.PrivilegeStatus;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.utilities.SettingsUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J11: guest@example.com accepts the key that Front door's admin sent, from the link in the invitation's mail. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedKeyJobTest {

    @Test
    public void guestAcceptsTheKeyFromTheInvitationLink() throws Exception {
        // demo invites guest from Front door's user list; the mail carries the invitation's short link
        MainActivity admin = KeysFlow.start("demo@example.com", "Demo1234");
        Intent mail = SentPrivilegesJobTest.sendGuestKey(admin, false).intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Matcher open = Pattern.compile("Open: (\\S+)").matcher(mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
        assertTrue(open.find());
        JsonObject sent = KeysFlow.backendGet("/privileges/sent").getAsJsonArray("list").get(0).getAsJsonObject();
        assertEquals(PrivilegeStatus.PrivilegeStatusPending.getValue(), sent.get("status").getAsInt());

        // the short link redirects to the app's link, which the phone opens in the app
        HttpURLConnection shortLink = (HttpURLConnection) new URL(open.group(1)).openConnection();
        shortLink.setInstanceFollowRedirects(false);
        assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, shortLink.getResponseCode());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(shortLink.getHeaderField("Location")));
        assertEquals(BrowsableActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // guest, logged in on a phone of their own, opens the invitation's link
        SCKFacade.getInstance().deleteSolmeriaAccount();
        // without the lock filter that the admin's list left (the admin tab)
        SCKApplicationController.getInstance().filterType = null;
        // the lock list, as the settings' switch chooses it (a device with Bluetooth LE shows the carousel)
        SettingsUtilities.getInstance().getAppSettings().setUseLockList(true);
        assertTrue(AppFlow.logIn("guest@example.com", "Guest1234"));
        Robolectric.buildActivity(BrowsableActivity.class, link).setup();
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        Intent[] main = new Intent[1];
        AppFlow.waitUntil("the lock list", () -> (main[0] = next(MainActivity.class)) != null);

        JsonObject accepted = KeysFlow.backendGet("/privileges/" + sent.get("id").getAsInt());
        assertEquals("guest@example.com", accepted.get("user_email").getAsString());
        assertEquals(PrivilegeStatus.PrivilegeStatusActive.getValue(), accepted.get("status").getAsInt());
        MainActivity list = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
        AppFlow.waitUntil("Front door in the list", () -> list.getCurrFragment() instanceof LockListFragment
                && DirectionsJobTest.rowOf(list.findViewById(R.id.locksListView), "4CE2F10A1B2C") >= 0);
    }

    private static Intent next(Class<?> type) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }
}
