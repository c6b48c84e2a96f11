/*
 * The test writes a settings file that turns SAST on, commits it on main, and puts a results
 * message for that commit on the sastpublishresults queue of the integration's environment. It
 * then waits for a comment thread on the commit and checks that the thread reports the error
 * status. Finally it checks that the agent configuration was asked for with the organisation
 * token.
 */
package com.valsanor.bolt.jobs.azdo;

import com.google.gson.JsonObject;
import com.valsanor.bolt.jobs.azdo.AzdoJobs.Integration;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.azdo.AzdoJobs.string;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SAST results (sastpublishresults on the scanning service's queue of the environment, SastResultsPublisherModule). On
 * Azure DevOps the SAST connection takes the SAST token of the organisation's agent configuration, which the scanning
 * service does not give (the activation rule): the program asks for it, and the commit's code security check is
 * completed with an error. (SAST updates, comments on a finding's work item, are not offered on Azure DevOps:
 * AzdoServiceImpl.createIssueComment does nothing.)
 */
class SastJobsTest {

    /**
     * The settings turn on SAST scanning and set a high minimum severity with the finding issue
     * type.
     */
    private static final String SETTINGS = """
            {"scanSettings": {"enableSAST": true}, "scanSettingsSAST": {"enableScan": true},
             "issueSettingsSAST": {"minSeverityLevel": "high", "issueType": "finding"}}""";

    @Test
    void resultsWithoutTheSastTokenCompleteTheCodeSecurityCheckWithAnError() throws Exception {
        Integration integration = AzdoJobs.seed("sastres", "shop/api");
        // The settings are committed on main as .lorlerix, and the returned sha is the commit the
        // message names.
        String sha = AzdoJobs.devOps().putFile(integration.org(), "shop", "api", "main", ".lorlerix", SETTINGS);

        JsonObject msg = new JsonObject();
        msg.addProperty("sastResultsUrl", "https://results.example/scan-1");
        msg.addProperty("sastScanId", "scan-1");
        msg.addProperty("ownerName", "shop");
        msg.addProperty("repoName", "api");
        msg.addProperty("commitId", sha);
        msg.addProperty("branchName", "main");
        msg.addProperty("baseBranch", "main");
        // scmInstallationId has the same token-underscore-organisation-id form as the collection
        // attached at registration.
        msg.addProperty("scmInstallationId", integration.orgToken() + "_" + integration.orgId());
        msg.addProperty("orgToken", integration.orgToken());
        // The message goes on the scanning side's queue for the environment, where the program
        // picks it up.
        AzdoJobs.scanning().putQueueMessage(integration.envId(), "sastpublishresults", msg.toString());

        List<JsonObject> threads = AzdoJobs.await("the code security check of " + sha, () -> {
            try {
                List<JsonObject> found = AzdoJobs.devOps().threads(integration.org(), "shop", "api", sha);
                return found.isEmpty() ? null : found;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The first comment of the first thread holds the check's text.
        String comment = string(threads.get(0).getAsJsonArray("comments").get(0).getAsJsonObject(), "content");
        assertTrue(comment.contains("An error occurred while running the Code Security Check")
                && comment.contains("pullRequestCheckStatus=error"), comment);
        // This shows the program asked for the agent configuration, which returned no SAST token.
        assertTrue(AzdoJobs.scanning().getReceived("getAgentConfiguration").stream()
                .anyMatch(r -> integration.orgToken().equals(string(r, "orgToken"))));
    }
}
