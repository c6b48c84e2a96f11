/*
 * Checks CheckRunFailModule on one repository with SAST and SCA enabled. The test opens one
 * in-progress check run per scan type on the settings commit, queues a failure message for each
 * type, and then starts the module. Each run must come back with the same id, conclusion failure
 * and a reason in its output. The expected reason depends on the scan type, the error phase and
 * the exit code in the message.
 */
package com.valsanor.bolt.jobs.publishing;

import com.google.gson.JsonObject;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.module.checkrun.fail.CheckRunFailModule;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.bolt.start.GithubDeployment.Installation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.publishing.Publishing.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Scanner failure (scm-scanner-failure, CheckRunFailModule of the github deployment): when the
 * scanner reports that a SAST or an SCA scan of a commit failed, the scanning service puts the
 * failure on its queue for the installation's environment, and the commit's in-progress check run
 * of that scan is completed as failed with what went wrong.
 */
class ScannerFailureTest {

    /**
     * Queue the failure messages go on, for the installation's environment.
     */
    private static final String QUEUE = "scm-scanner-failure";
    /**
     * SCA and SAST both enabled, matching the two check runs opened in the test.
     */
    private static final String SETTINGS = """
            {"scanSettings": {"enableSCA": true, "enableSAST": true}, "scanSettingsSAST": {"enableScan": true}}""";

    /**
     * Built once in setUp and shared; the test registers its own installation name.
     */
    private static GithubDeployment deployment;

    @BeforeAll
    static void setUp() throws Exception {
        deployment = Publishing.deployment();
    }

    @Test
    void theFailedScansCheckRunIsCompletedAsFailedWithTheReason() throws Exception {
        Installation inst = deployment.register("scanfail", RegistrationType.EXISTING_WS_ORG, "api");
        String sha = Publishing.settings(deployment, inst, "api", SETTINGS);
        // The ids are kept to check that these runs are completed, not replaced.
        String sastRun = Publishing.inProgressCheckRun(deployment, inst, "api", sha, ScmService.SAST_CHECK_RUN_NAME_OLD);
        String scaRun = Publishing.inProgressCheckRun(deployment, inst, "api", sha, ScmService.VULNERABILITY_CHECK_RUN_NAME_OLD);

        // A SAST failure in phase SCANNING with exit code 1 is expected to be reported as an
        // invalid configuration.
        failure(inst, sha, "SAST", "SCANNING", 1, "engine exited with 1");
        // An SCA failure in phase CLONING with exit code 128 is expected to be reported as failing
        // to connect to the repository and clone it.
        failure(inst, sha, "SCA", "CLONING", 128, "fatal: could not read from remote repository");
        Publishing.start(deployment, "CheckRunFailModule", CheckRunFailModule.class);

        JsonObject sast = Publishing.completedCheckRun(deployment, inst, "api", sha, ScmService.SAST_CHECK_RUN_NAME_OLD);
        assertEquals(sastRun, string(sast, "id"));
        assertEquals("failure", string(sast, "conclusion"));
        assertTrue(output(sast).contains("Invalid configuration, please contact our support team."), output(sast));

        JsonObject sca = Publishing.completedCheckRun(deployment, inst, "api", sha, ScmService.VULNERABILITY_CHECK_RUN_NAME_OLD);
        assertEquals(scaRun, string(sca, "id"));
        assertEquals("failure", string(sca, "conclusion"));
        assertTrue(output(sca).contains("unable to connect to the repository or branch and clone it"), output(sca));
    }

    /**
     * Joins summary and text, so the expected reason may appear in either.
     */
    private static String output(JsonObject checkRun) {
        JsonObject output = checkRun.getAsJsonObject("output");
        return string(output, "summary") + "\n" + string(output, "text");
    }

    /**
     * Queues one failure for api's main branch at the commit; status is a one-element array whose
     * errorType carries the phase.
     */
    private static void failure(Installation inst, String sha, String scanType, String phase, int exitCode, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("errorType", phase);
        status.addProperty("exitCode", exitCode);
        status.addProperty("message", message);
        JsonObject msg = new JsonObject();
        msg.addProperty("ownerName", inst.account());
        msg.addProperty("repoName", "api");
        msg.addProperty("commitId", sha);
        msg.addProperty("branchName", "main");
        msg.addProperty("scmInstallationId", inst.id());
        msg.addProperty("scanType", scanType);
        msg.add("status", new com.google.gson.JsonArray());
        msg.getAsJsonArray("status").add(status);
        msg.add("extraData", new JsonObject());
        deployment.scanning().putQueueMessage(inst.envId(), QUEUE, msg.toString());
    }
}
