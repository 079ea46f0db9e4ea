/*
 * Test listener that turns each event it runs into a string and queues it, so a test thread can
 * check events in the order they were raised. The runner returned by getEventRunner builds the
 * string from the event's snapshot. onCancel queues its own marker, and expect and expectNothing
 * drain the queue.
 */
package com.firebase.client;

import com.fasterxml.jackson.jr.ob.JSON;
import com.firebase.client.core.Constants;
import com.firebase.client.core.ListenerContainer;
import com.firebase.client.core.view.EventData;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodeUtilities;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * Records each event as "TYPE name previousName", a VALUE as "VALUE value" and a refusal as
 * "CANCEL".
 */
public class RecordingListener implements ListenerContainer {

    /**
     * A blocking queue lets expect wait for events raised on other threads.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    /**
     * A node from JSON written with single quotes.
     */
    public static Node node(String json) throws IOException {
        // Swapping single quotes for double quotes lets tests write JSON in Java strings without
        // escapes. Every single quote in the text is replaced.
        return NodeUtilities.nodeFromJson(JSON.std.anyFrom(json.replace('\'', '"')));
    }

    @Override
    public Runnable getEventRunner(final EventData eventData) {
        return new Runnable() {
            @Override
            public void run() {
                DataSnapshot snapshot = eventData.getSnapshot();
                if (eventData.getEventType() == Constants.EventType.VALUE) {
                    Object value = snapshot.getValue();
                    // Map values are copied into a TreeMap so top-level keys print sorted, as in
                    // {a={v=1}, b={v=2}}. Inner maps are printed as they are, without re-sorting.
                    events.add("VALUE " + ((value instanceof Map) ? new TreeMap<Object, Object>((Map<?, ?>) value) : value));
                } else {
                    // A null previous name prints as "null", as it does for the first child.
                    events.add(eventData.getEventType() + " " + snapshot.getName() + " " + eventData.getPrevName());
                }
            }
        };
    }

    @Override
    public void onCancel() {
        events.add("CANCEL");
    }

    /**
     * Asserts the next events in order, waiting up to five seconds for each.
     */
    public void expect(String... expected) throws InterruptedException {
        for (String event : expected) {
            // An event that never arrives fails as a mismatch against null after five seconds.
            assertEquals(event, events.poll(5, TimeUnit.SECONDS));
        }
    }

    public void expectNothing() {
        // Does not wait, so only events that are already queued are caught.
        assertEquals(null, events.poll());
    }
}
