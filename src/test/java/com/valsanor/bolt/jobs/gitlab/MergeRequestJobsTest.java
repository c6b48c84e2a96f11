/*
 * Drives two Merge Request Hook flows through the fixture returned by GitLab.get(). Each test
 * builds its own project, sends one hook and then polls with await until the effect shows on the
 * scanning service or on GitLab. The tests run concurrently. So each one creates a fresh project
 * and matches its results by head sha or by project, never by order, and one test never picks up
 * another's scan request, status or branch.
 */
package com.valsanor.bolt.jobs.gitlab;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Merge Request Hook: an opened merge request of a project with SAST on pull requests gets a SAST scan (scan
 * created on the scanning service) and the SAST commit status on its head commit; the onboarding merge request
 * closed by a user makes the program delete the lorlerix/configure branch.
 */
@Execution(ExecutionMode.CONCURRENT)
class MergeRequestJobsTest {

    /**
     * Settings fragment that begins with a comma and a closing brace. It only forms valid JSON
     * after an opening such as {"scanSettings":{"baseBranches":[] and before a closing }}, where
     * it ends scanSettings and opens scanSettingsSAST with scanning of pull requests on.
     */
    private static final String SAST_SETTINGS = ",\"enableSCA\":true},\"scanSettingsSAST\":{\"enableScan\":true,\"scanPullRequests\":true";

    private static GitLab gl;

    @BeforeAll
    static void start() throws Exception {
        // GitLab.get() is called once for the whole class, and every concurrently running test
        // reads the field it fills.
        gl = GitLab.get();
    }

    @Test
    void openedMergeRequestGetsSastScanAndCommitStatus() throws Exception {
        String project = gl.project("mr", "app");
        gl.gitLab.putFile(project, "main", ".lorlerix", "{\"scanSettings\":{\"baseBranches\":[]" + SAST_SETTINGS + "}}");
        gl.gitLab.createBranch(project, "fix", "main");
        // putFile returns the sha of the commit it makes, and that sha is the merge request head
        // that the hook and both later checks key on.
        String head = gl.gitLab.putFile(project, "fix", "src/App.java", "class App { String q = \"select\"; }");
        JsonObject mr = gl.createMergeRequest(project, "fix", "main", "Fix query");

        // Only the 200 answer to the hook is synchronous; the scan request and the commit status
        // arrive later, hence the awaits.
        assertEquals(200, gl.send("Merge Request Hook", gl.mergeRequestHook(project, mr, "open", head)));

        // Scan requests from all concurrent tests collect in one list. The match therefore needs
        // both this head sha and the sastScan flag to pick out this test's SAST request.
        await("SAST scan request for " + head, () -> gl.deployment.scanning().getScanRequests().stream()
                .anyMatch(r -> r.getBody().toString().contains(head) && r.getBody().toString().contains("\"sastScan\":true")));
        // Returns null until a Code Security status exists, which keeps await polling; the
        // non-null list is then handed back for the running check.
        List<JsonObject> statuses = await("SAST commit status", () -> {
            List<JsonObject> s = gl.gitLab.statuses(project, head);
            return s.stream().anyMatch(x -> x.get("name").getAsString().contains("Code Security")) ? s : null;
        });
        assertTrue(statuses.stream().anyMatch(x -> "running".equals(x.get("status").getAsString())), statuses.toString());
    }

    @Test
    void closedOnboardingMergeRequestDeletesConfigurationBranch() throws Exception {
        String project = gl.project("cmr", "app");
        // The configure branch is cut from main only after scannable has prepared main, so the
        // branch starts from that commit.
        gl.scannable(project, "");
        gl.gitLab.createBranch(project, "lorlerix/configure", "main");
        gl.gitLab.putFile(project, "lorlerix/configure", "README.md", "configure");
        JsonObject mr = gl.createMergeRequest(project, "lorlerix/configure", "main", "Configure Mend for GitLab Server - autoclosed");
        // The merge request is closed on GitLab first, so the hook payload built from closed
        // carries the closed state rather than the opened one.
        JsonObject closed = gl.closeMergeRequest(project, mr);

        // A close event passes no head sha, because this test checks only that the branch is
        // deleted.
        assertEquals(200, gl.send("Merge Request Hook", gl.mergeRequestHook(project, closed, "close", null)));

        await("configuration branch deleted", () -> {
            // branchSha gives null once the branch is gone. Any exception while reading counts as
            // not yet deleted, so await keeps polling instead of failing at once.
            try {
                return gl.gitLab.branchSha(project, "lorlerix/configure") == null;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
