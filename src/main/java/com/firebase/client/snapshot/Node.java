package com.firebase.client.snapshot;

import com.firebase.client.core.Path;

/**
 * Immutable node of the data tree: every update returns a new node. Nodes are equal when their
 * values, priorities and children are.
 */
public interface Node {

    /**
     * A leaf is never empty; a children node is empty when it has no children.
     */
    public boolean isEmpty();

    public boolean isLeafNode();

    /**
     * The plain value: the leaf's value, or the children's values by name; null when empty.
     */
    public Object getValue();

    public NodePriority getPriority();

    /**
     * An empty node when there is no such child.
     */
    public Node getImmediateChild(String name);

    public Node getChild(Path path);

    /**
     * An empty node as the value deletes the child.
     */
    public Node updateImmediateChild(String name, Node node);

    /**
     * An empty path replaces this node. Missing nodes along the path are created from the empty
     * node.
     */
    public Node updateChild(Path path, Node node);

    public Node updatePriority(NodePriority priority);

    public String getPredecessorChildName(String childName, Node childNode);
}
