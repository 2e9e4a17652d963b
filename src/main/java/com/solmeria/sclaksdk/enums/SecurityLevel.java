/*
 * Declares three security levels in the order low, medium, high, so their ordinals are 0, 1 and 2.
 */
package com.solmeria.sclaksdk.enums;

public enum SecurityLevel
{
    SecurityLevelLow,
    SecurityLevelMedium,
    SecurityLevelHigh
}
