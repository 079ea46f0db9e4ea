/*
 * Stand-in for the realtime database server, which can't be had here. It is not part of the
 * library: Maven builds it with the tests and the example only. It speaks the one-JSON-object-a-line
 * protocol of PersistentConnection on a loopback port chosen when it starts, holds a JSON tree
 * (priorities as ".priority" members), answers a listen with the data at its path and then "ok",
 * or with a refusal for the paths it was told to refuse, pushes each change made through set() to
 * every listen the change touches, and stops pushing to a listen once it is unlistened. It sends
 * whole data whatever the query's params; the client picks each query's children itself.
 */
package server;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.jr.ob.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DatabaseServer {

    /**
     * Reads the JSON given to the constructor and to set(), where single quotes may stand for
     * double ones, so that it can be written in Java strings.
     */
    private static final JSON LENIENT = JSON.builder(
            JsonFactory.builder().enable(JsonReadFeature.ALLOW_SINGLE_QUOTES).build()).build();

    private static class Listen {
        final Writer client;
        final List<String> path;
        final Set<Object> queries;

        Listen(Writer client, List<String> path, Set<Object> queries) {
            this.client = client;
            this.path = path;
            this.queries = queries;
        }
    }

    private final ServerSocket serverSocket;
    private final Set<String> refusedPaths = new HashSet<String>();
    private final List<Listen> listens = new ArrayList<Listen>();
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    private Object data;

    public DatabaseServer(String json) throws IOException {
        this.data = LENIENT.anyFrom(json);
        this.serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        startThread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        startThread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    }
                } catch (IOException e) {
                    // The server socket is gone; stop accepting.
                }
            }
        });
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Listens at exactly this path are refused from now on.
     */
    public synchronized void refuse(String path) {
        refusedPaths.add(segments(path).toString());
    }

    /**
     * Sets the value at the path (null deletes it) and pushes the change to every listen at,
     * above or below the path.
     */
    public synchronized void set(String path, String json) throws IOException {
        List<String> changed = segments(path);
        Object value = LENIENT.anyFrom(json);
        data = put(data, changed, value);
        for (Listen listen : listens) {
            if (startsWith(changed, listen.path)) {
                send(listen.client, dataMessage(changed, value));
            } else if (startsWith(listen.path, changed)) {
                send(listen.client, dataMessage(listen.path, get(data, listen.path)));
            }
        }
    }

    /**
     * The next request the server has handled, as "listen /path 2" (action, path and number of
     * queries), waiting up to five seconds; null when none came.
     */
    public String nextRequest() throws InterruptedException {
        return requests.poll(5, TimeUnit.SECONDS);
    }

    private void serve(Socket socket) {
        try {
            Writer client = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                handle(client, JSON.std.mapFrom(line));
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    private synchronized void handle(Writer client, Map<String, Object> request) throws IOException {
        List<String> path = segments((String) request.get("p"));
        Set<Object> queries = new HashSet<Object>((List<?>) request.get("q"));
        if ("listen".equals(request.get("a"))) {
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            answer.put("a", "answer");
            answer.put("id", request.get("id"));
            if (refusedPaths.contains(path.toString())) {
                answer.put("s", "permission_denied");
            } else {
                listens.add(new Listen(client, path, queries));
                send(client, dataMessage(path, get(data, path)));
                answer.put("s", "ok");
            }
            send(client, answer);
        } else {
            Iterator<Listen> iter = listens.iterator();
            while (iter.hasNext()) {
                Listen listen = iter.next();
                if (listen.client == client && listen.path.equals(path) && listen.queries.equals(queries)) {
                    iter.remove();
                    break;
                }
            }
        }
        requests.add(request.get("a") + " " + request.get("p") + " " + queries.size());
    }

    private static Map<String, Object> dataMessage(List<String> path, Object value) {
        StringBuilder pathString = new StringBuilder();
        for (String segment : path) {
            pathString.append('/').append(segment);
        }
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("a", "data");
        message.put("p", pathString.length() == 0 ? "/" : pathString.toString());
        message.put("d", value);
        return message;
    }

    private static void send(Writer client, Map<String, Object> message) throws IOException {
        synchronized (client) {
            client.write(JSON.std.asString(message) + "\n");
            client.flush();
        }
    }

    private static List<String> segments(String path) {
        List<String> segments = new ArrayList<String>(Arrays.asList(path.split("/")));
        segments.removeAll(Arrays.asList(""));
        return segments;
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    private static Object get(Object node, List<String> path) {
        for (String segment : path) {
            node = (node instanceof Map) ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, Object value) {
        if (path.isEmpty()) {
            return value;
        }
        Map<String, Object> map = (node instanceof Map) ? (Map<String, Object>) node : new LinkedHashMap<String, Object>();
        Object child = put(map.get(path.get(0)), path.subList(1, path.size()), value);
        if (child == null) {
            map.remove(path.get(0));
        } else {
            map.put(path.get(0), child);
        }
        return map;
    }

    private static void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "DatabaseServer");
        thread.setDaemon(true);
        thread.start();
    }
}
