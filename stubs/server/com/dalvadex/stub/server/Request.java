// Stand-in for the maker's server: one parsed request (query string and form-encoded body merged; body wins).
package com.dalvadex.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Request {

    final String method;
    final String path;
    final Map<String, String> params = new LinkedHashMap<>();
    /** scheme://host:port as the client addressed this server (from the Host header). */
    final String origin;

    private Request(String method, String path, String origin) {
        this.method = method;
        this.path = path;
        this.origin = origin;
    }

    static Request read(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        }
        Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), "http://" + host);
        parse(ex.getRequestURI().getRawQuery(), req.params);
        try (InputStream in = ex.getRequestBody()) {
            parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), req.params);
        }
        return req;
    }

    /** Parses k=v&k=v; a value that is not valid URL encoding (e.g. raw JSON) is kept as it came. */
    static void parse(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The parameter's value, "" when absent. */
    String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    /** The first of the names that is present and non-empty, else "". */
    String param(String... names) {
        for (String n : names) {
            String v = param(n);
            if (!v.isEmpty()) {
                return v;
            }
        }
        return "";
    }

    boolean has(String name) {
        return !param(name).isEmpty();
    }
}
