/*
 * Sets up repository settings whose releaseBranches pattern release/.* matches the new branch,
 * creates the branch from main and commits a manifest on it, then sends a create event and waits
 * for the scan request that contains that commit. The last check accepts a recorded createProject
 * call that mentions either the scan's project token or the branch name.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * create (branch): a new branch that the repository settings name a release branch gets a project of
 * its own and a scan request for its last commit.
 */
@Execution(ExecutionMode.CONCURRENT)
class CreateBranchJobsTest {

    private static GithubDeployment deployment;

    @BeforeAll
    static void start() throws Exception {
        deployment = GithubDeployment.get();
        deployment.startIntake();
    }

    @Test
    void releaseBranchIsScanned() throws Exception {
        Installation inst = deployment.register("rel", RegistrationType.UNKNOWN_WS_ORG, "api");
        // The extra text is placed inside scanSettings after the empty baseBranches, giving
        // releaseBranches ["release/.*"].
        Hooks.scannableRepo(deployment, inst, "api", ",\"releaseBranches\":[\"release/.*\"]");
        deployment.gitHub().createBranch(inst.account(), "api", "release/1.0", "main");
        String sha = deployment.gitHub().putFile(inst.account(), "api", "release/1.0", "pom.xml", "<project><version>1.0</version></project>");
        // Action is null, so the envelope has no action member.
        JsonObject payload = Hooks.event(null, inst, Hooks.repository(deployment, inst, "api"), Hooks.user("dev", 5));
        // ref is the bare branch name, unlike the refs/heads/ form used in push payloads.
        payload.addProperty("ref", "release/1.0");
        payload.addProperty("ref_type", "branch");
        payload.addProperty("master_branch", "main");
        payload.addProperty("pusher_type", "user");

        assertEquals(200, deployment.sendWebhook("create", payload));

        // Finds the scan by sha; its body must also name the branch.
        ScanRequest scan = await("scan of release/1.0", () -> deployment.scanning().getScanRequests().stream()
                .filter(r -> r.getBody().toString().contains(sha)).findFirst().orElse(null));
        assertTrue(scan.getBody().toString().contains("release/1.0"), scan.getBody().toString());
        assertTrue(deployment.scanning().getReceived("createProject").stream()
                .anyMatch(b -> b.toString().contains(scan.getProjectToken()) || b.toString().contains("release/1.0")),
                "a project for the release branch");
    }
}
