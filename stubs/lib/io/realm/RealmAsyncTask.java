/*
 * Stand-in for Realm Java's RealmAsyncTask (see io.realm.Realm): the handle of an asynchronous transaction.
 */
package io.realm;

public interface RealmAsyncTask {
    void cancel();

    boolean isCancelled();
}
