/*
 * Translates between adapter positions and PeripheralItem selection keys for the RecyclerView
 * selection library by delegating to PeripheralsAdapter. SCOPE_MAPPED lets a key be resolved for
 * any position, not just rows on screen.
 */
package com.solmeria.solmeria.adapters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import androidx.recyclerview.selection.ItemKeyProvider;

import com.solmeria.solmeria.models.PeripheralItem;

public class PeripheralItemKeyProvider extends ItemKeyProvider<PeripheralItem> {
    PeripheralsAdapter adapter;

    public PeripheralItemKeyProvider(PeripheralsAdapter adapter) {
        super(ItemKeyProvider.SCOPE_MAPPED);
        this.adapter = adapter;
    }

    @Nullable
    @Override
    public PeripheralItem getKey(int position) {
        return adapter.getItemAt(position);
    }

    @Override
    public int getPosition(@NonNull PeripheralItem key) {
        // The adapter matches keys by btcode and returns NO_POSITION (-1) when none matches.
        return adapter.getItemPosition(key);
    }
}
