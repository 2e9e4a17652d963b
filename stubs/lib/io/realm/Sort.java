/*
 * Stand-in for Realm Java's Sort (see io.realm.Realm): the sort order of query results.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
