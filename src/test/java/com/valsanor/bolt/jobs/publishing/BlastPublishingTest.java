/*
 * Builds a remediation results message by hand as JSON, deserialises it with the deployment's own
 * JsonSerializer and puts it on the queue named by blast.publish.queue.name. Only then is
 * BlastPublisherModule started, so its first poll finds the message. The test then polls the
 * repository's pull requests as the installation until one exists. It checks the title, the body,
 * the base and head branches, and that the head branch holds the remediated content.
 */
package com.valsanor.bolt.jobs.publishing;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valsanor.bolt.model.blast.queue.BlastPublishResultsMsg;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.module.blast.publisher.BlastPublisherModule;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.bolt.start.GithubDeployment.Installation;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.queue.QueueFactory;

import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.publishing.Publishing.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Remediation results (BlastPublish, BlastPublisherModule of the github deployment, on with sarif.handler.enabled):
 * the remediated source files of a finding the scanning service reports for a SARIF result end in a pull request
 * from a remediation branch (named after the CWE, the sink and the SARIF file) holding the files, to the branch the
 * finding was on.
 */
class BlastPublishingTest {

    @Test
    void remediatedFilesEndInAPullRequest() throws Exception {
        GithubDeployment deployment = Publishing.deployment();
        Installation inst = deployment.register("blast", RegistrationType.EXISTING_WS_ORG, "api");
        // The unremediated source on main, which the pull request's branch must replace.
        deployment.gitHub().putFile(inst.account(), "api", "main", "src/Dao.java", "query(\"select \" + input);\n");

        // as the scanning service writes it
        String fixed = "query(\"select ?\", input);\n";
        // The identifiers name the repository, branch, installation and SARIF file of the finding;
        // owner, branch and SARIF path reappear in the pull request's base and body.
        JsonObject identifiers = new JsonObject();
        identifiers.addProperty("scmOwner", inst.account());
        identifiers.addProperty("scmRepository", "api");
        identifiers.addProperty("scmBranch", "main");
        identifiers.addProperty("ghApplicationId", GithubDeployment.APP_ID);
        identifiers.addProperty("ghInstallationId", inst.id());
        identifiers.addProperty("sarifFilePath", "scan/results.sarif");
        JsonObject file = new JsonObject();
        file.addProperty("path", "src/Dao.java");
        file.addProperty("content", fixed);
        JsonObject json = new JsonObject();
        json.addProperty("logContext", new LogContext().getLogContext());
        // requestOrigin starts as an empty object and then receives the identifiers.
        json.add("requestOrigin", Publishing.json("{}"));
        json.getAsJsonObject("requestOrigin").add("identifiers", identifiers);
        json.add("remediatedSourceFiles", new JsonArray());
        json.getAsJsonArray("remediatedSourceFiles").add(file);
        json.addProperty("cweId", "89");
        json.addProperty("sink", "query");
        json.addProperty("remediationMessage", "Use a prepared statement");
        // Deserialising through the deployment's serializer gives the message the shape the module
        // reads back from the queue.
        BlastPublishResultsMsg msg = deployment.bean(JsonSerializer.class).deserialize(json.toString(), BlastPublishResultsMsg.class);
        deployment.bean(QueueFactory.class).getQueueProducer(deployment.config().getString("blast.publish.queue.name")).sendMessage(msg);
        // Started after the message is queued, so the first poll picks it up.
        Publishing.start(deployment, "BlastPublisherModule", BlastPublisherModule.class);

        // An empty list and a failing request both give null, so await keeps polling; state=all
        // also finds a pull request that was already closed.
        JsonObject pull = GithubDeployment.await("the remediation pull request", () -> {
            try {
                JsonArray pulls = deployment.gitHubAs(inst.id(), "GET", "/repos/" + inst.account() + "/api/pulls?state=all", null)
                        .getAsJsonArray();
                return pulls.isEmpty() ? null : pulls.get(0).getAsJsonObject();
            } catch (Exception notYet) {
                return null;
            }
        });
        // The title carries the cweId 89 set above.
        assertEquals("Auto fix cwe 89", string(pull, "title"));
        // The body must start with the remediation message and name the SARIF file; the body is
        // the failure message.
        assertTrue(string(pull, "body").startsWith("Use a prepared statement") && string(pull, "body").contains("scan/results.sarif"),
                string(pull, "body"));
        // The pull request targets main, the scmBranch of the identifiers.
        assertEquals("main", string(pull.getAsJsonObject("base"), "ref"));
        String branch = string(pull.getAsJsonObject("head"), "ref");
        assertTrue(branch.startsWith("lorlerix/remediation-"), branch);
        // The branch must hold exactly the content the message supplied.
        assertEquals(fixed, deployment.gitHub().readFile(inst.account(), "api", branch, "src/Dao.java"));
    }
}
