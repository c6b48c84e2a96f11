/*
 * End-to-end tests of how scan results and check-run failures reach Bitbucket Cloud. Each test
 * registers its own workspace with an api repository whose settings file sets the severity and
 * build rules. The SCA tests push a commit through a repo:push webhook to obtain a real scan
 * request. They then give the scanning service libraries and alerts for that project, mark the
 * request FINISHED and queue the results message themselves. The timeout and failure tests put an
 * in-progress build status on a commit, then queue the message that should fail it. Outcomes are
 * polled from bbc.bitbucket with await.
 */
package com.valsanor.bolt.jobs.bitbucketcloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valsanor.bolt.checkrun.timeout.CheckRunCreatedMsg;
import com.valsanor.bolt.model.scan.results.queue.B4GScanInitiatedMsg;
import com.valsanor.bolt.model.scan.results.queue.PublishIssuesMsgType;
import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.service.ProjectService;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.standin.bitbucketcloud.BitbucketCloudStandIn.Installation;
import com.valsanor.standin.ws.ScanningServiceStandIn.ScanRequest;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Results on Bitbucket Cloud. SCA results (b4gpublishresults, the op IssuesPublisherModule): the scan a push asked
 * for has finished with vulnerabilities; the results message ends in issues for those at or above the repository's
 * minimum severity, the build status failed, the check-run comment updated, and a code insight report with an
 * annotation per vulnerable library location. Check-run timeout (checkruntimeout, CheckRunTimeoutModule) and scanner
 * failure (scm-scanner-failure from the scanning service, CheckRunFailModule) fail the in-progress build status.
 */
class ResultsJobsTest {

    /**
     * With minSeverityLevel MEDIUM, only alerts of medium severity or above become issues;
     * failBuilds makes found vulnerabilities fail the build status.
     */
    private static final String SETTINGS = """
            {"scanSettings": {"baseBranches": []}, "buildSettings": {"failBuilds": true},
             "issueSettings": {"minSeverityLevel": "MEDIUM", "issueType": "VULNERABILITY"}}""";

    private static Bbc bbc;

    @BeforeAll
    static void start() throws Exception {
        bbc = Bbc.get();
    }

    @Test
    void finishedScanEndsInIssuesAFailedBuildStatusAndAnInsightReport() throws Exception {
        Bbc.Registered registered = bbc.registered("sca");
        Installation app = registered.app();
        String ws = app.workspaceSlug();
        bbc.bitbucket.addRepository(ws, "api", "main");
        // before is the commit holding the settings file and after is the pom.xml commit; the push
        // webhook spans exactly these two.
        String before = bbc.bitbucket.putFile(ws, "api", "main", ".lorlerix", SETTINGS);
        String after = bbc.bitbucket.putFile(ws, "api", "main", "pom.xml", "<project><artifactId>" + ws + "</artifactId></project>");
        assertEquals(200, bbc.sendWebhook(app, "repo:push", bbc.push(app, "api", "main", before, after)));
        // The scan request is found by the pushed commit hash in its body.
        ScanRequest scan = await("the scan request of " + after, () -> bbc.deployment.scanning().getScanRequests().stream()
                .filter(r -> r.getBody().toString().contains(after)).findFirst().orElse(null));
        // The project token is the key under which libraries, alerts and suggested fixes are given
        // to the scanning service.
        String projectToken = scan.getProjectToken();
        // Both libraries lie under the clone path /work/clone/api. The minimist dependency file
        // /work/clone/api/web/package.json, relative to that path, gives web/package.json, the
        // path the annotation is later expected to carry.
        bbc.deployment.scanning().addLibraries(projectToken, """
                [{"keyUuid": "lib-lodash", "keyId": 1, "filename": "lodash-4.17.4.tgz", "name": "lodash-4.17.4.tgz",
                  "artifactId": "lodash", "version": "4.17.4", "type": "javascript/Node.js", "dependencies": [],
                  "locations": [{"path": "/work/clone/api", "dependencyFile": "/work/clone/api/package.json"}]},
                 {"keyUuid": "lib-minimist", "keyId": 2, "filename": "minimist-1.2.0.tgz", "name": "minimist-1.2.0.tgz",
                  "artifactId": "minimist", "version": "1.2.0", "type": "javascript/Node.js", "dependencies": [],
                  "locations": [{"path": "/work/clone/api", "dependencyFile": "/work/clone/api/web/package.json"}]}]""");
        // Three alerts: lodash high 7.2, lodash low 3.1 and minimist medium 5.6. Each alert's
        // keyId matches its library in the list above.
        bbc.deployment.scanning().addAlerts(projectToken, "[%s, %s, %s]".formatted(
                vulnerability("CVE-2021-23337", "high", "7.2", "lodash", "4.17.4", 1),
                vulnerability("CVE-2020-28500", "low", "3.1", "lodash", "4.17.4", 1),
                vulnerability("CVE-2020-7598", "medium", "5.6", "minimist", "1.2.0", 2)));
        bbc.deployment.scanning().setSuggestedFixes(projectToken, true, "[]");
        // The request must be FINISHED before the results are sent, since that is the state of the
        // scan the message reports.
        bbc.deployment.scanning().setScanRequestState(scan.getRequestToken(), "FINISHED");
        // The comment is captured before the results arrive so it can later be shown to have been
        // replaced. It is awaited because it is posted some time after the push.
        String inProgressComment = await("the check-run comment of " + after, () -> bbc.bitbucket.commitComments(ws, "api", after)
                .stream().map(c -> c.getAsJsonObject("content").get("raw").getAsString()).findFirst().orElse(null));

        sendResults(registered, scan, after);

        JsonObject report = await("the insight report of " + after, () -> bbc.bitbucket.report(ws, "api", after, "Mend-Vul-Scan"));
        assertEquals("FAILED", Bbc.string(report, "result"));
        // The build status with the check-run key fails because failBuilds is true and
        // vulnerabilities were found.
        JsonObject status = bbc.bitbucket.buildStatuses(ws, "api", after).get(0);
        assertEquals(Bbc.CHECK_RUN_KEY, Bbc.string(status, "key"));
        assertEquals("FAILED", Bbc.string(status, "state"));
        // Returning null on an empty list keeps await polling until annotations exist.
        List<JsonObject> annotations = await("the annotations of the report", () -> {
            List<JsonObject> a = bbc.bitbucket.annotations(ws, "api", after, "Mend-Vul-Scan");
            return a.isEmpty() ? null : a;
        });
        // The minimist alert is the one at web/package.json with MEDIUM severity.
        assertTrue(annotations.stream().anyMatch(a -> "web/package.json".equals(Bbc.string(a, "path"))
                && "MEDIUM".equals(Bbc.string(a, "severity"))), annotations.toString());
        List<JsonObject> issues = bbc.bitbucket.issues(ws, "api");
        // one issue per vulnerability at or above MEDIUM: the low one gets none
        assertEquals(2, issues.size(), issues.toString());
        assertTrue(issues.stream().anyMatch(i -> Bbc.string(i, "title").startsWith("CVE-2021-23337")), issues.toString());
        List<JsonObject> comments = bbc.bitbucket.commitComments(ws, "api", after);
        // Still one comment: the check-run comment is updated in place rather than a second one
        // added, and its text differs from the in-progress one.
        assertEquals(1, comments.size(), comments.toString());
        assertTrue(!inProgressComment.equals(comments.get(0).getAsJsonObject("content").get("raw").getAsString()),
                comments.toString());
    }

    @Test
    void firstLicenseBuildStatusFollowsFailLicenseBuildsFalse() throws Exception {
        Bbc.Registered registered = bbc.registered("lic");
        Installation app = registered.app();
        String ws = app.workspaceSlug();
        bbc.bitbucket.addRepository(ws, "api", "main");
        // License violations are enabled, but failLicenseBuilds is false, so a policy rejection
        // must not fail the license build status.
        String before = bbc.bitbucket.putFile(ws, "api", "main", ".lorlerix", """
                {"scanSettings": {"baseBranches": [], "enableLicenseViolations": true},
                 "buildSettings": {"failLicenseBuilds": false}}""");
        String after = bbc.bitbucket.putFile(ws, "api", "main", "pom.xml", "<project><artifactId>" + ws + "</artifactId></project>");
        assertEquals(200, bbc.sendWebhook(app, "repo:push", bbc.push(app, "api", "main", before, after)));
        ScanRequest scan = await("the scan request of " + after, () -> bbc.deployment.scanning().getScanRequests().stream()
                .filter(r -> r.getBody().toString().contains(after)).findFirst().orElse(null));
        // A single policy rejection alert for a GPL-licensed library, with no vulnerability
        // alerts.
        bbc.deployment.scanning().addAlerts(scan.getProjectToken(), """
                [{"type": "REJECTED_BY_POLICY_RESOURCE", "description": "[License] No GPL",
                  "library": {"keyUuid": "lib-gpl", "keyId": 1, "filename": "gpl-lib-1.0.tgz", "name": "gpl-lib-1.0.tgz",
                              "artifactId": "gpl-lib", "version": "1.0", "type": "javascript/Node.js",
                              "licenses": [{"name": "GPL 3.0", "url": "https://licenses.example/gpl-3.0"}]}}]""");
        bbc.deployment.scanning().setScanRequestState(scan.getRequestToken(), "FINISHED");
        // The results are sent only once the check run's in-progress status exists on the commit.
        await("the in-progress build status of " + after, () -> !bbc.bitbucket.buildStatuses(ws, "api", after).isEmpty());
        sendResults(registered, scan, after);

        // no license build status exists on the commit before: it is created, as failLicenseBuilds says, not FAILED
        JsonObject status = await("the license build status of " + after, () -> bbc.bitbucket.buildStatuses(ws, "api", after)
                .stream().filter(s -> "Mend-License-Check".equals(Bbc.string(s, "key"))).findFirst().orElse(null));
        assertEquals("SUCCESSFUL", Bbc.string(status, "state"), status.toString());
    }

    @Test
    void timedOutCheckRunFails() throws Exception {
        Bbc.Registered registered = bbc.registered("timeout");
        Installation app = registered.app();
        String ws = app.workspaceSlug();
        bbc.bitbucket.addRepository(ws, "api", "main");
        String hash = bbc.bitbucket.putFile(ws, "api", "main", ".lorlerix", SETTINGS);
        // The timeout and failure messages act on an existing in-progress status, so one is put on
        // the commit first.
        bbc.inProgressStatus(app, "api", hash);
        CheckRunCreatedMsg msg = new CheckRunCreatedMsg();
        msg.setOrgName(ws);
        msg.setOwner(ws);
        msg.setRepoName("api");
        // The check-run id matches the key of the in-progress status, so the timeout handling
        // finds that status.
        msg.setCheckRunId(Bbc.CHECK_RUN_KEY);
        msg.setCommitId(hash);
        msg.setInstallationId(app.clientKey());
        msg.setBranchName("main");
        msg.setExistingUser(true);
        // the deployment's timeout is preset to -1 (Bbc): the check run has timed out once the message is handled
        bbc.deployment.bean(QueueFactory.class).getQueueProducer("checkruntimeout").sendMessage(msg);

        await("the failed build status of " + hash, () -> bbc.bitbucket.buildStatuses(ws, "api", hash).stream()
                .anyMatch(s -> "FAILED".equals(Bbc.string(s, "state"))));
        // The existing check-run comment is updated; no second comment is added.
        assertEquals(1, bbc.bitbucket.commitComments(ws, "api", hash).size());
    }

    @Test
    void scannerFailureFailsTheCheckRunWithTheReason() throws Exception {
        Bbc.Registered registered = bbc.registered("scanfail");
        Installation app = registered.app();
        String ws = app.workspaceSlug();
        bbc.bitbucket.addRepository(ws, "api", "main");
        String hash = bbc.bitbucket.putFile(ws, "api", "main", ".lorlerix", SETTINGS);
        bbc.inProgressStatus(app, "api", hash);
        // One CLONING error with exit code 128; the comment asserted below must give the cloning
        // reason.
        JsonObject status = new JsonObject();
        status.addProperty("errorType", "CLONING");
        status.addProperty("exitCode", 128);
        status.addProperty("message", "fatal: could not read from remote repository");
        JsonArray statuses = new JsonArray();
        statuses.add(status);
        JsonObject msg = new JsonObject();
        msg.addProperty("ownerName", ws);
        msg.addProperty("repoName", "api");
        msg.addProperty("commitId", hash);
        msg.addProperty("branchName", "main");
        msg.addProperty("scmInstallationId", app.clientKey());
        msg.addProperty("scanType", "SCA");
        msg.add("status", statuses);
        msg.add("extraData", new JsonObject());
        // The message is put on the scm-scanner-failure queue of the registered installation's
        // environment.
        bbc.deployment.scanning().putQueueMessage(registered.env().getEnvironmentId(), "scm-scanner-failure", msg.toString());

        await("the failed build status of " + hash, () -> bbc.bitbucket.buildStatuses(ws, "api", hash).stream()
                .anyMatch(s -> "FAILED".equals(Bbc.string(s, "state"))));
        List<JsonObject> comments = bbc.bitbucket.commitComments(ws, "api", hash);
        assertEquals(1, comments.size(), comments.toString());
        assertTrue(comments.get(0).getAsJsonObject("content").get("raw").getAsString()
                .contains("unable to connect to the repository or branch and clone it"), comments.toString());
    }

    /** The results message (b4gpublishresults) of the finished scan of the commit on api/main, as the scanning service queues it. */
    private static void sendResults(Bbc.Registered registered, ScanRequest scan, String commit) throws Exception {
        String ws = registered.workspace();
        // Fills in what the handler needs to find the scan, the organization, the product and
        // project, and the exact commit and check run.
        B4GScanInitiatedMsg msg = new B4GScanInitiatedMsg();
        msg.setType(PublishIssuesMsgType.SCAN_INITIATE);
        msg.setRequestToken(scan.getRequestToken());
        msg.setUserOrgToken(registered.orgToken());
        msg.setOrgToken(registered.orgToken());
        msg.setOrgName(ws);
        // The product token and name are not in the scan request, so the project is looked up by
        // its token with the registered user key and org token.
        Project project = bbc.deployment.bean(ProjectService.class).getProjectByToken(new LogContext(), Deployment.WSS_URL,
                registered.userKey(), registered.orgToken(), scan.getProjectToken());
        msg.setProductToken(project.getProduct().getToken());
        msg.setProductName(project.getProduct().getName());
        msg.setProjectToken(scan.getProjectToken());
        msg.setProjectName(project.getName());
        msg.getExtraProperties().setOwner(ws);
        msg.getExtraProperties().setRepository("api");
        msg.getExtraProperties().setCheckRunId(Bbc.CHECK_RUN_KEY);
        msg.getExtraProperties().setCommitId(commit);
        msg.getExtraProperties().setScmInstallationId(registered.app().clientKey());
        msg.getExtraProperties().setBranchName("main");
        bbc.deployment.bean(QueueFactory.class).getQueueProducer("b4gpublishresults").sendMessage(msg);
    }

    /**
     * Builds one SECURITY_VULNERABILITY alert. The file name is derived as artifact-version.tgz,
     * so ("lodash", "4.17.4") gives lodash-4.17.4.tgz and keyUuid lib-lodash, the same as in the
     * library list. Severity and score also fill the cvss3 fields.
     */
    private static String vulnerability(String cve, String severity, String score, String artifact, String version, int keyId) {
        String file = artifact + "-" + version + ".tgz";
        return """
                {"type": "SECURITY_VULNERABILITY", "directDependency": true,
                 "library": {"keyUuid": "lib-%s", "keyId": %d, "filename": "%s", "name": "%s", "artifactId": "%s",
                             "version": "%s", "type": "javascript/Node.js"},
                 "vulnerability": {"name": "%s", "severity": "%s", "score": "%s", "cvss3Severity": "%s", "cvss3Score": "%s",
                                   "description": "%s in %s", "url": "https://vulndb.example/%s"}}""".formatted(
                artifact, keyId, file, file, artifact, version, cve, severity, score, severity, score, cve, file, cve);
    }
}
