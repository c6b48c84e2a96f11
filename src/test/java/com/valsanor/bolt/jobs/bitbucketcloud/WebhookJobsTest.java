package com.valsanor.bolt.jobs.bitbucketcloud;

import com.google.gson.JsonObject;
import com.valsanor.standin.bitbucketcloud.BitbucketCloudStandIn.Installation;
import com.valsanor.standin.ws.ScanningServiceStandIn.ScanRequest;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The webhook jobs (POST /payload with X-Event-Key and the installation's JWT, in the shape of the payload DTOs):
 * repo:push to a repository with settings asks the scanning service to scan the pushed commit and puts an in-progress
 * build status and the check-run comment on it; a push to the configuration repository that deletes
 * global-config.json has it written back; repo:created onboards the new repository with a pull request that adds the
 * settings file, and a push that adds the file on the main branch declines that pull request and deletes its branch;
 * once a user has declined that pull request, a push without the file opens no new one;
 * repo:deleted of the configuration repository drops the cached global settings. A JWT signed with another secret is
 * refused.
 */
class WebhookJobsTest {

    private static final String SETTINGS = "{\"scanSettings\": {\"baseBranches\": []}, \"buildSettings\": {\"failBuilds\": true}}";

    private static Bbc bbc;

    @BeforeAll
    static void start() throws Exception {
        bbc = Bbc.get();
    }

    @Test
    void pushIsScannedWithAnInProgressBuildStatusAndComment() throws Exception {
        Bbc.Registered registered = bbc.registered("push");
        Installation app = registered.app();
        String ws = app.workspaceSlug();
        bbc.bitbucket.addRepository(ws, "api", "main");
        String before = bbc.bitbucket.putFile(ws, "api", "main", ".lorlerix", SETTINGS);
        String after = bbc.bitbucket.putFile(ws, "api", "main", "pom.xml", "<project><artifactId>" + ws + "</artifactId></project>");

        assertEquals(200, bbc.sendWebhook(app, "repo:push", bbc.push(app, "api", "main", before, after)));

        ScanRequest scan = await("the scan request of " + after, () -> bbc.deployment.scanning().getScanRequests().stream()
                .filter(r -> r.getBody().toString().contains(after)).findFirst().orElse(null));
        assertEquals(registered.orgToken(), scan.getOrgToken());
        assertTrue(scan.getBody().toString().contains(ws), scan.getBody().toString());
        JsonObject status = await("the build status of " + after,
                () -> bbc.bitbucket.buildStatuses(ws, "api", after).stream().findFirst().orElse(null));
        assertEquals("INPROGRESS", status.get("state").getAsString());
        List<JsonObject> comments = bbc.bitbucket.commitComments(ws, "api", after);
        assertEquals(1, comments.size(), comments.toString());
    }

    @Test
    void pushDeletingGlobalConfigToTheConfigurationRepositoryWritesItBack() throws Exception {
        Bbc.Registered registered = bbc.registered("conf");
        Installation app = registered.app();
        String ws = app.workspaceSlug();
        bbc.bitbucket.addRepository(ws, Bbc.CONFIG_REPO, "main");
        bbc.bitbucket.putFile(ws, Bbc.CONFIG_REPO, "main", "repo-config.json", SETTINGS);
        String before = bbc.bitbucket.putFile(ws, Bbc.CONFIG_REPO, "main", "global-config.json",
                "{\"repoConfigMode\": \"createOnboardingPR\"}");
        String after = bbc.bitbucket.deleteFile(ws, Bbc.CONFIG_REPO, "main", "global-config.json");

        assertEquals(200, bbc.sendWebhook(app, "repo:push", bbc.push(app, Bbc.CONFIG_REPO, "main", before, after)));

        String restored = await("global-config.json written back",
                () -> bbc.bitbucket.readFile(ws, Bbc.CONFIG_REPO, "main", "global-config.json"));
        assertTrue(restored.contains("repoConfigMode"), restored);
    }

    @Test
    void createdRepositoryIsOnboardedAndPushingItsSettingsClosesTheOnboardingPullRequest() throws Exception {
        Bbc.Registered registered = bbc.registered("created");
        Installation app = registered.app();
        String ws = app.workspaceSlug();
        bbc.bitbucket.addRepository(ws, "svc", "main");
        String before = bbc.bitbucket.putFile(ws, "svc", "main", "pom.xml", "<project><artifactId>svc</artifactId></project>");

        assertEquals(200, bbc.sendWebhook(app, "repo:created", bbc.repositoryEvent(app, "svc")));

        JsonObject onboarding = await("the onboarding pull request of svc",
                () -> bbc.bitbucket.pullRequests(ws, "svc").stream().findFirst().orElse(null));
        assertEquals("OPEN", onboarding.get("state").getAsString());
        assertNotNull(bbc.bitbucket.readFile(ws, "svc", "lorlerix/configure", ".lorlerix"));

        // the settings file added on the main branch makes the onboarding pull request and its branch obsolete
        String after = bbc.bitbucket.putFile(ws, "svc", "main", ".lorlerix", SETTINGS);
        assertEquals(200, bbc.sendWebhook(app, "repo:push", bbc.push(app, "svc", "main", before, after)));

        JsonObject declined = await("the onboarding pull request declined", () -> bbc.bitbucket.pullRequests(ws, "svc").stream()
                .filter(pr -> "DECLINED".equals(Bbc.string(pr, "state"))).findFirst().orElse(null));
        assertTrue(Bbc.string(declined, "title").endsWith(" - autoclosed"), declined.toString());
        await("the onboarding branch deleted", () -> bbc.bitbucket.branchHash(ws, "svc", "lorlerix/configure") == null);
    }

    @Test
    void pushAfterAUserDeclinedTheOnboardingPullRequestOpensNoNewOne() throws Exception {
        Bbc.Registered registered = bbc.registered("refused");
        Installation app = registered.app();
        String ws = app.workspaceSlug();
        bbc.bitbucket.addRepository(ws, "svc", "main");
        String before = bbc.bitbucket.putFile(ws, "svc", "main", "pom.xml", "<project><artifactId>svc</artifactId></project>");
        assertEquals(200, bbc.sendWebhook(app, "repo:created", bbc.repositoryEvent(app, "svc")));
        JsonObject onboarding = await("the onboarding pull request of svc",
                () -> bbc.bitbucket.pullRequests(ws, "svc").stream().findFirst().orElse(null));
        bbc.bitbucketAs(app, "POST", "/repositories/" + ws + "/svc/pullrequests/" + Bbc.string(onboarding, "id") + "/decline", null);

        int seen = bbc.bitbucket.requests().size();
        String after = bbc.bitbucket.putFile(ws, "svc", "main", "README.md", "svc");
        assertEquals(200, bbc.sendWebhook(app, "repo:push", bbc.push(app, "svc", "main", before, after)));

        await("the configuration pull requests asked for", () -> bbc.bitbucket.requests().stream().skip(seen)
                .anyMatch(r -> r.startsWith("GET ") && r.contains("/svc/pullrequests?") && r.contains("lorlerix%2Fconfigure")));
        assertThrows(AssertionError.class, () -> await("a new onboarding pull request", Duration.ofSeconds(3),
                () -> bbc.bitbucket.pullRequests(ws, "svc").size() > 1), "a new onboarding pull request was opened");
    }

    @Test
    void deletedConfigurationRepositoryDropsTheCachedGlobalSettings() throws Exception {
        Bbc.Registered registered = bbc.registered("deleted");
        Installation app = registered.app();
        String ws = app.workspaceSlug();
        bbc.bitbucket.addRepository(ws, Bbc.CONFIG_REPO, "main");
        bbc.bitbucket.putFile(ws, Bbc.CONFIG_REPO, "main", "global-config.json", "{\"repoConfigMode\": \"createOnboardingPR\"}");
        bbc.bitbucket.addRepository(ws, "api", "main");
        String first = bbc.bitbucket.putFile(ws, "api", "main", ".lorlerix", SETTINGS);
        String second = bbc.bitbucket.putFile(ws, "api", "main", "pom.xml", "<project/>");
        String third = bbc.bitbucket.putFile(ws, "api", "main", "build.gradle", "apply plugin: 'java'");
        String globalRead = "/" + Bbc.CONFIG_REPO + "/src/main/global-config.json";

        // a push reads the global settings once; the next push takes them from the cache
        assertEquals(200, bbc.sendWebhook(app, "repo:push", bbc.push(app, "api", "main", first, second)));
        await("the build status of " + second, () -> !bbc.bitbucket.buildStatuses(ws, "api", second).isEmpty());
        long reads = reads(globalRead);
        assertEquals(200, bbc.sendWebhook(app, "repo:deleted", bbc.repositoryEvent(app, Bbc.CONFIG_REPO)));
        assertEquals(200, bbc.sendWebhook(app, "repo:push", bbc.push(app, "api", "main", second, third)));

        await("the build status of " + third, () -> !bbc.bitbucket.buildStatuses(ws, "api", third).isEmpty());
        assertTrue(reads(globalRead) > reads, bbc.bitbucket.requests().toString());
    }

    @Test
    void webhookSignedWithAnotherSecretIsRefused() throws Exception {
        Bbc.Registered registered = bbc.registered("sig");
        Installation app = registered.app();
        String ws = app.workspaceSlug();
        bbc.bitbucket.addRepository(ws, "api", "main");
        String before = bbc.bitbucket.putFile(ws, "api", "main", ".lorlerix", SETTINGS);
        String after = bbc.bitbucket.putFile(ws, "api", "main", "pom.xml", "<project/>");
        JsonObject push = Bbc.envelope("repo:push", bbc.push(app, "api", "main", before, after));

        assertEquals(401, Bbc.sendWebhook("repo:push", push, Bbc.jwt(app.clientKey(), "another-secret-of-32-characters-at-least")));
        assertEquals(401, Bbc.sendWebhook("repo:push", push, Bbc.jwt("unknown-client-key", app.sharedSecret())));
    }

    private static long reads(String pathEnd) {
        return bbc.bitbucket.requests().stream().filter(r -> r.startsWith("GET ") && r.contains(pathEnd)).count();
    }
}
