/*
 * Stand-in for Realm Java's DynamicRealm (see io.realm.Realm): the realm handed to a migration.
 */
package io.realm;

public class DynamicRealm {

    private final Realm.Store store;

    DynamicRealm(Realm.Store store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return store.schema;
    }
}
