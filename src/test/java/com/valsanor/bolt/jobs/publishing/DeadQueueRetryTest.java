/*
 * Puts two check-run messages straight onto the timeout queue's dead queue, whose name is the
 * queue name plus -dead-queue. One message is fresh; the other's retry count already equals the
 * configured maximum. With the timeout module and the retry module both running, the fresh message
 * goes back to its queue and completes its SAST run as failed. The spent message lands on the
 * -manual-review queue, which the test reads directly from Azure storage.
 */
package com.valsanor.bolt.jobs.publishing;

import com.google.gson.JsonObject;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.queue.CloudQueue;
import com.microsoft.azure.storage.queue.CloudQueueMessage;
import com.valsanor.bolt.checkrun.timeout.CheckRunCreatedMsg;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.module.checkrun.timeout.CheckRunTimeoutModule;
import com.valsanor.bolt.module.deadqueue.retry.DeadQueueRetryModule;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.bolt.start.GithubDeployment.Installation;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;

import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.publishing.Publishing.string;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Dead-queue retry (DeadQueueRetryModule, here the check-run timeout queue's dead queue): a message that failed
 * goes back onto its queue and is handled there (the SAST check run timed out and completed as a failure); one
 * that has used up its retries (dead.queue.max.retries, 5) is put on the queue's manual-review queue instead.
 */
class DeadQueueRetryTest {

    /**
     * Base of both derived queue names, -dead-queue and -manual-review.
     */
    private static final String QUEUE = GithubDeployment.CHECKRUN_TIMEOUT_QUEUE;

    @Test
    void aDeadMessageIsRetriedOnItsQueueUntilItsRetriesAreUsedUp() throws Exception {
        GithubDeployment deployment = Publishing.deployment();
        // The negative timeout makes the retried SAST message time out at once.
        deployment.config().setProperty("bolt4gh.sast.checkrun.timeout.in.seconds", -1);
        Installation inst = deployment.register("dead", RegistrationType.EXISTING_WS_ORG, "api");
        String sha = Publishing.settings(deployment, inst, "api", "{\"scanSettings\": {\"enableSCA\": true}}");
        String run = Publishing.inProgressCheckRun(deployment, inst, "api", sha, ScmService.SAST_CHECK_RUN_NAME_OLD);
        CheckRunCreatedMsg failed = CheckRunTimeoutTest.message(inst, sha, run);
        failed.setType(CheckRunCreatedMsg.SAST_SCAN_CHECKRUN);
        // A check run id that does not exist on GitHub, for example spent-123 for run 123; it is
        // what identifies this message on the manual-review queue.
        CheckRunCreatedMsg spent = CheckRunTimeoutTest.message(inst, sha, "spent-" + run);
        // Set to the configured maximum, or the default when the key is unset, so this message has
        // no retry left.
        spent.setDeadQueueRetries(deployment.config().getInt(DeadQueueRetryModule.DEAD_QUEUE_MAX_RETRIES_KEY,
                DeadQueueRetryModule.DEAD_QUEUE_MAX_RETRIES_DEFAULT_VALUE));
        QueueProducer<CheckRunCreatedMsg> deadQueue = deployment.bean(QueueFactory.class).getQueueProducer(QUEUE + "-dead-queue");
        deadQueue.sendMessage(failed);
        deadQueue.sendMessage(spent);
        // The timeout module must run too, because the retried message is handled on its own
        // queue.
        Publishing.start(deployment, "CheckRunTimeoutModule", CheckRunTimeoutModule.class);
        Publishing.start(deployment, "DeadQueueRetryModule", DeadQueueRetryModule.class);

        JsonObject timedOut = Publishing.completedCheckRun(deployment, inst, "api", sha, ScmService.SAST_CHECK_RUN_NAME_OLD);
        assertEquals(run, string(timedOut, "id"));
        assertEquals("failure", string(timedOut, "conclusion"));
        // The queue is read with the Azure storage client and the deployment's connection string,
        // not through the program.
        CloudQueue manualReview = CloudStorageAccount.parse(deployment.config().getString("azure.storage.queue.connection.string"))
                .createCloudQueueClient().getQueueReference(QUEUE + "-manual-review");
        String reviewed = GithubDeployment.await("the spent message on " + manualReview.getName(), () -> {
            try {
                // exists guards against a queue not yet created, peekMessage leaves the message in
                // place, and any storage error counts as not ready.
                CloudQueueMessage message = manualReview.exists() ? manualReview.peekMessage() : null;
                return message == null ? null : message.getMessageContentAsString();
            } catch (Exception notYet) {
                return null;
            }
        });
        // The raw message text is the failure message.
        assertEquals("spent-" + run, Publishing.json(reviewed).get("checkRunId").getAsString(), reviewed);
    }
}
