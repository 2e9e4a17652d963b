package com.solmeria.solmeria.realm.realmdaos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.facade.Answer;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.LogUsages;
import com.solmeria.solmeria.realm.realmmodels.AccessLogRealmModel;
import com.solmeria.stubs.start.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * J8's access log: saved in Realm by AccessLogDao, posted to the backend stand-in, then marked synced.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessLogDaoTest {

    private static final String BTCODE = "4CE2F10A1B2C";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // this test's backend stand-in, set as DeveloperOptionsFragment sets it
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        // The test stops here if the login fails, because the posts below need a logged-in
        // session.
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
    }

    @Test
    public void savedLogIsPostedAndMarkedSynced() {
        final AccessLogDao dao = AccessLogDao.getInstance();
        // The sync runs after this call returns, so the test polls for its result instead of
        // checking it at once.
        dao.writeAccessLog(context, BTCODE, SCKAccessLogType.Access);
        // Both conditions must hold together: one stored log, and no unsynced one left.
        AppFlow.waitUntil("the log marked synced", () -> dao.getAccessLogs().size() == 1 && dao.getUnsyncedAccessLogs().isEmpty());
        assertEquals(1, dao.getAccessLogs().get(0).getSynced());

        Answer<LogUsages> usages = new Answer<>();
        SCKFacade.getInstance().getPeripheralUsagesCallback(BTCODE, 1, usages);
        assertTrue(usages.await().success);
        // The usage type on the backend equals the enum's ordinal, so the type is sent as its
        // ordinal.
        assertEquals(SCKAccessLogType.Access.ordinal(), (int) usages.response.list.get(0).usage_type);
    }

    @Test
    public void offlineLogStaysUnsynced() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check find no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        final List<AccessLogDao.SyncStatus> statuses = new ArrayList<>();

        // This overload takes a callback, which here only records the status it is given.
        AccessLogDao.getInstance().writeAccessLog(context, BTCODE, SCKAccessLogType.Access, true, new AccessLogDao.SyncCallback() {
            @Override
            public void onComplete(boolean executed, AccessLogDao.SyncStatus status) {
                statuses.add(status);
            }
        });
        // The test waits for the first outcome, then checks that it is the no-internet case.
        AppFlow.waitUntil("the sync outcome", () -> !statuses.isEmpty());
        assertEquals(AccessLogDao.SyncStatus.NoInternetError, statuses.get(0));
        List<AccessLogRealmModel> unsynced = AccessLogDao.getInstance().getUnsyncedAccessLogs();
        assertEquals(1, unsynced.size());
        // The unsynced log keeps the lock's btcode, so it can be sent later.
        assertEquals(BTCODE, unsynced.get(0).getBtCode());
    }
}
