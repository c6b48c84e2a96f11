/*
 * Checks AzdoServiceImpl's webhook authentication. The service is built with an empty
 * configuration and a real JSON serializer, then given a push payload that names a project id,
 * with Authorization headers built by basic(). Only a Basic password equal to the SHA-1 of that id
 * passes, in either letter case. A SHA-1 of another id fails, as do a missing header and a payload
 * with no project.
 */
package com.valsanor.bolt.azdo.service;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.webhook.GhTestSupport.MapConfig;
import com.valsanor.bolt.webhook.GhTestSupport.TestIoc;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.imp.json.GoogleJsonSerializerImpl;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.utils.ChecksumCalculator;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The service hooks AZDO calls are created with the basic password sha1(project id); an incoming
 * webhook is accepted only when its Basic Authorization carries that password for the project it
 * names.
 */
class AzdoWebhookAuthenticationTest {

    /**
     * The passwords below are the SHA-1 of this project id, so changing the id here means changing
     * the id hashed in the test as well.
     */
    private static final String PAYLOAD = "{\"eventType\":\"git.push\",\"resourceContainers\":{"
            + "\"collection\":{\"id\":\"c-1\"},\"project\":{\"id\":\"6ce954b1-ce1f-45d1-b94d-e6bf2464ba2c\"}}}";

    private static AzdoServiceImpl service() {
        return new AzdoServiceImpl(new TestIoc()
                .with(ConfigurationMgr.class, new MapConfig())
                .with(JsonSerializer.class, new GoogleJsonSerializerImpl()));
    }

    private static Map<String, List<String>> basic(String password) {
        // The user name before the colon is empty, so only the password is carried; for example
        // password p becomes the Base64 of ":p".
        String value = Base64.getEncoder().encodeToString((":" + password).getBytes(StandardCharsets.UTF_8));
        return Map.of("Authorization", List.of("Basic " + value));
    }

    @Test
    void basicPasswordMustBeSha1OfTheProjectId() throws Exception {
        AzdoServiceImpl service = service();
        ScmLogContext ctx = new ScmLogContext();
        String password = ChecksumCalculator.calculateSha1("6ce954b1-ce1f-45d1-b94d-e6bf2464ba2c");

        assertTrue(service.isPayloadAuthenticated(ctx, PAYLOAD, basic(password)).getKey());
        // Upper-cased hex still passes, so the comparison ignores letter case.
        assertTrue(service.isPayloadAuthenticated(ctx, PAYLOAD, basic(password.toUpperCase())).getKey());
        assertFalse(service.isPayloadAuthenticated(ctx, PAYLOAD, basic(ChecksumCalculator.calculateSha1("other-project"))).getKey());
        assertFalse(service.isPayloadAuthenticated(ctx, PAYLOAD, Map.of()).getKey());
        // Same valid password, but the payload names no project, so there is no id to derive the
        // expected password from and the check fails.
        assertFalse(service.isPayloadAuthenticated(ctx, "{\"eventType\":\"git.push\"}", basic(password)).getKey());
    }
}
