package com.valsanor.bolt.jobs.bitbucket;

import com.google.gson.JsonArray;
import com.valsanor.bolt.jobs.Deployment;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * uninstall_plugin: the plugin's uninstallation removes the integration's attributes from the organisation of the
 * activation key on the scanning service.
 */
class UninstallJobsTest {

    private static Deployment deployment;

    @BeforeAll
    static void start() throws Exception {
        deployment = Bitbucket.deployment();
    }

    @Test
    void uninstallRemovesTheIntegrationFromTheOrganisation() throws Exception {
        // the plugin's installation event attaches the integration to the organisation first
        assertEquals(200, Bitbucket.sendWebhook("installation_repositories", Bitbucket.installation("added", new JsonArray(), new JsonArray()),
                Bitbucket.TOKEN));
        await("integration attached", () -> deployment.scanning().getReceived("addEntityAttribute").stream()
                .anyMatch(b -> b.toString().contains(deployment.behindTheCheck(java.util.Map.of()).orgToken())));
        int before = deployment.scanning().getReceived("deleteEntityAttributeKeyValue").size();

        assertEquals(200, Bitbucket.sendWebhook("uninstall_plugin", Bitbucket.installation("deleted", new JsonArray(), new JsonArray()),
                Bitbucket.TOKEN));

        await("organisation attributes removed", () -> deployment.scanning().getReceived("deleteEntityAttributeKeyValue").size() > before);
    }
}
