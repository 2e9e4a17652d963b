/*
 * Stand-in for Realm Java's RealmModel (see io.realm.Realm): the marker of storable classes.
 */
package io.realm;

public interface RealmModel {
}
