/*
 * Runs WsConnectorImpl against a JDK HttpServer on a loopback port and checks its retry and error
 * handling. Each test queues canned answers. The server handler records every request's path,
 * lower-cased headers and JSON body, then replies with the next queued answer, or with a 500 and
 * "{}" once the queue is empty. The connector waits zero seconds between retries so retry cases
 * run fast. The tests show which calls retry a 5xx once, which turn an errorCode answer or a final
 * 5xx into WsApiException, and which give null or a failure flag instead.
 */
package com.valsanor.bolt.ws.connector.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.valsanor.bolt.model.ws.AgentConfiguration;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.webhook.GhTestSupport.MapConfig;
import com.valsanor.bolt.webhook.GhTestSupport.TestIoc;
import com.valsanor.bolt.ws.connector.request.params.GetProjectAlertsByTypeRequestParams;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.exception.WsApiException;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Error paths of the requestType API client against a tiny in-test HTTP server: answers carrying
 * "errorCode", and 5xx answers with and without retries.
 */
class WsConnectorImplTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** One received request: path, headers (lower-case names) and parsed body. */
    private record Received(String path, Map<String, String> headers, JsonNode body) {
    }

    /**
     * A canned reply: the HTTP status and body text, where an empty body is sent with no content.
     */
    private record Answer(int code, String body) {
    }

    private HttpServer server;
    /**
     * Filled by the test thread and drained by the server thread, so answer() and the handler lock
     * it.
     */
    private final Deque<Answer> answers = new ArrayDeque<>();
    /**
     * Appended by the server thread and read by the test thread, hence a copy-on-write list.
     */
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private String wssUrl;
    private WsConnectorImpl connector;
    private final LogContext logContext = new LogContext();

    @BeforeEach
    void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] requestBytes;
            try (InputStream in = exchange.getRequestBody()) {
                requestBytes = in.readAllBytes();
            }
            Map<String, String> headers = new HashMap<>();
            // HttpServer normalises the case of header names, so they are lower-cased here and
            // looked up in lower case by the assertions; only the first value of each header is
            // kept.
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
            String text = new String(requestBytes, StandardCharsets.UTF_8);
            // An empty request body is stored as null instead of being parsed.
            received.add(new Received(exchange.getRequestURI().getPath(), headers, text.isEmpty() ? null : JSON.readTree(text)));
            Answer answer;
            synchronized (answers) {
                // Once the queue runs out every answer is a 500, so any request beyond those a
                // test planned for sees a server error.
                answer = answers.isEmpty() ? new Answer(500, "{}") : answers.poll();
            }
            byte[] out = answer.body().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // A length of -1 tells HttpServer there is no response body; 0 would mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders(answer.code(), out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
            exchange.close();
        });
        server.start();
        // The base URL ends in /api; the tests show requests going to /api/v1.1 and /api/v1.4
        // under it and to /internal at the server root.
        wssUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";

        connector = new WsConnectorImpl(new TestIoc().with(ConfigurationMgr.class,
                new MapConfig().set("app.api.sleep.between.retries.in.seconds", 0)));
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    private void answer(int code, String body) {
        synchronized (answers) {
            answers.add(new Answer(code, body));
        }
    }

    @Test
    void fiveHundredIsRetriedOnceAndTheSecondAnswerIsUsed() {
        // The first attempt gets 500 and the retry gets the organization, so a non-null result
        // proves the second answer was used.
        answer(500, "{\"message\":\"busy\"}");
        answer(200, "{\"orgToken\":\"org-1\",\"name\":\"Org One\",\"message\":\"ok\"}");

        Organization org = connector.getOrganization(logContext, wssUrl, "key-1", "org-1");

        assertNotNull(org);
        assertEquals("org-1", org.getToken());
        assertEquals("Org One", org.getName());
        assertEquals(2, received.size());
        // Both attempts must carry the same request: path, requestType, orgToken in the body, and
        // the org and user key headers.
        for (Received request : received) {
            assertEquals("/api/v1.1", request.path());
            assertEquals("getOrganization", request.body().get("requestType").asText());
            assertEquals("org-1", request.body().get("orgToken").asText());
            assertEquals("org-1", request.headers().get("ws-orgid"));
            assertEquals("key-1", request.headers().get("ws-userkey"));
        }
    }

    @Test
    void errorCodeAnswerOfAValidatedCallThrowsAndIsNotRetried() {
        answer(200, "{\"errorCode\":5001,\"errorMessage\":\"Project not found\"}");
        GetProjectAlertsByTypeRequestParams params = new GetProjectAlertsByTypeRequestParams("SECURITY_VULNERABILITY", "proj-1");

        WsApiException ex = assertThrows(WsApiException.class,
                () -> connector.getProjectAlertsByType(logContext, wssUrl, "key-1", params));

        // The exception keeps the HTTP status of the answer, 200, even though the body held an
        // error.
        assertEquals("200", ex.getResponseCode());
        assertEquals(1, received.size());
        assertEquals("/api/v1.4", received.get(0).path());
        assertEquals("getProjectAlertsByType", received.get(0).body().get("requestType").asText());
    }

    @Test
    void fiveHundredEveryTimeGivesUpAfterTheRetryAndAValidatedCallThrowsWithTheLastCode() {
        answer(503, "");
        answer(503, "");
        // This answer is never requested, which shows the connector stops after the one retry.
        answer(200, "{\"orgToken\":\"never-read\"}");

        assertNull(connector.getOrganization(logContext, wssUrl, "key-1", "org-1"));
        // default app.api.max.retries is 1: the first call and one retry
        assertEquals(2, received.size());

        received.clear();
        // Drops the unread 200 left from the first part so the second call sees only the two 502s.
        answers.clear();
        answer(502, "");
        answer(502, "");
        GetProjectAlertsByTypeRequestParams params = new GetProjectAlertsByTypeRequestParams("SECURITY_VULNERABILITY", "proj-1");

        WsApiException ex = assertThrows(WsApiException.class,
                () -> connector.getProjectAlertsByType(logContext, wssUrl, "key-1", params));

        assertEquals("502", ex.getResponseCode());
        assertEquals(2, received.size());
    }

    @Test
    void regenerateUserKeyGivesTheNewTokenThrowsWithTheServiceCodeOnErrorCodeAndDoesNotRetryFiveHundred() {
        answer(200, "{\"userToken\":\"new-key\"}");
        assertEquals("new-key", connector.regenerateUserKey(logContext, wssUrl, "caller-key", "org-1", "service-key"));

        received.clear();
        answer(200, "{\"errorCode\":\"2015\",\"errorMessage\":\"Not allowed\"}");

        WsApiException ex = assertThrows(WsApiException.class,
                () -> connector.regenerateUserKey(logContext, wssUrl, "caller-key", "org-1", "service-key"));

        // An errorCode sent as a string is surfaced through getCoreErrorCode, and the call is made
        // once with no retry.
        assertEquals("2015", ex.getCoreErrorCode());
        assertEquals(1, received.size());
        assertEquals("/api/v1.4", received.get(0).path());
        assertEquals("regenerateUserKey", received.get(0).body().get("requestType").asText());
        assertEquals("service-key", received.get(0).body().get("serviceUserKey").asText());

        received.clear();
        answer(500, "");
        // Unlike getOrganization, regenerateUserKey does not retry a 500: the queued 200 is never
        // requested and the exception carries "500".
        answer(200, "{\"userToken\":\"never-read\"}");

        ex = assertThrows(WsApiException.class,
                () -> connector.regenerateUserKey(logContext, wssUrl, "caller-key", "org-1", "service-key"));

        assertEquals("500", ex.getResponseCode());
        assertEquals(1, received.size());
    }

    @Test
    void agentConfigurationErrorCodeGivesNull() {
        answer(200, "{\"errorCode\":\"4001\",\"errorMessage\":\"Unknown agent\"}");

        AgentConfiguration configuration = connector.getAgentConfiguration(logContext, wssUrl, "key-1", "org-1", "agent", "1.0", null);

        assertNull(configuration);
        // This call goes to /internal at the server root, not under the /api base.
        assertEquals("/internal", received.get(0).path());
    }

    @Test
    void entitiesByAttributeReportsFailureOnFiveHundred() {
        answer(500, "");
        // Two 500s are queued so that both the first attempt and its retry fail.
        answer(500, "");

        Pair<Boolean, List<Project>> result = connector.getEntitiesByAttributeWithSuccessInd(logContext, wssUrl, "token-1", Project.class,
                EntityAttributeType.REPOSITORY_ID, "a&b");

        // Failure comes back through the pair's Boolean, false here, instead of an exception.
        assertFalse(result.getKey());
        assertEquals("/internal", received.get(0).path());
        // The entity type sent is derived from the Project class passed in, as "project".
        assertEquals("project", received.get(0).body().get("entityType").asText());
        // & is sent in its encoded form
        assertEquals("a!;*~amp~*;!b", received.get(0).body().get("attributeValue").asText());
    }
}
