/*
 * Tracks every active query in a tree of QueryMaps keyed by path, where each QueryMap holds the
 * views at one path keyed by query params. Adding and removing callbacks creates or drops views
 * and starts or stops server listens through the connection. A new listen starts only when neither
 * the path's own default query nor an ancestor's is already active. raiseEventsForChange diffs the
 * last seen root snapshot against the current one and feeds the changes to the views, marking
 * queries complete. pruneUpdate cuts an incoming update down to the parts that listeners at and
 * below its path can see.
 */
package com.firebase.client.core;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.core.utilities.Tree;
import com.firebase.client.core.view.Change;
import com.firebase.client.core.view.DefaultView;
import com.firebase.client.core.view.QueryMap;
import com.firebase.client.core.view.QueryParams;
import com.firebase.client.core.view.QueryView;
import com.firebase.client.core.view.SnapshotDiffer;
import com.firebase.client.core.view.View;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.utilities.LogWrapper;
import com.firebase.client.utilities.tuple.NodeAndPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewManager {
    private PersistentConnection connection;
    /**
     * One QueryMap per path that has views; removeQueries resets a node's value to null once its
     * QueryMap is empty.
     */
    private Tree<QueryMap> viewsTree;
    private Context ctx;
    private LogWrapper logger;
    private SnapshotHolder data;
    /**
     * Baseline root snapshot for the next diff; raiseEventsForChange advances it on each call, and
     * updateOldData can replace it.
     */
    private Node oldDataNode;

    ViewManager(PersistentConnection connection, SnapshotHolder data, Context ctx) {
        this.ctx = ctx;
        this.logger = ctx.getLogger("ViewManager");
        this.connection = connection;
        this.data = data;
        this.viewsTree = new Tree<QueryMap>();
        // Starting from the current root means the first diff reports only changes made after
        // construction.
        this.oldDataNode = data.getRootNode();
    }

    /**
     * Reuses an existing view when one already has these params. Otherwise it builds a view from
     * the local data at the path, registers it through ensureListening (which may start a listen),
     * and marks it complete when no further data is needed.
     */
    public void addEventCallback(Query query, final ListenerContainer eventCallback) {
        Path path = query.getPath();
        Tree<QueryMap> viewsNode = this.viewsTree.subTree(path);
        logger.debug("Adding " + eventCallback.toString() + " callback for path: " + path);

        QueryMap queryMap = viewsNode.getValue();
        if(queryMap == null) {
            queryMap = new QueryMap(query.getPath());
            viewsNode.setValue(queryMap);
        }

        if (!queryMap.contains(query.getParams())) {
            Node snapshot = data.getNode(path);
            View view = createView(query, snapshot, ctx);
            // If there's already an ancestor view then this view is not the "canonical" (i.e. first)
            // View for the query and you don't need to worry about listening to the Repo -- this view
            // will just already be at the correct state.
            ensureListening(viewsNode, view);
            view.addCallback(eventCallback);

            // A complete default view above this node already holds all data beneath it, so the
            // new view can be marked complete at once. The boolean is passed through to Tree's
            // ancestor walk.
            boolean coveredByCompleteView = viewsNode.forEachAncestor(new Tree.TreeFilter<QueryMap>() {
                @Override
                public boolean filterTreeNode(Tree<QueryMap> node) {
                    QueryMap queryMap = node.getValue();
                    if (queryMap != null) {
                        View ancestorView = queryMap.getDefaultView();
                        if (ancestorView != null && ancestorView.isComplete()) {
                            return true;
                        }
                    }
                    return false;
                }
            }, true);

            // Without a connection no server data will ever arrive, so non-empty local data counts
            // as complete. With a connection, an uncovered view waits for its listen to complete
            // or for raiseEventsForChange.
            boolean complete = coveredByCompleteView || (connection == null && !data.getNode(path).isEmpty());
            if (complete) {
                view.markComplete();
            }
        } else {
            // Same params at the same path share one view, so no new listen is needed.
            View view = queryMap.getView(query.getParams());
            view.addCallback(eventCallback);
        }
    }

    /**
     * A null callback also makes removeParams null, so every view at the path is considered.
     * Returns the paths removeQueries reports as needing listens, or null when no QueryMap exists
     * at the path.
     */
    public List<Path> removeEventCallback(Query query, ListenerContainer callback) {
        Path path = query.getPath();
        Tree<QueryMap> viewNode = this.viewsTree.subTree(path);
        QueryMap queryMap = viewNode.getValue();
        if(queryMap != null) {
            QueryParams removeParams = (callback != null) ? query.getParams() : null;
            return this.removeQueries(queryMap, removeParams, callback);
        }
        return null;
    }

    /**
     * Resets the diff baseline so the next raiseEventsForChange compares against this node.
     */
    void updateOldData(Node node) {
        this.oldDataNode = node;
    }

    /**
     * True when forEachAncestor finds a QueryMap with an active default query, meaning a listen
     * higher up already delivers this path's data.
     */
    private boolean hasActiveAncestor(Tree<QueryMap> viewNode) {
        return viewNode.forEachAncestor(new Tree.TreeFilter<QueryMap>() {
            @Override
            public boolean filterTreeNode(Tree<QueryMap> tree) {
                QueryMap queryMap = tree.getValue();
                return queryMap != null && queryMap.hasActiveDefaultQuery();
            }
        });
    }

    /**
     * Stores the view in its QueryMap. When nothing active covers the path yet, it also starts a
     * listen for all params now at the path and drops the listen that covered the older param set.
     */
    private void ensureListening(Tree<QueryMap> viewNode, View view) {
        QueryMap queryMap = viewNode.getValue();
        if(!queryMap.hasActiveDefaultQuery() && !hasActiveAncestor(viewNode)) {
            // The old param set is copied before set() adds the new view, so the unlisten below
            // names only the params that were already listened to.
            Set<QueryParams> currentParams = null;
            if (!queryMap.isEmpty()) {
                currentParams = new HashSet<QueryParams>(queryMap.getParamsSet());
            }

            // set() must come before startListening, because startListening copies the current
            // param set and would otherwise leave out the new view.
            queryMap.set(view.getParams(), view);
            queryMap.activate(startListening(queryMap));

            if (currentParams != null && this.connection != null) { // This query is superceding another one
                this.connection.unlisten(view.getQuery().getPath().toString(), currentParams);
            }
        } else {
            queryMap.set(view.getParams(), view);
        }
        // The active default listen here covers the whole subtree, so the QueryMaps below are
        // deactivated.
        if(queryMap.hasActiveDefaultQuery()) {
            viewNode.forEachDescendant(new Tree.TreeVisitor<QueryMap>() {
                @Override
                public void visitTree(Tree<QueryMap> tree) {
                    QueryMap queryMap = tree.getValue();
                    if (queryMap != null) {
                        queryMap.deactivate();
                    }
                }
            });
        }
    }

    /**
     * Captures the path, a copy of the params and whether a default query exists at call time. The
     * returned StopListener unlistens exactly that captured set. On completion, an error raises
     * cancel events and removes the queries; success marks views complete unless the listener was
     * stopped first.
     */
    private QueryMap.StopListener startListening(final QueryMap queryMap) {
        QueryMap.StopListener stopListener;
        // Without a connection there is nothing to listen to, so a no-op listener is returned.
        if (this.connection != null) {
            final Path path = queryMap.getPath();
            // Copied so later additions or removals in the QueryMap do not change which params
            // this listen later unlistens.
            final Set<QueryParams> params = new HashSet<QueryParams>(queryMap.getParamsSet());
            final Boolean isDefault = queryMap.hasDefaultQuery();

            class StopListener implements QueryMap.StopListener {
                /**
                 * Lets a completion that arrives after stopListening be ignored, so views are not
                 * marked complete for a listen that was dropped.
                 */
                public Boolean stopped = false;

                @Override
                public void stopListening() {
                    assert !params.isEmpty();
                    this.stopped = true;
                    connection.unlisten(path.toString(), params);
                }
            }
            final StopListener issuedStopListener = new StopListener();
            stopListener = issuedStopListener;

            connection.listen(queryMap,  new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError error, Firebase ref) {
                    if (error != null) {
                        logger.debug("Adding a listener failed for " + queryMap.getPath());
                        raiseCancelEvents(queryMap);
                    } else if(!issuedStopListener.stopped) {
                        // A default listen covers the whole subtree, so completion is pushed
                        // recursively from path. Otherwise only views for the captured params are
                        // marked, and views removed in the meantime come back null and are
                        // skipped.
                        if (isDefault) {
                            markQueriesComplete(path, true);
                        } else {
                            for (QueryParams queryParams: params) {
                                View view = queryMap.getView(queryParams);
                                if (view != null) {
                                    view.markComplete();
                                }
                            }
                        }
                    }
                }
            });
        } else {
            stopListener = new QueryMap.StopListener() {
                @Override
                public void stopListening() {
                    // NOP
                }
            };
        }
        return stopListener;
    }

    /**
     * Each view raises its cancel events first; then all params are removed, because null params
     * and a null callback match everything in doRemoveQueries.
     */
    private void raiseCancelEvents(QueryMap queryMap) {
        for(View view: queryMap.getViews()) {
            view.raiseCancelEvents();
        }
        this.removeQueries(queryMap);
    }

    private List<Path> removeQueries(QueryMap queryMap) {
        return this.removeQueries(queryMap, null, null);
    }

    /**
     * Removes matching callbacks and empty views. If any params were dropped and no active
     * ancestor listens above, it may stop this path's listen and restart listens at this path and
     * below, returning their paths. It returns null when nothing was dropped or when an ancestor
     * query already includes this path.
     */
    private List<Path> removeQueries(QueryMap queryMap, QueryParams removeParams, ListenerContainer removeCallback) {
        Path path = queryMap.getPath();
        Tree<QueryMap> viewsNode = this.viewsTree.subTree(path);
        List<Path> newListenerPaths = null;

        List<QueryParams> foundQueryParams = this.doRemoveQueries(queryMap, removeParams, removeCallback);

        // An empty QueryMap is detached so later walks see no queries at this path.
        if (queryMap.isEmpty()) {
            viewsNode.setValue(null);
        }

        if (foundQueryParams.size() > 0) {
            if (!this.hasActiveAncestor(viewsNode)) {
                Tree<QueryMap> curr = viewsNode;
                boolean someAncestorHasQuery = false;

                Tree<QueryMap> parent = curr.getParent();
                // Walks up the tree, asking each ancestor's views whether they include the child
                // segment on the route back down to this node.
                while(!someAncestorHasQuery && parent != null) {
                    QueryMap parentQueryMap = parent.getValue();
                    if (parentQueryMap != null) {
                        String segment = curr.getName();
                        for(View view: parentQueryMap.getViews()) {
                            if (((QueryView)view).hasChild(segment)) {
                                someAncestorHasQuery = true;
                                break;
                            }
                        }
                    }
                    curr = parent;
                    parent = parent.getParent();
                }

                // The old stop listener is detached first. collectListeners then activates any
                // inactive QueryMap at and below this node, and only after that is the old listen
                // stopped.
                if (!queryMap.hasActiveDefaultQuery()) {
                    QueryMap.StopListener stopListener = queryMap.removeStopListener();
                    newListenerPaths = this.collectListeners(viewsNode);
                    if (stopListener != null) {
                        stopListener.stopListening();
                    }
                }

                // An ancestor query already includes this path, so the collected paths are not
                // reported, though listens started by collectListeners stay in place.
                if (someAncestorHasQuery) {
                    newListenerPaths = null;
                }
            }
        }
        return newListenerPaths;
    }

    /**
     * Activates the QueryMap here if needed. A default query reports only this path. Otherwise it
     * reports one path per child visible in any of its views, plus the results from each child
     * tree. Example: a query at /a whose views hold x and y, with a child tree /a/b holding a
     * default query, yields [/a/x, /a/y, /a/b].
     */
    private List<Path> collectListeners(Tree<QueryMap> viewsNode) {
        final List<Path> newListenerPaths = new ArrayList<Path>();

        QueryMap queryMap = viewsNode.getValue();
        if (queryMap != null && !queryMap.isActive()) {
            queryMap.activate(this.startListening(queryMap));
        }

        if (queryMap != null && queryMap.hasDefaultQuery()) {
            newListenerPaths.add(queryMap.getPath());
        } else {
            if (queryMap != null) {
                // Deduplicates across views: if two views both hold x, /a/x is added once.
                Set<String> childSet = new HashSet<String>();
                for(View view: queryMap.getViews()) {
                    ChildrenNode childrenNode = (ChildrenNode)view.getSnapshotNode();
                    Iterator<Map.Entry<String, Node>> iter = childrenNode.getIterator();
                    while(iter.hasNext()) {
                        Map.Entry<String, Node> entry = iter.next();
                        String childName = entry.getKey();
                        if (!childSet.contains(childName)) {
                            childSet.add(childName);
                            newListenerPaths.add(queryMap.getPath().child(childName));
                        }
                    }
                }
            }

            viewsNode.forEachChild(new Tree.TreeVisitor<QueryMap>() {
                @Override
                public void visitTree(Tree<QueryMap> tree) {
                    newListenerPaths.addAll(collectListeners(tree));
                }
            });
        }

        return newListenerPaths;
    }

    /**
     * Removes the callback from each view whose params match, and drops views left with no
     * callbacks, returning their params. Removing through the iterator keeps the loop valid while
     * entries are deleted. With specific params, the loop stops after the first dropped view,
     * since params identify one view.
     */
    private List<QueryParams> doRemoveQueries(QueryMap queryMap, QueryParams removeParams, ListenerContainer removeCallback) {
        List<QueryParams> foundParams = new ArrayList<QueryParams>();

        Iterator<QueryParams> iter = queryMap.getParamsSet().iterator();
        while(iter.hasNext()) {
            QueryParams params = iter.next();
            if((removeParams == null) || (params.equals(removeParams))) {
                View view = queryMap.getView(params);
                view.removeCallback(removeCallback);

                if (!view.hasCallbacks()) {
                    iter.remove();
                    foundParams.add(params);
                    if (removeParams != null) {
                        break;
                    }
                }
            }
        }

        return foundParams;
    }

    /**
     * Default params get a DefaultView; any other params get a QueryView.
     */
    private View createView(Query query, Node snapshot, Context ctx) {
        return (query.getParams().isDefault()) ?
                new DefaultView(query, snapshot, ctx) :
                new QueryView(query, snapshot, ctx);
    }

    /**
     * Advances the baseline and diffs the old root against the new one below changePath, handing
     * each changed path's node and changes to its views. Afterwards it marks everything at
     * changePath complete.
     */
    public void raiseEventsForChange(final Path changePath, final List<Path> completePaths) {
        logger.debug("Raising events for " + changePath.toString());
        final Node oldDataNode = this.oldDataNode;
        final Node newDataNode = this.data.getRootNode();

        // The locals keep the old node for this diff while the field already points at the new
        // root for later calls.
        this.oldDataNode = newDataNode;

        SnapshotDiffer.diff(oldDataNode, newDataNode,
                changePath, this.viewsTree,
                new SnapshotDiffer.DiffListener() {

                    @Override
                    public void onDiff(Path path, Node newNode, List<Change> changes) {
                        logger.debug("Doing onDiff with changes: " + ((changes == null) ? "null changes" : changes.toString()));

                        // Example: changePath /a, completePaths [/a/b], diff path /a/b/c. Both
                        // contain checks hold, so queries at /a/b/c are marked complete with
                        // recurse false before processing, then with recurse true after.
                        if(changePath.contains(path)) {
                            boolean markComplete = false;
                            for(int i = 0; i < completePaths.size(); i++) {
                                Path completePath = completePaths.get(i);
                                if (completePath.contains(path)) {
                                    markComplete = true;
                                    break;
                                }
                            }

                            if (markComplete) {
                                markQueriesComplete(path, false);
                            }
                            processChanges(path, newNode, changes);
                            if (markComplete) {
                                markQueriesComplete(path, true);
                            }
                        } else {
                            // Paths outside changePath are processed with no completeness marking.
                            processChanges(path, newNode, changes);
                        }
                    }
                });

        // Marks every query under changePath complete with recurse true once all diffs have been
        // handled.
        this.markQueriesComplete(changePath, true);
    }

    /**
     * Starts from what ancestors accept. If it goes on, listeners at updatePath take their share:
     * a default query takes the whole change, a query takes a pruned node, and no QueryMap means
     * descending into child trees. Example: update at /a/b where a query at /a sees b as
     * LEAVING_VIEW gives (empty, /a/b) first, then whatever listeners under /a/b need.
     */
    public List<NodeAndPath> pruneUpdate(Path updatePath, Node snapshotChange, SnapshotHolder filterHolder) {
        List<NodeAndPath> toSend = getAncestorUpdate(updatePath, snapshotChange, filterHolder);

        // A lone entry holding the whole change, or any entry for an empty change, is returned as it
        // is; after leaving-view entries the listeners at and below updatePath are added.
        if (toSend.size() == 1) {
            NodeAndPath nodeAndPath = toSend.get(0);
            if (!nodeAndPath.getNode().isEmpty() || snapshotChange.isEmpty()) {
                return toSend;
            }
        }

        final Tree<QueryMap> parentTree = this.viewsTree.subTree(updatePath);
        QueryMap queryMap = parentTree.getValue();
        if (queryMap != null) {
            if (queryMap.hasDefaultQuery()) {
                toSend.add(new NodeAndPath(snapshotChange, updatePath));
            } else {
                toSend.addAll(pruneNonDefaultQuery(queryMap, parentTree, snapshotChange, filterHolder));
            }
        } else {
            toSend.addAll(this.pruneObjectToListeners(snapshotChange, parentTree, filterHolder));
        }

        return toSend;
    }

    /**
     * Walks from the parent of updatePath upward. The first ancestor with a default query, or with
     * a query that sees the path's segment as IN_VIEW or ENTERING_VIEW, ends the walk with the
     * full change as the only entry. A LEAVING_VIEW ancestor adds an empty node at updatePath and
     * the walk continues; other states add nothing.
     */
    private List<NodeAndPath> getAncestorUpdate(Path updatePath, Node node,
                                                              SnapshotHolder filterHolder) {
        Tree<QueryMap> current = this.viewsTree.subTree(updatePath);
        Tree<QueryMap> parent = current.getParent();
        List<NodeAndPath> parentList = new ArrayList<NodeAndPath>();
        while(parent != null) {
            QueryMap queryMap = parent.getValue();
            if (queryMap != null) {
                if (queryMap.hasDefaultQuery()) {
                    List<NodeAndPath> prunedUpdates = new ArrayList<NodeAndPath>();
                    prunedUpdates.add(new NodeAndPath(node, updatePath));
                    return prunedUpdates;
                } else {
                    // Relevance is judged with updatePath as the filter path, and only the segment
                    // just below this ancestor is looked up.
                    Map<String, QueryView.ViewState> map = getChildRelevance(updatePath, queryMap, node, filterHolder);
                    String segment = current.getName();
                    if (map.containsKey(segment)) {
                        QueryView.ViewState viewState = map.get(segment);
                        if (viewState == QueryView.ViewState.IN_VIEW || viewState == QueryView.ViewState.ENTERING_VIEW) {
                            List<NodeAndPath> prunedUpdates = new ArrayList<NodeAndPath>();
                            prunedUpdates.add(new NodeAndPath(node, updatePath));
                            return prunedUpdates;
                        } else if (viewState == QueryView.ViewState.LEAVING_VIEW) {
                            parentList.add(new NodeAndPath(EmptyNode.Empty(), updatePath));
                        }
                    }
                }
            }
            current = parent;
            parent = parent.getParent();
        }
        return parentList;
    }

    /**
     * Routes node to the listeners at and below parentTree. A default query takes it whole and a
     * query takes a pruned copy. With no QueryMap here, each child tree gets the matching child of
     * node, or an empty node when node is a leaf, since a leaf has no children to hand down.
     */
    private List<NodeAndPath> pruneObjectToListeners(Node node,
                                                     final Tree<QueryMap> parentTree, final SnapshotHolder filterHolder) {

        List<NodeAndPath> toSend;

        QueryMap queryMap = parentTree.getValue();
        if (queryMap != null) {
            if (queryMap.hasDefaultQuery()) {
                toSend = Arrays.asList(new NodeAndPath(node, parentTree.getPath()));
            } else {
                toSend = this.pruneNonDefaultQuery(queryMap, parentTree, node, filterHolder);
            }
        } else {

            toSend = new ArrayList<NodeAndPath>();
            final Node finalNode = node;
            final List<NodeAndPath> finalToSend = toSend;
            parentTree.forEachChild(new Tree.TreeVisitor<QueryMap>() {
                @Override
                public void visitTree(Tree<QueryMap> tree) {
                    Node newChild;

                    if (finalNode.isLeafNode()) {
                        newChild = EmptyNode.Empty();
                    } else {
                        newChild = finalNode.getImmediateChild(tree.getName());
                    }
                    List<NodeAndPath> childList = pruneObjectToListeners(newChild, tree, filterHolder);
                    finalToSend.addAll(childList);
                }
            });
        }

        return toSend;

    }

    /**
     * Builds one node holding only the children in view or entering it, to send to the query's
     * path. A leaving child adds an empty node at its path; leaving and out-of-view children are
     * both passed on to listeners below them. Example: x IN_VIEW, y LEAVING_VIEW, z OUT_OF_VIEW at
     * /q gives [({x}, /q), (empty, /q/y), ...below y, ...below z].
     */
    private List<NodeAndPath> pruneNonDefaultQuery(QueryMap queryMap, Tree<QueryMap> parentTree,
                                                          Node snap, SnapshotHolder filterHolder) {
        Path path = queryMap.getPath();
        Map<String, QueryView.ViewState> childRelevance = getChildRelevance(path, queryMap, snap, filterHolder);

        Node prunedNode = EmptyNode.Empty();
        Iterator<Map.Entry<String, QueryView.ViewState>> iter = childRelevance.entrySet().iterator();
        List<NodeAndPath> childListeners = new ArrayList<NodeAndPath>();
        while(iter.hasNext()) {
            Map.Entry<String, QueryView.ViewState> entry = iter.next();
            String childName = entry.getKey();
            QueryView.ViewState viewState = entry.getValue();
            // A single-segment relative path, used both to update prunedNode and to find the child
            // tree under parentTree.
            Path childPath = new Path(childName);
            if (viewState == QueryView.ViewState.IN_VIEW || viewState == QueryView.ViewState.ENTERING_VIEW) {
                Node childValue = snap.getImmediateChild(childName);

                prunedNode = prunedNode.updateChild(childPath, childValue);
            } else if (viewState == QueryView.ViewState.LEAVING_VIEW) {
                childListeners.add(new NodeAndPath(EmptyNode.Empty(), path.child(childName)));
                Node newChild = snap.getChild(childPath);
                Tree<QueryMap> childTree = parentTree.subTree(childPath);
                List<NodeAndPath> childList = pruneObjectToListeners(newChild, childTree, filterHolder);
                childListeners.addAll(childList);
            } else {
                Node newChild = snap.getChild(childPath);
                Tree<QueryMap> childTree = parentTree.subTree(childPath);
                List<NodeAndPath> childList = pruneObjectToListeners(newChild, childTree, filterHolder);
                childListeners.addAll(childList);
            }
        }

        // Inserted at index 0 so the query's own pruned node comes before any child entries.
        childListeners.add(0, new NodeAndPath(prunedNode, path));

        return childListeners;
    }

    /**
     * Merges the relevance reported by each QueryView. IN_VIEW from any view wins, and a child
     * whose other states differ between views is also treated as IN_VIEW. Example: ENTERING_VIEW
     * from one view and LEAVING_VIEW from another gives IN_VIEW. Children of snap that no view
     * mentions are added as OUT_OF_VIEW.
     */
    private Map<String, QueryView.ViewState> getChildRelevance(Path filterPath, QueryMap queryMap, Node snap,
                                                              SnapshotHolder filterHolder) {

        Map<String, QueryView.ViewState> childRelevance = new HashMap<String, QueryView.ViewState>();
        for(View view: queryMap.getViews()) {
            QueryView queryView = (QueryView)view;
            Map<String, QueryView.ViewState> relevance = queryView.getChildRelevance(filterPath, snap, filterHolder);
            Iterator<Map.Entry<String, QueryView.ViewState>> childIter = relevance.entrySet().iterator();
            while(childIter.hasNext()) {
                Map.Entry<String, QueryView.ViewState> entry = childIter.next();
                String childName = entry.getKey();
                QueryView.ViewState viewState = entry.getValue();
                if (viewState == QueryView.ViewState.IN_VIEW) {
                    childRelevance.put(childName, QueryView.ViewState.IN_VIEW);
                } else {
                    if (!childRelevance.containsKey(childName)) {
                        childRelevance.put(childName, viewState);
                    } else {
                        QueryView.ViewState oldViewState = childRelevance.get(childName);
                        if (oldViewState != viewState) {
                            childRelevance.put(childName, QueryView.ViewState.IN_VIEW);
                        }
                    }
                }
            }
        }

        if (!snap.isLeafNode()) {
            final Map<String, QueryView.ViewState> finalChildRelevance = childRelevance;
            ((ChildrenNode)snap).forEachChild(new ChildrenNode.ChildVisitor() {
                @Override
                public void visitChild(String name, Node child) {
                    if (!finalChildRelevance.containsKey(name)) {
                        finalChildRelevance.put(name, QueryView.ViewState.OUT_OF_VIEW);
                    }
                }
            });
        }

        return childRelevance;
    }

    /**
     * Calls markComplete on each QueryMap that forEachDescendant visits from path, passing recurse
     * through; tree nodes with no QueryMap are skipped after logging.
     */
    private void markQueriesComplete(Path path, boolean recurse) {
        logger.debug("Marking queries complete for " + path.toString());
        Tree<QueryMap> queryTree = this.viewsTree.subTree(path);

        queryTree.forEachDescendant(new Tree.TreeVisitor<QueryMap>() {
            @Override
            public void visitTree(Tree<QueryMap> tree) {
                QueryMap queryMap = tree.getValue();
                logger.debug("Marking queryMap complete:" + queryMap);
                if(queryMap != null) {
                    queryMap.markComplete();
                }
            }
        }, recurse, true);
    }

    /**
     * Gives the node and change list to every view at exactly this path; a path with no QueryMap
     * is ignored.
     */
    private void processChanges(Path path, Node snapNode, List<Change> changes) {
       Tree<QueryMap> subTree = this.viewsTree.subTree(path);
       QueryMap queryMap = subTree.getValue();

        if (queryMap != null) {
            for(View view: queryMap.getViews()) {
                view.processChanges(snapNode, changes);
            }
        }
    }
}
