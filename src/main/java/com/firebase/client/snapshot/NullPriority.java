/*
 * The absent priority, with no value and no hash. It sorts before every non-null priority and
 * equal to other null ones.
 */
package com.firebase.client.snapshot;

public class NullPriority implements NodePriority {

    @Override
    public boolean isNull() {
        return true;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public String getHash() {
        return null;
    }

    @Override
    public int compareTo(NodePriority o) {
        return o.isNull() ? 0 : -1;
    }
}
