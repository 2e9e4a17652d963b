/*
 * Checks the Realm cache behind a lock's usage history. One test writes usages for two locks,
 * fetches one page again, and then reads the cache back in three ways: all of one lock's rows,
 * rows matching a searched name, and rows for one user through a privilege.
 */
package com.solmeria.solmeria.realm.realmdaos;

import static org.junit.Assert.assertEquals;


import com.solmeria.solmeria.facade.models.LogUsage;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.realm.realmmodels.AccessHistoryRealmModel;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J10: the usages a lock's history screen fetches are cached in Realm and listed per lock, per user
 * and by a searched name.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessHistoryDaoTest {

    /**
     * This is the lock id under test. LOCK + 1 stands for a second lock, whose rows must not
     * appear in LOCK's lists.
     */
    private static final int LOCK = 7;

    /**
     * A null userId leaves user unset, so the usage has no user at all. Usage "3" below is built
     * this way.
     */
    private static LogUsage usage(String id, String userId, String name, long time) {
        LogUsage u = new LogUsage();
        u.id = id;
        u.insert_time = time;
        u.usage_type = 0;
        if (userId != null) {
            u.user = new User();
            u.user.id = userId;
            u.user.name = name;
        }
        return u;
    }

    private static List<String> ids(List<AccessHistoryRealmModel> models) {
        List<String> ids = new ArrayList<>();
        for (AccessHistoryRealmModel m : models) ids.add(m.getUserName() + "@" + m.getInsertTime());
        return ids;
    }

    @Test
    public void listsCachedUsagesNewestFirstWithoutDuplicates() {
        AccessHistoryDao dao = AccessHistoryDao.getInstance();
        dao.updateAccessHistoryCache(new ArrayList<>(Arrays.asList(usage("1", "10", "Ada", 100), usage("2", "11", "Bob", 300),
                usage("3", null, null, 200), usage("4", "10", "Ada", 0))), LOCK);
        // the same page fetched again replaces its rows
        dao.updateAccessHistoryCache(new ArrayList<>(Arrays.asList(usage("1", "10", "Ada", 100))), LOCK);
        // Usage "5" is for the other lock and is newer than all the others. It is absent from
        // every list below, which shows that the lists are per lock.
        dao.updateAccessHistoryCache(new ArrayList<>(Arrays.asList(usage("5", "10", "Ada", 400))), LOCK + 1);

        // The expected list runs by insert time, from 300 down to 100. Usage "4", at time 0, is
        // not in it.
        assertEquals(Arrays.asList("Bob@300", "@200", "Ada@100"), ids(dao.load(LOCK, null)));
        // The mixed-case "bO" matches only the name that starts "Bob", which shows that the search
        // ignores letter case.
        assertEquals(Arrays.asList("Bob@300"), ids(dao.load(LOCK, "bO")));

        Privilege ada = new Privilege();
        ada.user_id = "10";
        // Only the privilege's user_id ("10") is set, and it limits the result to that user's
        // single cached row.
        assertEquals(Arrays.asList("Ada@100"), ids(dao.find(LOCK, null, ada)));
    }
}
