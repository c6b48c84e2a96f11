package com.valsanor.bolt.jobs.gitlab;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;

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
 * the issue "scan in progress"; its suppression boxes suppress the finding or request its suppression on the
 * scanning service; its remediation boxes put the remediation's diff into the issue (preview), open a merge request
 * with the remediated file (apply) or send feedback on the remediation. Each box is replaced by its outcome.
 */
@Execution(ExecutionMode.CONCURRENT)
class IssueJobsTest {

    private static final String UNCHECKED = "<!-- REMEDIATE-OPEN-PR-START -->\n- [ ] Check this box to open an automated fix MR\n<!-- REMEDIATE-OPEN-PR-END -->";
    private static final String CHECKED = "<!-- REMEDIATE-OPEN-PR-START -->\n- [x] Check this box to open an automated fix MR\n<!-- REMEDIATE-OPEN-PR-END -->";

    private static final String SAST_LABEL = "Mend: code security findings";
    private static final String ORIGINAL = "class Db {\n    void query(String q) {\n        call(q);\n    }\n}\n";
    private static final String REMEDIATED = ORIGINAL.replace("call(q)", "call(escape(q))");

    private static GitLab gl;

    /** A finding of a SAST scan of the project (SQL Injection in src/Db.java), as the issue's data names it. */
    private record Finding(String scanId, String findingId, String appId) {
        String json() {
            return "{\"findingId\":\"" + findingId + "\",\"scanId\":\"" + scanId + "\",\"projectId\":\"" + appId + "\"}";
        }
    }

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

    /** A project with settings and src/Db.java, and a SAST finding in that file (its data flow starts there). */
    private static Finding finding(String project) throws Exception {
        gl.scannable(project, "");
        gl.gitLab.putFile(project, "main", "src/Db.java", ORIGINAL);
        Finding f = new Finding(UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString());
        gl.deployment.scanning().addSastScan("""
                {"id": "%s", "name": "app", "status": "Finished", "parentAppId": "%s", "createdTime": "2026-01-05T10:00:00Z",
                 "scm": {"branch": {"type": "BASE"}}}""".formatted(f.scanId(), f.appId()));
        gl.deployment.scanning().addSastFindings(f.scanId(), """
                [{"id": "%s", "globalId": "g-%s", "snapshotId": "s-%s", "projectId": "%s", "appId": "%s", "severity": "High",
                  "hasRemediation": true, "suppressed": false,
                  "type": {"id": "SQL-Injection", "name": "SQL Injection", "language": "Java", "cwe": {"id": "CWE-89"}},
                  "sharedStep": {"line": 3, "file": "src/Db.java", "snippet": "call(q);"},
                  "dataFlows": [{"id": "flow-1", "createdTime": "2026-01-05T10:00:00Z",
                                 "inputFlow": [{"line": 2, "file": "src/Db.java", "snippet": "void query(String q) {"}]}]}]"""
                .formatted(f.findingId(), f.findingId(), f.findingId(), f.appId(), f.appId()));
        return f;
    }

    /** Creates a code-security issue holding the block (%s: the box) unchecked, checks the box and sends the Issue Hook. */
    private static void check(String project, String block) throws Exception {
        String unchecked = "## Code security finding\n" + block.formatted(" ");
        JsonObject issue = gl.createIssue(project, "Code Security Report: 1 high severity finding", unchecked, SAST_LABEL);
        JsonObject edited = gl.updateIssue(project, issue, "## Code security finding\n" + block.formatted("x"));

        assertEquals(200, gl.send("Issue Hook", gl.issueHook(project, edited, unchecked)));
    }

    /** The issue's description once the program has put the text into it. */
    private static String rewritten(String project, String text) {
        return await("issue rewritten with " + text, () -> gl.gitLab.issues(project).stream()
                .map(i -> i.get("description").getAsString()).filter(d -> d.contains(text)).findFirst().orElse(null));
    }

    @Test
    void checkedSuppressionBoxSuppressesTheFinding() throws Exception {
        String project = gl.project("suppress", "app");
        Finding f = finding(project);

        check(project, "<!-- SAST-SUPPRESSION-START -->\n- [%s] ... as False Alarm\n<!-- <SAST-FINDING-DATA>" + f.json()
                + "</SAST-FINDING-DATA> -->\n<!-- SAST-SUPPRESSION-END -->");

        String body = rewritten(project, "Finding was suppressed");
        assertTrue(!body.contains("SAST-SUPPRESSION-START"), body);
        JsonObject finding = gl.deployment.scanning().getSastFinding(f.scanId(), f.findingId());
        assertTrue(finding.get("suppressed").getAsBoolean(), finding.toString());
        assertTrue(finding.get("suppressionRequestComment").getAsString().startsWith("Suppressed as false positive"), finding.toString());
    }

    @Test
    void checkedSuppressionRequestBoxRequestsTheSuppressionOnce() throws Exception {
        String project = gl.project("reqsuppress", "app");
        Finding f = finding(project);
        String block = "<!-- SAST-REQUEST-SUPPRESSION-START -->\n- [%s] ... as Acceptable Risk\n<!-- <SAST-FINDING-DATA>" + f.json()
                + "</SAST-FINDING-DATA> -->\n<!-- SAST-REQUEST-SUPPRESSION-END -->";

        check(project, block);
        rewritten(project, "Finding suppression was requested");
        // a second request of the same finding finds the first one pending
        check(project, block);
        rewritten(project, "Finding suppression request already exists in status PENDING");
    }

    @Test
    void checkedRemediationPreviewBoxPutsTheDiffAndTheNextBoxesIntoTheIssue() throws Exception {
        String project = gl.project("preview", "app");
        Finding f = finding(project);
        String remediationId = gl.deployment.scanning().addSastRemediation(f.findingId(), "Escape the query", Map.of("src/Db.java", REMEDIATED));

        check(project, "<!-- SAST-REMEDIATION-PREVIEW-START -->\n- [%s] Preview the remediation\n<!-- <SAST-FINDING-DATA>" + f.json()
                + "</SAST-FINDING-DATA> -->\n<!-- SAST-REMEDIATION-PREVIEW-END -->");

        String body = rewritten(project, "```diff");
        assertTrue(body.contains("-        call(q);") && body.contains("+        call(escape(q));"), body);
        assertTrue(body.contains("- [ ] Create merge request into main") && body.contains("- [ ] :thumbsup: Like"), body);
        assertTrue(body.contains("\"id\":\"" + remediationId + "\""), body);
    }

    @Test
    void checkedRemediationApplyBoxOpensMergeRequestWithTheRemediatedFile() throws Exception {
        String project = gl.project("apply", "app");
        Finding f = finding(project);
        String remediationId = gl.deployment.scanning().addSastRemediation(f.findingId(), "Escape the query", Map.of("src/Db.java", REMEDIATED));

        check(project, "<!-- SAST-REMEDIATION-OPEN-PR-START -->\n- [%s] Create merge request into main\n\n<!-- <SAST-REMEDIATION>{\"id\":\""
                + remediationId + "\",\"findingId\":\"" + f.findingId() + "\",\"scanId\":\"" + f.scanId()
                + "\"}</SAST-REMEDIATION> --><!-- SAST-REMEDIATION-OPEN-PR-END -->");

        rewritten(project, "Merge request created");
        List<JsonObject> mrs = gl.gitLab.mergeRequests(project);
        assertEquals(1, mrs.size(), mrs.toString());
        String source = mrs.get(0).get("source_branch").getAsString();
        assertTrue(source.startsWith("mend/sast-remediation-") && "main".equals(mrs.get(0).get("target_branch").getAsString()), mrs.toString());
        assertEquals(REMEDIATED, gl.gitLab.readFile(project, source, "src/Db.java"));
    }

    @Test
    void checkedRemediationFeedbackBoxSendsTheFeedback() throws Exception {
        String project = gl.project("feedback", "app");
        Finding f = finding(project);
        String remediationId = gl.deployment.scanning().addSastRemediation(f.findingId(), "Escape the query", Map.of("src/Db.java", REMEDIATED));

        check(project, ("<!-- SAST-REMEDIATION-FEEDBACK-START -->\n**Remediation feedback:**\n\n- [%s] :thumbsup: Like\n- [ ] :thumbsdown: Dislike\n"
                + "\n<!-- <SAST-REMEDIATION>{\"id\":\"" + remediationId + "\",\"findingId\":\"" + f.findingId() + "\",\"scanId\":\""
                + f.scanId() + "\"}</SAST-REMEDIATION> --><!-- SAST-REMEDIATION-FEEDBACK-END -->"));

        rewritten(project, "Feedback was provided");
        JsonObject feedback = gl.deployment.scanning().getSastRemediation(f.findingId()).getAsJsonObject("feedback");
        assertTrue(feedback.get("positive").getAsBoolean(), feedback.toString());
    }
}
