package com.firebase.client.core.view;

import com.firebase.client.Query;
import com.firebase.client.core.Constants;
import com.firebase.client.core.Context;
import com.firebase.client.snapshot.Node;

import java.util.List;

/**
 * View implementation to represent a listen for a default query
 */
public class DefaultView extends View {

  /**
   * Instantiate DefaultView for a default listener.
   *
   * @param query Query that is being listened on
   * @param snapshot Initial snapshot for the query
   * @param ctx Context to be used to grab required values from the Firebase
   */
  public DefaultView(Query query, Node snapshot, Context ctx) {
    super(query, snapshot, ctx);
  }

  @Override
  protected List<Change> filterChanges(Node newSnapshot, List<Change> changes) {
    // The snapshot is replaced even when no VALUE event is added, so a later VALUE reports the
    // latest data.
    this.snapshotNode = newSnapshot;
    // A VALUE event is only appended once the view is complete; a null change list is returned as
    // null, with nothing added.
    if (complete && changes != null) {
      changes.add(new Change(Constants.EventType.VALUE, newSnapshot));
    }
    return changes;
  }
}
