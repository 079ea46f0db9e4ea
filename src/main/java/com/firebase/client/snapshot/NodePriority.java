/*
 * Common type for node priorities, which can be ordered and hashed.
 */
package com.firebase.client.snapshot;

public interface NodePriority extends Comparable<NodePriority> {

    public boolean isNull();

    public Object getValue();

    public String getHash();
}
