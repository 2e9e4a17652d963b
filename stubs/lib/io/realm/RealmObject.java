/*
 * Stand-in for Realm Java's RealmObject (see io.realm.Realm): the base of the models; an object removed from its realm is no longer valid.
 */
package io.realm;

public abstract class RealmObject implements RealmModel {

    transient boolean deleted;

    public boolean isValid() {
        return !deleted;
    }
}
