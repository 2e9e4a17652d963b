package com.solmeria.solmeria.realm.realmdaos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.solmeria.facade.Backend;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.AuthToken;
import com.solmeria.solmeria.facade.models.LogUsages;
import com.solmeria.solmeria.realm.SolmeriaRealmMigration;
import com.solmeria.solmeria.realm.realmmodels.AccessLogRealmModel;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * J8's access log: saved in Realm by AccessLogDao, posted to the backend stand-in, then marked synced.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccessLogDaoTest {

    private static final String BTCODE = "C0FFEE0A1B2C";

    private Context context;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backend = new Backend(context);
        // as SCKApplication sets Realm up
        Realm.init(context);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().schemaVersion(2L).migration(new SolmeriaRealmMigration()).build());
        Backend.Answer<AuthToken> login = new Backend.Answer<>();
        AuthToken.getAuthTokenCallback("demo@example.com", "demo1234", login);
        assertTrue(login.await().success);
    }

    @After
    public void tearDown() {
        backend.server.stop();
    }

    private void runUntil(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void savedLogIsPostedAndMarkedSynced() throws Exception {
        AccessLogDao dao = AccessLogDao.getInstance();
        dao.writeAccessLog(context, BTCODE, SCKAccessLogType.Access);
        long end = System.currentTimeMillis() + 10000;
        while ((dao.getAccessLogs().isEmpty() || !dao.getUnsyncedAccessLogs().isEmpty()) && System.currentTimeMillis() < end) {
            runUntil(20);
        }
        assertEquals(1, dao.getAccessLogs().size());
        assertEquals(1, dao.getAccessLogs().get(0).getSynced());

        Backend.Answer<LogUsages> usages = new Backend.Answer<>();
        SCKFacade.getInstance().getPeripheralUsagesCallback(BTCODE, 1, usages);
        assertTrue(usages.await().success);
        assertEquals(SCKAccessLogType.Access.ordinal(), (int) usages.response.list.get(0).usage_type);
    }

    @Test
    public void offlineLogStaysUnsynced() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        final List<AccessLogDao.SyncStatus> statuses = new ArrayList<>();

        AccessLogDao.getInstance().writeAccessLog(context, BTCODE, SCKAccessLogType.Access, true, new AccessLogDao.SyncCallback() {
            @Override
            public void onComplete(boolean executed, AccessLogDao.SyncStatus status) {
                statuses.add(status);
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (statuses.isEmpty() && System.currentTimeMillis() < end) {
            runUntil(20);
        }
        assertEquals(AccessLogDao.SyncStatus.NoInternetError, statuses.get(0));
        List<AccessLogRealmModel> unsynced = AccessLogDao.getInstance().getUnsyncedAccessLogs();
        assertEquals(1, unsynced.size());
        assertEquals(BTCODE, unsynced.get(0).getBtCode());
    }
}
