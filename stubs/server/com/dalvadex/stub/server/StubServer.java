// Stand-in for the maker's account, pay and config server (a game's own server, not shipped with the SDK).
// In-memory, loopback only: the tests and the example launcher start it; the SDK finds it through its config URLs.
package com.dalvadex.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    public static final int DEFAULT_PORT = 18765;

    /** One route: computes a reply from the request and the server's state. */
    interface Handler {
        Reply handle(Request req) throws Exception;
    }

    final Store store = new Store();
    private final Map<String, Handler> routes = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
        AccountRoutes.register(this);
        ConfigRoutes.register(this);
        PayRoutes.register(this);
        PlatformRoutes.register(this);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port (see {@link #port()}). */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        log("listening on " + server.baseUrl());
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port — the base every config URL of this server starts with. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Registers a handler for a path, or for one action (the "action" or "op" parameter) on a path when action is not null. */
    void route(String path, String action, Handler handler) {
        routes.put(action == null ? path : path + "#" + action, handler);
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request req = Request.read(ex);
            String path = ex.getRequestURI().getPath();
            String action = req.param("action", "op");
            Handler h = routes.get(path + "#" + action);
            if (h == null) {
                h = routes.get(path);
            }
            if (h == null) {
                reply = Reply.status(404, "no route " + path + (action.isEmpty() ? "" : " action=" + action));
            } else {
                reply = h.handle(req);
            }
            trace(ex.getRequestMethod() + " " + path + (action.isEmpty() ? "" : " action=" + action)
                    + " -> " + reply.summary());
        } catch (Exception e) {
            trace("error: " + e);
            reply = Reply.status(500, String.valueOf(e));
        }
        byte[] body = reply.body();
        ex.getResponseHeaders().set("Content-Type", reply.contentType());
        ex.sendResponseHeaders(reply.code(), body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** The server's console (standard output): where SMS and activation codes arrive. */
    static void log(String line) {
        System.out.println("[stub-server] " + line);
    }

    /** One line per request, on standard error. */
    private static void trace(String line) {
        System.err.println("[stub-server] " + line);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        Thread.currentThread().join();
    }
}
