/*
 * Drives WebHookInterceptorRestService.handlePayload with mocked headers and mocked queue
 * producers. Requests are signed with HMAC-SHA1 over the exact payload text, keyed by the secret
 * the service reads from configuration. A missing or wrongly keyed signature must be refused with
 * 401 and queue nothing, while a good one gets 200 and a WebHookMsg carrying the event name and
 * the unchanged payload. Events on the ignore list get 200 but reach neither queue.
 */
package com.valsanor.bolt.webhook.interceptor.rs;

import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.webhook.GhTestSupport.MapConfig;
import com.valsanor.bolt.webhook.GhTestSupport.TestIoc;
import com.valsanor.bolt.webhook.WebHookMsg;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.Response;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The GitHub.com intake (POST /payload): the X-Hub-Signature rule and the ignore list.
 */
class WebHookInterceptorRestServiceTest {
    private static final String SECRET = "webhook-secret";
    private static final String PAYLOAD = "{\"ref\":\"refs/heads/main\"}";

    /**
     * Fresh mocks before each test; the service picks them up through the QueueFactory stub built
     * in service().
     */
    private QueueProducer webhookQueue;
    private QueueProducer installationQueue;

    @BeforeEach
    void newQueues() {
        webhookQueue = mock(QueueProducer.class);
        installationQueue = mock(QueueProducer.class);
    }

    private WebHookInterceptorRestService service(MapConfig config) throws Exception {
        // The service keeps its queue producers in static fields that the first instance fills.
        for (String name : new String[]{"webHookQueue", "installationWebHookQueue"}) {
            Field field = WebHookInterceptorRestService.class.getDeclaredField(name);
            field.setAccessible(true);
            // Nulling both static fields makes the new instance ask the QueueFactory again, so it
            // sends to this test's mocks instead of those of an earlier test.
            field.set(null, null);
        }
        QueueFactory queueFactory = mock(QueueFactory.class);
        // The two queue names map to the two producer mocks; any other name gets null from the
        // mocked factory.
        when(queueFactory.getQueueProducer("webhook")).thenReturn(webhookQueue);
        when(queueFactory.getQueueProducer("instwebhook")).thenReturn(installationQueue);
        // The secret is written into the caller's MapConfig, so every request here is checked
        // against SECRET.
        TestIoc ioc = new TestIoc()
                .with(ConfigurationMgr.class, config.set("github.webhook.secret", SECRET))
                .with(QueueFactory.class, queueFactory)
                .with(ScmWebhookService.class, mock(ScmWebhookService.class));
        return new WebHookInterceptorRestService(ioc);
    }

    /**
     * Only the two header names the service reads are set; a null signature leaves X-Hub-Signature
     * out entirely, which is the missing-header case.
     */
    private static HttpHeaders headers(String event, String signature) {
        MultivaluedHashMap<String, String> map = new MultivaluedHashMap<>();
        map.add("X-GitHub-Event", event);
        if (signature != null) {
            map.add("X-Hub-Signature", signature);
        }
        HttpHeaders headers = mock(HttpHeaders.class);
        when(headers.getRequestHeaders()).thenReturn(map);
        return headers;
    }

    private static String sign(String payload, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // HexFormat.of() yields lower-case hex, so the header reads "sha1=" followed by 40 hex
        // digits, SHA-1 digests being 20 bytes.
        return "sha1=" + HexFormat.of().formatHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void onlyAPayloadSignedWithTheSecretIsQueued() throws Exception {
        WebHookInterceptorRestService service = service(new MapConfig());

        // Both refusals come before the valid request, so the never() check below covers them
        // alone.
        assertEquals(401, service.handlePayload(headers("push", sign(PAYLOAD, "other-secret")), "", "", PAYLOAD).getStatus());
        assertEquals(401, service.handlePayload(headers("push", null), "", "", PAYLOAD).getStatus());
        verify(webhookQueue, never()).sendMessage(any());

        Response response = service.handlePayload(headers("push", sign(PAYLOAD, SECRET)), "", "", PAYLOAD);

        assertEquals(200, response.getStatus());
        ArgumentCaptor<WebHookMsg> msg = ArgumentCaptor.forClass(WebHookMsg.class);
        verify(webhookQueue).sendMessage(msg.capture());
        assertEquals("push", msg.getValue().getWebHookEvent());
        assertEquals(PAYLOAD, msg.getValue().getPayload());
    }

    @Test
    void ignoredEventsAreAnsweredButNotQueued() throws Exception {
        // Without a configured list only check_suite is ignored; a configured list replaces it.
        assertEquals(200, service(new MapConfig()).handlePayload(headers("check_suite", sign(PAYLOAD, SECRET)), "", "", PAYLOAD).getStatus());
        // The first test accepts a signed push, so a 200 here with nothing queued comes from the
        // configured list.
        assertEquals(200, service(new MapConfig().set("bolt4gh.webhook.ignore.list", "push,issues"))
                .handlePayload(headers("push", sign(PAYLOAD, SECRET)), "", "", PAYLOAD).getStatus());

        verify(webhookQueue, never()).sendMessage(any());
        verify(installationQueue, never()).sendMessage(any());
    }
}
