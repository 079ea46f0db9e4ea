/*
 * Pairs a data node with a path. Both are fixed when the object is built and are read back through
 * getters.
 */
package com.firebase.client.utilities.tuple;

import com.firebase.client.core.Path;
import com.firebase.client.snapshot.Node;

public class NodeAndPath {

    private final Node node;
    private final Path path;

    public NodeAndPath(Node node, Path path) {
        this.node = node;
        this.path = path;
    }

    public Node getNode() {
        return node;
    }

    public Path getPath() {
        return path;
    }
}
