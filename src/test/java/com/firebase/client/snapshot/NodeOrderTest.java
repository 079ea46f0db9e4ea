/*
 * Checks child ordering in a ChildrenNode: children without a priority come first by name, then
 * numeric priorities by value, then string priorities. It also checks that predecessors and
 * updates follow that order.
 */
package com.firebase.client.snapshot;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.firebase.client.RecordingListener.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class NodeOrderTest {

    /**
     * Lists child names in the order forEachChild visits them.
     */
    private static List<String> names(Node node) {
        final List<String> names = new ArrayList<String>();
        ((ChildrenNode) node).forEachChild(new ChildrenNode.ChildVisitor() {
            @Override
            public void visitChild(String name, Node child) {
                names.add(name);
            }
        });
        return names;
    }

    @Test
    public void nullThenNumberThenStringPrioritiesThenNames() throws Exception {
        Node node = node("{'s': {'.priority': 'x', 'v': 1}, 'n10': {'.priority': 10, 'v': 1}, 'n2': {'.priority': 2, 'v': 1},"
                + "'z': 1, 'a': 1, 'm': {'.priority': 'b', 'v': 1}}");

        // n2 precedes n10 because numeric priorities compare by value, not as text.
        assertEquals(Arrays.asList("a", "z", "n2", "n10", "m", "s"), names(node));
        assertNull(node.getPredecessorChildName("a", node.getImmediateChild("a")));
        // m, the first string priority, follows n10, the last numeric one.
        assertEquals("n10", node.getPredecessorChildName("m", node.getImmediateChild("m")));
        // A name that is not a child is placed by its priority.
        assertEquals("n2", node.getPredecessorChildName("q", new LeafNode(1, new DoublePriority(5.0))));

        // Priority 3 moves a between n2 (priority 2) and n10 (priority 10).
        Node moved = node.updateImmediateChild("a", new LeafNode(1, new DoublePriority(3.0)));
        assertEquals(Arrays.asList("z", "n2", "a", "n10", "m", "s"), names(moved));
    }
}
