/*
 * Stand-in for ItemKeyProvider of androidx.recyclerview:recyclerview-selection, which is not served for the support
 * library's RecyclerView that this app uses. Only the members the app calls.
 */
package androidx.recyclerview.selection;

/** Maps the adapter positions of a list to the selection keys of its items, and back. */
public abstract class ItemKeyProvider<K> {

    /** Keys can be had for every position, shown or not. */
    public static final int SCOPE_MAPPED = 0;
    /** Keys can be had only for the rows shown. */
    public static final int SCOPE_CACHED = 1;

    protected ItemKeyProvider(int scope) {
    }

    public abstract K getKey(int position);

    public abstract int getPosition(K key);
}
