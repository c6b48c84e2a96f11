/*
 * Checks the SCA issues publisher end to end for two repositories of one installation that differ
 * only in issue type. For each repository the test writes settings and opens an in-progress
 * vulnerability check run. finishedScan() then stores a project, its libraries and alerts, and a
 * FINISHED scan request in the scanning service, and returns the message that service would queue.
 * Both messages are sent through the program's own QueueFactory producer before
 * IssuesPublisherModule starts. The test then reads back the completed check runs and the issues,
 * telling issue kinds apart by their labels.
 */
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
 * it puts on the Azure queue ends in issues for the vulnerabilities at or above the repository's
 * minimum severity - one per direct dependency that brings them in, or one per vulnerability, as the
 * repository's issue type says - one license issue per library violating a license policy, the
 * in-progress vulnerability check run completed as a failure, and a license check run.
 */
class ScaResultsPublishingTest {

    /**
     * Built once in setUp and shared; this test registers its own installation name.
     */
    private static GithubDeployment deployment;

    @BeforeAll
    static void setUp() throws Exception {
        deployment = Publishing.deployment();
    }

    @Test
    void finishedScanEndsInVulnerabilityAndLicenseIssuesAndCompletedCheckRuns() throws Exception {
        Installation inst = deployment.register("sca", RegistrationType.EXISTING_WS_ORG, "shop", "cart");
        // shop groups vulnerabilities by direct dependency and cart makes one issue per
        // vulnerability; both use minimum severity MEDIUM.
        String shopSha = Publishing.settings(deployment, inst, "shop", settings("DEPENDENCY"));
        String cartSha = Publishing.settings(deployment, inst, "cart", settings("VULNERABILITY"));
        // The ids are checked again below, so the existing runs must be completed rather than new
        // ones created.
        String shopRun = Publishing.inProgressCheckRun(deployment, inst, "shop", shopSha, ScmService.VULNERABILITY_CHECK_RUN_NAME_OLD);
        String cartRun = Publishing.inProgressCheckRun(deployment, inst, "cart", cartSha, ScmService.VULNERABILITY_CHECK_RUN_NAME_OLD);
        // One product for the installation, named GH_ plus the account, shared by both projects
        // and named again in the messages.
        String productToken = deployment.scanning().addProduct(inst.orgToken(), "GH_" + inst.account());

        B4GScanInitiatedMsg shop = finishedScan(inst, productToken, "shop", shopSha, shopRun);
        B4GScanInitiatedMsg cart = finishedScan(inst, productToken, "cart", cartSha, cartRun);
        // Sent before the module starts, so both messages are waiting when it begins reading.
        deployment.bean(QueueFactory.class).getQueueProducer(GithubDeployment.PUBLISH_RESULTS_QUEUE).sendMessage(shop);
        deployment.bean(QueueFactory.class).getQueueProducer(GithubDeployment.PUBLISH_RESULTS_QUEUE).sendMessage(cart);
        Publishing.start(deployment, "IssuesPublisherModule", IssuesPublisherModule.class);

        ScmService scm = deployment.bean(ScmService.class);
        JsonObject checkRun = Publishing.completedCheckRun(deployment, inst, "shop", shopSha, ScmService.VULNERABILITY_CHECK_RUN_NAME_OLD);
        // Same id as the in-progress run opened above.
        assertEquals(shopRun, string(checkRun, "id"));
        assertEquals("failure", string(checkRun, "conclusion"));
        // A license check run is expected too, failing because of the library rejected by the
        // license policy.
        JsonObject licenseRun = Publishing.completedCheckRun(deployment, inst, "shop", shopSha, ScmService.LICENSE_CHECK_RUN_NAME_OLD);
        assertEquals("failure", string(licenseRun, "conclusion"));
        List<JsonObject> shopIssues = Publishing.issues(deployment, inst, "shop");
        // per direct dependency with a vulnerability at or above MEDIUM, and the license violation
        assertEquals(3, shopIssues.size(), shopIssues.toString());
        // A dependency issue counts all of that library's vulnerabilities, the low one included:
        // lodash has one high and one low, minimist one medium and one low, so both titles say 2.
        JsonObject lodash = issueStartingWith(shopIssues, "lodash-4.17.4.tgz: 2 vulnerabilities");
        JsonObject minimist = issueStartingWith(shopIssues, "minimist-1.2.0.tgz: 2 vulnerabilities");
        // The license issue is matched by the library's file name in its title.
        JsonObject license = shopIssues.stream().filter(issue -> string(issue, "title").contains("copyleft-2.0.tgz"))
                .findFirst().orElseThrow(() -> new AssertionError(shopIssues.toString()));
        assertTrue(Publishing.labels(lodash).contains(scm.getNewSecurityVulnerabilityLabelName())
                && Publishing.labels(minimist).contains(scm.getNewSecurityVulnerabilityLabelName()), shopIssues.toString());
        // The license issue carries the license-violation label rather than the vulnerability one.
        assertTrue(Publishing.labels(license).contains(scm.getNewLicenseViolationLabelName()), license.toString());

        // cart's run must also be the one opened earlier, completed as a failure.
        JsonObject cartCheckRun = Publishing.completedCheckRun(deployment, inst, "cart", cartSha, ScmService.VULNERABILITY_CHECK_RUN_NAME_OLD);
        assertEquals(cartRun, string(cartCheckRun, "id"));
        assertEquals("failure", string(cartCheckRun, "conclusion"));
        // cart also has the license issue, so only issues with the vulnerability label are
        // counted.
        List<JsonObject> cartIssues = Publishing.issues(deployment, inst, "cart").stream()
                .filter(issue -> Publishing.labels(issue).contains(scm.getNewSecurityVulnerabilityLabelName())).toList();
        // one issue per vulnerability at or above MEDIUM: the two low ones get none
        assertEquals(2, cartIssues.size(), cartIssues.toString());
        // Titles show the id, the severity capitalised and the library file, while the alerts
        // carry lower-case severities.
        issueStartingWith(cartIssues, "CVE-2021-23337 (High) detected in lodash-4.17.4.tgz");
        issueStartingWith(cartIssues, "CVE-2020-7598 (Medium) detected in minimist-1.2.0.tgz");
    }

    /**
     * SCA and license violations are on, the vulnerability check run fails, and issues start at
     * MEDIUM; issueType is DEPENDENCY or VULNERABILITY.
     */
    private static String settings(String issueType) {
        return """
                {
                  "scanSettings": {"enableSCA": true, "enableLicenseViolations": true},
                  "checkRunSettings": {"vulnerableCheckRunConclusionLevel": "failure"},
                  "issueSettings": {"minSeverityLevel": "MEDIUM", "issueType": "%s"}
                }""".formatted(issueType);
    }

    /**
     * Returns the first issue whose title starts with the text, or fails the test and shows the
     * whole list.
     */
    private static JsonObject issueStartingWith(List<JsonObject> issues, String title) {
        return issues.stream().filter(issue -> string(issue, "title").startsWith(title)).findFirst()
                .orElseThrow(() -> new AssertionError("no issue '" + title + "...' in " + issues));
    }

    /**
     * The scanning service's side of a finished scan of the repository's default branch: the project
     * (with the repository attributes the program gives it), its libraries and alerts, and the scan
     * request in state FINISHED; returns the results message it puts on the queue.
     */
    private static B4GScanInitiatedMsg finishedScan(Installation inst, String productToken, String repo, String sha,
                                                    String checkRunId) throws Exception {
        String owner = inst.account();
        // The repository as GitHub reports it; its id goes into both the project and the message's
        // repositoryId.
        JsonObject repository = deployment.repositoryJson(inst.id(), owner, repo);
        // The project is created through the program's ProjectService with main as its branch, not
        // written directly into the scanning service.
        Project project = deployment.bean(ProjectService.class).createScmProject(new ScmLogContext(), GithubDeployment.WSS_URL,
                inst.userKey(), productToken, inst.orgToken(), string(repository, "id"), repo, inst.id(), owner,
                Long.toString(inst.accountId()), null, "main", null);
        // A null project would leave nothing to attach libraries and alerts to.
        assertNotNull(project, "project of " + repo);
        // Three libraries with keyId 1 to 3, which the alerts point back to by keyUuid and keyId;
        // only the third has a license.
        deployment.scanning().addLibraries(project.getToken(), """
                [{"keyUuid": "lib-lodash", "keyId": 1, "filename": "lodash-4.17.4.tgz", "name": "lodash-4.17.4.tgz",
                  "artifactId": "lodash", "version": "4.17.4", "type": "javascript/Node.js", "dependencies": []},
                 {"keyUuid": "lib-minimist", "keyId": 2, "filename": "minimist-1.2.0.tgz", "name": "minimist-1.2.0.tgz",
                  "artifactId": "minimist", "version": "1.2.0", "type": "javascript/Node.js", "dependencies": []},
                 {"keyUuid": "lib-copyleft", "keyId": 3, "filename": "copyleft-2.0.tgz", "name": "copyleft-2.0.tgz",
                  "artifactId": "copyleft", "version": "2.0", "type": "javascript/Node.js", "dependencies": [],
                  "licenses": [{"name": "GPL-3.0"}]}]""");
        // Two vulnerability alerts for each of the first two libraries, plus one policy rejection
        // of the third library, which is the license violation.
        deployment.scanning().addAlerts(project.getToken(), """
                [%s, %s, %s, %s,
                 {"type": "REJECTED_BY_POLICY_RESOURCE", "description": "[License] No copyleft", "directDependency": true,
                  "library": {"keyUuid": "lib-copyleft", "keyId": 3, "filename": "copyleft-2.0.tgz", "name": "copyleft-2.0.tgz",
                              "artifactId": "copyleft", "version": "2.0", "type": "javascript/Node.js",
                              "licenses": [{"name": "GPL-3.0"}]}}]""".formatted(
                vulnerability("CVE-2021-23337", "high", "7.2", "lodash", "4.17.4", 1),
                vulnerability("CVE-2020-28500", "low", "3.1", "lodash", "4.17.4", 1),
                vulnerability("CVE-2021-44906", "low", "2.0", "minimist", "1.2.0", 2),
                vulnerability("CVE-2020-7598", "medium", "5.6", "minimist", "1.2.0", 2)));
        deployment.scanning().setSuggestedFixes(project.getToken(), true, "[]");
        // The scan request is recorded in state FINISHED; its token is what the message carries.
        String requestToken = Publishing.scanRequest(deployment, inst, productToken, project.getToken(), "FINISHED");

        // A SCAN_INITIATE message with the organisation, product and project tokens and names. Its
        // extraProperties say which repository, commit and branch it is, and which check run to
        // complete.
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
        msg.getExtraProperties().setRepository(repo);
        msg.getExtraProperties().setRepositoryId(string(repository, "id"));
        // The in-progress run's id, so the publisher completes that run.
        msg.getExtraProperties().setCheckRunId(checkRunId);
        msg.getExtraProperties().setCommitId(sha);
        msg.getExtraProperties().setScmInstallationId(inst.id());
        msg.getExtraProperties().setBranchName("main");
        return msg;
    }

    /**
     * Builds one direct-dependency vulnerability alert. The file name is artifact-version.tgz, so
     * lodash and 4.17.4 give lodash-4.17.4.tgz; severity and score fill both the plain and the
     * cvss3 fields.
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
