/*
 * A children node that also holds its children in a second immutable map keyed by name and
 * priority, ordered by NodeUtilities.NameAndPriorityComparator. Iteration, traversal, predecessor
 * lookup and first/last queries use that sorted map, while the inherited name-keyed map serves
 * lookups by name. Each update builds a new instance instead of changing this one. Both maps must
 * hold the same children, and each sorted key must carry its child's current priority.
 */
package com.firebase.client.snapshot;

import com.firebase.client.collection.ImmutableSortedMap;
import com.firebase.client.collection.LLRBNode;
import com.firebase.client.utilities.tuple.NameAndPriority;

import java.util.Iterator;
import java.util.Map;

public class SortedChildrenNode extends ChildrenNode {

    /**
     * Builds the sorted map by inserting each child under its name and priority. The node priority
     * and the name-keyed map are taken from the source unchanged.
     */
    public static SortedChildrenNode from( final ChildrenNode childrenNode ){
        final Iterator<Map.Entry<String, Node>> iter = childrenNode.getIterator();

        ImmutableSortedMap<NameAndPriority, Node> sortedChildren = new ImmutableSortedMap<NameAndPriority, Node>( NodeUtilities.NameAndPriorityComparator );
        while( iter.hasNext() ){
            Map.Entry<String, Node> entry = iter.next();

            Node node = entry.getValue();
            NameAndPriority nameAndPriority = new NameAndPriority( entry.getKey(), node.getPriority() );
            sortedChildren = sortedChildren.insert( nameAndPriority, node );
        }
        return new SortedChildrenNode( childrenNode.priority, childrenNode.children, sortedChildren );
    }

    /**
     * Each child is keyed by its name together with the priority it had when inserted.
     * updateImmediateChild rebuilds that key from the current child to remove the entry.
     */
    private ImmutableSortedMap<NameAndPriority, Node> sortedChildren;

    /**
     * The caller must supply two maps that hold the same children.
     */
    public SortedChildrenNode( NodePriority priority,
                               ImmutableSortedMap<String, Node> children,
                               ImmutableSortedMap<NameAndPriority, Node> sortedChildren ){
        super( priority, children );
        this.sortedChildren = sortedChildren;
    }

    @Override
    public SortedChildrenNode updatePriority( NodePriority priority ){
        // Only this node's own priority changes; both child maps are reused.
        return new SortedChildrenNode( priority, this.children, this.sortedChildren );
    }

    @Override
    public Node updateImmediateChild( String name, Node node ){
        // The current child's priority rebuilds its sorted key, so the entry can be removed before
        // the new node is inserted under its new priority.
        Node oldChild = getImmediateChild( name );
        ImmutableSortedMap<String, Node> newChildren = this.children.remove( name );
        NameAndPriority sortedKey = new NameAndPriority( name, oldChild.getPriority() );

        ImmutableSortedMap<NameAndPriority, Node> newSortedChildren = sortedChildren.remove( sortedKey );
        // An empty node is not reinserted, so passing one deletes the child from both maps.
        if( !node.isEmpty() ){
            newChildren = newChildren.insert( name, node );
            NameAndPriority newSortedKey = new NameAndPriority( name, node.getPriority() );
            newSortedChildren = newSortedChildren.insert( newSortedKey, node );
        }

        return new SortedChildrenNode( this.priority, newChildren, newSortedChildren );
    }

    @Override
    public String getPredecessorChildName( String childName, Node childNode ){
        // The lookup uses the given node's priority, so the result is the name just before where a
        // child with that priority sorts, or null when there is no predecessor.
        NameAndPriority key = sortedChildren.getPredecessorKey( new NameAndPriority( childName, childNode.getPriority() ) );
        if (key == null){
            return null;
        } else {
            return key.getName();
        }
    }

    @Override
    public Iterator<Map.Entry<String, Node>> getIterator(){
        // Adapts the sorted entries to entries keyed by name; neither the entries nor the iterator
        // allow changes.
        final Iterator<Map.Entry<NameAndPriority, Node>> iter = sortedChildren.getIterator();
        return new Iterator<Map.Entry<String, Node>>() {
            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public Map.Entry<String, Node> next() {
                final Map.Entry<NameAndPriority, Node> wrapped = iter.next();
                return new Map.Entry<String, Node>() {
                    @Override
                    public String getKey() {
                        return wrapped.getKey().getName();
                    }

                    @Override
                    public Node getValue() {
                        return wrapped.getValue();
                    }

                    @Override
                    public Node setValue(Node value) {
                        throw new UnsupportedOperationException( "setValue called on immutable collection" );
                    }
                };
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException( "remove called on immutable collection" );
            }
        };
    }

    @Override
    public void forEachChild( final ChildVisitor visitor ){
        // The visitor receives child names in sorted order.
        LLRBNode.NodeVisitor<NameAndPriority, Node> wrapper = new LLRBNode.NodeVisitor<NameAndPriority, Node>() {
            @Override
            public void visitEntry(NameAndPriority key, Node value) {
                visitor.visitEntry( key.getName(), value );
            }
        };
        sortedChildren.inOrderTraversal( wrapper );
    }

    @Override
    public void forEachChild(final ShortCircuitingChildVisitor visitor, boolean reverse) {
        LLRBNode.ShortCircuitingNodeVisitor<NameAndPriority, Node> wrapper = new LLRBNode.ShortCircuitingNodeVisitor<NameAndPriority, Node>() {
            @Override
            public boolean shouldContinue(NameAndPriority key, Node value) {
                return visitor.shouldContinue( key.getName(), value );
            }
        };
        // reverse selects descending traversal, and the visitor returning false stops the walk.
        if (reverse){
            sortedChildren.shortCircuitingReverseOrderTraversal( wrapper );
        } else {
            sortedChildren.shortCircuitingInOrderTraversal( wrapper );
        }
    }

    @Override
    public String getFirstChildName() {
        // The smallest sorted key is the first child in name-and-priority order; the result is
        // null when there are no children.
        NameAndPriority minKey = sortedChildren.getMinKey();
        return minKey != null ? minKey.getName() : null;
    }

    @Override
    public String getLastChildName() {
        NameAndPriority maxKey = sortedChildren.getMaxKey();
        return maxKey != null ? maxKey.getName() : null;
    }
}
