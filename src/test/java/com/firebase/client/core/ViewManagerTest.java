/*
 * Checks that a ViewManager given a null first argument serves a second limited query at an
 * already held path from the SnapshotHolder's data alone.
 */
package com.firebase.client.core;

import com.firebase.client.Query;
import com.firebase.client.RecordingListener;
import com.firebase.client.core.view.QueryParams;
import org.junit.Test;

import static com.firebase.client.RecordingListener.node;

/**
 * A ViewManager with no connection works from the data it holds.
 */
public class ViewManagerTest {

    @Test
    public void offlineManagerTakesASecondQueryAtAPath() throws Exception {
        SnapshotHolder data = new SnapshotHolder();
        // Neither child has a priority, so they sort by name: a, then b.
        data.update(new Path("/q"), node("{'a': 1, 'b': 2}"));
        ViewManager viewManager = new ViewManager(null, data, new Context());
        RecordingListener last = new RecordingListener();

        viewManager.addEventCallback(new Query(new Path("/q"), QueryParams.DEFAULT_PARAMS.limit(2)), new RecordingListener());
        viewManager.addEventCallback(new Query(new Path("/q"), QueryParams.DEFAULT_PARAMS.limit(1)), last);
        // limit(1) keeps only b, the last child by name.
        last.expect("CHILD_ADDED b null", "VALUE {b=2}");
    }
}
