/*
 * Stand-in for Realm Java's Case (see io.realm.Realm): case sensitivity of string conditions.
 */
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
