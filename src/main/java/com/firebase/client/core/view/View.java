package com.firebase.client.core.view;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Query;
import com.firebase.client.core.Constants;
import com.firebase.client.core.Context;
import com.firebase.client.core.ListenerContainer;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.utilities.LogWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The data one query shows and the callbacks listening to it. Subclasses decide which changes
 * reach the callbacks.
 */
public abstract class View {

    protected Query query;
    protected Node snapshotNode;
    /**
     * Set once the server has sent the query's data; only then are VALUE events raised.
     */
    protected boolean complete = false;
    /**
     * Callbacks are raised in the order they were added.
     */
    private List<ListenerContainer> callbacks = new ArrayList<ListenerContainer>();
    private LogWrapper logger;

    public View(Query query, Node snapshotNode, Context ctx) {
        this.query = query;
        this.snapshotNode = snapshotNode;
        this.logger = ctx.getLogger("View");
    }

    /**
     * Updates the view's snapshot and returns the changes its callbacks should see, or null for
     * none.
     */
    protected abstract List<Change> filterChanges(Node newSnapshot, List<Change> changes);

    public void processChanges(Node snapshot, List<Change> changes) {
        // filterChanges runs even with no callbacks, so the snapshot stays current for callbacks
        // added later.
        List<Change> filtered = filterChanges(snapshot, changes);
        if (filtered != null) {
            // Each change goes to every callback before the next change goes to any of them.
            for (Change change : filtered) {
                for (ListenerContainer callback : callbacks) {
                    raise(callback, change);
                }
            }
        }
    }

    /**
     * A CHILD_ADDED change for each child of the snapshot, in order, each naming the one before.
     */
    protected List<Change> generateChangesForSnapshot(Node snapshot) {
        final List<Change> changes = new ArrayList<Change>();
        // A leaf has no children and yields no changes.
        if (!snapshot.isLeafNode()) {
            ((ChildrenNode) snapshot).forEachChild(new ChildrenNode.ChildVisitor() {
                // This is kept across calls, so each change names the child visited just before
                // it, and the first change names null.
                private String prevName = null;

                @Override
                public void visitChild(String name, Node child) {
                    changes.add(new Change(Constants.EventType.CHILD_ADDED, child, name, prevName));
                    prevName = name;
                }
            });
        }
        return changes;
    }

    /**
     * Brings the new callback up to date with the children the view holds, and a VALUE when the
     * view is complete.
     */
    public void addCallback(ListenerContainer callback) {
        callbacks.add(callback);
        // The replay goes only to the new callback, because the others have already seen these
        // children.
        for (Change change : generateChangesForSnapshot(snapshotNode)) {
            raise(callback, change);
        }
        // Before completion only the children are replayed; the VALUE comes later from
        // markComplete.
        if (complete) {
            raise(callback, new Change(Constants.EventType.VALUE, snapshotNode));
        }
    }

    /**
     * A null callback removes them all.
     */
    public void removeCallback(ListenerContainer callback) {
        if (callback == null) {
            callbacks.clear();
        } else {
            // List.remove drops only the first equal entry, so a callback added twice stays
            // registered once.
            callbacks.remove(callback);
        }
    }

    public boolean hasCallbacks() {
        return !callbacks.isEmpty();
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * The first call completes the view and raises a VALUE with its snapshot; later calls do
     * nothing.
     */
    public void markComplete() {
        if (!complete) {
            complete = true;
            for (ListenerContainer callback : callbacks) {
                raise(callback, new Change(Constants.EventType.VALUE, snapshotNode));
            }
        }
    }

    public QueryParams getParams() {
        return query.getParams();
    }

    public Query getQuery() {
        return query;
    }

    public Node getSnapshotNode() {
        return snapshotNode;
    }

    public void raiseCancelEvents() {
        // Cancelling does not unregister the callbacks.
        for (ListenerContainer callback : callbacks) {
            callback.onCancel();
        }
    }

    private void raise(ListenerContainer callback, Change change) {
        logger.debug("Raising " + change);
        EventData eventData = new EventData(change.getEventType(), callback);
        // Events with no child name take their name from the query path's getBack.
        String name = (change.getChildName() != null) ? change.getChildName() : query.getPath().getBack();
        eventData.setSnapshotNode(new DataSnapshot(name, change.getSnapshotNode()));
        eventData.setPrevName(change.getPrevName());
        // run is called directly, so the callback finishes on this thread before raise returns.
        eventData.getEventRunner().run();
    }
}
