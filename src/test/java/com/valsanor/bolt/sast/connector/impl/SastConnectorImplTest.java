/*
 * Runs SastConnectorImpl against a local JDK HttpServer. The server records how each request
 * authenticated and answers 200 with a finished scan only for the bearer token "fresh"; every
 * other request gets 401. A test IoC container supplies an empty map configuration and a
 * Gson-based JSON serializer. Each test builds SastConnectionData with the server URL, a starting
 * token and a refresher callback, calls getScan, and compares the recorded header list with the
 * expected sequence.
 */
package com.valsanor.bolt.sast.connector.impl;

import com.sun.net.httpserver.HttpServer;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.sast.connector.dto.SastScanDto;
import com.valsanor.bolt.webhook.GhTestSupport.MapConfig;
import com.valsanor.bolt.webhook.GhTestSupport.TestIoc;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.imp.json.GoogleJsonSerializerImpl;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Authentication of the SAST API calls against an in-test HTTP server: the unified platform sends
 * its session as a bearer token and renews it once on 401; the SAST token goes in X-Auth-Token and
 * is never renewed.
 */
class SastConnectorImplTest {

    private HttpServer server;
    /**
     * Holds one entry per request in arrival order. It is copy-on-write because the server's
     * handler thread adds entries while the test thread reads them.
     */
    private final List<String> authorizations = new CopyOnWriteArrayList<>();
    private String url;
    private SastConnectorImpl connector;

    @BeforeEach
    void setUp() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            String sastToken = exchange.getRequestHeaders().getFirst("X-Auth-Token");
            // A request without Authorization is recorded as "X-Auth-Token <value>", so both
            // schemes fit into one list.
            authorizations.add(bearer != null ? bearer : "X-Auth-Token " + sastToken);
            boolean accepted = "Bearer fresh".equals(bearer);
            byte[] out = (accepted ? "{\"id\":\"scan-1\",\"status\":\"Finished\"}" : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Every other credential, including any X-Auth-Token, gets 401 with an empty object
            // body.
            exchange.sendResponseHeaders(accepted ? 200 : 401, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sast/api";
        connector = new SastConnectorImpl(new TestIoc().with(ConfigurationMgr.class, new MapConfig())
                .with(JsonSerializer.class, new GoogleJsonSerializerImpl()));
    }

    @AfterEach
    void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges, so each test
        // gets a new server on a new port.
        server.stop(0);
    }

    @Test
    void anUnauthorizedUnifiedPlatformCallRenewsTheSessionAndIsRetriedOnce() {
        SastConnectionData connectionData = new SastConnectionData();
        connectionData.setUrl(url);
        connectionData.setUnifiedPlatform(true);
        connectionData.setToken("expired");
        // The refresher writes the new token into the connection data it is given and returns
        // true; the connector then retries with that token.
        connectionData.setTokenRefresher(cd -> {
            cd.setToken("fresh");
            return true;
        });

        SastScanDto scan = connector.getScan(new LogContext(), connectionData, "scan-1");

        assertEquals("Finished", scan.getStatus());
        // Exactly two requests were made: the expired token got 401, the renewal set "fresh", and
        // the single retry succeeded.
        assertEquals(List.of("Bearer expired", "Bearer fresh"), authorizations);
    }

    @Test
    void theSastTokenIsSentInXAuthTokenAndNotRenewed() {
        SastConnectionData connectionData = new SastConnectionData();
        connectionData.setUrl(url);
        connectionData.setToken("sast-token");
        connectionData.setTokenRefresher(cd -> {
            // Fails the test if the connector ever tries to renew a plain SAST token.
            throw new AssertionError("only unified platform sessions are renewed");
        });

        SastScanDto scan = connector.getScan(new LogContext(), connectionData, "scan-1");

        // The 401 on the X-Auth-Token request yields null rather than an exception, after a single
        // request.
        assertNull(scan);
        assertEquals(List.of("X-Auth-Token sast-token"), authorizations);
    }
}
