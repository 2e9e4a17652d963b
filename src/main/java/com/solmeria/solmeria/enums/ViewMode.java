package com.solmeria.solmeria.enums;

/**
 * Two constants on one line; ordinal() follows their order.
 */
public enum ViewMode { Show, Edit }
