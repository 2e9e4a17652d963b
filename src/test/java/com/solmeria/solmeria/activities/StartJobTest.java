package com.solmeria.solmeria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.controllers.IApplicationControllerListener;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.stubs.start.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J1 (start) and J2 (tutorial and user guide): the app launched through its manifest's launcher
 * intent, with the whole app and the backend stand-in of HostApplication around it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Before
    public void setUp() {
        useThisTestsBackend();
    }

    @Test
    public void theLauncherOpensTheTutorialOrTheLockListAndDeepLinksReachTheSplash() {
        assertTrue(launchApp() instanceof TutorialActivity);

        logInWithData();
        Activity main = launchApp();
        assertTrue(main instanceof MainActivity);
        AppFlow.waitUntil("the lock list", () -> hasText(main.getWindow().getDecorView(), "Front door"));
        ListView drawer = main.findViewById(R.id.left_drawer);
        assertTrue(rowOf(drawer, main.getString(R.string.title_lock_list)) >= 0);
        assertTrue(rowOf(drawer, main.getString(R.string.title_user_guide)) >= 0);

        Uri link = Uri.parse("lockapp://link.vendor.example/activate?code=ACTGARAG");
        Activity browsable = start(new Intent(Intent.ACTION_VIEW, link));
        assertTrue(browsable instanceof BrowsableActivity);
        Intent forwarded = shadowOf(app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(link, forwarded.getData());
        Robolectric.buildActivity(SplashActivity.class, forwarded).setup();
        assertEquals("activate", SCKApplicationController.getInstance().linkData.action);
    }

    @Test
    public void aLinkWithNothingAfterItsQuestionMarkReachesTheSplash() {
        openLink("lockapp://link.vendor.example/activate?");
        assertEquals("activate", SCKApplicationController.getInstance().linkData.action);
    }

    @Test
    public void aLoginLinkOnAColdStartLogsInAndOpensTheLockList() {
        AppFlow.waitUntil("the start's guest token", () -> SCKFacade.getInstance().getToken() != null);
        openLink("lockapp://link.vendor.example/login?username=demo@example.com&password=Demo1234");
        Activity main = start(nextStarted(MainActivity.class));
        AppFlow.waitUntil("the lock list", () -> hasText(main.getWindow().getDecorView(), "Front door"));
    }

    @Test
    public void theTutorialAndTheUserGuideShowTheirPagesFromTheAssets() {
        Activity tutorial = launchApp();
        View root = tutorial.getWindow().getDecorView();
        assertTrue(hasText(root, tutorial.getString(R.string.tutorial_title_0)));
        root.findViewById(R.id.skipTextView).performClick();
        AppFlow.settle(500);
        assertTrue(hasText(root, tutorial.getString(R.string.install)));

        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        MainActivity main = (MainActivity) launchApp();
        AppFlow.settle(500);
        ListView drawer = main.findViewById(R.id.left_drawer);
        clickItem(drawer, main.getString(R.string.title_user_guide));
        AppFlow.settle(500);
        assertTrue(hasText(main.findViewById(R.id.content_frame), main.getString(R.string.user_guide_title_1)));
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * The app reads its API-domain setting once, when its controller is made, and each test's app
     * has its own backend stand-in: it is set as DeveloperOptionsFragment sets it, once the answers
     * still due to earlier tests' apps have come.
     */
    public static void useThisTestsBackend() {
        AppFlow.settle(500);
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
    }

    /**
     * Logs in and fetches the user's data, as the login screen does before it opens the locks
     * (again while the app's own start requests, answered meanwhile, leave the locks unknown).
     */
    public static void logInWithData() {
        logInWithData("demo@example.com", "Demo1234");
    }

    /** As logInWithData(), for a user who holds a key on Front door. */
    public static void logInWithData(String email, String password) {
        AppFlow.waitUntil("the user's locks", () -> {
            assertTrue(AppFlow.logIn(email, password));
            final boolean[] answered = new boolean[1];
            GetDataManager.getInstance().getDataCallback(app(), false, new IApplicationControllerListener() {
                @Override
                public void gotData(boolean fetchStarted, boolean success, ResponseObject responseObject) {
                    answered[0] = true;
                }
            });
            AppFlow.waitUntil("the data", () -> answered[0]);
            for (Peripheral peripheral : SCKFacade.getInstance().getPeripherals()) {
                if ("4CE2F10A1B2C".equals(peripheral.btcode)) {
                    return true;
                }
            }
            AppFlow.settle(300);
            return false;
        });
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Taps the app's icon: the launcher intent, then the screen the splash opens. */
    private static Activity launchApp() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = start(launch);
        assertTrue(splash instanceof SplashActivity);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull("the splash opened no screen", next);
        Activity activity = start(next);
        AppFlow.settle(300);
        return activity;
    }

    /** Opens the link as a tap on it would: the browsable activity, then the splash it forwards the link to. */
    public static Activity openLink(String link) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        return start(nextStarted(SplashActivity.class));
    }

    /** The next intent that starts an activity of the type, waiting for it. */
    public static Intent nextStarted(Class<? extends Activity> type) {
        Intent[] next = new Intent[1];
        AppFlow.waitUntil(type.getSimpleName(), () -> {
            while ((next[0] = shadowOf(app()).getNextStartedActivity()) != null) {
                if (next[0].getComponent() != null && type.getName().equals(next[0].getComponent().getClassName())) {
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    /** Starts the activity that the intent resolves to, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        String name;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            assertNotNull("nothing resolves " + intent, info);
            name = info.activityInfo.name;
        }
        try {
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent)
                    .setup().visible().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the drawer menu's row with the given title. */
    static void clickItem(ListView list, String title) {
        int row = rowOf(list, title);
        assertTrue("no menu item " + title, row >= 0);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
    }

    /** The position of the list's row that shows the title, or -1. */
    static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (hasTextAnywhere(list.getAdapter().getView(i, null, list), title)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean hasTextAnywhere(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().equals(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasTextAnywhere(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
