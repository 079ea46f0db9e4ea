package com.firebase.client.core.utilities;

import com.firebase.client.core.Path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Tree of values keyed by path segment. Nodes are created on the way by subTree and stay; a node
 * with no value is visited like any other.
 */
public class Tree<T> {

    public interface TreeVisitor<T> {
        public void visitTree(Tree<T> tree);
    }

    public interface TreeFilter<T> {
        public boolean filterTreeNode(Tree<T> tree);
    }

    private final String name;
    private final Tree<T> parent;
    private final Map<String, Tree<T>> children = new HashMap<String, Tree<T>>();
    private T value;

    public Tree() {
        this(null, null);
    }

    private Tree(String name, Tree<T> parent) {
        this.name = name;
        this.parent = parent;
    }

    /**
     * Missing nodes are created on the way and stay, so even a lookup grows the tree. An empty
     * path returns this node.
     */
    public Tree<T> subTree(Path path) {
        Tree<T> node = this;
        for (Path rest = path; !rest.isEmpty(); rest = rest.popFront()) {
            Tree<T> child = node.children.get(rest.getFront());
            if (child == null) {
                child = new Tree<T>(rest.getFront(), node);
                node.children.put(rest.getFront(), child);
            }
            node = child;
        }
        return node;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public Tree<T> getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public Path getPath() {
        // Rebuilt from the parent chain on every call. The root gives "/", and "b" under "a" gives
        // "/a/b".
        return (parent == null) ? new Path("") : parent.getPath().child(name);
    }

    /**
     * True when neither this node nor any node below it holds a value.
     */
    public boolean isEmpty() {
        // A null value counts as none. Nodes created by subTree alone leave their subtree empty.
        if (value != null) {
            return false;
        }
        for (Tree<T> child : children.values()) {
            if (!child.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Visits a copy of the children, so a visitor may add nodes.
     */
    public void forEachChild(TreeVisitor<T> visitor) {
        for (Tree<T> child : new ArrayList<Tree<T>>(children.values())) {
            visitor.visitTree(child);
        }
    }

    /**
     * Every node below this one, not this one.
     */
    public void forEachDescendant(TreeVisitor<T> visitor) {
        forEachDescendant(visitor, true, false);
    }

    /**
     * Visits this node when includeSelf is set, then, when recurse is set, every node below it.
     */
    public void forEachDescendant(final TreeVisitor<T> visitor, boolean recurse, boolean includeSelf) {
        // Each node is visited before the nodes below it. The order of siblings follows the
        // HashMap and is not fixed.
        if (includeSelf) {
            visitor.visitTree(this);
        }
        if (recurse) {
            forEachChild(new TreeVisitor<T>() {
                @Override
                public void visitTree(Tree<T> child) {
                    // Children recurse with includeSelf set, so every descendant is visited
                    // exactly once.
                    child.forEachDescendant(visitor, true, true);
                }
            });
        }
    }

    /**
     * True as soon as the filter answers true for an ancestor.
     */
    public boolean forEachAncestor(TreeFilter<T> filter) {
        return forEachAncestor(filter, false);
    }

    public boolean forEachAncestor(TreeFilter<T> filter, boolean includeSelf) {
        // Starts at the parent unless includeSelf is set, and stops after the root, whose parent
        // is null.
        for (Tree<T> node = includeSelf ? this : parent; node != null; node = node.parent) {
            if (filter.filterTreeNode(node)) {
                return true;
            }
        }
        return false;
    }
}
