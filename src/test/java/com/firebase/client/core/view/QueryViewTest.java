/*
 * Tests a QueryView on its own. One test sets up a bounded, limited window and checks the events
 * the first listener gets. It then feeds a removal through processChanges and checks how the
 * window refills. The other test asks which children a deeper update would move into or out of a
 * limited view.
 */
package com.firebase.client.core.view;

import com.firebase.client.Query;
import com.firebase.client.RecordingListener;
import com.firebase.client.core.Constants;
import com.firebase.client.core.Context;
import com.firebase.client.core.Path;
import com.firebase.client.core.SnapshotHolder;
import com.firebase.client.snapshot.DoublePriority;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.firebase.client.RecordingListener.node;
import static org.junit.Assert.assertEquals;

public class QueryViewTest {

    @Test
    public void windowKeepsInclusiveBoundsAndRefillsWhenAChildLeaves() throws Exception {
        // "a" sorts before the start by name and "f" after the end; "b" and "e" sit on the bounds.
        Node data = node("{'a': {'.priority': 2, 'v': 1}, 'b': {'.priority': 2, 'v': 1}, 'c': {'.priority': 3, 'v': 1},"
                + "'d': {'.priority': 4, 'v': 1}, 'e': {'.priority': 5, 'v': 1}, 'f': {'.priority': 5, 'v': 1}}");
        // Both bounds are inclusive, so the range holds b through e, and limit 3 keeps b, c and d.
        QueryParams params = QueryParams.DEFAULT_PARAMS.startAt(new DoublePriority(2.0), "b")
                .endAt(new DoublePriority(5.0), "e").limit(3);
        QueryView view = new QueryView(new Query(new Path("/w"), params), data, new Context());
        RecordingListener listener = new RecordingListener();

        view.addCallback(listener);
        view.markComplete();
        // Each CHILD_ADDED names the previous sibling, or null for the first.
        listener.expect("CHILD_ADDED b null", "CHILD_ADDED c b", "CHILD_ADDED d c", "VALUE {b={v=1}, c={v=1}, d={v=1}}");

        List<Change> changes = new ArrayList<Change>();
        changes.add(new Change(Constants.EventType.CHILD_REMOVED, data.getImmediateChild("c"), "c"));
        // The new node has c emptied, and the change list tells the view what went. e, next in
        // range, fills the freed slot after d.
        view.processChanges(data.updateImmediateChild("c", EmptyNode.Empty()), changes);
        listener.expect("CHILD_REMOVED c null", "CHILD_ADDED e d", "VALUE {b={v=1}, d={v=1}, e={v=1}}");
    }

    @Test
    public void childRelevanceReplaysAnUpdateBelowTheQueryOnTheHeldData() throws Exception {
        SnapshotHolder data = new SnapshotHolder();
        data.update(new Path("/q"), node("{'a': 1, 'b': 2, 'c': 3}"));
        QueryView view = new QueryView(new Query(new Path("/q"), QueryParams.DEFAULT_PARAMS.limit(2)),
                data.getNode(new Path("/q")), new Context());

        Map<String, QueryView.ViewState> expected = new HashMap<String, QueryView.ViewState>();
        expected.put("b", QueryView.ViewState.LEAVING_VIEW);
        expected.put("c", QueryView.ViewState.IN_VIEW);
        expected.put("d", QueryView.ViewState.ENTERING_VIEW);
        // Writing 4 at /q/d is replayed on the held data. With limit 2 the view held b and c, so d
        // comes in, b goes out and c stays. a is absent, being out of view both before and after.
        assertEquals(expected, view.getChildRelevance(new Path("/q/d"), node("4"), data));
    }
}
