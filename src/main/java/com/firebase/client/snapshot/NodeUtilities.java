package com.firebase.client.snapshot;

import com.firebase.client.utilities.tuple.NameAndPriority;

import java.util.Comparator;
import java.util.Map;

public class NodeUtilities {

    /**
     * Wraps NameAndPriority.compareTo for APIs that take a Comparator.
     */
    public static final Comparator<NameAndPriority> NameAndPriorityComparator = new Comparator<NameAndPriority>() {
        @Override
        public int compare(NameAndPriority a, NameAndPriority b) {
            return a.compareTo(b);
        }
    };

    /**
     * Orders by priority first (null, then numbers, then strings), then by name.
     */
    public static int nameAndPriorityCompare(String name1, NodePriority priority1, String name2, NodePriority priority2) {
        int cmp = priority1.compareTo(priority2);
        // Names only break priority ties, so (b, priority 1) sorts before (a, priority 2).
        return (cmp != 0) ? cmp : name1.compareTo(name2);
    }

    /**
     * Turns a parsed JSON value into a node. An object becomes a children node whose ".priority"
     * member, a number or a string, is its priority; null is the empty node; any other value is a
     * leaf.
     */
    public static Node nodeFromJson(Object json) {
        if (json == null) {
            return EmptyNode.Empty();
        }
        if (!(json instanceof Map)) {
            // A plain JSON value has no way to carry a priority, so leaves built here always get
            // the null priority.
            return new LeafNode(json, new NullPriority());
        }
        Node node = EmptyNode.Empty();
        Object priority = null;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) json).entrySet()) {
            String name = entry.getKey().toString();
            // ".priority" sets the priority and never becomes a child.
            if (name.equals(".priority")) {
                priority = entry.getValue();
            } else {
                // A null member turns into the empty node, so no child is added for it.
                node = node.updateImmediateChild(name, nodeFromJson(entry.getValue()));
            }
        }
        // Every Number becomes a double, so 1 and 1.0 give the same priority.
        if (priority instanceof Number) {
            return node.updatePriority(new DoublePriority(((Number) priority).doubleValue()));
        } else if (priority != null) {
            return node.updatePriority(new StringPriority(priority.toString()));
        }
        return node;
    }
}
