/*
 * Two layouts for showing locks, carousel or list.
 */
package com.solmeria.solmeria.enums;

public enum LockViewType {
    LockTypeCarousel,
    LockTypeList
}
