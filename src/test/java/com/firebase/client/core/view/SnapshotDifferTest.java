/*
 * Checks the child events SnapshotDiffer reports when one tree replaces another, using a helper
 * that records the change lists for the list node and the root only. The tests show the order the
 * events come in and the previous name each carries. They also show that a priority change appears
 * as a move in the parent and as a change further up.
 */
package com.firebase.client.core.view;

import com.firebase.client.core.Path;
import com.firebase.client.snapshot.Node;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.firebase.client.RecordingListener.node;
import static org.junit.Assert.assertEquals;

public class SnapshotDifferTest {

    /**
     * The events at the diffed path and at the root, the paths the views listen on.
     */
    private static List<String> diff(Node oldRoot, Node newRoot, String path) {
        final List<String> events = new ArrayList<String>();
        SnapshotDiffer.diff(oldRoot, newRoot, new Path(path), null, new SnapshotDiffer.DiffListener() {
            @Override
            public void onDiff(Path path, Node node, List<Change> changes) {
                // A root path has no parent, and calls with null changes are skipped.
                if (changes != null && (path.getParent() == null || path.equals(new Path("/list")))) {
                    events.add(path + " " + changes);
                }
            }
        });
        return events;
    }

    @Test
    public void removesThenAddsThenMovesThenChangesWithPreviousNames() throws Exception {
        Node oldRoot = node("{'list': {'a': {'v': 1, '.priority': 1}, 'b': {'v': 2, '.priority': 2}, 'c': {'v': 3, '.priority': 3}}}");
        Node newRoot = node("{'list': {'b': {'v': 20, '.priority': 2}, 'c': {'v': 3, '.priority': 0}, 'd': {'v': 4, '.priority': 4}}}");

        // The new order is c (priority 0), b, d. So a goes, d comes after b, c moves to the front,
        // and b's value changed.
        assertEquals(Arrays.asList(
                "/list [CHILD_REMOVED a after null, CHILD_ADDED d after b, CHILD_MOVED c after null, CHILD_CHANGED b after c]",
                "/ [CHILD_CHANGED list after null]"), diff(oldRoot, newRoot, "/list"));
    }

    @Test
    public void priorityChangeIsAMoveInTheParentAndAChangeAboveIt() throws Exception {
        Node oldRoot = node("{'list': {'a': {'v': 1, '.priority': 1}, 'b': {'v': 2, '.priority': 2}}}");
        Node newRoot = node("{'list': {'a': {'v': 1, '.priority': 3}, 'b': {'v': 2, '.priority': 2}}}");

        assertEquals(Arrays.asList(
                "/list [CHILD_MOVED a after b]",
                "/ [CHILD_CHANGED list after null]"), diff(oldRoot, newRoot, "/list/a"));
    }
}
