/*
 * Stand-in for OnItemActivatedListener of androidx.recyclerview:recyclerview-selection, which is not served for the support
 * library's RecyclerView that this app uses. Only the members the app calls.
 */
package androidx.recyclerview.selection;

import android.view.MotionEvent;

/** Told when an item is tapped; returns true when it handled the tap. */
public interface OnItemActivatedListener<K> {

    boolean onItemActivated(ItemDetailsLookup.ItemDetails<K> item, MotionEvent e);
}
