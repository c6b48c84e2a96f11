/*
 * Tests call the key rotation endpoints with the secret read from the deployment's configuration,
 * then check the stored integration row and the calls the scanning service received. Each test
 * seeds its own integration, and row re-reads it by id, so each assertion sees what the rotation
 * wrote.
 */
package com.valsanor.bolt.jobs.azdo;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.jobs.azdo.AzdoJobs.Integration;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Key rotation of the integrations' scanning-service keys (POST /keyRotation and /keyRotation/{id} on 8086, the
 * Authorization header checked against mend.key.rotation.secret): the scanning service regenerates the service user's
 * key, the integration row keeps the new key and the time of the rotation; a campaign (one cutoff for all its calls)
 * goes through the integrations due batch by batch. A wrong secret is refused.
 */
class KeyRotationJobsTest {

    @Test
    void oneIntegrationsKeyIsRotatedAtTheScanningServiceAndStored() throws Exception {
        Integration integration = AzdoJobs.seed("rotate");

        // The request has no body. The secret goes into the Authorization header as it is, with no
        // scheme in front of it.
        HttpResponse<String> response = AzdoJobs.operation("POST", "/keyRotation/" + integration.id(), null,
                "Authorization", secret());

        assertEquals(200, response.statusCode(), response.body());
        AzdoIntegrationProperties row = row(integration);
        // The stored key is compared with the key the integration was seeded with; a different
        // value means the new key was written.
        assertNotEquals(integration.serviceUserKey(), row.getWsServiceUserKey());
        assertNotNull(row.getLastRotatedAt());
        // The regenerate call carries the old key, which ties the recorded request to this
        // integration among those of other tests.
        assertTrue(AzdoJobs.scanning().getReceived("regenerateUserKey").stream()
                .anyMatch(r -> r.toString().contains(integration.serviceUserKey())));
    }

    @Test
    void aCampaignRotatesTheIntegrationsDueUntilNoneIsLeft() throws Exception {
        Integration integration = AzdoJobs.seed("campaign");
        // The cutoff lies one second ahead, so the key seeded just before it is older than the
        // cutoff and the integration counts as due.
        long cutoff = System.currentTimeMillis() + 1000;

        // Each poll runs the campaign again with the same cutoff. Other tests' integrations can
        // fill a batch of 100, so several calls may pass before this one is reached.
        AzdoJobs.await("the integration's key rotated by the campaign", () -> {
            try {
                HttpResponse<String> response = AzdoJobs.operation("POST", "/keyRotation?batchSize=100&ignoreKeysAfter=" + cutoff,
                        null, "Authorization", secret());
                assertEquals(200, response.statusCode(), response.body());
                return row(integration).getLastRotatedAt() != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertNotEquals(integration.serviceUserKey(), row(integration).getWsServiceUserKey());
    }

    @Test
    void aWrongSecretIsRefused() throws Exception {
        Integration integration = AzdoJobs.seed("rotatewrong");

        HttpResponse<String> response = AzdoJobs.operation("POST", "/keyRotation/" + integration.id(), null,
                "Authorization", secret() + "-wrong");

        assertEquals(401, response.statusCode());
        // After the 401 the stored key is unchanged, so the refusal happened before any rotation.
        assertEquals(integration.serviceUserKey(), row(integration).getWsServiceUserKey());
    }

    /**
     * The secret is read from the configuration on every call, so the tests always send whatever
     * the deployment is configured with.
     */
    private static String secret() throws Exception {
        return AzdoJobs.deployment().config().getString("mend.key.rotation.secret");
    }

    private static AzdoIntegrationProperties row(Integration integration) throws Exception {
        return AzdoJobs.bean(BoltDataService.class).getById(integration.id(), AzdoIntegrationProperties.class);
    }
}
