/*
 * Sort key for a child, ordered first by priority and then by name through
 * NodeUtilities.nameAndPriorityCompare. NodeUtilities.NameAndPriorityComparator wraps this order
 * for sorted collections.
 */
package com.firebase.client.utilities.tuple;

import com.firebase.client.snapshot.NodePriority;
import com.firebase.client.snapshot.NodeUtilities;

/**
 * A child's sort key: priority first, then name.
 */
public class NameAndPriority implements Comparable<NameAndPriority> {

    private final String name;
    private final NodePriority priority;

    public NameAndPriority(String name, NodePriority priority) {
        this.name = name;
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(NameAndPriority o) {
        // When the priorities compare equal, names decide in string order, so b comes before c.
        return NodeUtilities.nameAndPriorityCompare(name, priority, o.name, o.priority);
    }
}
