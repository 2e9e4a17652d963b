/*
 * Stand-in for StorageStrategy of androidx.recyclerview:recyclerview-selection, which is not served for the support
 * library's RecyclerView that this app uses. Only the members the app calls.
 */
package androidx.recyclerview.selection;

import android.os.Parcelable;

/** How the keys of a selection are stored (Parcelable keys). */
public class StorageStrategy<K> {

    public static <K extends Parcelable> StorageStrategy<K> createParcelableStorage(Class<K> type) {
        return new StorageStrategy<>();
    }
}
