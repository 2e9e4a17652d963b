/*
 * Stand-in for ItemDetailsLookup of androidx.recyclerview:recyclerview-selection, which is not served for the support
 * library's RecyclerView that this app uses. Only the members the app calls.
 */
package androidx.recyclerview.selection;

import android.view.MotionEvent;

/** Finds the item under a touch. */
public abstract class ItemDetailsLookup<K> {

    /** The item under the touch, or null where there is none. */
    public abstract ItemDetails<K> getItemDetails(MotionEvent e);

    /** The position and selection key of one item. */
    public abstract static class ItemDetails<K> {

        public abstract int getPosition();

        public abstract K getSelectionKey();
    }
}
