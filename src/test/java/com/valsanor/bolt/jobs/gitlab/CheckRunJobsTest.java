/*
 * Two GitLab tests built on the shared GitLab helper. Each creates a project with a scannable
 * main, sends a Push Hook, and waits in running for a running commit status. It then puts a
 * message on a queue and waits in failed for a failed status. One test sends a CheckRunCreatedMsg
 * naming the running status to checkruntimeout through the deployment's QueueFactory. The other
 * puts a scanner-failure JSON with a CLONING error on scm-scanner-failure through the scanning
 * service, then reads the commit's notes for the explanation.
 */
package com.valsanor.bolt.jobs.gitlab;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valsanor.bolt.checkrun.timeout.CheckRunCreatedMsg;
import com.valsanor.common.queue.QueueFactory;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Commit statuses left running: the check-run timeout message (checkruntimeout, CheckRunTimeoutModule) of a status
 * still running after its timeout (-1 s here, GitLab.java) fails it; a scanner failure
 * (scm-scanner-failure, CheckRunFailModule) fails the running status and tells why in its comment.
 */
@Execution(ExecutionMode.CONCURRENT)
class CheckRunJobsTest {

    /**
     * Set once before the tests and shared by both.
     */
    private static GitLab gl;

    @BeforeAll
    static void start() throws Exception {
        gl = GitLab.get();
    }

    /** Pushes the head commit of main and waits for its running status; returns that status. */
    private static JsonObject running(String project, String sha) throws Exception {
        // The push must be accepted with 200 before polling; the status returned is the first one
        // reading running, and its id names the status in later messages.
        assertEquals(200, gl.send("Push Hook", gl.push(project, "main", sha, new String[] {"pom.xml"}, new String[0], new String[0])));
        return await("running commit status on " + sha, () -> gl.gitLab.statuses(project, sha).stream()
                .filter(s -> "running".equals(s.get("status").getAsString())).findFirst().orElse(null));
    }

    /**
     * Polls the commit's statuses until one reads failed, and returns it.
     */
    private static JsonObject failed(String project, String sha) {
        return await("failed commit status on " + sha, () -> gl.gitLab.statuses(project, sha).stream()
                .filter(s -> "failed".equals(s.get("status").getAsString())).findFirst().orElse(null));
    }

    @Test
    void statusStillRunningAfterItsTimeoutFails() throws Exception {
        String project = gl.project("timeout", "app");
        String sha = gl.scannable(project, "")[1];
        JsonObject status = running(project, sha);
        CheckRunCreatedMsg msg = new CheckRunCreatedMsg();
        // The message names the status by owner, repository, commit, branch and the id taken from
        // running; the installation id field carries the org token.
        msg.setOwner(GitLab.group(project));
        msg.setRepoName("app");
        msg.setCheckRunId(status.get("id").getAsString());
        msg.setCommitId(sha);
        msg.setInstallationId(gl.org.orgToken());
        msg.setBranchName("main");
        msg.setExistingUser(true);

        gl.deployment.bean(QueueFactory.class).getQueueProducer("checkruntimeout").sendMessage(msg);

        // The failed status must be the same one, matched by id, not a new one.
        assertEquals(status.get("id").getAsString(), failed(project, sha).get("id").getAsString());
    }

    @Test
    void scannerFailureFailsTheRunningStatusWithTheReason() throws Exception {
        String project = gl.project("scanfail", "app");
        String sha = gl.scannable(project, "")[1];
        running(project, sha);
        JsonObject status = new JsonObject();
        // The error type CLONING, with its exit code and git's fatal message, is what the note
        // text checked at the end answers to.
        status.addProperty("errorType", "CLONING");
        status.addProperty("exitCode", 128);
        status.addProperty("message", "fatal: could not read from remote repository");
        JsonObject msg = new JsonObject();
        msg.addProperty("ownerName", GitLab.group(project));
        msg.addProperty("repoName", "app");
        msg.addProperty("commitId", sha);
        msg.addProperty("branchName", "main");
        msg.addProperty("scmInstallationId", gl.org.orgToken());
        msg.addProperty("scanType", "SCA");
        // status is an array holding the single error entry; extraData is sent empty.
        msg.add("status", new JsonArray());
        msg.getAsJsonArray("status").add(status);
        msg.add("extraData", new JsonObject());

        // Put on the scm-scanner-failure queue through the scanning service, unlike the timeout
        // test, which goes through QueueFactory.
        gl.deployment.scanning().putQueueMessage("scm-scanner-failure", msg.toString());

        failed(project, sha);
        List<JsonObject> notes = gl.gitLab.notes(project, sha);
        // The explanation is read from the commit's first note.
        assertTrue(notes.get(0).get("body").getAsString().contains("unable to connect to the repository or branch and clone it"), notes.toString());
    }
}
