/*
 * The test pushes a commit with SCA enabled, waits for the scan request and completes the scan on
 * the scanning side. It then puts a results message straight on the publish queue, built from the
 * scan request's body. It waits for the commit's last status to leave pending and for work items
 * to appear, then checks the failed state, the tags and the comment thread. finishScan must run
 * before the message is sent, so the scan's data and FINISHED state are in place when the message
 * is handled.
 */
package com.valsanor.bolt.jobs.azdo;

import com.google.gson.JsonObject;
import com.valsanor.bolt.jobs.azdo.AzdoJobs.Integration;
import com.valsanor.bolt.model.scan.results.queue.B4GScanInitiatedMsg;
import com.valsanor.bolt.model.scan.results.queue.PublishIssuesMsgType;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.standin.ws.ScanningServiceStandIn.ScanRequest;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.azdo.AzdoJobs.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SCA results (b4gpublishresults, IssuesPublisherModule of the azure-devops deployment): a push started a scan of the
 * default branch (pending security status, scan request); the scanning service finished it with vulnerable libraries
 * and puts the results message on the queue. The vulnerabilities at or above the repository's minimum severity
 * become work items of the project's process (tagged as security vulnerabilities), and the commit's security status
 * and check-run comment are completed as failed.
 */
class ScaResultsJobsTest {

    @Test
    void finishedScanEndsInWorkItemsAndAFailedSecurityStatus() throws Exception {
        Integration integration = AzdoJobs.seed("sca", "shop/api");
        // The fragment adds enableSCA to the repository's settings, so the push starts an SCA
        // scan.
        String[] shas = AzdoHooks.scannableRepo(integration, "shop", "api", ",\"enableSCA\":true");
        String sha = shas[1];
        // The hook's status is not asserted here, because the push only serves to start the scan.
        AzdoJobs.projectHook(AzdoHooks.push(integration, "shop", "api", "main", shas[0], sha), integration.projectId("shop"));
        ScanRequest scan = AzdoJobs.await("scan request for " + sha, () -> {
            try {
                return AzdoJobs.scanning().getScanRequests().stream()
                        .filter(r -> r.getBody().toString().contains(sha)).findFirst().orElse(null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        finishScan(scan);
        // The message goes straight onto PUBLISH_QUEUE through the program's own QueueFactory
        // bean.
        AzdoJobs.bean(QueueFactory.class).getQueueProducer(AzdoJobs.PUBLISH_QUEUE).sendMessage(resultsMessage(integration, scan));

        JsonObject status = AzdoJobs.await("the completed security status of " + sha, () -> {
            try {
                List<JsonObject> statuses = AzdoJobs.devOps().commitStatuses(integration.org(), "shop", "api", sha);
                // The push's pending status comes first, so the last status is taken. It is
                // returned only once it is no longer pending.
                JsonObject last = statuses.isEmpty() ? null : statuses.get(statuses.size() - 1);
                return last != null && !"pending".equals(string(last, "state")) ? last : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("failed", string(status, "state"), status.toString());
        List<JsonObject> workItems = AzdoJobs.await("the work items of the vulnerabilities", () -> {
            try {
                List<JsonObject> items = AzdoJobs.devOps().workItems(integration.org(), "shop");
                return items.isEmpty() ? null : items;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // A work item must name the vulnerable library file in its title.
        assertTrue(workItems.stream().anyMatch(w -> field(w, "System.Title").contains("lodash-4.17.4.tgz")), workItems.toString());
        // Every work item must be of type Issue and be tagged as a security vulnerability.
        assertTrue(workItems.stream().allMatch(w -> "Issue".equals(field(w, "System.WorkItemType"))
                && field(w, "System.Tags").contains("security vulnerability")), workItems.toString());
        List<JsonObject> threads = AzdoJobs.devOps().threads(integration.org(), "shop", "api", sha);
        // The check-run comment must show the failed status.
        assertTrue(threads.toString().contains("pullRequestCheckStatus=failed"), threads.toString());
    }

    /**
     * A missing field becomes an empty string, so the contains and equals checks above never meet
     * null.
     */
    private static String field(JsonObject workItem, String name) {
        String value = string(workItem.getAsJsonObject("fields"), name);
        return value == null ? "" : value;
    }

    /** The scanning service's side of the finished scan: the project's libraries and alerts, the request FINISHED. */
    private static void finishScan(ScanRequest scan) throws Exception {
        // Libraries and alerts are keyed by the project token from the scan request, the same
        // token the results message carries.
        String projectToken = scan.getProjectToken();
        AzdoJobs.scanning().addLibraries(projectToken, """
                [{"keyUuid": "lib-lodash", "keyId": 1, "filename": "lodash-4.17.4.tgz", "name": "lodash-4.17.4.tgz",
                  "artifactId": "lodash", "version": "4.17.4", "type": "javascript/Node.js", "dependencies": []}]""");
        // One direct dependency with a high-severity vulnerability. That meets the minimum, so a
        // work item is expected.
        AzdoJobs.scanning().addAlerts(projectToken, """
                [{"type": "SECURITY_VULNERABILITY", "directDependency": true,
                  "library": {"keyUuid": "lib-lodash", "keyId": 1, "filename": "lodash-4.17.4.tgz", "name": "lodash-4.17.4.tgz",
                              "artifactId": "lodash", "version": "4.17.4", "type": "javascript/Node.js"},
                  "vulnerability": {"name": "CVE-2021-23337", "severity": "high", "score": "7.2", "cvss3Severity": "high",
                                    "cvss3Score": "7.2", "description": "Command injection in lodash",
                                    "url": "https://vulndb.example/CVE-2021-23337"}}]""");
        // The suggestion list is set to empty for this project.
        AzdoJobs.scanning().setSuggestedFixes(projectToken, true, "[]");
        // Marking the request FINISHED completes the scan on the scanning side before the message
        // is sent.
        AzdoJobs.scanning().setScanRequestState(scan.getRequestToken(), "FINISHED");
    }

    /** The results message the scanning service puts on the queue for a finished scan request. */
    private static B4GScanInitiatedMsg resultsMessage(Integration integration, ScanRequest scan) throws Exception {
        JsonObject request = scan.getBody();
        // checkRunId, commitId, scmInstallationId and projectName are read from
        // sourceControlScanParams, so the message matches what the program sent with the request.
        JsonObject params = request.getAsJsonObject("sourceControlScanParams");
        JsonObject repository = AzdoHooks.repository(integration, "shop", "api");
        B4GScanInitiatedMsg msg = new B4GScanInitiatedMsg();
        msg.setType(PublishIssuesMsgType.SCAN_INITIATE);
        msg.setRequestToken(scan.getRequestToken());
        msg.setUserOrgToken(integration.orgToken());
        msg.setOrgToken(scan.getOrgToken());
        msg.setOrgName(integration.org());
        // The product token is looked up from the project token.
        msg.setProductToken(AzdoJobs.scanning().getProductToken(scan.getProjectToken()));
        msg.setProductName(integration.org());
        msg.setProjectToken(scan.getProjectToken());
        // Falls back to "api" when the request has no projectName.
        msg.setProjectName(string(params, "projectName") == null ? "api" : string(params, "projectName"));
        msg.getExtraProperties().setOwner("shop");
        msg.getExtraProperties().setOwnerId(integration.projectId("shop"));
        msg.getExtraProperties().setRepository("api");
        // The repository id comes from the DevOps repository, not from the scan request.
        msg.getExtraProperties().setRepositoryId(string(repository, "id"));
        msg.getExtraProperties().setCheckRunId(string(params, "checkRunId"));
        msg.getExtraProperties().setCommitId(string(params, "commitId"));
        msg.getExtraProperties().setScmInstallationId(string(params, "scmInstallationId"));
        // The branch is read from the top level of the request body, not from its scan parameters.
        msg.getExtraProperties().setBranchName(string(request, "branch"));
        return msg;
    }
}
