/*
 * Runs every job against a local server: it seeds the data, opens a Repo on the server's port, and
 * then adds and removes listeners while the server changes the data. Each listener is a printer
 * that writes one line per event it receives and one line when its listen is refused. Events come
 * from the connection's reader thread, so every step ends with a pause that lets that output
 * arrive before the next heading is printed.
 */
package example;

import com.firebase.client.Query;
import com.firebase.client.core.ListenerContainer;
import com.firebase.client.core.Path;
import com.firebase.client.core.Repo;
import com.firebase.client.core.view.EventData;
import com.firebase.client.core.view.QueryParams;
import com.firebase.client.snapshot.DoublePriority;
import server.DatabaseServer;

/**
 * Starts the stand-in server, creates a Repo on it and shows each job, printing the events that
 * the listeners receive.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The initial data, written with single quotes; the '.priority' entries give the children
        // of users and scores their priorities, and the scores window below selects children by
        // those values.
        DatabaseServer server = new DatabaseServer("{"
                + "'users': {'ann': {'age': 31, '.priority': 1}, 'bob': {'age': 25, '.priority': 2}, 'cid': {'age': 40, '.priority': 3}},"
                + "'scores': {'a': {'.priority': 10, 'p': 10}, 'b': {'.priority': 20, 'p': 20}, 'c': {'.priority': 30, 'p': 30}},"
                + "'rooms': {'hall': {'lamp': 'on'}}, 'secret': {'key': 1}}");
        // Creating the Repo opens the socket and starts the reader thread, so the server must
        // already be listening on this port.
        Repo repo = new Repo("localhost", server.getPort());

        step("Watch a location, then change it");
        repo.addEventCallback(query("/users", QueryParams.DEFAULT_PARAMS), printer("users"));
        pause();
        // Compared with the seed, ann is gone, bob's age goes from 25 to 26, cid's priority drops
        // from 3 to 0 and dan is new.
        server.set("/users", "{'bob': {'age': 26, '.priority': 2}, 'cid': {'age': 40, '.priority': 0}, 'dan': {'age': 19, '.priority': 4}}");
        pause();
        // /nobody is not in the seeded data, so this listener watches a location that holds
        // nothing.
        repo.addEventCallback(query("/nobody", QueryParams.DEFAULT_PARAMS), printer("nobody"));
        pause();

        step("Watch a query window: priorities 15 to 35, at most 2");
        // Of the seeded scores, a (10) lies below 15, while b (20) and c (30) lie inside the
        // range; with a limit of 2, both fit.
        QueryParams window = QueryParams.DEFAULT_PARAMS.startAt(new DoublePriority(15.0), "a")
                .endAt(new DoublePriority(35.0), "z").limit(2);
        repo.addEventCallback(query("/scores", window), printer("window"));
        pause();
        // bb at priority 25 makes three children in the range against a limit of 2.
        server.set("/scores/bb", "{'.priority': 25, 'p': 25}");
        pause();

        step("Share listens: a second listener, a second query, a location above");
        repo.addEventCallback(query("/scores", window), printer("window, second listener"));
        repo.addEventCallback(query("/scores", QueryParams.DEFAULT_PARAMS.limit(1)), printer("last score"));
        // Kept in variables so that removeEventCallback can be given the same listener objects
        // later.
        ListenerContainer lamp = printer("lamp");
        repo.addEventCallback(query("/rooms/hall", QueryParams.DEFAULT_PARAMS), lamp);
        ListenerContainer rooms = printer("rooms");
        repo.addEventCallback(query("/rooms", QueryParams.DEFAULT_PARAMS), rooms);
        pause();

        step("Stop watching");
        System.out.println("removing rooms re-listens " + repo.removeEventCallback(query("/rooms", QueryParams.DEFAULT_PARAMS), rooms));
        System.out.println("removing lamp re-listens " + repo.removeEventCallback(query("/rooms/hall", QueryParams.DEFAULT_PARAMS), lamp));
        // A null listener removes every view at /scores, so both window listeners and the
        // last-score listener go.
        repo.removeEventCallback(query("/scores", QueryParams.DEFAULT_PARAMS), null);
        server.set("/scores/a", "{'.priority': 40, 'p': 40}");
        pause();

        step("A refused listen");
        // The refusal is set before the listen is sent, so the answer to the listen is an error
        // and the printer's onCancel runs.
        server.refuse("/secret");
        repo.addEventCallback(query("/secret", QueryParams.DEFAULT_PARAMS), printer("secret"));
        pause();
    }

    private static Query query(String path, QueryParams params) {
        return new Query(new Path(path), params);
    }

    private static ListenerContainer printer(final String label) {
        return new ListenerContainer() {
            @Override
            public Runnable getEventRunner(final EventData eventData) {
                return new Runnable() {
                    @Override
                    public void run() {
                        // getPrevName is the name of the child this one follows.
                        System.out.println(label + ": " + eventData.getEventType() + " " + eventData.getSnapshot().getName()
                                + " after " + eventData.getPrevName() + " = " + eventData.getSnapshot().getValue());
                    }
                };
            }

            @Override
            public void onCancel() {
                System.out.println(label + ": refused");
            }
        };
    }

    private static void step(String title) {
        System.out.println();
        System.out.println("== " + title);
    }

    /**
     * Events arrive on the connection's thread; a short wait keeps each step's output together.
     */
    private static void pause() throws InterruptedException {
        Thread.sleep(300);
    }
}
