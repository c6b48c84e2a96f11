/*
 * The test builds a repository with a feature branch, records a succeeded check run on its commit,
 * opens a pull request and sends the created and updated hooks. It then reads the pull request's
 * statuses back from the DevOps side. securityStatus polls until a security status for the wanted
 * iteration appears, and statuses keeps only security-check contexts.
 */
package com.valsanor.bolt.jobs.azdo;

import com.google.gson.JsonObject;
import com.valsanor.bolt.jobs.azdo.AzdoJobs.Integration;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.azdo.AzdoJobs.string;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * git.pullrequest.created and git.pullrequest.updated (POST /payload on 4567): the pull request gets the state of the
 * security check run of its latest commit as its security check status, on its latest iteration. When a new
 * commit (a new iteration) has no check run yet, the update replaces the status with a pending one on that iteration.
 */
class PullRequestJobsTest {

    @Test
    void thePullRequestCarriesTheSecurityCheckOfItsLatestCommit() throws Exception {
        Integration integration = AzdoJobs.seed("pr", "shop/api");
        AzdoHooks.scannableRepo(integration, "shop", "api", "");
        AzdoJobs.devOps().createBranch(integration.org(), "shop", "api", "feature", "main");
        String sha = AzdoJobs.devOps().putFile(integration.org(), "shop", "api", "feature", "src/app.js", "let app;\n");
        // The check run is recorded before the pull request opens, so the created hook already
        // finds a state for the latest commit.
        AzdoHooks.securityCheckRun(integration, "shop", "api", sha, "succeeded");
        int pr = AzdoJobs.devOps().addPullRequest(integration.org(), "shop", "api", "feature", "main", "Add app", integration.userId());

        assertEquals(200, AzdoJobs.projectHook(AzdoHooks.pullRequest(integration, "git.pullrequest.created", "shop", "api", pr),
                integration.projectId("shop")));

        // Iteration 1 is the pull request as it was opened.
        JsonObject created = securityStatus(integration, pr, 1);
        assertEquals("succeeded", string(created, "state"), created.toString());

        // A second commit on feature makes iteration 2, which has no check run.
        AzdoJobs.devOps().putFile(integration.org(), "shop", "api", "feature", "src/more.js", "let more;\n");
        assertEquals(200, AzdoJobs.projectHook(AzdoHooks.pullRequest(integration, "git.pullrequest.updated", "shop", "api", pr),
                integration.projectId("shop")));

        JsonObject updated = securityStatus(integration, pr, 2);
        assertEquals("pending", string(updated, "state"), updated.toString());
        // Only one security status exists overall, so the update replaced the first status and did
        // not add a second.
        assertEquals(1, statuses(integration, pr).size(), "one security status per pull request");
    }

    /** Waits for the pull request's security status on the iteration; returns it. */
    private static JsonObject securityStatus(Integration integration, int pr, int iteration) {
        // iterationId is compared as a string with Integer.toString(iteration). findFirst gives
        // null until that iteration's status exists, which keeps the await polling.
        return AzdoJobs.await("the security status of iteration " + iteration, () -> statuses(integration, pr).stream()
                .filter(s -> string(s, "iterationId").equals(Integer.toString(iteration))).findFirst().orElse(null));
    }

    private static List<JsonObject> statuses(Integration integration, int pr) {
        try {
            // Only statuses whose context name ends in "-security-check" are kept, so any other
            // status on the pull request is ignored.
            return AzdoJobs.devOps().pullRequestStatuses(integration.org(), "shop", "api", pr).stream()
                    .filter(s -> string(s.getAsJsonObject("context"), "name").endsWith("-security-check")).toList();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
