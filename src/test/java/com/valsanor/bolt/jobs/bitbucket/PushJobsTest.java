/*
 * Sends repo:refs_changed pushes to the intake and checks what the program does with them on the
 * server and the scanning service. Each test writes commits directly with putFile, which returns
 * the commit sha. It builds the push from the previous commit to the new one with Bitbucket.push
 * and awaits results matched by that sha. The branch test first uses Bitbucket.scannedPush for a
 * default-branch scan. It then pushes a feature branch and compares the organisation tokens of the
 * two scan requests.
 */
package com.valsanor.bolt.jobs.bitbucket;

import com.google.gson.JsonObject;
import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.standin.bitbucket.BitbucketServerStandIn;
import com.valsanor.standin.ws.ScanningServiceStandIn.ScanRequest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * repo:refs_changed: a push that adds a manifest to the default branch of a repository with settings gets an
 * in-progress build status (and its summary on the plugin's commit servlet) and an SCA scan request on the scanning
 * service; a push to a repository without settings opens the onboarding pull request (settings file on
 * lorlerix/configure, the default reviewers), and the push that adds the settings file closes it and deletes its
 * branch; a push to another branch is scanned into a commit project of the shadow organisation; a push to the
 * configuration repository that changes repo-config.json gets the configuration-change build status.
 */
class PushJobsTest {

    private static Deployment deployment;
    private static BitbucketServerStandIn bb;

    @BeforeAll
    static void start() throws Exception {
        deployment = Bitbucket.deployment();
        bb = Bitbucket.server();
    }

    @Test
    void pushToDefaultBranchCreatesBuildStatusAndScanRequest() throws Exception {
        String project = Bitbucket.project("push", "api");
        String first = bb.putFile(project, "api", "main", ".lorlerix", Bitbucket.settings(""));
        String sha = bb.putFile(project, "api", "main", "pom.xml", "<project><artifactId>" + project + "</artifactId></project>");
        JsonObject push = Bitbucket.push(Bitbucket.repository(project, "api"), "main", first, sha);

        assertEquals(200, Bitbucket.sendWebhook("repo:refs_changed", push, Bitbucket.TOKEN));

        ScanRequest scan = await("scan request for " + sha, () -> deployment.scanning().getScanRequests().stream()
                .filter(r -> r.getBody().toString().contains(sha)).findFirst().orElse(null));
        // The clone URL uses the project key in lower case; for example, PUSH5X gives
        // /scm/push5x/api.git.
        assertTrue(scan.getBody().toString().contains(bb.baseUrl() + "/scm/" + project.toLowerCase() + "/api.git"),
                scan.getBody().toString());
        List<JsonObject> statuses = bb.buildStatuses(sha);
        // Exactly one status on the commit: the push must not create a second one.
        assertEquals(1, statuses.size(), statuses.toString());
        assertEquals("INPROGRESS", statuses.get(0).get("state").getAsString());
        // The key starts with WSA-, the project key, the repository and the sha, for example
        // WSA-PUSH5X-api- followed by the sha.
        assertTrue(statuses.get(0).get("key").getAsString().startsWith("WSA-" + project + "-api-" + sha), statuses.toString());
        // The greedy .* removes everything up to the last /api/ in the status URL; what is left
        // names the summary on the commit servlet.
        assertNotNull(bb.summary(project, "api", statuses.get(0).get("url").getAsString().replaceAll(".*/api/", "")));
    }

    @Test
    void pushWithoutSettingsFileOpensTheOnboardingPullRequest() throws Exception {
        String project = Bitbucket.project("onboard", "web");
        // The default reviewer is set before the push, so the onboarding pull request must list
        // it.
        bb.addDefaultReviewer(project, "web", "lead", "lead@mail.example");
        // main gets no .lorlerix, so the repository has no settings.
        String first = bb.putFile(project, "web", "main", "README.md", "web\n");
        String sha = bb.putFile(project, "web", "main", "package.json", "{\"name\": \"" + project + "\"}");
        JsonObject push = Bitbucket.push(Bitbucket.repository(project, "web"), "main", first, sha);

        assertEquals(200, Bitbucket.sendWebhook("repo:refs_changed", push, Bitbucket.TOKEN));

        JsonObject pr = await("onboarding pull request", () -> bb.pullRequests(project, "web").stream().findFirst().orElse(null));
        assertEquals("refs/heads/lorlerix/configure", pr.getAsJsonObject("fromRef").get("id").getAsString());
        assertEquals("refs/heads/main", pr.getAsJsonObject("toRef").get("id").getAsString());
        assertEquals("lead", pr.getAsJsonArray("reviewers").get(0).getAsJsonObject().getAsJsonObject("user").get("name").getAsString());
        assertNotNull(bb.readFile(project, "web", "lorlerix/configure", ".lorlerix"));
        // Checked after the pull request exists: the push to a repository without settings must
        // not produce a scan request.
        assertTrue(deployment.scanning().getScanRequests().stream().noneMatch(r -> r.getBody().toString().contains(sha)));

        // Imitates a merge by copying the proposed settings file onto main; the next push, from
        // sha to merged, adds the settings file.
        String merged = bb.putFile(project, "web", "main", ".lorlerix", bb.readFile(project, "web", "lorlerix/configure", ".lorlerix"));
        assertEquals(200, Bitbucket.sendWebhook("repo:refs_changed",
                Bitbucket.push(Bitbucket.repository(project, "web"), "main", sha, merged), Bitbucket.TOKEN));

        await("onboarding pull request closed", () -> bb.pullRequests(project, "web").isEmpty());
        await("lorlerix/configure deleted", () -> {
            try {
                // A failed lookup counts as not yet deleted, so the await keeps polling.
                return bb.branchSha(project, "web", "lorlerix/configure") == null;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void pushToAnotherBranchScansIntoTheShadowOrganisation() throws Exception {
        Bitbucket.Scanned main = Bitbucket.scannedPush("branch", "api", Bitbucket.settings(""));
        String project = main.project();
        // feature starts at the scanned main commit, so the push from that sha to the new commit
        // only adds package.json.
        bb.createBranch(project, "api", "feature", main.sha());
        String sha = bb.putFile(project, "api", "feature", "package.json", "{\"name\": \"" + project + "\"}");
        JsonObject push = Bitbucket.push(Bitbucket.repository(project, "api"), "feature", main.sha(), sha);

        assertEquals(200, Bitbucket.sendWebhook("repo:refs_changed", push, Bitbucket.TOKEN));

        ScanRequest scan = await("scan request for " + sha, () -> deployment.scanning().getScanRequests().stream()
                .filter(r -> r.getBody().toString().contains(sha)).findFirst().orElse(null));
        // The feature-branch scan must use the shadow organisation token, while the earlier
        // default-branch scan used the organisation token.
        assertEquals(deployment.behindTheCheck(Map.of()).shadowOrgToken(), scan.getOrgToken());
        assertEquals(deployment.behindTheCheck(Map.of()).orgToken(), main.scan().getOrgToken());
    }

    @Test
    void pushChangingRepoConfigToTheConfigRepoGetsTheConfigurationChangeStatus() throws Exception {
        String project = Bitbucket.project("conf", "lorlerix-config");
        bb.putFile(project, "lorlerix-config", "main", "global-config.json", "{\"repoConfigMode\":\"createOnboardingPR\"}");
        String before = bb.putFile(project, "lorlerix-config", "main", "repo-config.json", Bitbucket.settings(""));
        // The push runs from the first repo-config.json commit to the second one, which adds
        // enableSCA, so the pushed range changes that file.
        String sha = bb.putFile(project, "lorlerix-config", "main", "repo-config.json", Bitbucket.settings(",\"enableSCA\":true"));
        JsonObject push = Bitbucket.push(Bitbucket.repository(project, "lorlerix-config"), "main", before, sha);

        assertEquals(200, Bitbucket.sendWebhook("repo:refs_changed", push, Bitbucket.TOKEN));

        // Picked out by the -configuration-change suffix of its key, since other statuses may sit
        // on the same commit.
        JsonObject status = await("configuration change status on " + sha, () -> bb.buildStatuses(sha).stream()
                .filter(s -> s.get("key").getAsString().endsWith("-configuration-change")).findFirst().orElse(null));
        assertEquals("SUCCESSFUL", status.get("state").getAsString(), status.toString());
    }
}
