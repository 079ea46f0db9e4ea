/*
 * Runs Repo against a local DatabaseServer started from given JSON. Each test checks the events
 * its listeners record and the listen and unlisten requests the server receives, both in order.
 * Each test starts its own server and Repo through start, and builds queries from a path and
 * QueryParams. Expected events are compared as the strings RecordingListener writes.
 */
package com.firebase.client.core;

import com.firebase.client.Query;
import com.firebase.client.RecordingListener;
import com.firebase.client.core.view.QueryParams;
import com.firebase.client.snapshot.DoublePriority;
import org.junit.Test;
import server.DatabaseServer;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/**
 * Each job through Repo against the stand-in server.
 */
public class RepoTest {

    private static final QueryParams DEFAULT = QueryParams.DEFAULT_PARAMS;

    private DatabaseServer server;
    private Repo repo;

    private void start(String json) throws Exception {
        server = new DatabaseServer(json);
        // Repo connects to whatever port the server reports.
        repo = new Repo("localhost", server.getPort());
    }

    private static Query query(String path, QueryParams params) {
        return new Query(new Path(path), params);
    }

    private void expectRequests(String... expected) throws InterruptedException {
        for (String request : expected) {
            assertEquals(request, server.nextRequest());
        }
    }

    @Test
    public void watchLocation() throws Exception {
        start("{'list': {'a': {'v': 1, '.priority': 1}, 'b': {'v': 2, '.priority': 2}, 'c': {'v': 3, '.priority': 3}}}");
        RecordingListener list = new RecordingListener();
        RecordingListener nothing = new RecordingListener();

        repo.addEventCallback(query("/list", DEFAULT), list);
        // Children arrive in priority order (a, b, c for priorities 1, 2, 3), each naming the
        // child before it. VALUE follows once the data is complete. ".priority" never appears in
        // values.
        list.expect("CHILD_ADDED a null", "CHILD_ADDED b a", "CHILD_ADDED c b", "VALUE {a={v=1}, b={v=2}, c={v=3}}");

        server.set("/list", "{'b': {'v': 20, '.priority': 2}, 'c': {'v': 3, '.priority': 0}, 'd': {'v': 4, '.priority': 4}}");
        // After the set, a is gone, d (priority 4) lands after b, c moves to the front with
        // priority 0, and b changes value with c now before it.
        list.expect("CHILD_REMOVED a null", "CHILD_ADDED d b", "CHILD_MOVED c null", "CHILD_CHANGED b c",
                "VALUE {b={v=20}, c={v=3}, d={v=4}}");

        // "b" keeps its place while its value and priority change: one move and one change.
        server.set("/list", "{'b': {'v': 21, '.priority': 1}, 'c': {'v': 3, '.priority': 0}, 'd': {'v': 4, '.priority': 4}}");
        // Priority 1 puts b between c (priority 0) and d (priority 4), so both the move and the
        // change name c as the previous child.
        list.expect("CHILD_MOVED b c", "CHILD_CHANGED b c", "VALUE {b={v=21}, c={v=3}, d={v=4}}");

        repo.addEventCallback(query("/nothing", DEFAULT), nothing);
        // A location with no data still gets a VALUE, with value null, and no child events.
        nothing.expect("VALUE null");
    }

    @Test
    public void watchQueryWindow() throws Exception {
        start("{'scores': {'a': {'.priority': 10, 'p': 1}, 'b': {'.priority': 20, 'p': 1}, 'c': {'.priority': 30, 'p': 1},"
                + "'d': {'.priority': 40, 'p': 1}}}");
        // The range from 15 to 35 takes b (20) and c (30). Because a start is set, the limit of 2
        // keeps the first two children from that start.
        QueryParams window = DEFAULT.startAt(new DoublePriority(15.0), "a").endAt(new DoublePriority(35.0), "z").limit(2);
        RecordingListener listener = new RecordingListener();

        repo.addEventCallback(query("/scores", window), listener);
        listener.expect("CHILD_ADDED b null", "CHILD_ADDED c b", "VALUE {b={p=1}, c={p=1}}");

        server.set("/scores/bb", "{'.priority': 25, 'p': 1}");
        // bb at priority 25 sorts between b and c, so with the limit of 2, c drops out of the
        // window.
        listener.expect("CHILD_REMOVED c null", "CHILD_ADDED bb b", "VALUE {b={p=1}, bb={p=1}}");

        // A child that leaves the window still reaches a listener on the child itself.
        RecordingListener child = new RecordingListener();
        repo.addEventCallback(query("/scores/b", DEFAULT), child);
        child.expect("CHILD_ADDED p null", "VALUE {p=1}");
        // Priority 50 moves b past the window's end at 35, while p changes from 1 to 2.
        server.set("/scores/b", "{'.priority': 50, 'p': 2}");
        // p is b's only child, so its previous name is null.
        child.expect("CHILD_CHANGED p null", "VALUE {p=2}");
    }

    @Test
    public void listensAreSharedAlongAPath() throws Exception {
        start("{'scores': {'a': {'.priority': 10}, 'b': {'.priority': 20, 'p': 1}}, 'rooms': {'hall': {'lamp': 'on'}}}");
        RecordingListener first = new RecordingListener();
        RecordingListener second = new RecordingListener();

        repo.addEventCallback(query("/scores", DEFAULT.limit(1)), first);
        // With a limit of 1 and no start, the last child by priority is kept, which is b at 20.
        first.expect("CHILD_ADDED b null", "VALUE {b={p=1}}");
        repo.addEventCallback(query("/scores", DEFAULT.limit(1)), second);
        // A second listener on equal params is brought up to date at once from the view that
        // already holds the data.
        second.expect("CHILD_ADDED b null", "VALUE {b={p=1}}");

        repo.addEventCallback(query("/scores", DEFAULT.limit(2)), new RecordingListener());
        // The second add of the equal limit-1 query sends no request. The limit-2 query sends its
        // own listen, and then the first listen is withdrawn.
        expectRequests("listen /scores 1", "listen /scores 2", "unlisten /scores 1");

        repo.addEventCallback(query("/rooms/hall", DEFAULT), new RecordingListener());
        repo.addEventCallback(query("/rooms", DEFAULT), new RecordingListener());
        // Once the listen on /rooms starts, the listen on /rooms/hall below it is withdrawn.
        expectRequests("listen /rooms/hall 1", "listen /rooms 1", "unlisten /rooms/hall 1");
    }

    @Test
    public void stopWatching() throws Exception {
        start("{'rooms': {'hall': {'lamp': 'on'}}, 'users': {'ann': 1}}");
        RecordingListener hall = new RecordingListener();
        RecordingListener rooms = new RecordingListener();
        repo.addEventCallback(query("/rooms/hall", DEFAULT), hall);
        repo.addEventCallback(query("/rooms", DEFAULT), rooms);
        expectRequests("listen /rooms/hall 1", "listen /rooms 1", "unlisten /rooms/hall 1");

        // Removing the /rooms listener returns /rooms/hall as the path that needs its own listen
        // again. That listen restarts before the one on /rooms is withdrawn.
        assertEquals(Arrays.asList(new Path("/rooms/hall")), repo.removeEventCallback(query("/rooms", DEFAULT), rooms));
        expectRequests("listen /rooms/hall 1", "unlisten /rooms 1");
        // With the last listener gone, no path is returned and the listen stops.
        assertEquals(Collections.<Path>emptyList(), repo.removeEventCallback(query("/rooms/hall", DEFAULT), hall));
        expectRequests("unlisten /rooms/hall 1");

        RecordingListener all = new RecordingListener();
        RecordingListener last = new RecordingListener();
        repo.addEventCallback(query("/users", DEFAULT), all);
        all.expect("CHILD_ADDED ann null", "VALUE {ann=1}");
        repo.addEventCallback(query("/users", DEFAULT.limit(1)), last);
        last.expect("CHILD_ADDED ann null", "VALUE {ann=1}");
        // Only one listen on /users is seen for both queries. A null callback on the default query
        // removes both listeners, as the expectNothing checks below confirm.
        repo.removeEventCallback(query("/users", DEFAULT), null);
        expectRequests("listen /users 1", "unlisten /users 1");

        // With every view gone, a new listener starts a listen of its own, and the data it brings
        // reaches no one else.
        RecordingListener again = new RecordingListener();
        repo.addEventCallback(query("/users", DEFAULT), again);
        again.expect("CHILD_ADDED ann null", "VALUE {ann=1}");
        expectRequests("listen /users 1");
        all.expectNothing();
        last.expectNothing();
    }

    @Test
    public void refusedListen() throws Exception {
        start("{'secret': {'key': 1}}");
        // The server will refuse listens on /secret.
        server.refuse("/secret");
        RecordingListener first = new RecordingListener();
        RecordingListener second = new RecordingListener();
        RecordingListener later = new RecordingListener();

        // Holding the Repo's lock keeps the answer out until both listeners are added.
        synchronized (repo) {
            repo.addEventCallback(query("/secret", DEFAULT), first);
            repo.addEventCallback(query("/secret", DEFAULT.limit(1)), second);
        }
        // The refusal cancels the callbacks of both queries at the path.
        first.expect("CANCEL");
        second.expect("CANCEL");
        // Only one listen request is sent for both queries, and it is withdrawn after the refusal.
        expectRequests("listen /secret 1", "unlisten /secret 1");

        repo.addEventCallback(query("/secret", DEFAULT), later);
        // A later listener on the refused path starts a fresh listen and is refused again.
        later.expect("CANCEL");
        expectRequests("listen /secret 1");
    }
}
