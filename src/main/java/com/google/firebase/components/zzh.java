/*
 * Routes events to handlers registered per event class, running each handler on the executor it
 * was registered with, or on the default executor given at construction. Until zza() runs, publish
 * only queues events; zza() then switches to direct delivery and replays the queue in its original
 * order. The handler registry and the queue are guarded by this object's lock, while handlers
 * themselves run outside it.
 */
package com.google.firebase.components;

import android.support.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class zzh implements Publisher, Subscriber {

    private final Executor zzc;

    @GuardedBy("this")
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> zza = new HashMap<>();

    // Events published before zza() is called are queued here; null once flushed.
    @GuardedBy("this")
    private Queue<Event<?>> zzb = new ArrayDeque<>();

    zzh(Executor executor) {
        this.zzc = executor;
    }

    /**
     * Looks up handlers by exact event type, so a handler subscribed to a supertype is not called.
     * The returned entry set is a live view of a ConcurrentHashMap, so iterating it after the lock
     * is released tolerates concurrent subscribe and unsubscribe.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> zza(Event<?> event) {
        Map<EventHandler<Object>, Executor> handlers;
        handlers = this.zza.get(event.getType());
        if (handlers == null) {
            return Collections.emptySet();
        }
        return handlers.entrySet();
    }

    @Override
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            if (this.zzb != null) {
                this.zzb.add(event);
                return;
            }
        }
        for (Map.Entry<EventHandler<Object>, Executor> entry : zza(event)) {
            entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
        }
    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        subscribe(type, this.zzc, handler);
    }

    @Override
    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        // Registering the same handler again for a type keeps one entry and replaces its executor.
        if (!this.zza.containsKey(type)) {
            this.zza.put(type, new ConcurrentHashMap<>());
        }
        ((ConcurrentHashMap) this.zza.get(type)).put(handler, executor);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        if (this.zza.containsKey(type)) {
            ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.zza.get(type);
            handlers.remove(handler);
            // Dropping an empty handler map lets later lookups for that type return the shared
            // empty set.
            if (handlers.isEmpty()) {
                this.zza.remove(type);
            }
        }
    }

    final void zza() {
        Queue<Event<?>> toPublish = null;
        synchronized (this) {
            // Swapping the queue to null under the lock makes every later publish dispatch
            // directly and makes any further call here do nothing; the replay loop runs after the
            // lock is released.
            if (this.zzb != null) {
                toPublish = this.zzb;
                this.zzb = null;
            }
        }
        if (toPublish != null) {
            for (Event<?> event : toPublish) {
                publish(event);
            }
        }
    }
}
