/*
 * Declares no methods, so any class can implement it without extra code.
 */
package com.melvelia.multilocksdk.objects;

public interface IEntrLockCallbacks {
}
