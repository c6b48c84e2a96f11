package com.valsanor.bolt.jobs.gitlab;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Issue Hook: checking the remediation box of a dependency-vulnerability issue makes the program rewrite the
 * issue on GitLab (the box becomes the automatic-remediation note, the remediation data asks for the merge
 * request); checking the scan box of a code-security issue requests a SAST scan of the default branch and marks
 * the issue "scan in progress".
 */
@Execution(ExecutionMode.CONCURRENT)
class IssueJobsTest {

    private static final String UNCHECKED = "<!-- REMEDIATE-OPEN-PR-START -->\n- [ ] Check this box to open an automated fix MR\n<!-- REMEDIATE-OPEN-PR-END -->";
    private static final String CHECKED = "<!-- REMEDIATE-OPEN-PR-START -->\n- [x] Check this box to open an automated fix MR\n<!-- REMEDIATE-OPEN-PR-END -->";

    private static GitLab gl;

    @BeforeAll
    static void start() throws Exception {
        gl = GitLab.get();
    }

    @Test
    void checkedRemediationBoxEnablesAutomaticRemediation() throws Exception {
        String project = gl.project("issue", "app");
        gl.scannable(project, "");
        String data = "\n<!-- <REMEDIATE>{\"isOpenPROnVulnerability\":false,\"vulnerabilityIdentifier\":\"CVE-2024-0001\"}</REMEDIATE> -->";
        String before = "## Vulnerable library\n" + UNCHECKED + data;
        JsonObject issue = gl.createIssue(project, "CVE-2024-0001 (High) detected in lib-1.0.jar", before,
                "Mend: dependency security vulnerability");
        JsonObject edited = gl.updateIssue(project, issue, "## Vulnerable library\n" + CHECKED + data);

        assertEquals(200, gl.send("Issue Hook", gl.issueHook(project, edited, before)));

        String body = await("issue rewritten", () -> gl.gitLab.issues(project).stream()
                .map(i -> i.get("description").getAsString())
                .filter(b -> b.contains("Automatic Remediation will be attempted")).findFirst().orElse(null));
        assertTrue(body.contains("\"isOpenPROnVulnerability\":true"), body);
    }

    @Test
    void checkedScanBoxOfCodeSecurityIssueTriggersSastScan() throws Exception {
        String project = gl.project("sastissue", "app");
        String head = gl.gitLab.putFile(project, "main", ".lorlerix",
                "{\"scanSettings\":{\"enableSAST\":true},\"scanSettingsSAST\":{\"enableScan\":true}}");
        String unchecked = "## Code security report\n<!-- SAST-MANUAL-SCAN-START -->\n- [ ] Check this box to manually trigger a scan \n<!-- SAST-MANUAL-SCAN-END -->";
        JsonObject issue = gl.createIssue(project, "Code Security Report: 1 high severity finding", unchecked, "Mend: code security findings");
        JsonObject edited = gl.updateIssue(project, issue, unchecked.replace("- [ ]", "- [x]"));

        assertEquals(200, gl.send("Issue Hook", gl.issueHook(project, edited, unchecked)));

        await("SAST scan request for " + head, () -> gl.deployment.scanning().getScanRequests().stream()
                .anyMatch(r -> r.getBody().toString().contains(head) && r.getBody().toString().contains("\"sastScan\":true")));
        await("issue rewritten", () -> gl.gitLab.issues(project).get(0).get("description").getAsString().contains("Scan in progress"));
    }
}
