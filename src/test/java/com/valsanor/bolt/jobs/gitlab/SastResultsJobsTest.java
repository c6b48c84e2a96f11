/*
 * Seeds a finished SAST scan of the default branch and one High finding on the scanning service.
 * It then puts a results message naming that scan on the SAST results queue and awaits the effects
 * on GitLab: an issue for the finding and a failed Code Security status on the commit. The commit
 * sha, scan id and app id tie the three pieces together, so they must agree across the scan, the
 * finding and the message.
 */
package com.valsanor.bolt.jobs.gitlab;

import com.google.gson.JsonObject;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SAST results on GitLab: the results of a finished SAST scan of the default branch (sastpublishresults,
 * SastResultsPublisherModule) end in an issue per finding with the code-security label and a failed SAST commit
 * status.
 */
@Execution(ExecutionMode.CONCURRENT)
class SastResultsJobsTest {

    /**
     * The issue and status thresholds both sit at high, the level of the one seeded finding, which
     * is why that finding is expected to yield both an issue and a failed status.
     */
    private static final String SETTINGS = """
            {"scanSettings": {"enableSAST": true}, "scanSettingsSAST": {"enableScan": true},
             "checkRunSettingsSAST": {"checkRunConclusionLevel": "failure", "severityThreshold": "high"},
             "issueSettingsSAST": {"minSeverityLevel": "high", "issueType": "finding"}}""";

    private static GitLab gl;

    @BeforeAll
    static void start() throws Exception {
        gl = GitLab.get();
    }

    @Test
    void findingsOfTheDefaultBranchBecomeIssuesAndFailTheSastStatus() throws Exception {
        String project = gl.project("sastres", "app");
        // The sha of the commit that writes .lorlerix is the commit that the scan's scm part and
        // the message both refer to.
        String sha = gl.gitLab.putFile(project, "main", ".lorlerix", SETTINGS);
        String scanId = UUID.randomUUID().toString();
        // appId is derived from the project path, so it differs between concurrent tests. The same
        // value is the scan's parentAppId and the finding's projectId and appId.
        String appId = "app-" + project;
        String findingId = UUID.randomUUID().toString();
        // The scan's scm part names the BASE branch type and this sha, and its stats count one
        // High finding to match the single finding seeded next.
        gl.deployment.scanning().addSastScan("""
                {"id": "%s", "name": "app", "status": "Finished", "message": "done", "parentAppId": "%s",
                 "createdTime": "%s", "languages": ["Java"], "stats": {"findingsCount": 1, "highSeverityFindingsCount": 1, "testedFiles": 3},
                 "scm": {"branch": {"type": "BASE"}, "commit": "%s"}}""".formatted(scanId, appId, java.time.Instant.now(), sha));
        gl.deployment.scanning().addSastFindings(scanId, """
                [{"id": "%s", "globalId": "g-%s", "snapshotId": "%s", "severity": "High", "rating": 8.0, "createdTime": "%s",
                  "hasRemediation": false, "suppressed": false, "projectId": "%s", "appId": "%s",
                  "type": {"id": "SQL-Injection", "sarif": "SQLInjection", "name": "SQL Injection", "language": "Java",
                           "engineId": "java", "severity": "High", "cwe": {"id": "CWE-89", "url": "https://cwe.example/89"}},
                  "sharedStep": {"line": 7, "startLine": 7, "endLine": 7, "file": "src/Db.java", "snippet": "call();"},
                  "dataFlows": []}]""".formatted(findingId, findingId, UUID.randomUUID(), java.time.Instant.now(), appId, appId));
        // The message names the scan by id and results address, and the commit by owner,
        // repository and sha; branchName and baseBranch are both main, matching the scan's base
        // branch.
        JsonObject msg = new JsonObject();
        msg.addProperty("sastResultsUrl", "https://results.example/" + scanId);
        msg.addProperty("sastScanId", scanId);
        msg.addProperty("ownerName", GitLab.group(project));
        msg.addProperty("repoName", "app");
        msg.addProperty("commitId", sha);
        msg.addProperty("branchName", "main");
        msg.addProperty("baseBranch", "main");
        msg.addProperty("scmInstallationId", gl.org.orgToken());
        msg.addProperty("orgToken", gl.org.orgToken());
        msg.add("extraProperties", new JsonObject());

        gl.deployment.scanning().putQueueMessage("sastpublishresults", msg.toString());

        JsonObject issue = await("SAST finding issue", () -> gl.gitLab.issues(project).stream()
                .filter(i -> i.get("title").getAsString().contains("SQL Injection")).findFirst().orElse(null));
        assertTrue(issue.getAsJsonArray("labels").toString().contains("Mend: code security findings"), issue.toString());
        // A status ends the wait only when it is both named Code Security and failed, so a running
        // status or a status of another name keeps await polling.
        await("failed SAST commit status", () -> gl.gitLab.statuses(project, sha).stream()
                .anyMatch(s -> s.get("name").getAsString().contains("Code Security") && "failed".equals(s.get("status").getAsString())));
    }
}
