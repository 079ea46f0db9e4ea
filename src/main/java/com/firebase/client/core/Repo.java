package com.firebase.client.core;

import com.firebase.client.Query;
import com.firebase.client.snapshot.NodeUtilities;
import com.firebase.client.utilities.tuple.NodeAndPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: connects to the server at host and port, and joins the connection, the client's
 * copy of the data and the ViewManager. Its methods and the connection's reader hold this
 * object's lock, so view code never runs on both at once.
 */
public class Repo implements PersistentConnection.Delegate {

    private final SnapshotHolder data = new SnapshotHolder();
    private final ViewManager viewManager;

    public Repo(String host, int port) throws IOException {
        Context ctx = new Context();
        PersistentConnection connection = new PersistentConnection(ctx, host, port, this);
        this.viewManager = new ViewManager(connection, data, ctx);
    }

    public synchronized void addEventCallback(Query query, ListenerContainer listener) {
        viewManager.addEventCallback(query, listener);
    }

    /**
     * A null listener removes every view at the query's path. Returns the paths that are listened
     * to in place of a dropped listen, or null.
     */
    public synchronized List<Path> removeEventCallback(Query query, ListenerContainer listener) {
        return viewManager.removeEventCallback(query, listener);
    }

    /**
     * Keeps only what the views can see of the pushed data, writes it into the copy, and raises
     * the events of the change.
     */
    @Override
    public synchronized void onDataUpdate(String pathString, Object json) {
        Path path = new Path(pathString);
        // Only the pruned parts are written into the copy, one update at a time.
        for (NodeAndPath update : viewManager.pruneUpdate(path, NodeUtilities.nodeFromJson(json), data)) {
            data.update(update.getPath(), update.getNode());
        }
        // Events are raised after every update is written, so listeners read the new data.
        viewManager.raiseEventsForChange(path, new ArrayList<Path>());
    }
}
