/*
 * Compares an old and a new root snapshot at one path and reports what differs to a DiffListener
 * as lists of Change events, one call for each node whose value or priority differs. diff reads
 * both nodes at the path and hands them to diffRecursive. diffChildrenRecursive then merges the
 * two ordered child iterators, sorting children into removed, added, moved and changed, and
 * recurses into each of them. For one node, events are emitted as removes, then adds, then moves,
 * then changes. An optional Tree mask limits how deep the diff goes, and propagateDiffUpward
 * reports the result as a child event at each ancestor up to the root.
 */
package com.firebase.client.core.view;

import com.firebase.client.core.Constants;
import com.firebase.client.core.Path;
import com.firebase.client.core.utilities.Tree;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodeUtilities;
import com.firebase.client.utilities.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SnapshotDiffer {

    /**
     * The diff list is null when only the node's priority changed; otherwise it holds the child
     * events, and it is empty for a changed leaf.
     */
    public interface DiffListener {
        void onDiff(Path path, Node existingNode, List<Change> diff);
    }

    /**
     * Optional mask of paths to descend into; when it is null, every subtree is diffed in full.
     */
    private Tree diffMask;
    private DiffListener callback;

    /**
     * changed comes from the recursive diff, and either changed or moved starts the walk up to the
     * root.
     */
    public static void diff(Node oldRootNode, Node newRootNode, Path path, Tree diffMask, DiffListener listener) {
        Node oldNode = oldRootNode.getChild(path);
        Node newNode = newRootNode.getChild(path);
        SnapshotDiffer differ = new SnapshotDiffer(diffMask, listener);

        boolean changed, moved;

        changed = differ.diffRecursive(path, oldNode, newNode);
        // This is a move only when the node exists in both snapshots with a different priority, so
        // an added or removed node never counts as moved.
        moved = !oldNode.isEmpty() && !newNode.isEmpty() && oldNode.getPriority().compareTo(newNode.getPriority()) != 0;

        if (changed || moved) {
            differ.propagateDiffUpward(path, oldRootNode, newRootNode, changed, moved);
        }
    }

    private SnapshotDiffer(Tree diffMask, DiffListener callback) {
        this.diffMask = diffMask;
        this.callback = callback;
    }

    /**
     * Calls the listener for this path if anything differs and returns true only when the content
     * differs, not just the priority.
     */
    private boolean diffRecursive(Path path, Node oldNode, Node newNode) {
        ArrayList<Change> events = new ArrayList<Change>();
        boolean changed = false;

        if (oldNode.equals(newNode)) {
            // do nothing
        } else if (oldNode.isLeafNode() && newNode.isLeafNode()) {
            // Two leaves count as changed only when their values differ; a change of priority
            // alone is caught by the else-if below.
            changed = !oldNode.getValue().equals(newNode.getValue());
        } else if (oldNode.isLeafNode()) {
            // A leaf replaced by children is diffed against an empty children node, so each new
            // child becomes CHILD_ADDED; changed is forced to true because the node type differs.
            diffChildrenRecursive(path, (ChildrenNode) EmptyNode.Empty(), (ChildrenNode) newNode, events);
            changed = true;
        } else if (newNode.isLeafNode()) {
            // The mirror case: each old child becomes CHILD_REMOVED when children are replaced by
            // a leaf.
            diffChildrenRecursive(path, (ChildrenNode) oldNode, (ChildrenNode) EmptyNode.Empty(), events);
            changed = true;
        } else {
            changed = diffChildrenRecursive(path, (ChildrenNode) oldNode, (ChildrenNode) newNode, events);
        }

        // Example: the same value with priority 1 changed to 2 gives changed false, so the
        // listener gets a null list, which signals a reorder with no content change.
        if (changed) {
            callback.onDiff(path, newNode, events);
        } else if (oldNode.getPriority().compareTo(newNode.getPriority()) != 0) {
            callback.onDiff(path, newNode, null);
        }

        return changed;
    }

    /** returns if event list was changed */
    private boolean diffChildrenRecursive(Path path, ChildrenNode oldNode, ChildrenNode newNode, List<Change> events) {
        // Should not dive into subnodes with no subMask
        boolean changed = false;

        // Walk the intersection of both children in parallel
        // Compute the difference between the ordering in the old node and the order in the new node
        // First deletes, then adds, then moves
        // The problem is that we also need to compute deletions, then adds, then moves for children
        // and put our events together in that order

        boolean dive = true;
        // When the mask holds nothing under this path, the merge loop returns true at the first
        // difference, and no events are built for this node.
        if (diffMask != null) {
            Tree subTree = diffMask.subTree(path);
            dive = !subTree.isEmpty();
        }

        // The two maps record each entry's slot in its list. When a key already seen on one side
        // turns up on the other, it is paired as a move and its earlier slot is set to null rather
        // than removed, so the other recorded indexes stay valid.
        List<Map.Entry<String, Node>> addedChildList = new ArrayList<Map.Entry<String, Node>>();
        List<Map.Entry<String, Node>> removedChildList = new ArrayList<Map.Entry<String, Node>>();
        List<Pair<Map.Entry<String, Node>>> movedChildList = new ArrayList<Pair<Map.Entry<String, Node>>>();
        List<Map.Entry<String, Node>> changedChildList = new ArrayList<Map.Entry<String, Node>>();
        Map<String, Integer> addedChildMap = new HashMap<String, Integer>();
        Map<String, Integer> removedChildMap = new HashMap<String, Integer>();

        Map.Entry<String, Node> oldChild, newChild;
        // The merge expects both iterators to yield children in the order compareChildren uses,
        // and it always steps the side holding the smaller entry.
        Iterator<Map.Entry<String, Node>> oldIterator = oldNode.getIterator();
        Iterator<Map.Entry<String, Node>> newIterator = newNode.getIterator();

        oldChild = oldIterator.hasNext() ? oldIterator.next() : null;
        newChild = newIterator.hasNext() ? newIterator.next() : null;

        // A null entry compares as greater, so once one side runs out, the remaining side is
        // drained.
        while (oldChild != null || newChild != null) {
            int cmp = compareChildren(oldChild, newChild);
            if (cmp < 0) {
                // oldChild < newChild, so removal (from old perspective) or move needed
                assert oldChild != null;

                // The same key already came up on the new side, so the child has changed position:
                // it is paired as a move, and its add slot is cleared.
                if (addedChildMap.containsKey(oldChild.getKey())) {
                    int addedIndex = addedChildMap.get(oldChild.getKey());
                    movedChildList.add(new Pair<Map.Entry<String, Node>>(oldChild, addedChildList.get(addedIndex)));
                    addedChildList.set(addedIndex, null);
                } else {
                    // Otherwise this index is kept so that a later new entry with the same key can
                    // turn the removal into a move.
                    removedChildMap.put(oldChild.getKey(), removedChildList.size());
                    removedChildList.add(oldChild);
                }
                changed = true;
                oldChild = oldIterator.hasNext() ? oldIterator.next() : null;
            } else if (cmp > 0) {
                // oldChild > newChild, so add or move needed
                assert newChild != null;

                // The same key was already removed from the old side, so the child has moved; its
                // removal slot is cleared.
                if (removedChildMap.containsKey(newChild.getKey())) {
                    int removedIndex = removedChildMap.get(newChild.getKey());
                    movedChildList.add(new Pair<Map.Entry<String, Node>>(removedChildList.get(removedIndex), newChild));
                    removedChildList.set(removedIndex, null);
                } else {
                    addedChildMap.put(newChild.getKey(), addedChildList.size());
                    addedChildList.add(newChild);
                }
                changed = true;
                newChild = newIterator.hasNext() ? newIterator.next() : null;
            } else {
                // Entry exists in both old and new
                // Recurse

                assert newChild != null;
                Path childPath = path.child(newChild.getKey());

                assert oldChild != null;
                // The keys match, but compareChildren matches on key before priority, so the
                // priorities can still differ here.
                boolean reordered = oldChild.getValue().getPriority().compareTo(newChild.getValue().getPriority()) != 0;
                // A reordered child is diffed once, with the moves below.
                if (!reordered && diffRecursive(childPath, oldChild.getValue(), newChild.getValue())) {
                    // diffRecursive has already reported this child's own subtree; here it is only
                    // queued for a CHILD_CHANGED event on this node.
                    changedChildList.add(newChild);
                    changed = true;
                }

                // Detect reordering
                if (reordered) {
                    movedChildList.add(new Pair<Map.Entry<String, Node>>(oldChild, newChild));
                    changed = true;
                }

                oldChild = oldIterator.hasNext() ? oldIterator.next() : null;
                newChild = newIterator.hasNext() ? newIterator.next() : null;
            }

            if (!dive && changed) {
                // No reason to continue
                // Short circuit
                return true;
            }
        }

        // Generate events

        // Removes (depth first).. order irrelevant
        for (int i = 0; i < removedChildList.size(); ++i) {
            // Slots cleared by a move are skipped. Each removed child is first diffed against
            // empty, so its descendants get their own removal events.
            Map.Entry<String, Node> removedChild = removedChildList.get(i);
            if (removedChild != null) {
                Path childPath = path.child(removedChild.getKey());
                diffRecursive(childPath, removedChild.getValue(), EmptyNode.Empty());
                events.add(new Change(Constants.EventType.CHILD_REMOVED, removedChild.getValue(), removedChild.getKey()));
            }
        }
        // Adds, order relevant
        for (int i = 0; i < addedChildList.size(); ++i) {
            Map.Entry<String, Node> addedChild = addedChildList.get(i);
            if (addedChild != null) {
                Path childPath = path.child(addedChild.getKey());
                // The name of the child just before it in newNode is recorded in the event.
                String prevChildName = newNode.getPredecessorChildName(addedChild.getKey(), addedChild.getValue());

                // The added child's subtree is diffed from empty, so its descendants report their
                // additions before this node's CHILD_ADDED.
                diffRecursive(childPath, EmptyNode.Empty(), addedChild.getValue());
                events.add(new Change(Constants.EventType.CHILD_ADDED, addedChild.getValue(), addedChild.getKey(), prevChildName));
            }
        }
        // Moves last, order irrelevant
        for (int i = 0; i < movedChildList.size(); ++i) {
            Pair<Map.Entry<String, Node>> pair = movedChildList.get(i);

            Map.Entry<String, Node> fromChild = pair.getFirst();
            Map.Entry<String, Node> toChild = pair.getSecond();
            // The CHILD_MOVED event comes first. If the moved child's content also differs, it
            // joins changedChildList, so its CHILD_CHANGED follows all moves.
            Path childPath = path.child(toChild.getKey());
            String prevChildName = newNode.getPredecessorChildName(toChild.getKey(), toChild.getValue());
            events.add(new Change(Constants.EventType.CHILD_MOVED, toChild.getValue(), toChild.getKey(), prevChildName));

            if (diffRecursive(childPath, fromChild.getValue(), toChild.getValue())) {
                changedChildList.add(toChild);
            }
        }
        // Changes last
        for (int i = 0; i < changedChildList.size(); ++i) {
            // The changes are emitted last, after the moves.
            Map.Entry<String, Node> changedChild = changedChildList.get(i);
            String prevChildName = newNode.getPredecessorChildName(changedChild.getKey(), changedChild.getValue());

            events.add(new Change(Constants.EventType.CHILD_CHANGED, changedChild.getValue(), changedChild.getKey(), prevChildName));
        }

        return changed;
    }

    /**
     * A null entry sorts after any other entry. Equal keys compare as 0 whatever their priorities,
     * so a child is matched when both iterators reach it together.
     */
    private int compareChildren(Map.Entry<String, Node> a, Map.Entry<String, Node> b) {
        if (a == null) return 1;
        else if (b == null) return -1;
        return a.getKey().equals(b.getKey()) ? 0 : NodeUtilities.nameAndPriorityCompare(a.getKey(), a.getValue().getPriority(), b.getKey(), b.getValue().getPriority());
    }

    /**
     * Example for path /a/b when moved is true: /a receives CHILD_MOVED for b, plus CHILD_CHANGED
     * if changed, and the root then receives CHILD_CHANGED for a. After the first level, a move
     * becomes a plain change, because only b's place among its siblings differed.
     */
    private void propagateDiffUpward(Path path, Node oldRootNode, Node newRootNode, boolean changed, boolean moved) {
        // The loop stops at the root, which has no parent.
        while (path.getParent() != null) {
            Node oldNode = oldRootNode.getChild(path);
            Node newNode = newRootNode.getChild(path);
            Path parentPath = path.getParent();

            boolean dive = true;
            if (diffMask != null) {
                // Ancestors outside the mask get no event, but the loop still climbs past them.
                Tree subTree = diffMask.subTree(parentPath);
                dive = !subTree.isEmpty();
            }

            if (dive) {
                Node newParentSnapshotNode = newRootNode.getChild(parentPath);
                ArrayList<Change> events = new ArrayList<Change>();
                String nodeName = path.getBack();

                // An empty old node means the child appeared, and an empty new node means it
                // vanished; the moved and changed flags are ignored in both cases.
                if (oldNode.isEmpty()) {
                    String prevName = newParentSnapshotNode.getPredecessorChildName(nodeName, newNode);
                    events.add(new Change(Constants.EventType.CHILD_ADDED, newNode, nodeName, prevName));
                } else if (newNode.isEmpty()) {
                    events.add(new Change(Constants.EventType.CHILD_REMOVED, oldNode, nodeName));
                } else {
                    String prevName = newParentSnapshotNode.getPredecessorChildName(nodeName, newNode);

                    if (moved) {
                        events.add(new Change(Constants.EventType.CHILD_MOVED, newNode, nodeName, prevName));
                    }

                    if (changed) {
                        events.add(new Change(Constants.EventType.CHILD_CHANGED, newNode, nodeName, prevName));
                    }
                }

                // The listener receives the parent's node as read from the new root.
                callback.onDiff(parentPath, newParentSnapshotNode, events);
            }

            if (moved) {
                moved = false;
                changed = true;
            }

            path = parentPath;
        }
    }
}
