/*
 * Tests send git.push hooks built by AzdoHooks for a seeded, onboarded repository, then read back
 * what the program did on both sides. On the scanning side they check the scan request; on the
 * DevOps side they check commit statuses and comment threads. The scanning side collects requests
 * from every test, so a request is picked out by its commit sha. The OAuth test switches the
 * integration to OAuth and installs the extension before pushing. The last test sends the hook
 * with a wrong Authorization header.
 */
package com.valsanor.bolt.jobs.azdo;

import com.google.gson.JsonObject;
import com.valsanor.bolt.jobs.azdo.AzdoJobs.Integration;
import com.valsanor.standin.ws.ScanningServiceStandIn.ScanRequest;

import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.azdo.AzdoJobs.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * git.push (POST /payload on 4567, the service hook's basic auth checked): a commit that adds a manifest on the
 * default branch of an onboarded repository gets a pending security status and the check-run comment thread on
 * Azure DevOps, and an SCA scan request (organisation, environment, repository, commit) at the scanning service. With
 * an OAuth integration the program works with the Entra access token it gets for the refresh token, writes no comment,
 * and links the status to the check panel of the extension installed in the organisation. A hook whose basic password
 * is not the one the subscription was made with is refused.
 */
class PushJobsTest {

    @Test
    void pushToTheDefaultBranchGetsAPendingStatusAndAScanRequest() throws Exception {
        Integration integration = AzdoJobs.seed("push", "shop/api");
        // scannableRepo returns two commit shas, and the pushed range runs from shas[0] to
        // shas[1]. The second is the commit that is checked.
        String[] shas = AzdoHooks.scannableRepo(integration, "shop", "api", "");
        String sha = shas[1];

        assertEquals(200, AzdoJobs.projectHook(AzdoHooks.push(integration, "shop", "api", "main", shas[0], sha),
                integration.projectId("shop")));

        // The wait returns the first request whose body mentions the commit, and null until one
        // does.
        ScanRequest scan = AzdoJobs.await("scan request for " + sha, () -> {
            try {
                return AzdoJobs.scanning().getScanRequests().stream()
                        .filter(r -> r.getBody().toString().contains(sha)).findFirst().orElse(null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(integration.orgToken(), scan.getOrgToken());
        assertEquals(integration.envId(), scan.getEnvironmentIdentifier());
        // The request body must name the DevOps organisation.
        assertTrue(scan.getBody().toString().contains(integration.org()), scan.getBody().toString());
        List<JsonObject> statuses = AzdoJobs.devOps().commitStatuses(integration.org(), "shop", "api", sha);
        assertTrue(statuses.stream().anyMatch(s -> "pending".equals(string(s, "state"))), statuses.toString());
        List<JsonObject> threads = AzdoJobs.devOps().threads(integration.org(), "shop", "api", sha);
        // Exactly one comment thread on the commit, the check-run thread.
        assertEquals(1, threads.size(), threads.toString());
    }

    @Test
    void anOauthIntegrationsPushLinksItsStatusToTheExtensionsCheckPanel() throws Exception {
        Integration integration = AzdoJobs.seed("pushoauth", "shop/api");
        // The integration is switched to OAuth before the push, so the program handles the hook
        // with the Entra token.
        AzdoJobs.oauth(integration);
        // The publisher and extension ids here make up the
        // "security-local.security-checks.check-panel" path asserted on the target URL below.
        AzdoJobs.devOps().installExtension(integration.org(), "security-local", "security-checks");
        String[] shas = AzdoHooks.scannableRepo(integration, "shop", "api", "");
        String sha = shas[1];

        assertEquals(200, AzdoJobs.projectHook(AzdoHooks.push(integration, "shop", "api", "main", shas[0], sha),
                integration.projectId("shop")));

        JsonObject status = AzdoJobs.await("the security status of " + sha, () -> {
            try {
                List<JsonObject> statuses = AzdoJobs.devOps().commitStatuses(integration.org(), "shop", "api", sha);
                // The first status is enough, because this test only checks where the status links
                // to.
                return statuses.isEmpty() ? null : statuses.get(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(string(status, "targetUrl").contains("/_apps/hub/security-local.security-checks.check-panel?"), status.toString());
        assertTrue(AzdoJobs.devOps().threads(integration.org(), "shop", "api", sha).isEmpty(), "no comment with an OAuth token");
    }

    @Test
    void aHookWithAnotherBasicPasswordIsRefused() throws Exception {
        Integration integration = AzdoJobs.seed("pushauth", "shop/api");
        String[] shas = AzdoHooks.scannableRepo(integration, "shop", "api", "");
        JsonObject push = AzdoHooks.push(integration, "shop", "api", "main", shas[0], shas[1]);

        // The credential has an empty user name and a wrong password. Subscriptions are made with
        // the SHA-1 of the project id as their password, so this value does not match.
        String wrong = "Basic " + Base64.getEncoder().encodeToString(":not-the-project-hash".getBytes());
        // The hook is sent with this exact Authorization header, and its HTTP status is returned.
        assertEquals(401, AzdoJobs.hook(push, wrong));
    }
}
