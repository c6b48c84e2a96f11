/*
 * Drives a reachability scan through the module's queue. The test commits a settings file and then
 * a source file to the GitHub double, puts a scan message for the branch on the queue, and only
 * then starts the module. It waits for the scanning request with this installation's org token,
 * then checks its reachability flag and commit and the check run left on that commit.
 */
package com.valsanor.bolt.start;

import com.google.gson.JsonObject;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.module.reachability.ReachabilityModule;
import com.valsanor.bolt.reachability.ReachabilityScanMessage;
import com.valsanor.bolt.start.GithubDeployment.Installation;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.queue.QueueFactory;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The reachability scan (ReachabilityModule on its queue reachability-scan-queue): a deferred scan of a branch
 * whose settings turn reachability on ends in a scan request with reachability at the scanning service, for the
 * head commit of the branch, with an in-progress check run on that commit.
 */
class ReachabilityModuleTest {

    @Test
    void deferredScanOfABranchAsksForAReachabilityScan() throws Exception {
        GithubDeployment deployment = GithubDeployment.get();
        Installation inst = deployment.register("reach", RegistrationType.EXISTING_WS_ORG, "api");
        // The settings file turns reachability on and gives an empty base-branch list.
        deployment.gitHub().putFile(inst.account(), "api", "main", ".lorlerix",
                "{\"scanSettings\":{\"enableReachability\":true,\"baseBranches\":[]}}");
        // putFile returns the new commit's sha; this commit comes after the settings commit, so it
        // is the branch head the scan must name.
        String head = deployment.gitHub().putFile(inst.account(), "api", "main", "src/App.java", "class App {}\n");

        ReachabilityScanMessage msg = new ReachabilityScanMessage();
        msg.setLogCtx(new LogContext().getLogContext());
        msg.setEnvId(inst.envId());
        msg.setInstallationId(inst.id());
        // The account id is carried as a string in the message.
        msg.setAccountId(Long.toString(inst.accountId()));
        msg.setScmRepoBranchIdentifiers(new ScmRepoBranchIdentifiers(null, inst.account(), "api", "main"));
        // Sent as a base-branch scan for an existing user.
        msg.setBaseBranch(true);
        msg.setExistingUser(true);
        deployment.bean(QueueFactory.class).getQueueProducer(ReachabilityModule.REACHABILITY_SCAN_QUEUE).sendMessage(msg);
        // The message is already queued, so the module consumes it once it starts.
        deployment.startModule("ReachabilityModule", ReachabilityModule.class);

        // await polls the supplier until it returns non-null; other installations' requests are
        // skipped by org token.
        JsonObject request = GithubDeployment.await("the reachability scan request", () -> deployment.scanning().getScanRequests()
                .stream().filter(r -> inst.orgToken().equals(r.getOrgToken())).findFirst().map(r -> r.getBody()).orElse(null));
        JsonObject params = request.getAsJsonObject("sourceControlScanParams");
        assertTrue(params.get("enableReachability").getAsBoolean(), request.toString());
        assertEquals(head, params.get("commitId").getAsString(), request.toString());
        // The repository is new to this registration, so the first check run listed is the one
        // this scan created.
        JsonObject checkRun = deployment.gitHub().checkRuns(inst.account(), "api").get(0);
        assertEquals(head, checkRun.get("head_sha").getAsString());
        assertEquals("in_progress", checkRun.get("status").getAsString());
    }
}
