/*
 * Moves the Realm schema forward one version at a time. Each block handles one starting version
 * and raises oldVersion so the next block runs in the same call. A realm at version 0 therefore
 * passes through every step. Version 1 adds the pin access log table, and version 2 makes sure
 * both the pin log table and the access history table exist. The contains checks leave an existing
 * table untouched, so running a step again does no harm. newVersion is never read.
 */
package com.solmeria.solmeria.realm;

import android.support.annotation.NonNull;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.util.Date;

public class SolmeriaRealmMigration implements RealmMigration
{
    @Override
    public void migrate(@NonNull DynamicRealm realm, long oldVersion, long newVersion)
    {
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();

        // Version 0 needs no schema change, so it only advances to 1 and falls into the next
        // block.
        if ( oldVersion == 0) {
            oldVersion++;
        }

        // These are separate ifs rather than else-if, so a realm starting at 0 or 1 also runs
        // every later step in this call.
        if ( oldVersion == 1 ) {
            if ( ! schema.contains("RLMPinAccessLog") ) {
                schema.create("RLMPinAccessLog")
                        .addField("btcode", String.class, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
                        .addField("invalidCode", int.class, FieldAttribute.REQUIRED)
                        .addField("logType", int.class, FieldAttribute.REQUIRED)
                        .addField("logDate", Date.class, FieldAttribute.REQUIRED)
                        .addField("pinCode", String.class, FieldAttribute.REQUIRED);
            }

            oldVersion++;
        }

        // Repeats the pin log creation so a realm that reached version 2 without that table still
        // gets it. This block does not raise oldVersion, so it is the last step.
        if ( oldVersion == 2 ) {
            if ( ! schema.contains("RLMPinAccessLog") ) {
                schema.create("RLMPinAccessLog")
                        .addField("btcode", String.class, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
                        .addField("invalidCode", int.class, FieldAttribute.REQUIRED)
                        .addField("logType", int.class, FieldAttribute.REQUIRED)
                        .addField("logDate", Date.class, FieldAttribute.REQUIRED)
                        .addField("pinCode", String.class, FieldAttribute.REQUIRED);
            }

            // These boxed fields are not REQUIRED, unlike the pin log fields, so they can hold
            // null. The id string is the primary key.
            if ( ! schema.contains("AccessHistoryRealmModel") ) {
                        schema.create("AccessHistoryRealmModel")
                                .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                                .addField("userId", String.class)
                                .addField("userName", String.class)
                                .addField("usageType", Integer.class)
                                .addField("peripheralId", Integer.class)
                                .addField("insertTime", Long.class);
            }
        }
    }
}
