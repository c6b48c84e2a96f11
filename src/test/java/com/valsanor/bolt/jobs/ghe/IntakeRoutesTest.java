package com.valsanor.bolt.jobs.ghe;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.bolt.jobs.Deployment.OnPremisesOrg;
import com.valsanor.bolt.model.remediate.RemediateFeed;
import com.valsanor.bolt.model.remediate.RemediateFeedCache;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.service.ProjectService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.logger.LogContext;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The op intake's routes on 4567 of the GitHub Enterprise deployment, answered from the scanning service of the
 * activation key's organisation, its cache and GitHub. Where a route needs GitHub it asks for the App private key
 * (refused with the agent configuration) and goes on without an installation token, as its code does.
 */
class IntakeRoutesTest {

    private static Deployment deployment;
    private static OnPremisesOrg org;

    @BeforeAll
    static void start() throws Exception {
        deployment = Ghe.deployment();
        org = deployment.behindTheCheck(Map.of());
    }

    /**
     * The statistics routes count the organisation's scan requests by state (SCA under the organisation token, SAST
     * under the SAST prefix), per engine or both, and the messages waiting on the webhook queue.
     */
    @Test
    void theStatisticsRoutesCountScanRequestsByEngineAndTheWebhookQueue() throws Exception {
        assertEquals(200, Ghe.get("/payload/healthcheck").statusCode());
        int scaPending = requestsCount("/payload/scanner/request");
        int scaFinished = requestsCount("/payload/scanner/request?state=finished");
        int sastPending = requestsCount("/payload/scanner/request/by-engine?engine=sast");
        scanRequest(org.orgToken(), "PENDING");
        scanRequest(org.orgToken(), "PENDING");
        scanRequest(org.orgToken(), "FINISHED");
        scanRequest(Ghe.SAST_PREFIX + org.orgToken(), "PENDING");

        assertEquals(count("pending", scaPending + 2), json("/payload/scanner/request"));
        assertEquals(count("finished", scaFinished + 1), json("/payload/scanner/request?state=finished"));
        assertEquals(count("pending", scaPending + 2), json("/payload/scanner/request/by-engine?engine=sca"));
        assertEquals(count("pending", sastPending + 1), json("/payload/scanner/request/by-engine?engine=SAST"));
        assertEquals(count("pending", scaPending + sastPending + 3), json("/payload/scanner/request/by-engine?engine=all"));
        assertEquals(new JsonObject(), json("/payload/scanner/request/by-engine?engine=iac"));
        JsonObject engines = json("/payload/scanner/request/all-engines");
        assertEquals(count("pending", scaPending + 2), engines.get("sca"));
        assertEquals(count("pending", sastPending + 1), engines.get("sast"));

        // the route reports the queue its setting names, read on each call
        String queue = "webhook-statistic-" + Deployment.RUN_ID;
        deployment.scanning().putQueueMessage(org.orgToken(), queue, "{}");
        deployment.scanning().putQueueMessage(org.orgToken(), queue, "{}");
        String webhookQueue = deployment.config().getString("bolt4gh.webhook.queue.name");
        deployment.config().setProperty("bolt4gh.webhook.queue.name", queue);
        try {
            JsonObject statistic = json("/payload/webhook/statistic");
            assertEquals(2, statistic.get("pendingCount").getAsInt(), statistic.toString());
            assertEquals(0, statistic.get("runningCount").getAsInt(), statistic.toString());
        } finally {
            deployment.config().setProperty("bolt4gh.webhook.queue.name", webhookQueue);
        }
    }

    /**
     * The Remediate feed of a repository is answered from the cache while no base-branch project was published
     * after it; without a cached feed the route goes to GitHub without an installation token, finds no repository
     * and answers a feed with no remediation.
     */
    @Test
    void theRemediateFeedComesFromTheCacheElseStopsAtTheInstallationToken() throws Exception {
        long id = Ghe.nextId();
        String owner = "feed-" + id;
        Ghe.gitHub().addRepository(owner, "api", "main");
        Ghe.gitHub().addInstallation(id, owner, "Organization", "api");
        String cve = "CVE-2026-" + id;
        remediateCache().put(new LogContext(), org.orgToken() + "_" + id + "1",
                new RemediateFeedCache(List.of(new RemediateFeed(false, true, cve))));

        HttpResponse<String> cached = Ghe.get(feed(id + "1", owner, id));
        assertEquals(200, cached.statusCode(), cached.body());
        JsonObject answer = JsonParser.parseString(cached.body()).getAsJsonObject();
        assertEquals(cve, answer.getAsJsonArray("remediation").get(0).getAsJsonObject().get("vulnerabilityIdentifier").getAsString());
        assertFalse(answer.get("shouldQueryIssues").getAsBoolean());
        assertTrue(gitHubRequests(owner).isEmpty(), gitHubRequests(owner).toString());

        int keyRequests = Ghe.privateKeyRequests(deployment);
        HttpResponse<String> uncached = Ghe.get(feed(id + "2", owner, id));
        assertEquals(200, uncached.statusCode(), uncached.body());
        assertFalse(uncached.body().contains("remediation"), uncached.body());
        assertTrue(Ghe.privateKeyRequests(deployment) > keyRequests, "the feed asked for the App private key");
        assertEquals("GET /repos/" + owner + "/api", gitHubRequests(owner).get(0));
        assertTrue(Ghe.gitHub().requests().stream().noneMatch(r -> r.contains("/installations/" + id + "/")));
    }

    /**
     * The cache routes read and clear a project's entry in the scanning service's cache; that cache keeps no count,
     * so the size route answers -1, and clearing answers nothing back.
     */
    @Test
    void theCacheRoutesReadAndClearTheScanningServicesCache() throws Exception {
        assertEquals(200, Ghe.get("/remediate/healthcheck").statusCode());
        String key = org.orgToken() + "_" + Ghe.nextId();
        String cve = "CVE-2026-" + Ghe.nextId();
        remediateCache().put(new LogContext(), key, new RemediateFeedCache(List.of(new RemediateFeed(true, false, cve))));

        HttpResponse<String> entry = Ghe.get("/remediate/getProjectFromCache?projectKey=" + key);
        assertEquals(cve, JsonParser.parseString(entry.body()).getAsJsonObject().getAsJsonArray("remediateFeed").get(0)
                .getAsJsonObject().get("vulnerabilityIdentifier").getAsString(), entry.body());
        assertEquals("-1", Ghe.get("/remediate/getCacheSize").body());
        assertEquals("null", Ghe.get("/remediate/clearProjectFromCache?projectKey=" + key).body());
        assertEquals("null", Ghe.get("/remediate/getProjectFromCache?projectKey=" + key).body());
        assertTrue(deployment.scanning().getReceived("deleteCacheObject").stream()
                .anyMatch(call -> key.equals(call.get("cacheKey").getAsString())));
    }

    /**
     * POST /api/sync-repo-attributes reads the repository's full name before anything else (a body without it ends
     * in 500, a name without an owner in 400), then checks the controller API secret (401), then looks for the
     * App's installation on the owner, which needs the App private key: none is found (404).
     */
    @Test
    void syncRepoAttributesChecksTheNameThenTheSecretThenFindsNoInstallation() throws Exception {
        long id = Ghe.nextId();
        String owner = "sync-" + id;
        Ghe.gitHub().addRepository(owner, "api", "main");
        Ghe.gitHub().addInstallation(id, owner, "Organization", "api");
        String route = "/api/sync-repo-attributes";
        String body = "{\"fullName\":\"" + owner + "/api\"}";

        assertEquals(500, Ghe.post(route, "{}", "Authorization", Ghe.API_SECRET).statusCode());
        HttpResponse<String> noOwner = Ghe.post(route, "{\"fullName\":\"" + owner + "\"}");
        assertEquals(400, noOwner.statusCode());
        assertEquals("Full repository name was in an unsupported format: " + owner, errorMessage(noOwner));
        assertEquals(401, Ghe.post(route, body).statusCode());
        assertEquals(401, Ghe.post(route, body, "Authorization", "not-the-secret").statusCode());
        assertTrue(gitHubRequests(owner).isEmpty(), gitHubRequests(owner).toString());

        int keyRequests = Ghe.privateKeyRequests(deployment);
        HttpResponse<String> notFound = Ghe.post(route, body, "Authorization", Ghe.API_SECRET);
        assertEquals(404, notFound.statusCode(), notFound.body());
        assertEquals("No installation found for account: " + owner, errorMessage(notFound));
        assertTrue(Ghe.privateKeyRequests(deployment) > keyRequests, "the route asked for the App private key");
        assertEquals(List.of("GET /orgs/" + owner + "/installation", "GET /users/" + owner + "/installation"), gitHubRequests(owner));
    }

    /**
     * GET /securityReport finds the Mend project of the repository's branch, reads its alerts, inventory, library
     * locations and hierarchy, and hands them to the GitHub service, whose security dashboard is null: the route
     * answers 204 with no body.
     */
    @Test
    void theSecurityReportOfAGitHubEnterpriseRepositoryIsEmpty() throws Exception {
        long id = Ghe.nextId();
        String owner = "report-" + id;
        String repoId = Long.toString(id);
        Project project = project(owner, repoId, id);

        HttpResponse<String> report = Ghe.get("/securityReport?repoId=" + repoId + "&repoName=api&ownerName=" + owner
                + "&branchName=main&defaultBranchName=main&commitId=" + "3".repeat(40));

        assertEquals(204, report.statusCode(), report.body());
        assertEquals("", report.body());
        for (String requestType : List.of("getProjectInventory", "getProjectLibraryLocations", "getProjectHierarchy")) {
            assertTrue(deployment.scanning().getReceived(requestType).stream()
                    .anyMatch(call -> project.getToken().equals(call.get("projectToken").getAsString())), requestType);
        }
    }

    // ---------------------------------------------------------------- seeding and reading

    /** A scan request the scanning service holds for the environment identifier, in the given state. */
    private static void scanRequest(String environmentIdentifier, String state) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("requestType", "sourceControlScanRequest");
        body.addProperty("userKey", org.adminKey());
        body.addProperty("orgToken", org.orgToken());
        body.addProperty("environmentIdentifier", environmentIdentifier);
        String token = Deployment.wsApi("/v1.1", body).get("requestToken").getAsString();
        deployment.scanning().setScanRequestState(token, state);
    }

    /** The remote cache the Remediate routes use, made as RemediateManager makes it. */
    private static Cache<RemediateFeedCache> remediateCache() {
        return deployment.bean(CacheFactory.class).createCache(CacheType.FILE_SYSTEM, RemediateFeedCache.class, 0, 0);
    }

    /**
     * The Mend project of the repository's default branch, created with the attributes the program gives it
     * (repository id and branch under the organisation token).
     */
    private static Project project(String owner, String repoId, long installationId) {
        String productToken = deployment.scanning().addProduct(org.orgToken(), "GHE_" + owner);
        Project project = deployment.bean(ProjectService.class).createScmProject(new ScmLogContext(), Deployment.WSS_URL,
                org.adminKey(), productToken, org.orgToken(), org.orgToken() + "_" + repoId, "api",
                org.orgToken() + "_" + installationId, owner, org.orgToken() + "_" + installationId, null, "main", null);
        assertNotNull(project);
        return project;
    }

    private static String feed(String repoId, String owner, long installationId) {
        return "/remediate?repoId=" + repoId + "&repoName=" + owner + "/api&accountId=" + installationId
                + "&installationId=" + installationId;
    }

    private static int requestsCount(String path) throws Exception {
        return json(path).get("requestsCount").getAsInt();
    }

    private static JsonObject count(String state, int count) {
        JsonObject o = new JsonObject();
        o.addProperty("requestedScanState", state);
        o.addProperty("requestsCount", Integer.toString(count));
        return o;
    }

    private static JsonObject json(String path) throws Exception {
        HttpResponse<String> response = Ghe.get(path);
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    private static String errorMessage(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject().get("errorMessage").getAsString();
    }

    private static List<String> gitHubRequests(String owner) {
        return Ghe.gitHub().requests().stream().filter(r -> r.contains("/" + owner + "/") || r.endsWith("/" + owner)).toList();
    }
}
