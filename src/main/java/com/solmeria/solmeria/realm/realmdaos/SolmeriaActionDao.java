/*
 * A lazily created singleton giving read queries on action rows in the default Realm, plus an id
 * counter. Reads open a default instance and return live results from it. The sync method and the
 * fullest writeSolmeriaAction overload only log a message. The two shorter overloads forward to
 * the fullest one, passing null for the error type and description they lack.
 */
package com.solmeria.solmeria.realm.realmdaos;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.services.SolmeriaRealmServices;
import com.solmeria.passepartout.services.SolmeriaSequenceActionType;
import com.solmeria.passepartout.services.SolmeriaSequenceErrorType;
import com.solmeria.solmeria.realm.realmmodels.SolmeriaActionModel;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmResults;

/**
 * Implements SolmeriaRealmServices, but every write method only logs that sync is disabled. No action
 * is stored.
 */
public class SolmeriaActionDao implements SolmeriaRealmServices {

    private static final String LOG_TAG = SolmeriaActionDao.class.getName();
    public RealmAsyncTask realmAsyncTask;
    /**
     * Created on first getInstance call without locking.
     */
    private static SolmeriaActionDao instance = null;

    private Integer lastKey = null;
    public static SolmeriaActionDao getInstance() {
        if (instance == null) instance = new SolmeriaActionDao();
        return instance;

    }

    private SolmeriaActionDao() {
    }

    /**
     * Returns the first row with that id, or null when none matches.
     */
    public SolmeriaActionModel getActionById(int id) {
        return Realm.getDefaultInstance().where(SolmeriaActionModel.class).equalTo(SolmeriaActionModel.ID_KEY,id).findFirst();
    }

    public RealmResults<SolmeriaActionModel> getActions() {
        return Realm.getDefaultInstance().where(SolmeriaActionModel.class).findAll();
    }

    /**
     * The first call reads max id plus one, or 0 on an empty table, and caches it; later calls
     * only increment the cache. Example: max id 7 gives 8, then 9.
     */
    public synchronized int getNextKey(Class type) {
        try {
            if ( lastKey == null ) {
                Realm realm = Realm.getDefaultInstance();
                Number maxId = realm.where(type).max("id");
                lastKey = maxId != null ? maxId.intValue() + 1 : 0;
            }
            else lastKey = lastKey + 1;
        } catch (Exception e) {
            // Unlike the other DAOs' counters, a failure resets the cache to 0, so the return is
            // never null and the next call continues from 1.
            lastKey = 0;
            LogHelperFacade.d(type.getName(),e.getMessage());
        }
        return lastKey;
    }

    /**
     * Rows whose synced int equals 0 count as unsynced.
     */
    public RealmResults<SolmeriaActionModel> getUnsyncedActions() {
        return Realm.getDefaultInstance().where(SolmeriaActionModel.class).equalTo(SolmeriaActionModel.SYNCED_KEY,0).findAll();
    }

    public void syncActions(@NonNull final Context context) {
        LogHelperFacade.i(LOG_TAG, "bluetooth log sync disabled.");
    }

    @Override
    public void writeSolmeriaAction(@NonNull Context context, @NonNull String btCode, @NonNull SolmeriaSequenceActionType actionType, @Nullable SolmeriaSequenceErrorType errorType, @Nullable String errorDescription, boolean alsoSync) {
        LogHelperFacade.i(LOG_TAG, "bluetooth log sync disabled.");
    }

    /**
     * Forwards with a null error description.
     */
    @Override
    public void writeSolmeriaAction(@NonNull Context context, @NonNull String btCode, @NonNull SolmeriaSequenceActionType actionType, @Nullable SolmeriaSequenceErrorType errorType, boolean alsoSync) {
        writeSolmeriaAction(context,btCode,actionType,errorType,null,alsoSync);
    }

    /**
     * Forwards with both the error type and the error description null.
     */
    @Override
    public void writeSolmeriaAction(@NonNull Context context, @NonNull String btCode, @NonNull SolmeriaSequenceActionType actionType, boolean alsoSync) {
        writeSolmeriaAction(context,btCode,actionType,null,null,alsoSync);
    }
}
