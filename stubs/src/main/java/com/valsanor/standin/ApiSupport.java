// Shared by the REST halves of the SCM stand-ins (GitHubApi, GitLabApi, BitbucketServerApi, BitbucketCloudApi,
// AzureDevOpsApi): small request, reply and JSON helpers.
package com.valsanor.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import jakarta.servlet.http.HttpServletResponse;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * What the stand-ins' REST routes share: reading a request (path segments, query or form fields, a JSON body),
 * reading a JSON member, the error a route throws, and, for the hosts that page lists with per_page/page and a Link
 * header (GitHub, GitLab), the reply a route gives; and the Jetty server they run on. Each stand-in keeps its host's
 * own error shapes and messages.
 */
public final class ApiSupport {

    private ApiSupport() {
    }

    /**
     * Starts a stand-in's Jetty server on a port (0: a free one) with the given HTTP configuration: paths taken as the
     * program sends them (LEGACY URI compliance, ambiguous segments decoded), the stand-in's servlets added by
     * {@code routes} to the root context. A server that fails to start is stopped again.
     */
    public static Server startServer(int port, HttpConfiguration http, Consumer<ServletContextHandler> routes) throws Exception {
        Server server = new Server();
        http.setUriCompliance(UriCompliance.LEGACY);
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(http));
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.getServletHandler().setDecodeAmbiguousURIs(true);
        routes.accept(context);
        server.setHandler(context);
        try {
            server.start();
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        return server;
    }

    /** The port a server of {@link #startServer} listens on. */
    public static int localPort(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** An error a route answers with: its status and message (each stand-in writes it in its host's shape). */
    public static final class ApiError extends RuntimeException {
        public final int status;

        public ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** What a route answers: a status, a JSON value or raw bytes (or nothing), and the Link header of a page. */
    public static final class Reply {
        public int status = 200;
        public JsonElement json;
        public byte[] raw;
        public String link;
        public String location;

        /** Writes the reply: raw bytes as rawType, or JSON (but for a 204) as jsonType. */
        public void write(HttpServletResponse resp, String rawType, String jsonType) throws IOException {
            resp.setStatus(status);
            if (link != null) {
                resp.setHeader("Link", link);
            }
            if (location != null) {
                resp.setHeader("Location", location);
            }
            if (raw != null) {
                resp.setContentType(rawType);
                resp.getOutputStream().write(raw);
            } else if (json != null && status != 204) {
                resp.setContentType(jsonType);
                resp.getOutputStream().write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    public static Reply ok(JsonElement json) {
        Reply reply = new Reply();
        reply.json = json;
        return reply;
    }

    public static Reply raw(byte[] bytes) {
        Reply reply = new Reply();
        reply.raw = bytes;
        return reply;
    }

    public static Reply created(JsonElement json) {
        Reply reply = ok(json);
        reply.status = 201;
        return reply;
    }

    public static Reply noContent() {
        Reply reply = new Reply();
        reply.status = 204;
        return reply;
    }

    /**
     * One page of a list: per_page items (at most 100, defaultPerPage when not asked) of page page (from 1), with the
     * Link header to the next and the last page when more follow. url is the request's origin and raw path.
     */
    public static Reply paged(JsonArray all, int defaultPerPage, String perPageParam, String pageParam, String url, String rawQuery) {
        int perPage = Math.max(1, Math.min(100, perPageParam == null ? defaultPerPage : (int) parseLong(perPageParam)));
        int page = Math.max(1, pageParam == null ? 1 : (int) parseLong(pageParam));
        int last = Math.max(1, (all.size() + perPage - 1) / perPage);
        JsonArray slice = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) {
            slice.add(all.get(i));
        }
        Reply reply = ok(slice);
        // Only next and last links are given here; GitHub and GitLab also send prev and first
        // links on later pages, and GitLab adds X-Page and X-Next-Page headers, which this never
        // sets.
        if (page < last) {
            reply.link = "<" + pageUrl(url, rawQuery, page + 1) + ">; rel=\"next\", <" + pageUrl(url, rawQuery, last) + ">; rel=\"last\"";
        }
        return reply;
    }

    private static String pageUrl(String url, String rawQuery, int page) {
        StringBuilder query = new StringBuilder();
        if (rawQuery != null) {
            for (String kv : rawQuery.split("&")) {
                if (!kv.startsWith("page=") && !kv.isEmpty()) {
                    query.append(kv).append('&');
                }
            }
        }
        return url + "?" + query + "page=" + page;
    }

    /** The segments of a raw request path, each percent-decoded (a '+' stays a '+'). */
    public static List<String> segments(String rawPath) {
        List<String> segs = new ArrayList<>();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                segs.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        return segs;
    }

    /** The fields of a query string or form body (name=value&...), decoded; the last of a repeated name wins. */
    public static Map<String, String> form(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text != null && !text.isBlank()) {
            for (String kv : text.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq);
                fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** A request body as a JSON object: an empty one for a blank body, null for JSON that is not an object. */
    public static JsonObject jsonObject(String text) {
        if (text == null || text.isBlank()) {
            return new JsonObject();
        }
        JsonElement parsed = JsonParser.parseString(text);
        return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
    }

    /** A member's string value; null when the object or the member is missing or the member is JSON null. */
    public static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A number in a path or query; anything else is not found (IllegalArgumentException). */
    public static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not Found");
        }
    }
}
