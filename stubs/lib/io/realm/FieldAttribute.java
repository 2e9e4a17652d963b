/*
 * Stand-in for Realm Java's FieldAttribute (see io.realm.Realm): attributes of a field added to a schema.
 */
package io.realm;

public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED
}
