/*
 * A lazily created singleton that turns sequence rows and their actions into plain HashMaps, with
 * query helpers and an id counter. exportSequence builds one map per sequence and nests one
 * exportAction map per action under "actions". Queries open a default Realm and return live
 * results from it. syncSequences and writeSequence only log a message and store nothing.
 */
package com.solmeria.solmeria.realm.realmdaos;

import android.content.Context;
import android.support.annotation.NonNull;

import com.solmeria.solmeria.realm.realmmodels.SolmeriaActionModel;
import com.solmeria.solmeria.realm.realmmodels.SolmeriaSequenceModel;
import com.solmeria.solmeria.realm.utilities.LogHelperRealm;

import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;

public class SolmeriaSequenceDao {
    private static final String LOG_TAG = SolmeriaSequenceDao.class.getName();
    public RealmAsyncTask realmAsyncTask;
    private static SolmeriaSequenceDao instance = null;

    public HashMap<String, RealmList<SolmeriaActionModel>> actionsForBtcode = new HashMap<>();

    public static SolmeriaSequenceDao getInstance() {
        if (instance == null) instance = new SolmeriaSequenceDao();
        return instance;
    }

    private Integer lastKey = null;

    private SolmeriaSequenceDao() {}


        /**
         * Copies four action values into a raw map under the keys action_type, action_id,
         * error_type and date.
         */
        public HashMap exportAction(SolmeriaActionModel action) {
            HashMap actionMap = new HashMap<>();
            actionMap.put("action_type", action.getActionType());
            actionMap.put("action_id", action.getId());
            actionMap.put("error_type", action.getErrorType());
            actionMap.put("date", action.getDate());
            return actionMap;
        }

        /**
         * Holds btcode, device and id, plus an "actions" list in the same order as the sequence's
         * action list.
         */
        public HashMap exportSequence(SolmeriaSequenceModel sequence) {
            HashMap sequenceMap = new HashMap<>();
            sequenceMap.put("btcode", sequence.getBtCode());
            sequenceMap.put("device", sequence.getDevice());
            sequenceMap.put("id", sequence.getId());

            // The list is stored first and fetched back with a cast for each action; a sequence
            // with no actions keeps an empty list.
            sequenceMap.put("actions",new ArrayList<>());
            for (SolmeriaActionModel action:sequence.getSolmeriaActionModelRealmList()) {
                HashMap actionHashMap = exportAction(action);

                ((ArrayList)sequenceMap.get("actions")).add(actionHashMap);
            }
            return sequenceMap;
        }

        /**
         * The first call reads max id plus one, or 0 on an empty table, running the max query
         * twice. Later calls increment the cache; e.g. max 3 gives 4, then 5.
         */
        public synchronized int getNextKey(Class type) {
        try {
            if ( lastKey == null ) {
                Realm realm = Realm.getDefaultInstance();
                lastKey = ( (realm.where(type).max("id") != null) ? realm.where(type).max("id").intValue() + 1 : 0);
            }
            else lastKey = lastKey + 1;
        } catch (Exception e) {
            LogHelperRealm.d(type.getName(),e.getMessage());
        }
        // If the first lookup threw, lastKey stays null, 0 is returned and the next call queries
        // the table again.
        return (lastKey != null) ? lastKey : 0;
    }

    /**
     * The field is matched by the literal name "id"; returns null when no row matches.
     */
    public SolmeriaSequenceModel getSequenceById(int id) {
        return Realm.getDefaultInstance().where(SolmeriaSequenceModel.class).equalTo("id",id).findFirst();
    }

    public RealmResults<SolmeriaSequenceModel> getSequences() {
        return Realm.getDefaultInstance().where(SolmeriaSequenceModel.class).findAll();
    }

    /**
     * Rows whose "synced" field equals 0 count as unsynced.
     */
    public RealmResults<SolmeriaSequenceModel> getUnsyncedSequences() {
        return Realm.getDefaultInstance().where(SolmeriaSequenceModel.class).equalTo("synced",0).findAll();
    }

    public void syncSequences(@NonNull final Context context) {
        LogHelperRealm.i(LOG_TAG, "bluetooth log sync disabled.");
    }

    /**
     * The arguments are ignored; no sequence is written.
     */
    public void writeSequence(@NonNull Context context, int id, String uuid, RealmList<SolmeriaActionModel> solmeriaActions) {
        LogHelperRealm.i(LOG_TAG, "bluetooth log sync disabled.");
    }
}
