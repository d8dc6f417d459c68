// Stand-in for the maker's server: one reply (status, content type, body) and the reply shapes the SDK reads.
package com.dalvadex.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

final class Reply {

    private final int code;
    private final String contentType;
    private final String text;

    private Reply(int code, String contentType, String text) {
        this.code = code;
        this.contentType = contentType;
        this.text = text;
    }

    /** The account API envelope: {resultCode, resultInfo, datum}. */
    static Reply envelope(int resultCode, String resultInfo, JsonElement datum) {
        JsonObject o = new JsonObject();
        o.addProperty("resultCode", resultCode);
        o.addProperty("resultInfo", resultInfo);
        o.add("datum", datum == null ? new JsonPrimitive("") : datum);
        return json(o);
    }

    static Reply ok(String info, JsonElement datum) {
        return envelope(Codes.OK, info, datum);
    }

    static Reply fail(int resultCode, String info) {
        return envelope(resultCode, info, null);
    }

    static Reply json(JsonObject o) {
        return new Reply(200, "application/json; charset=utf-8", o.toString());
    }

    static Reply html(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>");
    }

    static Reply text(String contentType, String text) {
        return new Reply(200, contentType, text);
    }

    static Reply status(int code, String text) {
        return new Reply(code, "text/plain; charset=utf-8", code == 204 ? "" : text);
    }

    /** HTML-escapes text for a page. */
    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A plain link on its own line (the launcher follows links by their text). */
    static String link(String href, String text) {
        return "<p><a href=\"" + esc(href) + "\">" + esc(text) + "</a></p>";
    }

    int code() {
        return code;
    }

    String contentType() {
        return contentType;
    }

    byte[] body() {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    String summary() {
        String s = text.replace('\n', ' ');
        return code + " " + (s.length() > 160 ? s.substring(0, 160) + "..." : s);
    }
}
