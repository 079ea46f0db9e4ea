/*
 * Keeps a filtered copy of the data at a query's location, holding only the children that fall
 * within the query's start, end and limit bounds. filterChanges turns raw child changes into this
 * view's events: it builds bound checks from the QueryParams, applies each change to snapshotNode,
 * then re-walks the new data to slide the limit window. It returns removals, additions, moves and
 * changes, then a closing VALUE event. getChildRelevance runs the same filter on a trial update to
 * classify children as staying, entering or leaving, then restores snapshotNode. The constructor
 * seeds the view by passing the initial snapshot through this pipeline from an empty start.
 */
package com.firebase.client.core.view;

import com.firebase.client.Query;
import com.firebase.client.core.Constants;
import com.firebase.client.core.Context;
import com.firebase.client.core.Path;
import com.firebase.client.core.SnapshotHolder;
import com.firebase.client.core.utilities.Tree;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodePriority;
import com.firebase.client.utilities.tuple.NameAndPriority;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * View implementation to represent a listen for a non-default query
 */
public class QueryView extends View {

  /**
   * A single bound test on a child's name and priority; filterChanges collects several, and a
   * child is in range only when every one passes.
   */
  private static interface Constraint {
    public boolean meetsConstraint(String key, NodePriority priority);
  }

  /**
   * Counter used by getLimitName: holds how many matching children remain to be counted and the
   * name of the last one seen.
   */
  private static class LimitProgress {
    private int limit;
    private String lastChild;

    private LimitProgress(int limit, String lastChild) {
      this.limit = limit;
      this.lastChild = lastChild;
    }

    /**
     * Returns true exactly when the count reaches zero, which tells the visitor to stop; starting
     * from 2, the first call leaves 1 and returns false, the second leaves 0 and returns true.
     */
    public boolean decrementLimit() {
      this.limit -= 1;
      return (this.limit == 0);
    }

    public String getLastChild() {
      return this.lastChild;
    }

    public void setLastChild(String lastChild) {
      this.lastChild = lastChild;
    }
  }

  /**
   * Flags for the window walk in filterChanges: adding turns on once the walk reaches the view's
   * edge child, deleting once it reaches the limit boundary, and the walk stops when both are on.
   */
  private static class WindowProgress {
    private boolean adding = false;
    private boolean deleting = false;

    public boolean isAdding() {
      return this.adding;
    }

    public void setAdding(boolean adding) {
      this.adding = adding;
    }

    public boolean isDeleting() {
      return this.deleting;
    }

    public void setDeleting(boolean deleting) {
      this.deleting = deleting;
    }

  }

  /**
   * Instantiated QueryView for a non-default query.  Instantiates and will initialze and populate the view with appropriate initial
   * events from the provided snapshot.
   *
   * @param query Query that is being listened on
   * @param snapshot Initial snapshot for the query
   * @param ctx Context to be used to grab required values from the Firebase
   */
  public QueryView(Query query, Node snapshot, Context ctx) {
    // The view starts empty so that the initial snapshot's children arrive as changes and pass
    // through filterChanges, leaving only those inside the query's bounds.
    super(query, EmptyNode.Empty(), ctx);
    final List<Change> changes = this.generateChangesForSnapshot(snapshot);
    this.processChanges(snapshot, changes);
  }

  /**
   * Reports, for each child name, whether applying snapshot at path would keep it in view, bring
   * it in or push it out. It records the current children as IN_VIEW, runs the real filter on a
   * diff of the accurate data, then compares the before and after states.
   */
  public Map<String, ViewState> getChildRelevance(Path path, Node snapshot, SnapshotHolder accurateNode) {
    final Map<String, ViewState> childRelevance = new HashMap<String, ViewState>();

    if (!this.snapshotNode.isLeafNode()) {
      ((ChildrenNode)this.snapshotNode).forEachChild(new ChildrenNode.ChildVisitor() {

        @Override
        public void visitChild(String childName, Node childNode) {
          childRelevance.put(childName, ViewState.IN_VIEW);
        }
      });
    }

    // Saved because filterChanges, called from the diff listener, replaces snapshotNode with the
    // trial result.
    Node currentSnapshot = this.snapshotNode;

    Node accurateSnapshot = accurateNode.getRootNode();
    Tree<Boolean> changeTree = new Tree<Boolean>();
    Path queryRoot = this.query.getPath();

    // The query's root is marked true in the change tree handed to the differ.
    Tree<Boolean> queryTree = changeTree.subTree(queryRoot);
    queryTree.setValue(true);

    // Places the update at its path in the accurate tree so it can be diffed against it.
    Node updatedSnapshot = accurateSnapshot.updateChild(path, snapshot);

    SnapshotDiffer.diff(accurateSnapshot, updatedSnapshot, path, changeTree, new SnapshotDiffer.DiffListener() {
      @Override
      public void onDiff(Path path, Node updatedSnapshot, List<Change> changes) {
        // Only the diff at the query's own location is run through the filter; the events it
        // returns are discarded and only its effect on snapshotNode is kept.
        if ((changes != null) && (path.equals(QueryView.this.query.getPath()))) {
          QueryView.this.filterChanges(updatedSnapshot, changes);
        }
      }
    });

    // Record Leaving/Entering children
    if (!this.snapshotNode.isLeafNode()) {
      ((ChildrenNode) this.snapshotNode).forEachChild(new ChildrenNode.ChildVisitor() {

        @Override
        public void visitChild(String childName, Node childNode) {
          // Present after filtering but absent before, so the child would enter the view.
          if (!childRelevance.containsKey(childName)) {
            childRelevance.put(childName, ViewState.ENTERING_VIEW);
          }
        }

      });

      // Children missing from the updated snapshot are leaving the view
      Iterator<Map.Entry<String, ViewState>> iter = childRelevance.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, ViewState> entry = iter.next();

        // Only names that were IN_VIEW can be empty here, since entering names were taken from the
        // filtered snapshot itself.
        if (this.snapshotNode.getImmediateChild(entry.getKey()).isEmpty()) {
          entry.setValue(ViewState.LEAVING_VIEW);
        }
      }

    } else {

      // A leaf snapshot holds no children, so every child that was in view is leaving.
      Iterator<Map.Entry<String, ViewState>> iter = childRelevance.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, ViewState> entry = iter.next();

        entry.setValue(ViewState.LEAVING_VIEW);
      }
    }
    // The diff above only probes the update; restore the view's own snapshot
    this.snapshotNode = currentSnapshot;
    return childRelevance;
  }

  /**
   * True when the view, after its filtering, holds a non-empty child under childKey.
   */
  public boolean hasChild(String childKey) {
    return !this.snapshotNode.getImmediateChild(childKey).isEmpty();
  }

  /**
   * Returns null for null input. Otherwise it mutates snapshotNode and returns a new list ordered
   * as removals, additions, moves, changes, then a VALUE event when the view is complete and at
   * least one child event came out. The given list is only read.
   */
  @Override
  protected List<Change> filterChanges(Node newSnapshot, List<Change> changes) {
    if (changes == null) {
      return null;
    } else {
      final List<Constraint> constraints = new ArrayList<Constraint>();
      final QueryParams params = this.query.getParams();

      // With a start name, a child must sort at or after (startName, startPriority); compareTo
      // below 1 means the bound is less than or equal to the child.
      if (params.hasStartSet()) {
        if (params.getStartName() != null) {
          final NameAndPriority startPost = new NameAndPriority(params.getStartName(), params.getStartPriority());
          constraints.add(new Constraint() {
                public boolean meetsConstraint(String key, NodePriority priority) {
                  NameAndPriority pair = new NameAndPriority(key, priority);
                  return startPost.compareTo(pair) < 1;
                }
          });
        }

        // Added whenever a start is set, so the priority alone must also be at or after the start
        // priority, even when a name was given too.
        constraints.add(new Constraint() {
              public boolean meetsConstraint(String key, NodePriority priority) {
                return params.getStartPriority().compareTo(priority) < 1;
              }
        });
      }

      // The end bound mirrors the start: with a name, (endName, endPriority) must be at or after
      // the child; without a name, only a non-null end priority adds a check, and otherwise
      // nothing is added.
      if (params.hasEndSet()) {
        if (params.getEndName() != null) {
          final NameAndPriority endPost = new NameAndPriority(params.getEndName(), params.getEndPriority());

          constraints.add(new Constraint() {
                public boolean meetsConstraint(String key, NodePriority priority) {
                  NameAndPriority pair = new NameAndPriority(key, priority);
                  return endPost.compareTo(pair) > -1;
                }
          });
        } else {
          if (params.getEndPriority() != null) {
            constraints.add(new Constraint() {
                  public boolean meetsConstraint(String key, NodePriority priority) {
                    return params.getEndPriority().compareTo(priority) > -1;
                  }
            });
          }
        }
      }

      final String limitStartsAt;
      final boolean limitReversed;
      // The limit is counted from whichever side is anchored. With a start set, counting runs
      // forward from the first matching child, giving endLimit as the last child allowed.
      // Otherwise it runs backward from the last, giving startLimit as the first child allowed.
      // For limit 2 with no start and matching children a, b, c, the reverse count visits c then
      // b, so startLimit is b and only b and c pass.
      if (params.hasLimitSet()) {
        String startLimit = null;
        String endLimit = null;
        if (params.hasStartSet()) {
          // Counted over newSnapshot with the start and end checks already in the list, so only
          // in-range children use up the limit.
          endLimit = this.getLimitName(newSnapshot, constraints, params.getLimit(), false);

          if (endLimit != null) {
            NodePriority endPriority = newSnapshot.getImmediateChild(endLimit).getPriority();
            final NameAndPriority endPost = new NameAndPriority(endLimit, endPriority);

            constraints.add(new Constraint() {
              public boolean meetsConstraint(String key, NodePriority priority) {
                NameAndPriority pair = new NameAndPriority(key, priority);
                return endPost.compareTo(pair) > -1;
              }
            });
          }
        } else {
          startLimit = this.getLimitName(newSnapshot, constraints, params.getLimit(), true);

          if (startLimit != null) {
            final NodePriority startPriority = newSnapshot.getImmediateChild(startLimit).getPriority();
            final NameAndPriority startPost = new NameAndPriority(startLimit, startPriority);
            constraints.add(new Constraint() {
              public boolean meetsConstraint(String key, NodePriority priority) {
                NameAndPriority pair = new NameAndPriority(key, priority);
                return startPost.compareTo(pair) < 1;
              }
            });
          }
        }

        if (endLimit != null) {
          limitStartsAt = endLimit;
        } else {
          limitStartsAt = startLimit;
        }
        // True when the window is counted from the end; the window walk below then visits children
        // in reverse.
        limitReversed = startLimit != null;
      } else {
        limitStartsAt = null;
        limitReversed = false;
      }

      Iterator<Change> iter = changes.iterator();
      List<Change> addedChildren = new ArrayList<Change>();
      List<Change> removedChildren = new ArrayList<Change>();
      List<Change> changedChildren = new ArrayList<Change>();
      List<Change> movedChildren = new ArrayList<Change>();

      while (iter.hasNext()) {
        Change change = iter.next();

        String key = change.getChildName();
        Node childNode = change.getSnapshotNode();

        switch (change.getEventType()) {


          // An addition is kept only if the child lies inside every bound, including the limit
          // boundary.
          case CHILD_ADDED:
            if (meetsConstraints(childNode, key, constraints)) {
              this.snapshotNode = this.snapshotNode.updateImmediateChild(key, childNode);
              addedChildren.add(change);
            }
            break;

          // A removal matters only if the view held the child.
          case CHILD_REMOVED:
            boolean presentBeforeRemoval = !this.snapshotNode.getImmediateChild(key).isEmpty();
            if (presentBeforeRemoval) {
              this.snapshotNode = this.snapshotNode.updateImmediateChild(key, EmptyNode.Empty());
              removedChildren.add(change);
            }
            break;

          // A change to a child the view did not hold, or one that now falls outside the bounds,
          // is dropped here.
          case CHILD_CHANGED:
            boolean presentBeforeChange = !this.snapshotNode.getImmediateChild(key).isEmpty();
            boolean meetsConstraint = meetsConstraints(childNode, key, constraints);

            if (presentBeforeChange && meetsConstraint) {
              this.snapshotNode = this.snapshotNode.updateImmediateChild(key, childNode);
              changedChildren.add(change);
            }

            break;

          // A moved child may cross a bound. In view and still in range gives a move; in view but
          // out of range gives a removal built from the old child; out of view but now in range
          // gives an addition; neither gives nothing.
          case CHILD_MOVED:
            boolean wasPresent = !this.snapshotNode.getImmediateChild(key).isEmpty();
            boolean logicallyPresent = meetsConstraints(childNode, key, constraints);

            if (wasPresent) {
              if (logicallyPresent) {
                this.snapshotNode = this.snapshotNode.updateImmediateChild(key, childNode);
                movedChildren.add(change);
              } else {
                // The removal event carries the child as the view held it, read before it is
                // cleared on the next line.
                Change removedChange = new Change(Constants.EventType.CHILD_REMOVED, this.snapshotNode.getImmediateChild(key), key);
                removedChildren.add(removedChange);
                this.snapshotNode = this.snapshotNode.updateImmediateChild(key, EmptyNode.Empty());
              }
            } else {
              if (logicallyPresent) {
                this.snapshotNode = this.snapshotNode.updateImmediateChild(key, childNode);
                addedChildren.add(change);
              }
            }
            break;
          default:
            break;
        }
      }

      // We might have removed some things because we hit a limit. Find out what it was and re-check.
      if (limitStartsAt != null) {
        // After the changes, the view may hold fewer children than the limit allows, or children
        // past the new boundary; this walk evens that out.
        ChildrenNode currentSnapshot = (ChildrenNode) this.snapshotNode;
        ChildrenNode newSnapshotNode = (ChildrenNode) newSnapshot;

        // The view's edge child on the side away from the anchor. The walk adds children from just
        // after it up to and including endDeletingAt, or, when endDeletingAt comes first, removes
        // view children from just after the boundary up to and including this edge.
        final String startAddingAt = limitReversed ? currentSnapshot.getFirstChildName() : currentSnapshot.getLastChildName();
        final String endDeletingAt = limitStartsAt;
        final WindowProgress progress = new WindowProgress();

        ChildrenNode.ShortCircuitingChildVisitor visitor = new ChildrenNode.ShortCircuitingChildVisitor() {
          @Override
          public boolean shouldContinue(String key, Node childSnap) {

            // An empty view has no edge child, so adding begins with the first child visited.
            if (!progress.isAdding() && startAddingAt == null) {
              progress.setAdding(true);
            }

            // Deleting is tested before adding, and each flag is set only after its own key is
            // handled. So on a forward walk with view a, b and boundary d, the walk passes a,
            // turns adding on at b, adds c and d, turns deleting on at d and stops at the next
            // child.
            if (progress.isAdding() && progress.isDeleting()) {
              // We are done adding and deleting. Stop short circuit
              return false;
            } else {
              // Reached only when the boundary precedes the view's edge: with view a, b, c and
              // boundary b, deleting turns on at b and c is removed.
              if (progress.isDeleting()) {
                removedChildren.add(new Change(Constants.EventType.CHILD_REMOVED, childSnap, key));
                QueryView.this.snapshotNode = QueryView.this.snapshotNode.updateImmediateChild(key, EmptyNode.Empty());
              } else if (progress.isAdding()) {
                addedChildren.add(new Change(Constants.EventType.CHILD_ADDED, childSnap, key));
                QueryView.this.snapshotNode = QueryView.this.snapshotNode.updateImmediateChild(key, childSnap);
              }

              if (startAddingAt != null && startAddingAt.equals(key)) {
                progress.setAdding(true);
              }

              if (endDeletingAt.equals(key)) {
                progress.setDeleting(true);
              }

              // Keep trying
              return true;
            }
          }
        };

        // Walks the full new data, not the view, so children outside the view can be brought in.
        newSnapshotNode.forEachChild(visitor, limitReversed);
      }

      // Predecessor names are looked up in the final snapshotNode, after every addition and
      // removal, so each event's previous-child name reflects the finished view.
      for (Change addedChild : addedChildren) {
        String name = this.snapshotNode.getPredecessorChildName(addedChild.getChildName(), addedChild.getSnapshotNode());
        // Every outgoing event is appended to removedChildren, which doubles as the result list.
        removedChildren.add(new Change(
                Constants.EventType.CHILD_ADDED,
                addedChild.getSnapshotNode(),
                addedChild.getChildName(),
                name
        ));
      }

      for (Change movedChild : movedChildren) {
        String name = this.snapshotNode.getPredecessorChildName(movedChild.getChildName(), movedChild.getSnapshotNode());
        removedChildren.add(new Change(
                Constants.EventType.CHILD_MOVED,
                movedChild.getSnapshotNode(),
                movedChild.getChildName(),
                name
        ));
      }

      for (Change changedChild : changedChildren) {
        String name = this.snapshotNode.getPredecessorChildName(changedChild.getChildName(), changedChild.getSnapshotNode());
        removedChildren.add(new Change(
                Constants.EventType.CHILD_CHANGED,
                changedChild.getSnapshotNode(),
                changedChild.getChildName(),
                name
        ));
      }

      // The VALUE event carries the whole filtered view and is added only once the view is
      // complete and some child event came out.
      if (complete && removedChildren.size() > 0) {
        removedChildren.add(new Change(Constants.EventType.VALUE, this.snapshotNode));
      }

      return removedChildren;
    }
  }

  /**
   * An empty constraint list lets every child through; the first failing check ends the test.
   */
  private boolean meetsConstraints(Node node, String key, List<Constraint> constraints) {
    Iterator<Constraint> iter = constraints.iterator();
    NodePriority priority = node.getPriority();

    while (iter.hasNext()) {
      Constraint constraint = iter.next();
      if (!constraint.meetsConstraint(key, priority)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Walks the children in order, or in reverse, counting those that pass the constraints, and
   * stops at the limit-th one. Returns that name, or the last matching one when fewer than limit
   * match, or null for a leaf or when none match.
   */
  private String getLimitName(Node currentSnapshot, final List<Constraint> constraints, int limit, boolean reverse) {
    String limitName = null;
    if (!currentSnapshot.isLeafNode()) {

      final LimitProgress progress = new LimitProgress(limit, null);

      ChildrenNode.ShortCircuitingChildVisitor visitor = new ChildrenNode.ShortCircuitingChildVisitor() {

        @Override
        public boolean shouldContinue(String key, Node node) {
          // Non-matching children are skipped and do not use up the limit.
          if (QueryView.this.meetsConstraints(node, key, constraints)) {
            progress.setLastChild(key);
            return !progress.decrementLimit();
          } else {
            return true;
          }
        }
      };

      ((ChildrenNode) currentSnapshot).forEachChild(visitor, reverse);
      limitName = progress.getLastChild();
    }

    return limitName;
  }

  /**
   * Per-child classification returned by getChildRelevance.
   */
  public static enum ViewState {
    ENTERING_VIEW, LEAVING_VIEW, IN_VIEW, OUT_OF_VIEW
  }

}
