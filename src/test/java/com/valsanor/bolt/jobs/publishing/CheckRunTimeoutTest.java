/*
 * Sets up two cases in one repository and checks their outcome on GitHub. The first is a SAST
 * check run whose timeout has passed. The second is an SCA check run on a commit that only touches
 * README.md; its message points at the previous commit's check run. Both messages go on the
 * check-run timeout queue before CheckRunTimeoutModule starts, and completedCheckRun then waits
 * for each run to complete.
 */
package com.valsanor.bolt.jobs.publishing;

import com.google.gson.JsonObject;
import com.valsanor.bolt.checkrun.timeout.CheckRunCreatedMsg;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.module.checkrun.timeout.CheckRunTimeoutModule;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.bolt.start.GithubDeployment.Installation;
import com.valsanor.common.queue.QueueFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.publishing.Publishing.string;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Check-run timeout (checkruntimeout, CheckRunTimeoutModule of the github deployment): the program
 * queues a message for each check run it starts. A check run still in progress after its timeout
 * (here the SAST timeout is set to have passed at once) is completed as failed; a check run whose
 * commit had nothing to scan takes the conclusion of the previous commit's check run.
 */
class CheckRunTimeoutTest {

    /**
     * Set in setUp and shared by the class.
     */
    private static GithubDeployment deployment;

    @BeforeAll
    static void setUp() throws Exception {
        deployment = Publishing.deployment();
        // A negative timeout means any check run's deadline has already passed when its message is
        // handled, so the SAST run times out without waiting; the property is set on the
        // deployment's config, which DeadQueueRetryTest sets the same way.
        deployment.config().setProperty("bolt4gh.sast.checkrun.timeout.in.seconds", -1);
    }

    @Test
    void aTimedOutCheckRunFailsAndAWaitingOneTakesThePreviousConclusion() throws Exception {
        Installation inst = deployment.register("timeout", RegistrationType.EXISTING_WS_ORG, "api");
        String owner = inst.account();
        // The settings commit enables SCA and becomes the previous commit.
        String previousSha = Publishing.settings(deployment, inst, "api", "{\"scanSettings\": {\"enableSCA\": true}}");
        // The previous commit's vulnerability run is created and then completed as success, which
        // is the conclusion the new run must copy.
        String previousRun = Publishing.inProgressCheckRun(deployment, inst, "api", previousSha,
                ScmService.VULNERABILITY_CHECK_RUN_NAME_OLD);
        JsonObject done = new JsonObject();
        done.addProperty("status", "completed");
        done.addProperty("conclusion", "success");
        deployment.gitHubAs(inst.id(), "PATCH", "/repos/" + owner + "/api/check-runs/" + previousRun, done);
        // A documentation-only commit on top, which the test expects to leave nothing to scan.
        String sha = deployment.gitHub().putFile(owner, "api", "main", "README.md", "docs only\n");
        String sastRun = Publishing.inProgressCheckRun(deployment, inst, "api", sha, ScmService.SAST_CHECK_RUN_NAME_OLD);
        String scaRun = Publishing.inProgressCheckRun(deployment, inst, "api", sha, ScmService.VULNERABILITY_CHECK_RUN_NAME_OLD);

        CheckRunCreatedMsg sast = message(inst, sha, sastRun);
        // Only the SAST message gets a type; the SCA message instead carries the previous check
        // run.
        sast.setType(CheckRunCreatedMsg.SAST_SCAN_CHECKRUN);
        CheckRunCreatedMsg sca = message(inst, sha, scaRun);
        // Only id and head SHA are set, so the success conclusion is not in the message and must
        // come from the run on GitHub.
        CheckRun previous = new CheckRun();
        previous.setId(previousRun);
        previous.setHeadSha(previousSha);
        sca.setPreviousCheckRun(previous);
        deployment.bean(QueueFactory.class).getQueueProducer(GithubDeployment.CHECKRUN_TIMEOUT_QUEUE).sendMessage(sast);
        deployment.bean(QueueFactory.class).getQueueProducer(GithubDeployment.CHECKRUN_TIMEOUT_QUEUE).sendMessage(sca);
        // Started after both messages are queued.
        Publishing.start(deployment, "CheckRunTimeoutModule", CheckRunTimeoutModule.class);

        JsonObject timedOut = Publishing.completedCheckRun(deployment, inst, "api", sha, ScmService.SAST_CHECK_RUN_NAME_OLD);
        // Same id: the existing run was completed rather than a new one created.
        assertEquals(sastRun, string(timedOut, "id"));
        assertEquals("failure", string(timedOut, "conclusion"));
        JsonObject copied = Publishing.completedCheckRun(deployment, inst, "api", sha, ScmService.VULNERABILITY_CHECK_RUN_NAME_OLD);
        // The SCA run keeps its id and takes the previous run's success.
        assertEquals(scaRun, string(copied, "id"));
        assertEquals("success", string(copied, "conclusion"));
    }

    /**
     * Fills the routing fields common to every message of the repository: account, repo, commit,
     * installation, app, key secret and branch. Callers add a type or a previous run;
     * DeadQueueRetryTest reuses it.
     */
    static CheckRunCreatedMsg message(Installation inst, String sha, String checkRunId) {
        CheckRunCreatedMsg msg = new CheckRunCreatedMsg();
        msg.setOrgName(inst.account());
        msg.setOwner(inst.account());
        msg.setRepoName("api");
        msg.setCheckRunId(checkRunId);
        msg.setCommitId(sha);
        msg.setInstallationId(inst.id());
        msg.setAppId(GithubDeployment.APP_ID);
        msg.setSecretName(GithubDeployment.PRIVATE_KEY_SECRET);
        msg.setBranchName("main");
        msg.setExistingUser(true);
        return msg;
    }
}
