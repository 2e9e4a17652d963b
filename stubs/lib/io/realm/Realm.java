/*
 * Stand-in for io.realm.Realm (Realm Java): its native core does not load on the JVM. An in-memory
 * object store, one per configuration path, with the calls the app makes: default instance and
 * configuration, queries, write transactions (synchronous and asynchronous), createObject, copyToRealm,
 * copyToRealmOrUpdate (by @PrimaryKey) and delete. A store opened at a higher schemaVersion than it
 * holds runs the configuration's migration.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each instance hands out the stored objects themselves rather than managed copies, and, unlike
 * Realm, an instance is not tied to the thread that opened it, so it can be used from any thread
 * without an error.
 */
public class Realm {

    /** The objects of one realm file, by class; shared by every instance opened on it. */
    static class Store {
        final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
        final RealmSchema schema = new RealmSchema();
        final ReentrantLock writeLock = new ReentrantLock();
        long version;
        Map<Class<?>, List<Object>> snapshot;

        List<Object> table(Class<?> type) {
            List<Object> t = tables.get(type);
            if (t == null) {
                t = new ArrayList<>();
                tables.put(type, t);
                schema.classes.put(type.getSimpleName(), new RealmObjectSchema(type.getSimpleName()));
            }
            return t;
        }
    }

    private static final Map<String, Store> stores = new HashMap<>();
    private static final ExecutorService asyncExecutor = Executors.newSingleThreadExecutor();
    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    final Store store;
    private final RealmConfiguration configuration;

    private Realm(Store store, RealmConfiguration configuration) {
        this.store = store;
        this.configuration = configuration;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(configuration);
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        // A configuration with a lower schema version than the store already holds is accepted
        // here and the stored version is left as it is, whereas Realm throws when asked to open a
        // file at an older schema version.
        Store store = stores.get(configuration.getPath());
        if (store == null) {
            store = new Store();
            store.version = configuration.getSchemaVersion();
            stores.put(configuration.getPath(), store);
        } else if (store.version < configuration.getSchemaVersion()) {
            if (configuration.getMigration() == null) throw new IllegalStateException("Migration is required but no migration is set");
            configuration.getMigration().migrate(new DynamicRealm(store), store.version, configuration.getSchemaVersion());
            store.version = configuration.getSchemaVersion();
        }
        return new Realm(store, configuration);
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    List<Object> rows(Class<?> clazz) {
        synchronized (store) {
            return new ArrayList<>(store.table(clazz));
        }
    }

    // ---- transactions

    public boolean isInTransaction() {
        return store.writeLock.isHeldByCurrentThread();
    }

    /**
     * The write lock is reentrant, so a second beginTransaction on the same thread succeeds and
     * replaces the snapshot taken by the first, whereas Realm throws IllegalStateException for a
     * nested write transaction.
     */
    public void beginTransaction() {
        store.writeLock.lock();
        synchronized (store) {
            store.snapshot = new LinkedHashMap<>();
            for (Map.Entry<Class<?>, List<Object>> e : store.tables.entrySet()) {
                store.snapshot.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        }
    }

    public void commitTransaction() {
        checkInTransaction();
        store.snapshot = null;
        store.writeLock.unlock();
    }

    /** Drops the rows added or removed since beginTransaction. */
    public void cancelTransaction() {
        checkInTransaction();
        synchronized (store) {
            store.tables.clear();
            store.tables.putAll(store.snapshot);
            store.snapshot = null;
        }
        store.writeLock.unlock();
    }

    /** The store stays open for the other instances on its file, and so does a write begun on this thread. */
    public void close() {
    }

    private void checkInTransaction() {
        if (!isInTransaction()) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    /**
     * Runs the transaction on a background thread; onSuccess or onError is then posted to the
     * calling thread's looper.
     */
    public RealmAsyncTask executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                                  final Transaction.OnError onError) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        Looper looper = Looper.myLooper();
        if (looper == null && (onSuccess != null || onError != null)) {
            throw new IllegalStateException("Your Realm is opened from a thread without a Looper. Async transaction callbacks need a Looper.");
        }
        final Handler handler = looper != null ? new Handler(looper) : null;
        final Future<?> future = asyncExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final Realm bgRealm = new Realm(store, configuration);
                Throwable failure = null;
                try {
                    bgRealm.executeTransaction(transaction);
                } catch (Throwable t) {
                    failure = t;
                }
                final Throwable error = failure;
                if (handler == null || Thread.currentThread().isInterrupted()) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            if (onSuccess != null) onSuccess.onSuccess();
                        } else if (onError != null) {
                            onError.onError(error);
                        }
                    }
                });
            }
        });
        return new RealmAsyncTask() {
            private volatile boolean cancelled;

            @Override
            public void cancel() {
                cancelled = true;
                future.cancel(true);
            }

            @Override
            public boolean isCancelled() {
                return cancelled;
            }
        };
    }

    // ---- writes

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkInTransaction();
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return copyToRealm(constructor.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an object of " + clazz.getName(), e);
        }
    }

    /**
     * This stores and returns the very object passed in, whereas Realm returns a new managed copy,
     * so here later edits to the argument also change the stored row.
     */
    public <E extends RealmModel> E copyToRealm(E object) {
        synchronized (store) {
            checkInTransaction();
            List<Object> table = store.table(object.getClass());
            if (table.contains(object)) return object;
            Field key = primaryKey(object.getClass());
            if (key != null && indexOfKey(table, key, value(key, object)) >= 0) {
                throw new IllegalArgumentException("Primary key value already exists: " + value(key, object));
            }
            table.add(object);
            return object;
        }
    }

    /**
     * The passed object itself takes the place of the stored object with the same key and is
     * returned, rather than a managed copy as Realm returns.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        synchronized (store) {
            checkInTransaction();
            List<Object> table = store.table(object.getClass());
            Field key = primaryKey(object.getClass());
            if (key == null) throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
            int index = indexOfKey(table, key, value(key, object));
            if (index >= 0) table.set(index, object);
            else table.add(object);
            return object;
        }
    }

    public void delete(Class<? extends RealmModel> clazz) {
        synchronized (store) {
            checkInTransaction();
            List<Object> table = store.table(clazz);
            for (Object o : table) {
                if (o instanceof RealmObject) ((RealmObject) o).deleted = true;
            }
            table.clear();
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    private static int indexOfKey(List<Object> table, Field key, Object value) {
        for (int i = 0; i < table.size(); i++) {
            Object v = value(key, table.get(i));
            if (v == null ? value == null : v.equals(value)) return i;
        }
        return -1;
    }

    static Object value(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
