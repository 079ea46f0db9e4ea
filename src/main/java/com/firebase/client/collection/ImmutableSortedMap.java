package com.firebase.client.collection;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Persistent sorted map on a left-leaning red-black tree: insert and remove return a new map and
 * leave this one as it was.
 */
public class ImmutableSortedMap<K, V> {

    private final Comparator<K> comparator;
    private final LLRBNode<K, V> root;

    /**
     * The comparator alone decides key order and equality (compare == 0), so it must be
     * consistent.
     */
    public ImmutableSortedMap(Comparator<K> comparator) {
        this(comparator, null);
    }

    private ImmutableSortedMap(Comparator<K> comparator, LLRBNode<K, V> root) {
        this.comparator = comparator;
        this.root = root;
    }

    public boolean isEmpty() {
        return root == null;
    }

    /**
     * Null when the key is absent.
     */
    public V get(K key) {
        LLRBNode<K, V> node = LLRBNode.find(root, key, comparator);
        return (node == null) ? null : node.value;
    }

    /**
     * Inserting an existing key replaces its value in the new map. This map keeps the old value.
     */
    public ImmutableSortedMap<K, V> insert(K key, V value) {
        return new ImmutableSortedMap<K, V>(comparator, LLRBNode.insert(root, key, value, comparator));
    }

    /**
     * Removing an absent key returns this map.
     */
    public ImmutableSortedMap<K, V> remove(K key) {
        // Checking first keeps LLRBNode.remove's rule that the key is present, and an absent key
        // builds no new nodes.
        if (LLRBNode.find(root, key, comparator) == null) {
            return this;
        }
        return new ImmutableSortedMap<K, V>(comparator, LLRBNode.remove(root, key, comparator));
    }

    /**
     * The greatest key smaller than the given one, or null when there is none; the key itself
     * need not be in the map.
     */
    public K getPredecessorKey(K key) {
        LLRBNode<K, V> node = LLRBNode.predecessor(root, key, comparator);
        return (node == null) ? null : node.key;
    }

    public K getMinKey() {
        LLRBNode<K, V> node = LLRBNode.min(root);
        return (node == null) ? null : node.key;
    }

    public K getMaxKey() {
        LLRBNode<K, V> node = LLRBNode.max(root);
        return (node == null) ? null : node.key;
    }

    public void inOrderTraversal(LLRBNode.NodeVisitor<K, V> visitor) {
        LLRBNode.inOrder(root, visitor);
    }

    /**
     * Stops as soon as shouldContinue returns false. Nothing after that key is visited.
     */
    public void shortCircuitingInOrderTraversal(LLRBNode.ShortCircuitingNodeVisitor<K, V> visitor) {
        LLRBNode.inOrder(root, visitor, false);
    }

    /**
     * Like the in-order walk, but from the greatest key down.
     */
    public void shortCircuitingReverseOrderTraversal(LLRBNode.ShortCircuitingNodeVisitor<K, V> visitor) {
        LLRBNode.inOrder(root, visitor, true);
    }

    /**
     * Entries in key order; the iterator and its entries are read-only.
     */
    public Iterator<Map.Entry<K, V>> getIterator() {
        // The stack holds a left spine, and its top is always the smallest unvisited key. For keys
        // 1, 2, 3 with root 2, it starts as [1, 2].
        final Deque<LLRBNode<K, V>> stack = new ArrayDeque<LLRBNode<K, V>>();
        for (LLRBNode<K, V> node = root; node != null; node = node.left) {
            stack.push(node);
        }
        return new Iterator<Map.Entry<K, V>>() {
            @Override
            public boolean hasNext() {
                return !stack.isEmpty();
            }

            @Override
            public Map.Entry<K, V> next() {
                if (stack.isEmpty()) {
                    throw new NoSuchElementException();
                }
                LLRBNode<K, V> node = stack.pop();
                // After popping a node, push the left spine of its right child. In the example,
                // popping 2 pushes 3. The stack never grows beyond the tree's height.
                for (LLRBNode<K, V> next = node.right; next != null; next = next.left) {
                    stack.push(next);
                }
                // A SimpleImmutableEntry makes setValue throw, so callers cannot change the map
                // through an entry.
                return new AbstractMap.SimpleImmutableEntry<K, V>(node.key, node.value);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("remove called on immutable collection");
            }
        };
    }
}
