package com.valsanor.bolt.jobs.publishing;

import com.google.gson.JsonObject;
import com.valsanor.bolt.issues.publisher.IssuesPublisherModule;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.scan.results.queue.B4GScanInitiatedMsg;
import com.valsanor.bolt.model.scan.results.queue.PublishIssuesMsgType;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.service.ProjectService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.bolt.start.GithubDeployment.Installation;
import com.valsanor.common.queue.QueueFactory;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.publishing.Publishing.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SCA results (b4gpublishresults, IssuesPublisherModule of the github deployment): the scanning service
 * has finished the scan of a repository's default branch and holds its alerts; the results message
 * it puts on the Azure queue ends in one issue per direct dependency that brings in a vulnerability
 * at or above the repository's minimum severity, one license issue per library violating a license
 * policy, the in-progress vulnerability check run completed as a failure, and a license check run.
 */
class ScaResultsPublishingTest {

    private static final String QUEUE = "b4gpublishresults-test-" + GithubDeployment.RUN_ID;
    private static final String SETTINGS = """
            {
              "scanSettings": {"enableSCA": true, "enableLicenseViolations": true},
              "checkRunSettings": {"vulnerableCheckRunConclusionLevel": "failure"},
              "issueSettings": {"minSeverityLevel": "MEDIUM", "issueType": "DEPENDENCY"}
            }""";

    private static GithubDeployment deployment;

    @BeforeAll
    static void setUp() throws Exception {
        deployment = Publishing.deployment();
        deployment.config().setProperty("bolt4gh.queue.publish.alerts.name", QUEUE);
    }

    @Test
    void finishedScanEndsInDependencyAndLicenseIssuesAndCompletedCheckRuns() throws Exception {
        Installation inst = deployment.register("sca", RegistrationType.EXISTING_WS_ORG, "shop");
        String owner = inst.account();
        String sha = Publishing.settings(deployment, inst, "shop", SETTINGS);
        String checkRunId = Publishing.inProgressCheckRun(deployment, inst, "shop", sha,
                ScmService.VULNERABILITY_CHECK_RUN_NAME_OLD);
        JsonObject repo = deployment.repositoryJson(inst.id(), owner, "shop");

        // the scanning service: the repository's default-branch project, its finished scan and alerts
        String productToken = deployment.scanning().addProduct(inst.orgToken(), "GH_" + owner);
        Project project = deployment.bean(ProjectService.class).createScmProject(new ScmLogContext(), GithubDeployment.WSS_URL,
                inst.userKey(), productToken, inst.orgToken(), string(repo, "id"), "shop", inst.id(), owner,
                Long.toString(inst.accountId()), null, "main", null);
        assertNotNull(project, "project of the repository");
        deployment.scanning().addLibraries(project.getToken(), """
                [{"keyUuid": "lib-lodash", "keyId": 1, "filename": "lodash-4.17.4.tgz", "name": "lodash-4.17.4.tgz",
                  "artifactId": "lodash", "version": "4.17.4", "type": "javascript/Node.js", "dependencies": []},
                 {"keyUuid": "lib-minimist", "keyId": 2, "filename": "minimist-1.2.0.tgz", "name": "minimist-1.2.0.tgz",
                  "artifactId": "minimist", "version": "1.2.0", "type": "javascript/Node.js", "dependencies": []},
                 {"keyUuid": "lib-copyleft", "keyId": 3, "filename": "copyleft-2.0.tgz", "name": "copyleft-2.0.tgz",
                  "artifactId": "copyleft", "version": "2.0", "type": "javascript/Node.js", "dependencies": [],
                  "licenses": [{"name": "GPL-3.0"}]}]""");
        deployment.scanning().addAlerts(project.getToken(), """
                [%s, %s, %s,
                 {"type": "REJECTED_BY_POLICY_RESOURCE", "description": "[License] No copyleft", "directDependency": true,
                  "library": {"keyUuid": "lib-copyleft", "keyId": 3, "filename": "copyleft-2.0.tgz", "name": "copyleft-2.0.tgz",
                              "artifactId": "copyleft", "version": "2.0", "type": "javascript/Node.js",
                              "licenses": [{"name": "GPL-3.0"}]}}]""".formatted(
                vulnerability("CVE-2021-23337", "high", "7.2", "lodash", "4.17.4", 1),
                vulnerability("CVE-2020-28500", "low", "3.1", "lodash", "4.17.4", 1),
                vulnerability("CVE-2021-44906", "low", "2.0", "minimist", "1.2.0", 2)));
        deployment.scanning().setSuggestedFixes(project.getToken(), true, "[]");
        String requestToken = Publishing.scanRequest(deployment, inst, productToken, project.getToken(), "FINISHED");

        B4GScanInitiatedMsg msg = new B4GScanInitiatedMsg();
        msg.setType(PublishIssuesMsgType.SCAN_INITIATE);
        msg.setRequestToken(requestToken);
        msg.setUserOrgToken(inst.orgToken());
        msg.setOrgToken(inst.orgToken());
        msg.setOrgName(owner);
        msg.setProductToken(productToken);
        msg.setProductName("GH_" + owner);
        msg.setProjectToken(project.getToken());
        msg.setProjectName(project.getName());
        msg.getExtraProperties().setOwner(owner);
        msg.getExtraProperties().setRepository("shop");
        msg.getExtraProperties().setRepositoryId(string(repo, "id"));
        msg.getExtraProperties().setCheckRunId(checkRunId);
        msg.getExtraProperties().setCommitId(sha);
        msg.getExtraProperties().setScmInstallationId(inst.id());
        msg.getExtraProperties().setBranchName("main");
        deployment.bean(QueueFactory.class).getQueueProducer(QUEUE).sendMessage(msg);
        Publishing.start(deployment, "IssuesPublisherModule", IssuesPublisherModule.class);

        JsonObject checkRun = Publishing.completedCheckRun(deployment, inst, "shop", sha, ScmService.VULNERABILITY_CHECK_RUN_NAME_OLD);
        assertEquals(checkRunId, string(checkRun, "id"));
        assertEquals("failure", string(checkRun, "conclusion"));
        JsonObject licenseRun = Publishing.completedCheckRun(deployment, inst, "shop", sha, ScmService.LICENSE_CHECK_RUN_NAME_OLD);
        assertEquals("failure", string(licenseRun, "conclusion"));

        List<JsonObject> issues = Publishing.issues(deployment, inst, "shop");
        List<String> titles = issues.stream().map(issue -> string(issue, "title")).sorted().toList();
        assertEquals(2, titles.size(), "issues: " + titles);
        assertTrue(titles.stream().anyMatch(title -> title.startsWith("lodash-4.17.4.tgz: 2 vulnerabilities")), titles.toString());
        assertTrue(titles.stream().anyMatch(title -> title.contains("copyleft-2.0.tgz")), titles.toString());
        assertTrue(issues.stream().allMatch(issue -> "open".equals(string(issue, "state"))));
    }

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
