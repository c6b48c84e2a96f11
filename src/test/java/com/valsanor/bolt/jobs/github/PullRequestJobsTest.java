/*
 * Two pull_request webhook tests sharing one deployment, each registering its own installation
 * under its own prefix. For the fork case, the payload is built by hand with pullRequest: a deep
 * copy of the repository JSON, with another owner and full_name, describes the fork. The test then
 * expects a scan request and an in_progress check run for the head commit. For the configuration
 * case, a real pull request is opened from the configuration branch and closed through the API.
 * The closed event is sent, and the test polls until that branch no longer resolves.
 */
package com.valsanor.bolt.jobs.github;

import com.google.gson.JsonObject;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.bolt.start.GithubDeployment.Installation;
import com.valsanor.standin.ws.ScanningServiceStandIn.ScanRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.start.GithubDeployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * pull_request: a pull request opened from a fork is scanned (in-progress check run on its head
 * commit and an SCA scan request); closing the App's configuration pull request deletes the
 * configuration branch when no other one is open.
 */
@Execution(ExecutionMode.CONCURRENT)
class PullRequestJobsTest {

    private static GithubDeployment deployment;

    @BeforeAll
    static void start() throws Exception {
        deployment = GithubDeployment.get();
        deployment.startIntake();
    }

    @Test
    void pullRequestFromForkIsScanned() throws Exception {
        Installation inst = deployment.register("fork", RegistrationType.UNKNOWN_WS_ORG, "api");
        // Index 1 is main's head commit, used as the base sha of the pull request.
        String base = Hooks.scannableRepo(deployment, inst, "api", "")[1];
        // The contrib branch lives in the registered repository, so head is a real commit there
        // even though the payload says it comes from forker/api.
        deployment.gitHub().createBranch(inst.account(), "api", "contrib", "main");
        String head = deployment.gitHub().putFile(inst.account(), "api", "contrib", "package.json", "{\"name\":\"api\"}");
        JsonObject repository = Hooks.repository(deployment, inst, "api");
        // Deep copy, so that changing owner and full_name leaves repository, which stays the base
        // and event repository, unchanged.
        JsonObject forkRepo = repository.deepCopy();
        forkRepo.addProperty("full_name", "forker/api");
        forkRepo.add("owner", Hooks.user("forker", 44));
        JsonObject pr = pullRequest(7, "Add package.json", "contrib", head, forkRepo, base, repository);
        JsonObject payload = Hooks.event("opened", inst, repository, Hooks.user("forker", 44));
        // The number appears both at the top level and inside pull_request, as GitHub sends it in
        // both places.
        payload.addProperty("number", 7);
        payload.add("pull_request", pr);

        assertEquals(200, deployment.sendWebhook("pull_request", payload));

        // Matched by the head sha in the request body, which identifies this test's scan among
        // those of other tests.
        ScanRequest scan = await("scan of the fork's head " + head, () -> deployment.scanning().getScanRequests().stream()
                .filter(r -> r.getBody().toString().contains(head)).findFirst().orElse(null));
        // The request must carry a project token, not only the organisation details.
        assertNotNull(scan.getProjectToken());
        // The check run must be on the fork's head commit, not on the base, and still in progress.
        assertTrue(deployment.gitHub().checkRuns(inst.account(), "api").stream()
                .anyMatch(r -> head.equals(r.get("head_sha").getAsString()) && "in_progress".equals(r.get("status").getAsString())),
                "in-progress check run on " + head);
    }

    @Test
    void closedConfigurationPullRequestDeletesConfigurationBranch() throws Exception {
        Installation inst = deployment.register("cpr", RegistrationType.UNKNOWN_WS_ORG, "api");
        Hooks.scannableRepo(deployment, inst, "api", "");
        // The configuration branch name, and the hidden block with the installation id in the
        // body, are what set this pull request apart as the configuration pull request.
        deployment.gitHub().createBranch(inst.account(), "api", "lorlerix/configure", "main");
        // Gives the branch a commit that main lacks, so a pull request can be opened from it.
        deployment.gitHub().putFile(inst.account(), "api", "lorlerix/configure", "README.md", "configure");
        JsonObject create = new JsonObject();
        create.addProperty("title", "Configure LorleRix for GitHub");
        create.addProperty("head", "lorlerix/configure");
        create.addProperty("base", "main");
        create.addProperty("body", "Welcome!\n<!-- <LORLERIX>{\"installationId\":\"" + inst.id() + "\"}</LORLERIX> -->");
        String path = "/repos/" + inst.account() + "/api/pulls";
        JsonObject opened = deployment.gitHubAs(inst.id(), "POST", path, create).getAsJsonObject();
        JsonObject close = new JsonObject();
        close.addProperty("state", "closed");
        // Closing through PATCH state=closed returns GitHub's own closed pull request, which
        // becomes the webhook payload unchanged.
        JsonObject closed = deployment.gitHubAs(inst.id(), "PATCH", path + "/" + opened.get("number").getAsString(), close)
                .getAsJsonObject();
        JsonObject payload = Hooks.event("closed", inst, Hooks.repository(deployment, inst, "api"), Hooks.user("owner", 3));
        // Copied from the closed pull request because the API assigns the number.
        payload.add("number", closed.get("number"));
        payload.add("pull_request", closed);

        assertEquals(200, deployment.sendWebhook("pull_request", payload));

        // branchSha returning null means the branch is gone; an exception while reading counts as
        // not yet, and polling continues.
        await("configuration branch deleted", () -> {
            try {
                return deployment.gitHub().branchSha(inst.account(), "api", "lorlerix/configure") == null;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Builds a minimal pull request in the webhook shape. Labels are the owner login, a colon and
     * the ref; for a fork owned by forker with headRef contrib, that gives forker:contrib for the
     * head and the base owner's login with :main for the base. The id is 9000 + number, so 9007
     * for pull request 7. The base ref is always main, the body is empty and labels is an empty
     * array.
     */
    static JsonObject pullRequest(int number, String title, String headRef, String headSha, JsonObject headRepo,
                                  String baseSha, JsonObject baseRepo) {
        JsonObject head = new JsonObject();
        head.addProperty("label", headRepo.getAsJsonObject("owner").get("login").getAsString() + ":" + headRef);
        head.addProperty("ref", headRef);
        head.addProperty("sha", headSha);
        head.add("repo", headRepo);
        JsonObject base = new JsonObject();
        base.addProperty("label", baseRepo.getAsJsonObject("owner").get("login").getAsString() + ":main");
        base.addProperty("ref", "main");
        base.addProperty("sha", baseSha);
        base.add("repo", baseRepo);
        JsonObject pr = new JsonObject();
        pr.addProperty("id", 9000 + number);
        pr.addProperty("number", number);
        pr.addProperty("state", "open");
        pr.addProperty("title", title);
        pr.addProperty("body", "");
        // url follows the API form with /pulls/, html_url the web form with /pull/, each built
        // from the base repository's matching field.
        pr.addProperty("url", baseRepo.get("url").getAsString() + "/pulls/" + number);
        pr.addProperty("html_url", baseRepo.get("html_url").getAsString() + "/pull/" + number);
        // The author is the head repository's owner, so a fork's pull request is opened by the
        // forker.
        pr.add("user", headRepo.get("owner"));
        pr.add("head", head);
        pr.add("base", base);
        pr.add("labels", new com.google.gson.JsonArray());
        return pr;
    }
}
