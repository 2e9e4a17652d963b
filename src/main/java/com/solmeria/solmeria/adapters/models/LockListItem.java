package com.solmeria.solmeria.adapters.models;

import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;

/**
 * A row of the lock list: a section header (type 1) with its title, or an item (type 0) that is a
 * lock or a lock group.
 */
public class LockListItem {

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SECTION = 1;

    public int type;
    public String sectionTitle;
    public Peripheral peripheral;
    public PeripheralGroup peripheralGroup;

    public LockListItem(String sectionTitle) {
        this.type = TYPE_SECTION;
        this.sectionTitle = sectionTitle;
    }

    public LockListItem(Peripheral peripheral) {
        this.type = TYPE_ITEM;
        this.peripheral = peripheral;
    }

    public LockListItem(PeripheralGroup peripheralGroup) {
        this.type = TYPE_ITEM;
        this.peripheralGroup = peripheralGroup;
    }
}
