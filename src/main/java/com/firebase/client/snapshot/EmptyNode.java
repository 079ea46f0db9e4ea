package com.firebase.client.snapshot;

import com.firebase.client.collection.ImmutableSortedMap;

import java.util.Comparator;

/**
 * The node of no data: a children node with no children and the null priority. Every children
 * map starts from its empty map, so all of them order names the same way.
 */
public class EmptyNode extends ChildrenNode {

    private static final Comparator<String> NAME_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            // Plain String order by char values, so "B" sorts before "a".
            return a.compareTo(b);
        }
    };

    /**
     * This is one shared instance, but a ChildrenNode whose children have all been removed is a
     * different object, so test with isEmpty or equals, not ==.
     */
    private static final EmptyNode empty = new EmptyNode();

    public static Node Empty() {
        return empty;
    }

    private EmptyNode() {
        super(new NullPriority(), new ImmutableSortedMap<String, Node>(NAME_ORDER));
    }

    /**
     * No data has no priority.
     */
    @Override
    public Node updatePriority(NodePriority priority) {
        // The singleton is kept, so JSON like {'.priority': 1} turns into the plain empty node.
        return this;
    }
}
