/*
 * Keeps access log rows in the default Realm and pushes unsynced ones to the server.
 * writeAccessLog stores one row in an async transaction, with an id from the cached nextKey
 * counter. When the commit succeeds it can start syncAccessLogs, so the new row is already visible
 * to the unsynced query. syncAccessLogs copies unsynced rows into plain lists, closes its realm,
 * then posts them. After a successful post a second async transaction marks as synced only the
 * rows whose composite key was sent. Each outcome reaches the optional SyncCallback as a
 * SyncStatus.
 */
package com.solmeria.solmeria.realm.realmdaos;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.LogUsagePost;
import com.solmeria.solmeria.facade.models.LogUsagesPost;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.realm.realmmodels.AccessLogRealmModel;
import com.solmeria.solmeria.realm.utilities.LogHelperRealm;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.SCKDateUtils;

import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.TimeZone;

public class AccessLogDao {
    private static final String LOG_TAG = AccessLogDao.class.getName();
    /**
     * Holds the handle of the most recent async write; each writeAccessLog call overwrites it.
     */
    public RealmAsyncTask realmAsyncTask;
    private static AccessLogDao instance = null;
    /**
     * Cached last id handed out; null until the first nextKey call reads the table maximum.
     */
    private Integer lastKey = null;

    public static AccessLogDao getInstance() {
        if (instance == null) instance = new AccessLogDao();
        return instance;
    }

    /**
     * In debug environments, every stored access log is dumped once, when the singleton is first
     * created.
     */
    private AccessLogDao() {
        if (LogHelperRealm.isDebugEnvironment) {
            logAccessLogs();
        }
    }

    private void logAccessLogs() {
        LogHelperRealm.d(LOG_TAG, " --- access logs in Realm ---");
        for (AccessLogRealmModel accessLog : getAccessLogs()) {
            LogHelperRealm.d(LOG_TAG, accessLog.toString());
        }
        LogHelperRealm.d(LOG_TAG, " --- end of access logs in Realm ---");
    }

    /**
     * The first call reads max id plus one, or 0 on an empty table, then caches it. Later calls
     * only increment the cache, so ids stay unique only while this singleton is the sole writer.
     * Example: max id 41 gives 42, then 43. synchronized guards the counter because it is called
     * from async transaction threads.
     */
    private synchronized int nextKey(Class type) {
        try {
            if ( lastKey == null ) {
                Realm realm = Realm.getDefaultInstance();
                lastKey = ( (realm.where(type).max("id") != null) ? realm.where(type).max("id").intValue() + 1 : 0);
                realm.close();
            }
            else lastKey = lastKey + 1;
        } catch (Exception e) {
            LogHelperRealm.d(type.getName(),e.getMessage());

        }
        // If the first lookup threw, lastKey stays null, 0 is returned and the next call queries
        // again.
        return (lastKey != null) ? lastKey : 0;
    }

    public RealmResults<AccessLogRealmModel> getAccessLogs() {
        return getAccessLogs(null);
    }

    /**
     * With a null argument a default instance is opened here; the returned live results depend on
     * that realm staying open.
     */
    public RealmResults<AccessLogRealmModel> getAccessLogs(@Nullable Realm callerRealm) {
        Realm realm = callerRealm == null ? Realm.getDefaultInstance() : callerRealm;
        return realm.where(AccessLogRealmModel.class).findAll();
    }

    public RealmResults<AccessLogRealmModel> getUnsyncedAccessLogs() {
        return getUnsyncedAccessLogs(null);
    }

    /**
     * The synced flag is stored as an int, where 0 means not yet sent.
     */
    public RealmResults<AccessLogRealmModel> getUnsyncedAccessLogs(@Nullable Realm callerRealm) {
        Realm realm = callerRealm == null ? Realm.getDefaultInstance() : callerRealm;
        return realm
                .where(AccessLogRealmModel.class)
                .equalTo(AccessLogRealmModel.SYNCED_KEY,0)
                .findAll();
    }

    public void syncAccessLogs(@Nullable final Context context) {
        syncAccessLogs(context, null);
    }

    /**
     * NoDataError and NoInternetError are skips rather than failures; in every path that reaches
     * the callback, the executed flag passed with these is true.
     */
    enum SyncStatus {
        NoError,
        NoDataError,
        NoInternetError,
        ServerError,
        LocalDatabaseError
    }

    interface SyncCallback {
        void onComplete(boolean executed, SyncStatus status);
    }

    /**
     * A null context returns before any work and without invoking the callback.
     */
    public void syncAccessLogs(@Nullable final Context context, final SyncCallback callback) {

        if ( context == null) {
            LogHelperRealm.e(LOG_TAG,"ILLEGAL ARGUMENT: null context");
            return;
        }

        LogHelperRealm.d(LOG_TAG, "Syncing Access Logs");

        final Realm syncRealm = Realm.getDefaultInstance();
        final RealmResults<AccessLogRealmModel>  _accessLogRealmModelResults = getUnsyncedAccessLogs(syncRealm);

        // Exits early with NoDataError when there is nothing unsynced, closing the realm before
        // returning.
        if ( _accessLogRealmModelResults.size() == 0 ) {
            LogHelperRealm.w(LOG_TAG, "there are 0 unsynced access log. skipping...");
            syncRealm.close();
            if ( callback != null ) callback.onComplete(true, SyncStatus.NoDataError);
            return;
        }

        if (! ConnectivityUtils.connectionIsOn(context)) {
            LogHelperRealm.w(LOG_TAG, "there is no internet connection. skipping...");
            syncRealm.close();
            if ( callback != null ) callback.onComplete(true, SyncStatus.NoInternetError);
            return;
        }

        final ArrayList<LogUsagePost> logs = new ArrayList<>();
        // Each key joins btcode, date and opening type with "|", e.g. "AB|100|2", so the marking
        // step can find the same rows later without keeping Realm objects.
        final ArrayList<String> sentKeys = new ArrayList<>();

        for (AccessLogRealmModel unsyncedLog : _accessLogRealmModelResults ) {
            // Rows deleted or invalidated since the query are skipped instead of throwing.
            if ( ! unsyncedLog.isValid() ) continue;
            String unsyncedBtcode = unsyncedLog.getBtCode();

            // Rows without a btcode are neither sent nor marked, so they stay unsynced and are
            // skipped again on every sync.
            if ( TextUtils.isEmpty(unsyncedBtcode) ) {
                LogHelperRealm.e(LOG_TAG,"ILLEGAL STATE: btcode not valid for unsyncedLog");
                continue;
            }

            long unsyncedLogDate = unsyncedLog.getDate();
            int unsyncedOpening  = unsyncedLog.getOpeningType();

            logs.add(new LogUsagePost(unsyncedBtcode, unsyncedLogDate, unsyncedOpening));
            sentKeys.add(unsyncedBtcode + "|" + unsyncedLogDate + "|" + unsyncedOpening);
        }
        // Closed before the network call because the post finishes later; from here on only the
        // plain copies in logs and sentKeys are used.
        syncRealm.close();

        // Every unsynced row may have been filtered out above, which is reported the same way as
        // having no data.
        if ( logs.size() == 0 ) {
            LogHelperRealm.w(LOG_TAG, "there are 0 log usages to send. skipping...");
            if ( callback != null ) callback.onComplete(true, SyncStatus.NoDataError);
            return;
        }

        LogUsagesPost.postLogUsagesCallback(
                new LogUsagesPost(logs),
                new ResponseCallback() {
                    public void handleResponse(boolean callbackStatus, ResponseObject result_obj) {
                        if (callbackStatus) {
                            LogHelperRealm.i(LOG_TAG, "synced " + logs.size() + " access log to server. marking them as synced now...");
                            try {
                                // syncRealm is already closed, so a new instance drives the
                                // marking transaction; it is closed in both the success and error
                                // handlers.
                                final Realm markRealm = Realm.getDefaultInstance();
                                markRealm.
                                        executeTransactionAsync(
                                            new Realm.Transaction() {
                                                @Override
                                                public void execute(Realm realm) {
                                                    // The query runs again inside the transaction
                                                    // because the earlier results belonged to the closed
                                                    // realm.
                                                    RealmResults<AccessLogRealmModel> _accessLogRealmModelResults = AccessLogDao.this.getUnsyncedAccessLogs(realm);
                                                    for (AccessLogRealmModel log : _accessLogRealmModelResults) {
                                                        // Removing the key means each sent entry marks at
                                                        // most one row. Two identical rows sent twice add
                                                        // two keys, so both get marked. Rows written after
                                                        // the post have no key and stay unsynced.
                                                        if ( ! sentKeys.remove(log.getBtCode() + "|" + log.getDate() + "|" + log.getOpeningType()) ) continue;
                                                        log.setSynced(1);
                                                        realm.copyToRealmOrUpdate(log);
                                                    }
                                                }
                                            },new Realm.Transaction.OnSuccess() {
                                                    @Override
                                                    public void onSuccess() {
                                                        markRealm.close();
                                                        if ( callback != null ) callback.onComplete(true,SyncStatus.NoError);
                                                    }
                                            },new Realm.Transaction.OnError() {
                                                    @Override
                                                    public void onError(Throwable error) {
                                                        markRealm.close();
                                                        LogHelperRealm.e(LOG_TAG,"an error occurred while setting sync: " + error);
                                                        if ( callback != null ) callback.onComplete(true,SyncStatus.LocalDatabaseError);
                                                    }
                                            }
                                        );
                            } catch (Exception ex) {
                                LogHelperRealm.e(LOG_TAG, "mark access log as synced failed with exception: " + ex);
                                if ( callback != null ) callback.onComplete(true,SyncStatus.LocalDatabaseError);
                            }
                        } else {
                            // On a failed post nothing is marked, so the same rows are sent again
                            // on the next sync.
                            LogHelperRealm.e(LOG_TAG, "sync access log failed with response: " + result_obj);
                            if ( callback != null ) callback.onComplete(true,SyncStatus.ServerError);
                        }
                    }

                    @Override
                    public void requestCallback(boolean success, Object response) {
                        // The response is cast to ResponseObject without a check before the shared
                        // handling above runs.
                        handleResponse(success, (ResponseObject) response);
                    }
                });
    }

    /**
     * save access log into Realm cache and schedule a synchronization request to the server
     * @param context needed for retrieve internet connection
     * @param btcode device bluetooth code
     * @param openingType access type success, pin code error, etc
     */
    public void writeAccessLog(@NonNull final Context context, @NonNull String btcode,SCKAccessLogType openingType) {
        writeAccessLog(context,btcode,openingType,true);
    }

    /**
     * save access log into Realm cache and optionally schedule a synchronization request to the server
     * @param context needed for retrieve internet connection
     * @param btcode device bluetooth code
     * @param openingType access type success, pin code error, etc
     * @param alsoSync default true. set to false if no immediate server sync is needed
     */
    public void writeAccessLog(@NonNull final Context context, @NonNull String btcode,SCKAccessLogType openingType, boolean alsoSync) {
        writeAccessLog(context,btcode,openingType,alsoSync,null);
    }

    /**
     * save access log into Realm cache and optionally schedule a synchronization request to the server, executing callback action upon completion
     * @param context needed for retrieve internet connection
     * @param btcode device bluetooth code
     * @param openingType access type success, pin code error, etc
     * @param alsoSync default true. set to false if no immediate server sync is needed
     * @param callback action to be executed upon completion (as a callback), with boolean result status
     */
    public void writeAccessLog(@NonNull final Context context, @NonNull final String btcode,@NonNull final SCKAccessLogType openingType, boolean alsoSync, final SyncCallback callback) {
        // Copied into a final local so the anonymous success handler can read it.
        final boolean syncNow = alsoSync;

        // Despite the @NonNull annotation, a null type is still checked; it is logged and nothing
        // is written, and the callback is not invoked.
        if (openingType == null) {
            Log.e(LOG_TAG,"ILLEGAL STATE: null openingType");
            return;
        }

        final TimeZone tzUTC = TimeZone.getTimeZone("UTC");
        // The server-adjusted current time in UTC milliseconds is divided by 1000, so the stored
        // date is in whole seconds; e.g. 5,250 ms becomes 5.
        long now = ServerDateManager.getInstance().getNow(tzUTC, null).getMilliseconds(tzUTC) / 1000;
        final long timestamp = now;

        String dateString = SCKDateUtils.dateToString(SCKDateUtils.getDate(now),SCKDateUtils.timestampDateFormat());
        LogHelperRealm.i(LOG_TAG, btcode + " writing access log with time: " + timestamp + " (UTC " + dateString + ")");

        try {
            final Realm writeRealm = Realm.getDefaultInstance();
            realmAsyncTask = writeRealm.executeTransactionAsync(
                    new Realm.Transaction() {
                        @Override
                        public void execute(@NonNull Realm realm) {
                            // The id is taken inside the background transaction, so nextKey runs
                            // off the calling thread.
                            int id = nextKey(AccessLogRealmModel.class);
                            // The opening type is stored as its enum ordinal, so reordering the
                            // enum changes the meaning of rows already stored.
                            realm.copyToRealm(new AccessLogRealmModel(id,btcode,openingType.ordinal(), timestamp));
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            writeRealm.close();
                            // Sync runs only after the commit, so getUnsyncedAccessLogs sees the
                            // row just written.
                            if ( syncNow ) {
                                syncAccessLogs(context,callback);
                            }
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(@NonNull Throwable error) {
                            // A failed write is only logged; the callback is never invoked on this
                            // path.
                            writeRealm.close();
                            Log.e(LOG_TAG,"Realm error: " + error.getMessage());
                        }
                    });
        }
        catch (Exception e) {
            Log.e(LOG_TAG,"write access log failed with exception: " + e);
        }
    }
}
