/*
 * Checks that zzh holds published events until zza is called, then hands each one to the
 * subscribers of its exact type through each subscriber's executor, and that unsubscribed handlers
 * get nothing more.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

public class EventBusTest {

    private final List<String> runOn = new ArrayList<>();

    /**
     * Records the executor's name and runs the task on the calling thread, so delivery is
     * synchronous and its order shows in runOn.
     */
    private Executor executor(final String name) {
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                runOn.add(name);
                command.run();
            }
        };
    }

    @Test
    public void holdsEventsUntilStartedThenDeliversToSubscribersOfTheType() {
        // Subscribers given no executor of their own run on this one.
        zzh bus = new zzh(executor("default"));
        final List<Object> strings = new ArrayList<>();
        final List<Object> numbers = new ArrayList<>();
        EventHandler<String> stringHandler = new EventHandler<String>() {
            @Override
            public void handle(Event<String> event) {
                strings.add(event.getPayload());
            }
        };
        bus.subscribe(String.class, stringHandler);
        bus.subscribe(Integer.class, executor("own"), new EventHandler<Integer>() {
            @Override
            public void handle(Event<Integer> event) {
                numbers.add(event.getPayload());
            }
        });

        bus.publish(new Event<>(String.class, "a"));
        bus.publish(new Event<>(Integer.class, 1));
        bus.publish(new Event<>(String.class, "b"));
        // Nothing reaches a handler before zza runs.
        assertEquals(0, strings.size() + numbers.size());

        bus.zza();
        assertEquals(Arrays.<Object>asList("a", "b"), strings);
        assertEquals(Arrays.<Object>asList(1), numbers);
        // The held events come out in publish order, each through its subscriber's executor: both
        // strings on the default one, the number on its own.
        assertEquals(Arrays.asList("default", "own", "default"), runOn);

        // A second zza call replays nothing: strings still holds only a and b.
        bus.zza();
        bus.unsubscribe(String.class, stringHandler);
        bus.publish(new Event<>(String.class, "c"));
        bus.publish(new Event<>(Integer.class, 2));
        assertEquals(Arrays.<Object>asList("a", "b"), strings);
        // After zza the number 2 arrives at once, while c reaches no one because its handler was
        // removed.
        assertEquals(Arrays.<Object>asList(1, 2), numbers);
    }
}
