// Stand-in for the remediate server's webhook endpoint (replaces the server the program forwards webhooks and scans to):
// a plain HTTP server that keeps what it receives in memory.
package com.valsanor.standin.remediate;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Remediate server's webhook endpoint (replaces the remediate server that
 * RemediateManager forwards scans to, config bolt4scm.webhook.remediate.url): records every
 * POST /webhook (headers and body) in memory and answers 200 with an empty JSON object.
 */
public class RemediateStandIn {

    public record Webhook(Map<String, List<String>> headers, String body) {
    }

    private final List<Webhook> webhooks = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/webhook", ex -> {
            webhooks.add(new Webhook(Map.copyOf(ex.getRequestHeaders()),
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            byte[] ok = "{}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The webhooks received so far, oldest first.
     */
    public List<Webhook> webhooks() {
        synchronized (webhooks) {
            return new ArrayList<>(webhooks);
        }
    }
}
