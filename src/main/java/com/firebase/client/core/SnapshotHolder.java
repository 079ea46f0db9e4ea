/*
 * Keeps the client's copy of the data as one root node that starts empty; update replaces the root
 * with the node that updateChild returns.
 */
package com.firebase.client.core;

import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;

/**
 * Holds the client's copy of the data tree.
 */
public class SnapshotHolder {

    private Node rootNode = EmptyNode.Empty();

    public Node getRootNode() {
        return rootNode;
    }

    public Node getNode(Path path) {
        return rootNode.getChild(path);
    }

    public void update(Path path, Node node) {
        rootNode = rootNode.updateChild(path, node);
    }
}
