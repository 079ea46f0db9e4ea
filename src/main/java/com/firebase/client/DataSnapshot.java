package com.firebase.client;

import com.firebase.client.snapshot.Node;

/**
 * The data of one event, as a listener reads it.
 */
public class DataSnapshot {

    private final String name;
    private final Node node;

    public DataSnapshot(String name, Node node) {
        this.name = name;
        this.node = node;
    }

    /**
     * The child's name for a child event, the location's last segment for a VALUE.
     */
    public String getName() {
        return name;
    }

    /**
     * The node's value, read again on every call.
     */
    public Object getValue() {
        return node.getValue();
    }
}
