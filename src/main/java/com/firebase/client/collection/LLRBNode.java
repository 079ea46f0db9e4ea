/*
 * Implements the tree behind ImmutableSortedMap, keeping the left-leaning red-black rules: no
 * right-leaning red link, no two reds in a row, and equal black height. The insert and remove
 * operations copy only the nodes on the search path, rebalance them with fixUp on the way back up,
 * and make the root black. Subtrees off that path are shared with the old tree. Lookups and
 * traversals only read nodes.
 */
package com.firebase.client.collection;

import java.util.Comparator;

/**
 * Immutable node of a left-leaning red-black tree. A null node is the empty tree; every change
 * builds new nodes along one path and shares the rest, so earlier trees stay valid.
 */
public class LLRBNode<K, V> {

    public interface NodeVisitor<K, V> {
        public void visitEntry(K key, V value);
    }

    public interface ShortCircuitingNodeVisitor<K, V> {
        public boolean shouldContinue(K key, V value);
    }

    final K key;
    final V value;
    /**
     * Red marks the link from the parent; a null child counts as black.
     */
    private final boolean red;
    final LLRBNode<K, V> left;
    final LLRBNode<K, V> right;

    private LLRBNode(K key, V value, boolean red, LLRBNode<K, V> left, LLRBNode<K, V> right) {
        this.key = key;
        this.value = value;
        this.red = red;
        this.left = left;
        this.right = right;
    }

    static <K, V> LLRBNode<K, V> find(LLRBNode<K, V> node, K key, Comparator<K> comparator) {
        while (node != null) {
            int cmp = comparator.compare(key, node.key);
            if (cmp == 0) {
                return node;
            }
            node = (cmp < 0) ? node.left : node.right;
        }
        return null;
    }

    /**
     * The node with the greatest key smaller than the given one, which need not be in the tree.
     */
    static <K, V> LLRBNode<K, V> predecessor(LLRBNode<K, V> node, K key, Comparator<K> comparator) {
        // Goes right past any smaller key and left otherwise, keeping the last smaller one; with
        // keys 10, 20 and 30 and a key of 25, it yields 20.
        LLRBNode<K, V> best = null;
        while (node != null) {
            if (comparator.compare(node.key, key) < 0) {
                best = node;
                node = node.right;
            } else {
                node = node.left;
            }
        }
        return best;
    }

    static <K, V> LLRBNode<K, V> min(LLRBNode<K, V> node) {
        while (node != null && node.left != null) {
            node = node.left;
        }
        return node;
    }

    static <K, V> LLRBNode<K, V> max(LLRBNode<K, V> node) {
        while (node != null && node.right != null) {
            node = node.right;
        }
        return node;
    }

    static <K, V> LLRBNode<K, V> insert(LLRBNode<K, V> root, K key, V value, Comparator<K> comparator) {
        // A red root would be valid locally, but a black root keeps the tree's black height
        // unchanged for the next operation.
        return insertInto(root, key, value, comparator).withColor(false);
    }

    /**
     * The key must be in the tree.
     */
    static <K, V> LLRBNode<K, V> remove(LLRBNode<K, V> root, K key, Comparator<K> comparator) {
        // When both of the root's children are black, the root is made red so that the descent has
        // a red link to push down.
        if (!isRed(root.left) && !isRed(root.right)) {
            root = root.withColor(true);
        }
        LLRBNode<K, V> result = removeFrom(root, key, comparator);
        return (result == null) ? null : result.withColor(false);
    }

    static <K, V> void inOrder(LLRBNode<K, V> node, NodeVisitor<K, V> visitor) {
        if (node != null) {
            inOrder(node.left, visitor);
            visitor.visitEntry(node.key, node.value);
            inOrder(node.right, visitor);
        }
    }

    /**
     * Returns false once the visitor has asked to stop.
     */
    static <K, V> boolean inOrder(LLRBNode<K, V> node, ShortCircuitingNodeVisitor<K, V> visitor, boolean reverse) {
        if (node == null) {
            return true;
        }
        // Swapping the two sides turns the same walk into a largest-first traversal.
        LLRBNode<K, V> first = reverse ? node.right : node.left;
        LLRBNode<K, V> second = reverse ? node.left : node.right;
        return inOrder(first, visitor, reverse)
                && visitor.shouldContinue(node.key, node.value)
                && inOrder(second, visitor, reverse);
    }

    private static boolean isRed(LLRBNode<?, ?> node) {
        return node != null && node.red;
    }

    private LLRBNode<K, V> withColor(boolean red) {
        return new LLRBNode<K, V>(key, value, red, left, right);
    }

    private LLRBNode<K, V> withChildren(LLRBNode<K, V> left, LLRBNode<K, V> right) {
        return new LLRBNode<K, V>(key, value, red, left, right);
    }

    private static <K, V> LLRBNode<K, V> insertInto(LLRBNode<K, V> node, K key, V value, Comparator<K> comparator) {
        if (node == null) {
            // A new leaf is always red, so black heights are unchanged and only red-link rules can
            // need fixUp.
            return new LLRBNode<K, V>(key, value, true, null, null);
        }
        int cmp = comparator.compare(key, node.key);
        if (cmp < 0) {
            node = node.withChildren(insertInto(node.left, key, value, comparator), node.right);
        } else if (cmp > 0) {
            node = node.withChildren(node.left, insertInto(node.right, key, value, comparator));
        } else {
            // An equal key replaces the value and keeps the node's color and children, so the
            // tree's shape does not change.
            node = new LLRBNode<K, V>(key, value, node.red, node.left, node.right);
        }
        return fixUp(node);
    }

    private static <K, V> LLRBNode<K, V> removeFrom(LLRBNode<K, V> node, K key, Comparator<K> comparator) {
        if (comparator.compare(key, node.key) < 0) {
            // Before going left, the code makes sure that the left child or its left child is red;
            // otherwise deleting a black leaf there would shorten that side's black height.
            if (!isRed(node.left) && !isRed(node.left.left)) {
                node = moveRedLeft(node);
            }
            node = node.withChildren(removeFrom(node.left, key, comparator), node.right);
        } else {
            // Leaning a red left link to the right lets the key be removed from the right side or
            // at a bottom node.
            if (isRed(node.left)) {
                node = rotateRight(node);
            }
            // After that rotation, a matching node with no right child also has no left child, so
            // it can be dropped.
            if (comparator.compare(key, node.key) == 0 && node.right == null) {
                return null;
            }
            if (!isRed(node.right) && !isRed(node.right.left)) {
                node = moveRedRight(node);
            }
            if (comparator.compare(key, node.key) == 0) {
                // An inner match takes its successor's key and value, and that successor is then
                // removed from the right subtree with removeMin.
                LLRBNode<K, V> smallest = min(node.right);
                node = new LLRBNode<K, V>(smallest.key, smallest.value, node.red, node.left, removeMin(node.right));
            } else {
                node = node.withChildren(node.left, removeFrom(node.right, key, comparator));
            }
        }
        return fixUp(node);
    }

    private static <K, V> LLRBNode<K, V> removeMin(LLRBNode<K, V> node) {
        if (node.left == null) {
            return null;
        }
        // The same red borrowing as on the left branch of removeFrom, because removeMin always
        // descends left.
        if (!isRed(node.left) && !isRed(node.left.left)) {
            node = moveRedLeft(node);
        }
        return fixUp(node.withChildren(removeMin(node.left), node.right));
    }

    /**
     * Restores the rules bottom-up: a lone right red is rotated left, two left reds in a row are
     * rotated right, and two red children are flipped, which passes the red up to the parent.
     */
    private static <K, V> LLRBNode<K, V> fixUp(LLRBNode<K, V> node) {
        if (isRed(node.right) && !isRed(node.left)) {
            node = rotateLeft(node);
        }
        if (isRed(node.left) && isRed(node.left.left)) {
            node = rotateRight(node);
        }
        if (isRed(node.left) && isRed(node.right)) {
            node = colorFlip(node);
        }
        return node;
    }

    private static <K, V> LLRBNode<K, V> moveRedLeft(LLRBNode<K, V> node) {
        node = colorFlip(node);
        if (isRed(node.right.left)) {
            node = node.withChildren(node.left, rotateRight(node.right));
            node = colorFlip(rotateLeft(node));
        }
        return node;
    }

    private static <K, V> LLRBNode<K, V> moveRedRight(LLRBNode<K, V> node) {
        node = colorFlip(node);
        if (isRed(node.left.left)) {
            node = colorFlip(rotateRight(node));
        }
        return node;
    }

    private static <K, V> LLRBNode<K, V> rotateLeft(LLRBNode<K, V> node) {
        // The node that moves down becomes red, and the one that moves up takes the old color, so
        // black heights stay equal.
        LLRBNode<K, V> newLeft = new LLRBNode<K, V>(node.key, node.value, true, node.left, node.right.left);
        return new LLRBNode<K, V>(node.right.key, node.right.value, node.red, newLeft, node.right.right);
    }

    private static <K, V> LLRBNode<K, V> rotateRight(LLRBNode<K, V> node) {
        LLRBNode<K, V> newRight = new LLRBNode<K, V>(node.key, node.value, true, node.left.right, node.right);
        return new LLRBNode<K, V>(node.left.key, node.left.value, node.red, node.left.left, newRight);
    }

    private static <K, V> LLRBNode<K, V> colorFlip(LLRBNode<K, V> node) {
        // Inverts the colors of the node and both of its children; callers only flip nodes whose
        // two children exist.
        return new LLRBNode<K, V>(node.key, node.value, !node.red,
                node.left.withColor(!node.left.red), node.right.withColor(!node.right.red));
    }
}
