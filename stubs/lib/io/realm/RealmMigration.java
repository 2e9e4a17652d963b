/*
 * Stand-in for Realm Java's RealmMigration (see io.realm.Realm): the step that upgrades a stored schema.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
