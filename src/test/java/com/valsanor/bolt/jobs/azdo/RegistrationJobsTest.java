/*
 * The first test creates a DevOps organisation with a shop project and a configuration project,
 * plus a scanning organisation. It stores the PAT under the name registration looks it up by,
 * calls registration, and checks the row, the collection attachment, the subscriptions and the
 * configuration repository. Onboarding is queued, so subscriptions and files are awaited rather
 * than read once. The second test skips the PAT and expects a refusal with no row.
 */
package com.valsanor.bolt.jobs.azdo;

import com.google.gson.JsonObject;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.common.utils.ChecksumCalculator;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.azdo.AzdoJobs.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * PAT registration (POST /azdoIntegration/registration on 8086): with the organisation's PAT in the Key Vault, the
 * program finds the PAT's user and his organisations, stores the integration and collection rows, attaches each
 * collection to the scanning-service organisation and queues the sync, which onboards every project: the service
 * hook subscriptions of the four events, pointing at the webhook intake, and the configuration repository, which gets
 * its first commit (pushed over git) and the configuration files. An organisation token whose PAT is not in the Key
 * Vault is refused.
 */
class RegistrationJobsTest {

    @Test
    void registrationStoresTheIntegrationAttachesItsCollectionsAndOnboardsItsProjects() throws Exception {
        String org = AzdoJobs.unique("reg");
        // Each "project/repository" argument creates that project with that repository; the second
        // one is the configuration repository that onboarding fills.
        Map<String, String> devOps = AzdoJobs.devOpsOrganization(org, "shop/api", "lorlerix-config/lorlerix-config");
        String[] ws = AzdoJobs.scanningOrganization(org);
        // The PAT is stored under the SHA-1 of the organisation token; the refusal test leaves
        // this step out.
        AzdoJobs.deployment().keyVault().putSecret(ChecksumCalculator.calculateSha1(ws[0]), devOps.get("pat"));
        String envId = AzdoJobs.environment().getEnvironmentId();

        HttpResponse<String> response = AzdoJobs.operation("POST", "/azdoIntegration/registration",
                AzdoJobs.registrationParams(ws[0], ws[1], ws[2], envId).toString());

        assertEquals(200, response.statusCode(), response.body());
        assertNull(string(AzdoJobs.json(response.body()), "error"), response.body());
        List<AzdoIntegrationProperties> rows = AzdoJobs.integrations(ws[0]);
        assertEquals(1, rows.size());
        assertEquals(devOps.get("userId"), rows.get(0).getAzdoUserId());
        assertEquals("PAT", rows.get(0).getAuthType());
        // An attached collection shows up in an addEntityAttribute call as the organisation token
        // joined to the DevOps organisation id by an underscore.
        assertTrue(AzdoJobs.scanning().getReceived("addEntityAttribute").stream()
                .anyMatch(a -> a.toString().contains(ws[0] + "_" + devOps.get("orgId"))), "collection attached to the organisation");

        String projectId = devOps.get("project:shop");
        List<JsonObject> hooks = AzdoJobs.await("the service hooks of project shop", () -> {
            try {
                List<JsonObject> shop = AzdoJobs.devOps().subscriptions(org).stream()
                        .filter(h -> projectId.equals(string(h.getAsJsonObject("publisherInputs"), "projectId"))).toList();
                // At least four, not exactly four, since the test only needs all four event types
                // present.
                return shop.size() >= 4 ? shop : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Set<String> events = hooks.stream().map(h -> string(h, "eventType")).collect(Collectors.toSet());
        // The event types must be exactly these four, with no extra and none missing.
        assertEquals(Set.of("git.push", "git.pullrequest.created", "git.pullrequest.updated", "workitem.updated"), events);
        for (JsonObject hook : hooks) {
            assertEquals(projectId, string(hook.getAsJsonObject("publisherInputs"), "projectId"));
            // Every hook posts to the webhook intake on 4567.
            assertEquals("http://localhost:4567/payload", string(hook.getAsJsonObject("consumerInputs"), "url"));
            // Each hook's basic password is the SHA-1 of its project id, which the push intake
            // later checks.
            assertEquals(ChecksumCalculator.calculateSha1(projectId), string(hook.getAsJsonObject("consumerInputs"), "basicAuthPassword"));
        }
        // the empty configuration repository got its first commit (git push) and the configuration files
        String globalConfig = AzdoJobs.await("global-config.json in the configuration repository", () -> {
            try {
                // readFile gives null until the file exists, which keeps the await polling.
                return AzdoJobs.devOps().readFile(org, "lorlerix-config", "lorlerix-config", "main", "global-config.json");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The content check shows that the configuration file was written.
        assertTrue(globalConfig.contains("repoConfigMode"), globalConfig);
    }

    @Test
    void anOrganisationTokenWithoutAPatIsRefused() throws Exception {
        // A scanning organisation is created without putting any PAT in the Key Vault.
        String[] ws = AzdoJobs.scanningOrganization(AzdoJobs.unique("nopat"));

        HttpResponse<String> response = AzdoJobs.operation("POST", "/azdoIntegration/registration",
                AzdoJobs.registrationParams(ws[0], ws[1], ws[2], AzdoJobs.environment().getEnvironmentId()).toString());

        assertEquals("Could not get PAT", string(AzdoJobs.json(response.body()), "error"), response.body());
        // The refused registration leaves no row behind.
        assertTrue(AzdoJobs.integrations(ws[0]).isEmpty());
    }
}
