/*
 * Sends listen and unlisten requests and reads the server's messages on its own daemon thread.
 * Each listen gets a fresh id, and its completion listener waits in a map until an answer with
 * that id arrives. Data pushes go to the delegate. Every message is handled under the delegate's
 * lock, so work on the delegate does not overlap with message handling.
 */
package com.firebase.client.core;

import com.fasterxml.jackson.jr.ob.JSON;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.core.view.QueryMap;
import com.firebase.client.core.view.QueryParams;
import com.firebase.client.utilities.LogWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Socket connection to the database server, one JSON object a line. It sends
 * {"a":"listen","id":n,"p":path,"q":[params]} and {"a":"unlisten","p":path,"q":[params]}, and
 * reads {"a":"data","p":path,"d":value} pushes and {"a":"answer","id":n,"s":"ok" or an error}.
 */
public class PersistentConnection {

    /**
     * Receives each data push. Messages are handled while holding the delegate's lock, so code
     * that holds the same lock never runs at the same time as the reader.
     */
    public interface Delegate {
        public void onDataUpdate(String path, Object data);
    }

    private final Delegate delegate;
    private final LogWrapper logger;
    private final Writer writer;
    /**
     * Guarded by this object's lock, because listen adds entries on the caller's thread while the
     * reader removes them.
     */
    private final Map<Long, Firebase.CompletionListener> outstandingListens = new HashMap<Long, Firebase.CompletionListener>();
    /**
     * Starts at 0 and only grows, so the ids of outstanding listens never repeat.
     */
    private long nextRequestId = 0;

    public PersistentConnection(Context ctx, String host, int port, Delegate delegate) throws IOException {
        this.delegate = delegate;
        this.logger = ctx.getLogger("PersistentConnection");
        Socket socket = new Socket(host, port);
        this.writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                readMessages(reader);
            }
        }, "PersistentConnection");
        // As a daemon, the reader does not keep the JVM running when the program's main thread
        // ends.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Listens on the map's path with its params as they are now; the listener hears the answer.
     */
    public synchronized void listen(QueryMap queryMap, Firebase.CompletionListener onComplete) {
        // The id is taken and recorded before sending, so an answer that arrives quickly still
        // finds its listener.
        long id = nextRequestId++;
        outstandingListens.put(id, onComplete);
        Map<String, Object> request = request("listen", queryMap.getPath().toString(), queryMap.getParamsSet());
        request.put("id", id);
        send(request);
    }

    public synchronized void unlisten(String path, Set<QueryParams> params) {
        send(request("unlisten", path, params));
    }

    /**
     * Each params object becomes one JSON object holding only the keys it sets; the window in the
     * example gives sp 15.0, sn "a", ep 35.0, en "z" and l 2.
     */
    private Map<String, Object> request(String action, String path, Set<QueryParams> paramsSet) {
        List<Map<String, Object>> queries = new ArrayList<Map<String, Object>>();
        for (QueryParams params : paramsSet) {
            Map<String, Object> query = new LinkedHashMap<String, Object>();
            if (params.hasStartSet()) {
                query.put("sp", params.getStartPriority().getValue());
                query.put("sn", params.getStartName());
            }
            if (params.hasEndSet()) {
                query.put("ep", params.getEndPriority().getValue());
                query.put("en", params.getEndName());
            }
            if (params.hasLimitSet()) {
                query.put("l", params.getLimit());
            }
            queries.add(query);
        }
        Map<String, Object> request = new LinkedHashMap<String, Object>();
        request.put("a", action);
        request.put("p", path);
        request.put("q", queries);
        return request;
    }

    private void send(Map<String, Object> message) {
        try {
            writer.write(JSON.std.asString(message) + "\n");
            writer.flush();
        } catch (IOException e) {
            // A write failure is rethrown unchecked, so it reaches the caller of listen or
            // unlisten.
            throw new RuntimeException("Cannot send to the server", e);
        }
    }

    private void readMessages(BufferedReader reader) {
        try {
            String line;
            // The loop ends when the server closes the stream; a read error ends it through the
            // catch below.
            while ((line = reader.readLine()) != null) {
                Map<String, Object> message = JSON.std.mapFrom(line);
                synchronized (delegate) {
                    onMessage(message);
                }
            }
        } catch (IOException e) {
            logger.debug("Connection lost: " + e);
        }
    }

    private void onMessage(Map<String, Object> message) {
        // Any message whose action is not "data" is handled as an answer to a listen.
        if ("data".equals(message.get("a"))) {
            delegate.onDataUpdate((String) message.get("p"), message.get("d"));
        } else {
            Firebase.CompletionListener listener;
            synchronized (this) {
                listener = outstandingListens.remove(((Number) message.get("id")).longValue());
            }
            FirebaseError error = null;
            // Any status other than "ok" becomes the error's message, and a null error means
            // success.
            if (!"ok".equals(message.get("s"))) {
                error = new FirebaseError((String) message.get("s"));
                logger.debug("Listen refused: " + error.getMessage());
            }
            // No reference exists here, so the listener receives null for it.
            listener.onComplete(error, null);
        }
    }
}
