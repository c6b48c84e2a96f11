/*
 * Drives two push webhook paths. The first pushes main's new head with pom.xml added, polls the
 * scanning service for a request naming that commit, then checks the request's org token,
 * environment id and account, and an in_progress check run on the commit. The second fills the
 * configuration repository with repo-config.json and global-config.json and deletes
 * global-config.json through the contents API to get a real delete commit. It then sends a push
 * listing that file as removed and polls until the file is back on main.
 */
package com.valsanor.bolt.jobs.github;

import com.google.gson.JsonObject;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.bolt.start.GithubDeployment.Installation;
import com.valsanor.standin.ws.ScanningServiceStandIn.ScanRequest;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.start.GithubDeployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * push: a commit that adds a manifest on the default branch of a registered repository gets an
 * in-progress check run on GitHub and an SCA scan request (org, project, repository, commit) on the
 * scanning service. A push to the configuration repository that deletes global-config.json makes
 * the program initialise that repository again (the file is written back).
 */
@Execution(ExecutionMode.CONCURRENT)
class PushJobsTest {

    private static GithubDeployment deployment;

    @BeforeAll
    static void start() throws Exception {
        deployment = GithubDeployment.get();
        deployment.startIntake();
    }

    @Test
    void pushToDefaultBranchCreatesCheckRunAndScanRequest() throws Exception {
        Installation inst = deployment.register("push", RegistrationType.UNKNOWN_WS_ORG, "api");
        // shas[0] and shas[1] serve as the push's before and after commits; the scan must name the
        // after one.
        String[] shas = Hooks.scannableRepo(deployment, inst, "api", "");
        String sha = shas[1];
        JsonObject repository = Hooks.repository(deployment, inst, "api");
        JsonObject push = Hooks.push(inst, repository, Hooks.user("dev", 5), "main", shas[0], sha,
                new String[] {"pom.xml"}, new String[0]);

        assertEquals(200, deployment.sendWebhook("push", push));

        ScanRequest scan = await("scan request for " + sha, () -> deployment.scanning().getScanRequests().stream()
                .filter(r -> r.getBody().toString().contains(sha)).findFirst().orElse(null));
        // The request must be attributed to this installation's organisation and environment,
        // since concurrent tests share the scanning service.
        assertEquals(inst.orgToken(), scan.getOrgToken());
        assertEquals(inst.envId(), scan.getEnvironmentIdentifier());
        // The account name in the body ties the request to this installation's repository.
        assertTrue(scan.getBody().toString().contains(inst.account()), scan.getBody().toString());
        List<JsonObject> runs = deployment.gitHub().checkRuns(inst.account(), "api");
        // Matched on the pushed commit, and the run must still be in progress.
        assertTrue(runs.stream().anyMatch(r -> sha.equals(r.get("head_sha").getAsString())
                && "in_progress".equals(r.get("status").getAsString())), runs.toString());
    }

    @Test
    void pushDeletingGlobalConfigToConfigRepoInitialisesItAgain() throws Exception {
        Installation inst = deployment.register("conf", RegistrationType.UNKNOWN_WS_ORG, "lorlerix-config");
        String account = inst.account();
        // repo-config.json is written first so the repository holds the settings;
        // global-config.json is the file the push then removes.
        deployment.gitHub().putFile(account, "lorlerix-config", "main", "repo-config.json", Hooks.settings(""));
        // before is the commit that added global-config.json; it becomes the push's before sha.
        String before = deployment.gitHub().putFile(account, "lorlerix-config", "main", "global-config.json",
                "{\"repoConfigMode\":\"createOnboardingPR\"}");
        // The contents API needs the file's blob sha to delete it, which differs from the commit
        // sha held in before.
        String fileSha = deployment.gitHubAs(inst.id(), "GET", "/repos/" + account + "/lorlerix-config/contents/global-config.json", null)
                .getAsJsonObject().get("sha").getAsString();
        JsonObject delete = new JsonObject();
        delete.addProperty("message", "remove global config");
        delete.addProperty("sha", fileSha);
        delete.addProperty("branch", "main");
        // The DELETE response carries the new commit under commit.sha; it becomes the push's after
        // sha.
        String sha = deployment.gitHubAs(inst.id(), "DELETE", "/repos/" + account + "/lorlerix-config/contents/global-config.json", delete)
                .getAsJsonObject().getAsJsonObject("commit").get("sha").getAsString();
        // The file must be absent before the webhook, so a later successful read can only come
        // from the program writing it back.
        assertNull(deployment.gitHub().readFile(account, "lorlerix-config", "main", "global-config.json"));
        JsonObject repository = Hooks.repository(deployment, inst, "lorlerix-config");
        JsonObject push = Hooks.push(inst, repository, Hooks.user("dev", 5), "main", before, sha,
                new String[0], new String[] {"global-config.json"}, new String[0]);

        assertEquals(200, deployment.sendWebhook("push", push));

        // readFile yields null while the file is absent, and exceptions are treated the same, so
        // await polls until the file is committed again.
        String restored = await("global-config.json written back", () -> {
            try {
                return deployment.gitHub().readFile(account, "lorlerix-config", "main", "global-config.json");
            } catch (Exception e) {
                return null;
            }
        });
        // The restored content must carry repoConfigMode again.
        assertTrue(restored.contains("repoConfigMode"), restored);
    }
}
