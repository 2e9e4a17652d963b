/*
 * Stand-in for SelectionTracker of androidx.recyclerview:recyclerview-selection, which is not served for the support
 * library's RecyclerView that this app uses. Only the members the app calls.
 */
package androidx.recyclerview.selection;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tracks the items of a RecyclerView: a tap on an item that the details lookup finds is handed to
 * the item-activated listener.
 */
public class SelectionTracker<K> {

    private final ItemDetailsLookup<K> detailsLookup;
    private final OnItemActivatedListener<K> onItemActivatedListener;

    SelectionTracker(RecyclerView recyclerView, ItemDetailsLookup<K> detailsLookup,
            OnItemActivatedListener<K> onItemActivatedListener) {
        this.detailsLookup = detailsLookup;
        this.onItemActivatedListener = onItemActivatedListener;
        final GestureDetector detector = new GestureDetector(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return activate(e);
                    }
                });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                detector.onTouchEvent(e);
                return false;
            }
        });
    }

    /**
     * Unlike the library's tracker, this stub keeps no selection and ignores long presses; a
     * single tap only reaches the listener.
     */
    private boolean activate(MotionEvent e) {
        ItemDetailsLookup.ItemDetails<K> item = detailsLookup.getItemDetails(e);
        return item != null && item.getSelectionKey() != null && onItemActivatedListener != null
                && onItemActivatedListener.onItemActivated(item, e);
    }

    public static final class Builder<K> {

        private final RecyclerView recyclerView;
        private final ItemDetailsLookup<K> detailsLookup;
        private OnItemActivatedListener<K> onItemActivatedListener;

        /**
         * The selectionId, keyProvider and storage arguments are ignored here, while the library
         * uses them to key and save the selection.
         */
        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
            this.recyclerView = recyclerView;
            this.detailsLookup = detailsLookup;
        }

        public Builder<K> withOnItemActivatedListener(OnItemActivatedListener<K> listener) {
            onItemActivatedListener = listener;
            return this;
        }

        public SelectionTracker<K> build() {
            return new SelectionTracker<>(recyclerView, detailsLookup, onItemActivatedListener);
        }
    }
}
