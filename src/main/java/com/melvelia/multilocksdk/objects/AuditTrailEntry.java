package com.melvelia.multilocksdk.objects;

/**
 * <h1>This class represents audit trail entry</h1>
 */

public class AuditTrailEntry {
}
