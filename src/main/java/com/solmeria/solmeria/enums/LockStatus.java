/*
 * Three lock states, with no values attached to them.
 */
package com.solmeria.solmeria.enums;

public enum LockStatus {
    Active,
    Inactive,
    Locked
}
