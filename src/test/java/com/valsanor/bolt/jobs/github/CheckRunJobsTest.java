/*
 * Registers an installation, commits a manifest on a feature branch, creates a completed check run
 * for that commit through the App API, then sends a check_run event that embeds that check run and
 * waits for two effects. Both waits poll recordings shared with the other test classes, which also
 * get their deployment from GithubDeployment.get, so they match on this test's sha and check run
 * id.
 */
package com.valsanor.bolt.jobs.github;

import com.google.gson.JsonObject;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.bolt.start.GithubDeployment.Installation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.start.GithubDeployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * check_run rerequested: re-running the App's security check on a feature-branch commit sends a new
 * scan request for that commit and puts the same check run back in progress.
 */
@Execution(ExecutionMode.CONCURRENT)
class CheckRunJobsTest {

    /**
     * Set once for the class in start.
     */
    private static GithubDeployment deployment;

    @BeforeAll
    static void start() throws Exception {
        deployment = GithubDeployment.get();
        // Starts the webhook intake before any test posts to it; each test class here calls it in
        // its own BeforeAll.
        deployment.startIntake();
    }

    @Test
    void rerequestedCheckRunIsScannedAgain() throws Exception {
        Installation inst = deployment.register("rerun", RegistrationType.UNKNOWN_WS_ORG, "api");
        Hooks.scannableRepo(deployment, inst, "api", "");
        deployment.gitHub().createBranch(inst.account(), "api", "feature", "main");
        String sha = deployment.gitHub().putFile(inst.account(), "api", "feature", "pom.xml", "<project><version>2</version></project>");
        JsonObject create = new JsonObject();
        create.addProperty("name", "LorleRix Security Check");
        create.addProperty("head_sha", sha);
        create.addProperty("status", "completed");
        create.addProperty("conclusion", "neutral");
        // The summary carries the branch name inside an HTML comment; nothing else in the created
        // check run names the feature branch.
        create.add("output", Hooks.json("{\"title\":\"Scan failed\",\"summary\":\"Scan failed\\n<!-- <BRANCH_NAME>feature</BRANCH_NAME> -->\"}"));
        // Created as the installation; the returned JSON gives the id checked at the end and is
        // sent back unchanged as the event's check_run member.
        JsonObject checkRun = deployment.gitHubAs(inst.id(), "POST", "/repos/" + inst.account() + "/api/check-runs", create)
                .getAsJsonObject();
        String id = checkRun.get("id").getAsString();
        // Envelope with action rerequested and the repository view; the check_run member is added
        // on the next line.
        JsonObject payload = Hooks.event("rerequested", inst, Hooks.repository(deployment, inst, "api"), Hooks.user("dev", 5));
        payload.add("check_run", checkRun);

        assertEquals(200, deployment.sendWebhook("check_run", payload));

        await("scan request for " + sha, () -> deployment.scanning().getScanRequests().stream()
                .anyMatch(r -> r.getBody().toString().contains(sha)));
        // The same id must now show status in_progress, so the existing run was updated and not
        // replaced by a new one.
        await("check run " + id + " back in progress", () -> deployment.gitHub().checkRuns(inst.account(), "api").stream()
                .anyMatch(r -> id.equals(r.get("id").getAsString()) && "in_progress".equals(r.get("status").getAsString())));
    }
}
