/*
 * Node for data with named children, held as a priority plus a sorted map from name to child node.
 * Reads walk the map. Updates leave this node as it is and build a new node around the map's
 * insert or remove result. Path reads and writes recurse one segment at a time through getChild
 * and updateChild. A missing child reads as the shared empty node, so callers never receive null.
 * Iteration, visitors and first and last names follow the map's order.
 */
package com.firebase.client.snapshot;

import com.firebase.client.collection.ImmutableSortedMap;
import com.firebase.client.collection.LLRBNode;
import com.firebase.client.core.Path;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Node with named children, kept and iterated in name order.
 */
public class ChildrenNode implements Node {

    /**
     * Visits each child; subclasses implement visitChild only.
     */
    public abstract static class ChildVisitor implements LLRBNode.NodeVisitor<String, Node> {
        /**
         * Adapts the map's generic traversal callback to a name-and-child callback, which
         * View.generateChangesForSnapshot uses to visit children in map order.
         */
        @Override
        public void visitEntry(String name, Node child) {
            visitChild(name, child);
        }

        public abstract void visitChild(String name, Node child);
    }

    /**
     * Visits children until shouldContinue answers false.
     */
    public interface ShortCircuitingChildVisitor extends LLRBNode.ShortCircuitingNodeVisitor<String, Node> {
    }

    protected NodePriority priority;
    protected ImmutableSortedMap<String, Node> children;

    public ChildrenNode(NodePriority priority, ImmutableSortedMap<String, Node> children) {
        this.priority = priority;
        this.children = children;
    }

    @Override
    public boolean isEmpty() {
        return children.isEmpty();
    }

    @Override
    public boolean isLeafNode() {
        return false;
    }

    @Override
    public Object getValue() {
        // A node with no children reads as null, the same as the empty node.
        if (isEmpty()) {
            return null;
        }
        // The HashMap does not keep the map's order. Each child's value is built recursively, so
        // nested children become nested maps.
        Map<String, Object> value = new HashMap<String, Object>();
        Iterator<Map.Entry<String, Node>> iter = children.getIterator();
        while (iter.hasNext()) {
            Map.Entry<String, Node> entry = iter.next();
            value.put(entry.getKey(), entry.getValue().getValue());
        }
        return value;
    }

    @Override
    public NodePriority getPriority() {
        return priority;
    }

    @Override
    public Node getImmediateChild(String name) {
        Node child = children.get(name);
        // Answering the empty node instead of null lets getChild keep descending, so a path under
        // a missing child ends at the empty node.
        return (child == null) ? EmptyNode.Empty() : child;
    }

    @Override
    public Node getChild(Path path) {
        // For example, path a/b reads child a and then a's child b. An empty path returns this
        // node.
        return path.isEmpty() ? this : getImmediateChild(path.getFront()).getChild(path.popFront());
    }

    /**
     * A child with a priority turns the result into a SortedChildrenNode, so that its children
     * iterate in priority-then-name order from then on.
     */
    @Override
    public Node updateImmediateChild(String name, Node node) {
        // Writing the empty node removes the name, which is how deletion is expressed. The
        // resulting map goes into a new node that keeps this node's priority.
        ImmutableSortedMap<String, Node> newChildren = node.isEmpty() ? children.remove(name) : children.insert(name, node);
        ChildrenNode updated = new ChildrenNode(priority, newChildren);
        return node.getPriority().isNull() ? updated : SortedChildrenNode.from(updated);
    }

    @Override
    public Node updateChild(Path path, Node node) {
        // An empty path means the given node replaces this one entirely.
        if (path.isEmpty()) {
            return node;
        }
        String front = path.getFront();
        // Updates the child's subtree first and then stores the result under the front name. A
        // child that ends up empty is removed by updateImmediateChild.
        return updateImmediateChild(front, getImmediateChild(front).updateChild(path.popFront(), node));
    }

    @Override
    public Node updatePriority(NodePriority priority) {
        return new ChildrenNode(priority, children);
    }

    @Override
    public String getPredecessorChildName(String childName, Node childNode) {
        // Returns the name that comes just before childName in the map's order, or whatever the
        // map gives for the first child.
        return children.getPredecessorKey(childName);
    }

    public Iterator<Map.Entry<String, Node>> getIterator() {
        return children.getIterator();
    }

    public void forEachChild(ChildVisitor visitor) {
        children.inOrderTraversal(visitor);
    }

    public void forEachChild(ShortCircuitingChildVisitor visitor, boolean reverse) {
        // With reverse set, the walk starts from the last child, and the visitor can stop it early
        // in either direction.
        if (reverse) {
            children.shortCircuitingReverseOrderTraversal(visitor);
        } else {
            children.shortCircuitingInOrderTraversal(visitor);
        }
    }

    public String getFirstChildName() {
        return children.getMinKey();
    }

    public String getLastChildName() {
        return children.getMaxKey();
    }

    /**
     * Compares by name, so a SortedChildrenNode equals a ChildrenNode with the same children.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChildrenNode)) {
            return false;
        }
        ChildrenNode other = (ChildrenNode) o;
        // Priorities are compared by order, so two priorities that sort the same count as equal.
        if (priority.compareTo(other.priority) != 0) {
            return false;
        }
        Iterator<Map.Entry<String, Node>> mine = children.getIterator();
        Iterator<Map.Entry<String, Node>> theirs = other.children.getIterator();
        // Entries are compared pairwise in iteration order, matching both name and node.
        while (mine.hasNext() && theirs.hasNext()) {
            if (!mine.next().equals(theirs.next())) {
                return false;
            }
        }
        // The nodes are equal only if both iterators run out together. For example, {a, b} against
        // {a} fails here.
        return !mine.hasNext() && !theirs.hasNext();
    }

    @Override
    public int hashCode() {
        // The priority is left out of the hash. Nodes that are equal under equals have the same
        // entries in the same order, so their hashes still agree.
        int hash = 0;
        Iterator<Map.Entry<String, Node>> iter = children.getIterator();
        while (iter.hasNext()) {
            hash = 31 * hash + iter.next().hashCode();
        }
        return hash;
    }
}
