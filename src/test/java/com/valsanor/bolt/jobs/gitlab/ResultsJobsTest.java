/*
 * Runs the SCA results path on GitLab in steps that must come in order. First, scanned sends a
 * push and waits for the scan request and the running status. Next, finished seeds the scanning
 * service with the lodash library, its alert and a FINISHED request state. Then publish builds the
 * results message from that scan and puts it on the results queue. The tests await the visible
 * outcome on GitLab or call the intake and payload routes; the security report test stops after
 * finished and puts no results message on the queue.
 */
package com.valsanor.bolt.jobs.gitlab;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.bolt.model.scan.results.queue.B4GScanInitiatedMsg;
import com.valsanor.bolt.model.scan.results.queue.PublishIssuesMsgType;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.standin.ws.ScanningServiceStandIn.ScanRequest;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SCA results on GitLab: a push is scanned, the scanning service finishes the scan with alerts and puts the results
 * message on b4gpublishresults (IssuesPublisherModule): the vulnerability gets an issue with the vulnerability label,
 * the commit status fails and its comment lists the finding; where the commit has a pipeline with the
 * security-dashboard manual job, that job is played instead. GET /remediate answers the Remediate feed of the scanned
 * project (its vulnerability with the number of its issue); GET /securityReport answers the GitLab security
 * dashboard JSON of a scanned project.
 */
@Execution(ExecutionMode.CONCURRENT)
class ResultsJobsTest {

    /**
     * Name of the queue that publish writes the results message to.
     */
    private static final String RESULTS_QUEUE = "b4gpublishresults";
    /**
     * Name of the manual job added to the pipeline in the dashboard test; exactly this job is
     * expected to be the one played.
     */
    private static final String DASHBOARD_JOB = "lorlerix-security-publisher";

    private static GitLab gl;

    @BeforeAll
    static void start() throws Exception {
        gl = GitLab.get();
    }

    /** A project pushed and scanned (scan request held by the scanning service); returns {project, sha} and the scan. */
    private static ScanRequest scanned(String project, String sha) throws Exception {
        assertEquals(200, gl.send("Push Hook", gl.push(project, "main", sha, new String[] {"pom.xml"}, new String[0], new String[0])));
        ScanRequest scan = await("scan request for " + sha, () -> gl.deployment.scanning().getScanRequests().stream()
                .filter(r -> r.getBody().toString().contains(sha)).findFirst().orElse(null));
        // Waiting for the running status as well means push handling has reached GitLab before the
        // caller seeds results and publishes.
        await("running commit status on " + sha, () -> gl.gitLab.statuses(project, sha).stream()
                .anyMatch(s -> "running".equals(s.get("status").getAsString())));
        return scan;
    }

    /** The scanning service's side of a finished scan: the project's libraries and alerts, the request FINISHED. */
    private static void finished(ScanRequest scan) {
        // Libraries and alerts are keyed by the scan's project token, so they belong to this
        // scan's project only. The alert's library repeats the keyUuid and keyId of the library
        // listed here.
        gl.deployment.scanning().addLibraries(scan.getProjectToken(), """
                [{"keyUuid": "lib-lodash", "keyId": 1, "filename": "lodash-4.17.4.tgz", "name": "lodash-4.17.4.tgz",
                  "artifactId": "lodash", "version": "4.17.4", "type": "javascript/Node.js", "dependencies": []}]""");
        gl.deployment.scanning().addAlerts(scan.getProjectToken(), """
                [{"type": "SECURITY_VULNERABILITY", "directDependency": true,
                  "library": {"keyUuid": "lib-lodash", "keyId": 1, "filename": "lodash-4.17.4.tgz", "name": "lodash-4.17.4.tgz",
                              "artifactId": "lodash", "version": "4.17.4", "type": "javascript/Node.js"},
                  "vulnerability": {"name": "CVE-2021-23337", "severity": "high", "score": "7.2", "cvss3Severity": "high",
                                    "cvss3Score": "7.2", "description": "Command injection in lodash",
                                    "url": "https://vulndb.example/CVE-2021-23337"}}]""");
        gl.deployment.scanning().setSuggestedFixes(scan.getProjectToken(), true, "[]");
        // The request state is set last, after the libraries, alerts and fixes it stands for are
        // already in place.
        gl.deployment.scanning().setScanRequestState(scan.getRequestToken(), "FINISHED");
    }

    /** The results message the scanning service puts on b4gpublishresults for a finished scan of main. */
    private static void publish(String project, String sha, ScanRequest scan) throws Exception {
        JsonObject body = scan.getBody();
        // The scan request holds no product, so it is looked up in two steps: the project vitals
        // give the product name, and getProductByName turns that name into the product token.
        JsonObject vitals = gl.wsApi("/v1.1", "getProjectVitals", "projectToken", scan.getProjectToken())
                .getAsJsonArray("projectVitals").get(0).getAsJsonObject();
        String productName = vitals.get("productName").getAsString();
        String productToken = gl.wsApi("/v1.3", "getProductByName", "productName", productName).get("productToken").getAsString();
        // The user and org tokens are both the fixture's org token, the org name and owner are the
        // project's group, and the repository is the fixed name app.
        B4GScanInitiatedMsg msg = new B4GScanInitiatedMsg();
        msg.setType(PublishIssuesMsgType.SCAN_INITIATE);
        msg.setRequestToken(scan.getRequestToken());
        msg.setUserOrgToken(gl.org.orgToken());
        msg.setOrgToken(gl.org.orgToken());
        msg.setOrgName(GitLab.group(project));
        msg.setProductToken(productToken);
        msg.setProductName(productName);
        msg.setProjectToken(scan.getProjectToken());
        msg.setProjectName(vitals.get("name").getAsString());
        msg.getExtraProperties().setOwner(GitLab.group(project));
        msg.getExtraProperties().setRepository("app");
        msg.getExtraProperties().setRepositoryId(Long.toString(gl.gitLab.projectId(project)));
        // Matches checkRunId with its quotes either plain or backslash-escaped, so an id inside a
        // JSON string nested in the body is found too. For example, checkRunId\":\"42 yields 42.
        // With no match the check run id stays null.
        java.util.regex.Matcher checkRun = java.util.regex.Pattern.compile("checkRunId\\\\?\":\\\\?\"(\\d+)").matcher(body.toString());
        msg.getExtraProperties().setCheckRunId(checkRun.find() ? checkRun.group(1) : null);
        msg.getExtraProperties().setCommitId(sha);
        msg.getExtraProperties().setScmInstallationId(gl.org.orgToken());
        msg.getExtraProperties().setBranchName("main");
        // Serialized with the deployment's own JsonSerializer bean, so the message has the JSON
        // form the consumer of the queue reads.
        gl.deployment.scanning().putQueueMessage(RESULTS_QUEUE, gl.deployment.bean(JsonSerializer.class).serialize(msg));
    }

    /** The issue the published results gave the lodash vulnerability. */
    private static JsonObject lodashIssue(String project) {
        // Polls the project's issues until one with lodash in its title appears; the filter yields
        // null until then, which keeps await retrying.
        return await("vulnerability issue", () -> gl.gitLab.issues(project).stream()
                .filter(i -> i.get("title").getAsString().contains("lodash")).findFirst().orElse(null));
    }

    @Test
    void finishedScanEndsInIssueFailedCommitStatusAndComment() throws Exception {
        String project = gl.project("sca", "app");
        String sha = gl.scannable(project, "")[1];
        ScanRequest scan = scanned(project, sha);
        finished(scan);

        // publish runs only after finished, so the libraries, alerts and FINISHED state are on the
        // scanning service when the message is consumed.
        publish(project, sha, scan);

        JsonObject issue = lodashIssue(project);
        assertTrue(issue.getAsJsonArray("labels").toString().contains("Mend: dependency security vulnerability"), issue.toString());
        // Polls until a failed status appears; the name check then reads the first status in the
        // list.
        List<JsonObject> statuses = await("failed commit status", () -> {
            List<JsonObject> s = gl.gitLab.statuses(project, sha);
            return s.stream().anyMatch(x -> "failed".equals(x.get("status").getAsString())) ? s : null;
        });
        assertTrue(statuses.get(0).get("name").getAsString().contains("Security Check"), statuses.toString());
        assertTrue(gl.gitLab.notes(project, sha).get(0).get("body").getAsString().contains("CVE-2021-23337"));
    }

    @Test
    void remediateFeedListsTheVulnerabilityWithItsIssue() throws Exception {
        String project = gl.project("feed", "app");
        String sha = gl.scannable(project, "")[1];
        ScanRequest scan = scanned(project, sha);
        finished(scan);
        publish(project, sha, scan);
        // Awaiting the issue first ensures the results were published and the issue exists before
        // the feed is read, so the feed can carry its number.
        JsonObject issue = lodashIssue(project);

        // The project is named by its numeric id and its path, while accountId and installationId
        // are sent empty.
        HttpResponse<String> response = GitLab.httpGet(Deployment.INTAKE_URL + "/remediate?repoId="
                + gl.gitLab.projectId(project) + "&repoName=" + project + "&accountId=&installationId=");

        assertEquals(200, response.statusCode(), response.body());
        JsonObject feed = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("remediation")
                .get(0).getAsJsonObject();
        assertEquals("CVE-2021-23337", feed.get("vulnerabilityIdentifier").getAsString(), response.body());
        // The feed's issueNumber must equal the issue's iid, its number within the project, not
        // its global id.
        assertEquals(issue.get("iid").getAsInt(), feed.get("issueNumber").getAsInt(), response.body());
    }

    @Test
    void finishedScanOfCommitWithSecurityDashboardPipelinePlaysItsJob() throws Exception {
        String project = gl.project("dash", "app");
        String sha = gl.scannable(project, "")[1];
        ScanRequest scan = scanned(project, sha);
        // The pipeline is added after the scan request and before finished, so it exists on the
        // commit when the results are published; it holds jobs named build and the dashboard job.
        long pipeline = gl.gitLab.addPipeline(project, sha, "main", "build", DASHBOARD_JOB);
        finished(scan);

        publish(project, sha, scan);

        // A played manual job turns pending. The first pending job must be the dashboard job, and
        // another job must still be manual, so the pipeline was not played as a whole.
        JsonObject job = await("security dashboard job played", () -> gl.gitLab.jobs(project, pipeline).stream()
                .filter(j -> "pending".equals(j.get("status").getAsString())).findFirst().orElse(null));
        assertEquals(DASHBOARD_JOB, job.get("name").getAsString());
        assertTrue(gl.gitLab.jobs(project, pipeline).stream().anyMatch(j -> "manual".equals(j.get("status").getAsString())));
    }

    @Test
    void securityReportAnswersTheDashboardOfAScannedProject() throws Exception {
        String project = gl.project("report", "app");
        String sha = gl.scannable(project, "")[1];
        ScanRequest scan = scanned(project, sha);
        finished(scan);

        // The security report address is made from the payload URL by replacing /payload; owner,
        // repo name, branch and commit select the scanned commit.
        HttpResponse<String> response = GitLab.httpGet(GitLab.PAYLOAD_URL.replace("/payload", "/securityReport")
                + "?repoName=app&ownerName=" + GitLab.group(project) + "&branchName=main&commitId=" + sha);

        assertEquals(200, response.statusCode(), response.body());
        JsonObject report = JsonParser.parseString(response.body()).getAsJsonObject();
        // The answer must be the version 2.0 report and must name the CVE along with a package
        // entry.
        assertEquals("2.0", report.get("version").getAsString(), response.body());
        assertTrue(response.body().contains("CVE-2021-23337") && response.body().contains("\"package\":"), response.body());
    }
}
