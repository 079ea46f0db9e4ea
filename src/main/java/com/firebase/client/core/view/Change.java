/*
 * Holds one event for a view to raise: its type, the node it reports and, for child events, the
 * child's name and the name of the sibling before it. View builds these changes and passes each to
 * its callbacks.
 */
package com.firebase.client.core.view;

import com.firebase.client.core.Constants;
import com.firebase.client.snapshot.Node;

/**
 * One event to raise: its type, the node it reports, and for child events the child's name and
 * the name of the child before it.
 */
public class Change {

    private final Constants.EventType eventType;
    private final Node snapshotNode;
    private final String childName;
    private final String prevName;

    /**
     * Used for whole-node events such as VALUE. With no child name, View.raise names the snapshot
     * after the last segment of the query's path.
     */
    public Change(Constants.EventType eventType, Node snapshotNode) {
        this(eventType, snapshotNode, null, null);
    }

    public Change(Constants.EventType eventType, Node snapshotNode, String childName) {
        this(eventType, snapshotNode, childName, null);
    }

    /**
     * A null prevName marks the first child, as in the first CHILD_ADDED from
     * View.generateChangesForSnapshot.
     */
    public Change(Constants.EventType eventType, Node snapshotNode, String childName, String prevName) {
        this.eventType = eventType;
        this.snapshotNode = snapshotNode;
        this.childName = childName;
        this.prevName = prevName;
    }

    public Constants.EventType getEventType() {
        return eventType;
    }

    public Node getSnapshotNode() {
        return snapshotNode;
    }

    public String getChildName() {
        return childName;
    }

    public String getPrevName() {
        return prevName;
    }

    @Override
    public String toString() {
        // Null names print as "null", so a VALUE change reads "VALUE null after null".
        return eventType + " " + childName + " after " + prevName;
    }
}
