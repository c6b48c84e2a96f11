package com.valsanor.bolt.start;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The Remediate server's webhook endpoint: records every POST /webhook (headers and body) and
 * answers 200.
 */
public class RemediateStandIn {

    public record Webhook(Map<String, List<String>> headers, String body) {
    }

    private final HttpServer server;
    private final List<Webhook> webhooks = Collections.synchronizedList(new ArrayList<>());

    public RemediateStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/webhook", ex -> {
            webhooks.add(new Webhook(Map.copyOf(ex.getRequestHeaders()),
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            byte[] ok = "{}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
    }

    public void start() {
        server.start();
    }

    public List<Webhook> webhooks() {
        synchronized (webhooks) {
            return new ArrayList<>(webhooks);
        }
    }
}
