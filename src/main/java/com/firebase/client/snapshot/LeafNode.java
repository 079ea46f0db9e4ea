/*
 * Leaf of the data tree: a single value with a priority and no children. Reads below a leaf find
 * only the empty node. Writing any non-empty child below a leaf discards its value and builds a
 * children node starting from the empty node.
 */
package com.firebase.client.snapshot;

import com.firebase.client.core.Path;

/**
 * Node holding one plain value (a string, number or boolean) and no children.
 */
public class LeafNode implements Node {

    private final Object value;
    private final NodePriority priority;

    public LeafNode(Object value, NodePriority priority) {
        this.value = value;
        this.priority = priority;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isLeafNode() {
        return true;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public NodePriority getPriority() {
        return priority;
    }

    @Override
    public Node getImmediateChild(String name) {
        return EmptyNode.Empty();
    }

    @Override
    public Node getChild(Path path) {
        // Any non-empty path points below the leaf, where there is no data.
        return path.isEmpty() ? this : EmptyNode.Empty();
    }

    /**
     * Giving a leaf a child replaces the leaf with a children node that holds that child.
     */
    @Override
    public Node updateImmediateChild(String name, Node node) {
        // Removing a child from a leaf changes nothing, so the leaf itself is returned. Writing 5
        // under name x instead yields a children node {x: 5}, which drops the leaf's value and
        // priority.
        return node.isEmpty() ? this : EmptyNode.Empty().updateImmediateChild(name, node);
    }

    @Override
    public Node updateChild(Path path, Node node) {
        if (path.isEmpty()) {
            return node;
        }
        // The subtree under the front segment is built from the empty node because the leaf has no
        // child to extend.
        return updateImmediateChild(path.getFront(), EmptyNode.Empty().updateChild(path.popFront(), node));
    }

    @Override
    public Node updatePriority(NodePriority priority) {
        return new LeafNode(value, priority);
    }

    @Override
    public String getPredecessorChildName(String childName, Node childNode) {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LeafNode)) {
            return false;
        }
        LeafNode other = (LeafNode) o;
        // Values are compared with equals, so an Integer and a Double holding the same number are
        // not equal.
        return value.equals(other.value) && priority.compareTo(other.priority) == 0;
    }

    @Override
    public int hashCode() {
        // Hashing only the value still agrees with equals.
        return value.hashCode();
    }
}
