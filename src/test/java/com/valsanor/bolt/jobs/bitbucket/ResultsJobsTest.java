/*
 * Each test pushes a repository, places a message on one of the program's queues and then polls
 * the Bitbucket server until the matching module has acted on it. The deployment and the server
 * handle are set once for the whole class and shared by every test. For the results tests,
 * vulnerableScan must run before publishResults: it seeds the scanning service with a library and
 * an alert under the scan's project token and marks the request finished. publishResults then
 * looks up the project and product and sends the message.
 */
package com.valsanor.bolt.jobs.bitbucket;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valsanor.bolt.checkrun.timeout.CheckRunCreatedMsg;
import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.bolt.jobs.bitbucket.Bitbucket.Scanned;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.scan.results.queue.B4GScanInitiatedMsg;
import com.valsanor.bolt.model.scan.results.queue.PublishIssuesMsgType;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.service.ProductService;
import com.valsanor.bolt.service.ProjectService;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.standin.bitbucket.BitbucketServerStandIn;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Results on Bitbucket Server, each after a push has been scanned (in-progress build status, scan request): the
 * scanning service's results message (b4gpublishresults, IssuesPublisherModule) ends in the plugin's issues for the
 * vulnerabilities, the build status completed as failed, and a failing Code Insights report with an annotation on the
 * manifest, and a later results message without a vulnerability closes (deletes) its issue; the scanner's failure message (scm-scanner-failure, CheckRunFailModule) fails the build status with the
 * reason; a check run whose timeout message has waited past the six hours it has (checkruntimeout,
 * CheckRunTimeoutModule) is failed.
 */
class ResultsJobsTest {

    private static Deployment deployment;
    /**
     * Used to read back what the program posted: reports, annotations, issues and summaries.
     */
    private static BitbucketServerStandIn bb;

    /**
     * Runs once before any test, so both fields are non-null in every test.
     */
    @BeforeAll
    static void start() throws Exception {
        deployment = Bitbucket.deployment();
        bb = Bitbucket.server();
    }

    @Test
    void finishedScanEndsInIssuesFailedBuildStatusAndCodeInsightsReport() throws Exception {
        // Each test passes a different prefix ("sca", "fixed", "fail", "timeout") to its push.
        Scanned scanned = vulnerableScan("sca", "shop");

        publishResults(scanned, "shop");

        // The supplier yields null while no report has been posted for the commit, and a non-null
        // report once one exists.
        JsonObject report = await("Code Insights report on " + scanned.sha(), () -> bb.reports(scanned.project(), "shop", scanned.sha())
                .stream().findFirst().orElse(null));
        // Passing the whole report as the message shows its content if the result differs.
        assertEquals("FAIL", report.get("result").getAsString(), report.toString());
        // the annotations are posted after the report is created
        List<JsonObject> annotations = await("annotations of the report", () -> {
            // The report's key selects the annotations that belong to that report.
            List<JsonObject> posted = bb.annotations(scanned.project(), "shop", scanned.sha(), report.get("key").getAsString());
            // An empty list is turned into null, so the wait continues until at least one
            // annotation is posted.
            return posted.isEmpty() ? null : posted;
        });
        // Only one alert is seeded, so one annotation is expected.
        assertEquals(1, annotations.size(), annotations.toString());
        // The seeded location is /tmp/scan/shop/pom.xml, but the annotation is expected to carry
        // only pom.xml.
        assertEquals("pom.xml", annotations.get(0).get("path").getAsString());
        // The alert was seeded with severity "high"; the annotation must carry it as "HIGH".
        assertEquals("HIGH", annotations.get(0).get("severity").getAsString());
        // Expected as the library filename and the vulnerability name joined by " - ".
        assertEquals("lodash-4.17.4.tgz - CVE-2021-23337", annotations.get(0).get("message").getAsString());
        // Read once, without polling, after the report and its annotations have appeared.
        JsonObject status = Bitbucket.buildStatus(scanned.sha(), scanned.checkRunId());
        assertEquals("FAILED", status.get("state").getAsString(), status.toString());
        List<JsonObject> issues = bb.issues(scanned.project(), "shop");
        // The title only has to contain the vulnerability name, and any one of the issues may
        // match.
        assertTrue(issues.stream().anyMatch(i -> i.get("title").getAsString().contains("CVE-2021-23337")), issues.toString());
    }

    @Test
    void resultsWithoutTheVulnerabilityCloseItsIssue() throws Exception {
        Scanned scanned = vulnerableScan("fixed", "shop");
        publishResults(scanned, "shop");
        // Waiting for the issue first ensures the second message is handled while the issue
        // already exists.
        await("the issue of CVE-2021-23337", () -> !bb.issues(scanned.project(), "shop").isEmpty());

        // Same scan and tokens as before; only the alerts under the project token are removed, so
        // the next results message finds no vulnerability.
        deployment.scanning().clearAlerts(scanned.scan().getProjectToken());
        publishResults(scanned, "shop");

        await("the issue closed", () -> bb.issues(scanned.project(), "shop").isEmpty());
    }

    /** A pushed repository whose finished scan found CVE-2021-23337 in lodash (pom.xml). */
    private static Scanned vulnerableScan(String prefix, String repo) throws Exception {
        Scanned scanned = Bitbucket.scannedPush(prefix, repo, Bitbucket.settings(",\"enableSCA\":true"));
        String projectToken = scanned.scan().getProjectToken();
        // The repository name fills both %s placeholders, giving /tmp/scan/shop/pom.xml for
        // "shop"; keyUuid "lib-lodash" and keyId 1 are what the alert below refers to.
        deployment.scanning().addLibraries(projectToken, """
                [{"keyUuid": "lib-lodash", "keyId": 1, "filename": "lodash-4.17.4.tgz", "name": "lodash-4.17.4.tgz",
                  "artifactId": "lodash", "version": "4.17.4", "type": "javascript/Node.js", "dependencies": [],
                  "locations": [{"dependencyFile": "/tmp/scan/%s/pom.xml", "path": "/tmp/scan/%s/pom.xml"}]}]""".formatted(repo, repo));
        // The alert's library repeats the keyUuid and keyId of the seeded library, tying the
        // vulnerability to the pom.xml location.
        deployment.scanning().addAlerts(projectToken, """
                [{"type": "SECURITY_VULNERABILITY", "directDependency": true,
                  "library": {"keyUuid": "lib-lodash", "keyId": 1, "filename": "lodash-4.17.4.tgz", "name": "lodash-4.17.4.tgz",
                              "artifactId": "lodash", "version": "4.17.4", "type": "javascript/Node.js"},
                  "vulnerability": {"name": "CVE-2021-23337", "severity": "high", "score": "7.2", "cvss3Severity": "high",
                                    "cvss3Score": "7.2", "description": "Command injection in lodash",
                                    "url": "https://vulndb.example/CVE-2021-23337"}}]""");
        // Done last, after libraries and alerts are in place.
        deployment.scanning().setScanRequestState(scanned.scan().getRequestToken(), "FINISHED");
        return scanned;
    }

    /** The scanning service's results message of the scan (b4gpublishresults), as it puts it on the queue. */
    private static void publishResults(Scanned scanned, String repo) throws Exception {
        String projectToken = scanned.scan().getProjectToken();
        String orgToken = scanned.scan().getOrgToken();
        // An admin key obtained with no extra settings, used with WSS_URL for both lookups below.
        String adminKey = deployment.behindTheCheck(java.util.Map.of()).adminKey();
        Project project = deployment.bean(ProjectService.class).getProjectByToken(new ScmLogContext(), Deployment.WSS_URL,
                adminKey, orgToken, projectToken);
        assertNotNull(project, "project " + projectToken);
        JsonObject repository = Bitbucket.repository(scanned.project(), repo);
        // The account id is the org token, an underscore and the Bitbucket project's numeric id;
        // for example org token "org1" and project id 7 give "org1_7".
        Product product = deployment.bean(ProductService.class).getProductByAccountId(new ScmLogContext(), Deployment.WSS_URL,
                adminKey, orgToken + "_" + repository.getAsJsonObject("project").get("id").getAsString());
        assertNotNull(product, "product of " + scanned.project());

        B4GScanInitiatedMsg msg = new B4GScanInitiatedMsg();
        msg.setType(PublishIssuesMsgType.SCAN_INITIATE);
        msg.setRequestToken(scanned.scan().getRequestToken());
        msg.setUserOrgToken(orgToken);
        msg.setOrgToken(orgToken);
        // The organisation name, the product name and the owner are all the Bitbucket project key.
        msg.setOrgName(scanned.project());
        msg.setProductToken(product.getToken());
        msg.setProductName(scanned.project());
        msg.setProjectToken(projectToken);
        msg.setProjectName(project.getName());
        msg.getExtraProperties().setOwner(scanned.project());
        msg.getExtraProperties().setRepository(repo);
        msg.getExtraProperties().setRepositoryId(repository.get("id").getAsString());
        // The check run id and commit id tie the message to the build status created by the push.
        msg.getExtraProperties().setCheckRunId(scanned.checkRunId());
        msg.getExtraProperties().setCommitId(scanned.sha());
        // The org token also serves as the installation id.
        msg.getExtraProperties().setScmInstallationId(orgToken);
        msg.getExtraProperties().setBranchName("main");
        // Sent through the program's own producer for that queue name.
        deployment.bean(QueueFactory.class).getQueueProducer("b4gpublishresults").sendMessage(msg);
    }

    @Test
    void scannerFailureFailsTheBuildStatusWithTheReason() throws Exception {
        // No libraries or alerts are seeded; only the failure message drives this test.
        Scanned scanned = Bitbucket.scannedPush("fail", "api", Bitbucket.settings(",\"enableSCA\":true"));
        JsonObject status = new JsonObject();
        // Error type CLONING with git's exit code 128 and its message.
        status.addProperty("errorType", "CLONING");
        status.addProperty("exitCode", 128);
        status.addProperty("message", "fatal: could not read from remote repository");
        JsonObject msg = new JsonObject();
        msg.addProperty("ownerName", scanned.project());
        msg.addProperty("repoName", "api");
        msg.addProperty("commitId", scanned.sha());
        msg.addProperty("branchName", "main");
        msg.addProperty("scmInstallationId", scanned.scan().getOrgToken());
        msg.addProperty("scanType", "SCA");
        JsonArray statuses = new JsonArray();
        statuses.add(status);
        msg.add("status", statuses);
        msg.add("extraData", new JsonObject());
        // Queued as raw JSON text on the scanning service's queue.
        deployment.scanning().putQueueMessage("scm-scanner-failure", msg.toString());

        // Returns null while the status is missing or still INPROGRESS, so the wait ends at the
        // first other state.
        JsonObject failed = await("failed build status", () -> {
            JsonObject s = Bitbucket.buildStatus(scanned.sha(), scanned.checkRunId());
            return s != null && !"INPROGRESS".equals(s.get("state").getAsString()) ? s : null;
        });
        assertEquals("FAILED", failed.get("state").getAsString(), failed.toString());
        // Everything up to and including "/api/" is removed from the status URL, and the rest is
        // passed to the summary lookup.
        String summary = bb.summary(scanned.project(), "api", failed.get("url").getAsString().replaceAll(".*/api/", ""))
                .get("summary").getAsString();
        // The summary must hold the explanation for the CLONING error type rather than just git's
        // message.
        assertTrue(summary.contains("unable to connect to the repository or branch and clone it"), summary);
    }

    @Test
    void aCheckRunPastItsTimeIsFailed() throws Exception {
        Scanned scanned = Bitbucket.scannedPush("timeout", "api", Bitbucket.settings(",\"enableSCA\":true"));
        // The fields mirror the check run created by the push: its id, commit, repository, branch
        // and installation.
        CheckRunCreatedMsg msg = new CheckRunCreatedMsg();
        msg.setOrgName(scanned.project());
        msg.setOwner(scanned.project());
        msg.setRepoName("api");
        msg.setCheckRunId(scanned.checkRunId());
        msg.setCommitId(scanned.sha());
        msg.setInstallationId(scanned.scan().getOrgToken());
        msg.setBranchName("main");
        msg.setExistingUser(true);
        // as the program put it on the queue when it created the check run, seven hours ago (past the six hours it has)
        deployment.scanning().putQueueMessage("checkruntimeout", deployment.bean(JsonSerializer.class).serialize(msg),
                Instant.now().minus(Duration.ofHours(7)));

        // Same polling as in the scanner failure test: the wait ends when the state is no longer
        // INPROGRESS.
        JsonObject failed = await("timed-out build status", () -> {
            JsonObject s = Bitbucket.buildStatus(scanned.sha(), scanned.checkRunId());
            return s != null && !"INPROGRESS".equals(s.get("state").getAsString()) ? s : null;
        });
        assertEquals("FAILED", failed.get("state").getAsString(), failed.toString());
    }
}
