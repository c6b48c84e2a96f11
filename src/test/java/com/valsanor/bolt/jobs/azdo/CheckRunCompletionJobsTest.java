/*
 * Tests that a pending security check on a pushed commit is later completed without scan results,
 * in two ways. pushedCommit seeds nothing itself: it pushes a manifest through a project hook and
 * waits until Azure DevOps shows a commit status. The test then either puts a CheckRunCreatedMsg
 * on the run's timeout queue, or puts a scanner failure on the environment's scanning-service
 * queue. completed polls until the commit's latest status leaves pending. Both tests seed
 * "shop/api", which the helpers assume by hard-coding those names.
 */
package com.valsanor.bolt.jobs.azdo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valsanor.bolt.checkrun.timeout.CheckRunCreatedMsg;
import com.valsanor.bolt.jobs.azdo.AzdoJobs.Integration;
import com.valsanor.common.queue.QueueFactory;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.azdo.AzdoJobs.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A pushed commit's pending security check is completed without results: by its timeout (checkruntimeout,
 * CheckRunTimeoutModule; the check runs of these tests time out at once) or by the scanner's failure report
 * (scm-scanner-failure on the scanning service's queue of the environment, CheckRunFailModule), which also says what
 * went wrong. On Azure DevOps the check's commit status and its comment are rewritten.
 */
class CheckRunCompletionJobsTest {

    @Test
    void aTimedOutSecurityCheckIsCompletedAsFailed() throws Exception {
        // The "timeout" prefix only makes the organisation name distinct; the check runs time out
        // at once because deployment() sets the timeout to -1 seconds.
        Integration integration = AzdoJobs.seed("timeout", "shop/api");
        String sha = pushedCommit(integration);
        List<JsonObject> statuses = AzdoJobs.devOps().commitStatuses(integration.org(), "shop", "api", sha);

        CheckRunCreatedMsg msg = new CheckRunCreatedMsg();
        msg.setOrgName(integration.org());
        msg.setOwner("shop");
        msg.setRepoName("api");
        // The first status of the commit is the pending security check pushedCommit waited for, so
        // its id is the check run to time out.
        msg.setCheckRunId(string(statuses.get(0), "id"));
        msg.setCommitId(sha);
        // The message reuses GitHub-named fields: installation id carries the organisation id, app
        // id the environment identifier, secret name the organisation token.
        msg.setInstallationId(integration.orgId());
        msg.setAppId(integration.envId());
        msg.setSecretName(integration.orgToken());
        msg.setBranchName("main");
        msg.setExistingUser(true);
        // The queue name must be AzdoJobs.CHECKRUN_TIMEOUT_QUEUE, since that is the name the
        // consumers in this deployment were given.
        AzdoJobs.bean(QueueFactory.class).getQueueProducer(AzdoJobs.CHECKRUN_TIMEOUT_QUEUE).sendMessage(msg);

        JsonObject completed = completed(integration, sha);
        // Only "not succeeded" is asserted, so any failure state of the rewritten status passes.
        assertNotEquals("succeeded", string(completed, "state"), completed.toString());
    }

    @Test
    void aFailedScanCompletesTheSecurityCheckWithWhatWentWrong() throws Exception {
        Integration integration = AzdoJobs.seed("scanfail", "shop/api");
        String sha = pushedCommit(integration);

        JsonObject status = new JsonObject();
        // One phase reports a CLONING error with exit code 128; the assertion below looks for the
        // clone message this error produces in the comment thread.
        status.addProperty("errorType", "CLONING");
        status.addProperty("exitCode", 128);
        status.addProperty("message", "fatal: could not read from remote repository");
        JsonArray phases = new JsonArray();
        phases.add(status);
        JsonObject failure = new JsonObject();
        failure.addProperty("ownerName", "shop");
        failure.addProperty("repoName", "api");
        failure.addProperty("commitId", sha);
        failure.addProperty("branchName", "main");
        // The installation id combines both sides as orgToken + "_" + orgId, for example
        // "tok_123".
        failure.addProperty("scmInstallationId", integration.orgToken() + "_" + integration.orgId());
        failure.addProperty("scanType", "SCA");
        failure.add("status", phases);
        failure.add("extraData", new JsonObject());
        // The message goes on the queue of this integration's environment, named by its
        // environment identifier, under the scm-scanner-failure name.
        AzdoJobs.scanning().putQueueMessage(integration.envId(), "scm-scanner-failure", failure.toString());

        // The status must leave pending before the threads are read, otherwise the comment may not
        // be written yet.
        completed(integration, sha);
        List<JsonObject> threads = AzdoJobs.devOps().threads(integration.org(), "shop", "api", sha);
        // Exactly one thread is expected on the commit, holding the text for a cloning failure.
        assertEquals(1, threads.size(), threads.toString());
        assertTrue(threads.toString().contains("unable to connect to the repository or branch and clone it"), threads.toString());
    }

    /** Pushes a manifest on main of the onboarded repository and waits for its pending security check; returns the sha. */
    private static String pushedCommit(Integration integration) throws Exception {
        // scannableRepo gives the old and the new commit of the push in that order; the new one is
        // the commit under test.
        String[] shas = AzdoHooks.scannableRepo(integration, "shop", "api", "");
        assertEquals(200, AzdoJobs.projectHook(AzdoHooks.push(integration, "shop", "api", "main", shas[0], shas[1]),
                integration.projectId("shop")));
        AzdoJobs.await("the pending security check of " + shas[1], () -> {
            try {
                // Any status at all on the new commit counts as the pending security check having
                // been created.
                return !AzdoJobs.devOps().commitStatuses(integration.org(), "shop", "api", shas[1]).isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return shas[1];
    }

    /** Waits until the commit's latest security status is no longer pending; returns it. */
    private static JsonObject completed(Integration integration, String sha) {
        return AzdoJobs.await("the completed security check of " + sha, () -> {
            try {
                List<JsonObject> statuses = AzdoJobs.devOps().commitStatuses(integration.org(), "shop", "api", sha);
                // The last status in the list is taken as the latest; the list is not empty here,
                // since completed runs only after pushedCommit saw a status.
                JsonObject last = statuses.get(statuses.size() - 1);
                // Returning null while the state is pending keeps await polling.
                return "pending".equals(string(last, "state")) ? null : last;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
