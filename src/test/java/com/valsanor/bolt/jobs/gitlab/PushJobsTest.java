/*
 * Covers the Push Hook in three cases. An onboarded project gets an SCA scan request, a running
 * Security Check status and a commit comment. A project holding only a manifest gets the
 * onboarding merge request. Hooks carrying a wrong or absent token are refused with 401. Each test
 * builds the push payload, sends it and then polls with await, because everything after the 200
 * answer happens asynchronously.
 */
package com.valsanor.bolt.jobs.gitlab;

import com.google.gson.JsonObject;
import com.valsanor.standin.ws.ScanningServiceStandIn.ScanRequest;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Push Hook: a commit adding a manifest on the default branch of an onboarded project gets an SCA scan request on the
 * scanning service and a running commit status with its comment on GitLab; a push to a project without settings
 * file gets the onboarding merge request (branch lorlerix/configure with .lorlerix); a hook without the webhook
 * secret in X-Gitlab-Token is refused.
 */
@Execution(ExecutionMode.CONCURRENT)
class PushJobsTest {

    private static GitLab gl;

    @BeforeAll
    static void start() throws Exception {
        gl = GitLab.get();
    }

    @Test
    void pushToDefaultBranchRequestsScanAndSetsCommitStatus() throws Exception {
        String project = gl.project("push", "app");
        // Element 1 of the array scannable returns is the commit sha that the push reports.
        String sha = gl.scannable(project, "")[1];

        assertEquals(200, gl.send("Push Hook", gl.push(project, "main", sha, new String[] {"pom.xml"}, new String[0], new String[0])));

        // Filtering by sha picks this test's request out of the list shared by all concurrent
        // tests. The first match is taken, and its org token must equal the fixture's org token.
        ScanRequest scan = await("scan request for " + sha, () -> gl.deployment.scanning().getScanRequests().stream()
                .filter(r -> r.getBody().toString().contains(sha)).findFirst().orElse(null));
        assertEquals(gl.org.orgToken(), scan.getOrgToken());
        // The poll waits for any running status, but the name check that follows reads the first
        // status in the list, not necessarily the running one found here.
        List<JsonObject> statuses = await("running commit status", () -> {
            List<JsonObject> s = gl.gitLab.statuses(project, sha);
            return s.stream().anyMatch(x -> "running".equals(x.get("status").getAsString())) ? s : null;
        });
        assertTrue(statuses.get(0).get("name").getAsString().contains("Security Check"), statuses.toString());
        assertTrue(gl.gitLab.notes(project, sha).get(0).get("body").getAsString().contains("<MEND-VULNERABILITY>"));
    }

    @Test
    void pushToProjectWithoutSettingsFileOpensOnboardingMergeRequest() throws Exception {
        String project = gl.project("onboard", "app");
        // No scannable call is made here: main gets only a pom.xml, so the project has no
        // .lorlerix when the push arrives.
        String sha = gl.gitLab.putFile(project, "main", "pom.xml", "<project><artifactId>onboard</artifactId></project>");

        assertEquals(200, gl.send("Push Hook", gl.push(project, "main", sha, new String[] {"pom.xml"}, new String[0], new String[0])));

        // The project is new, so the first merge request found on it is the one the hook opened.
        JsonObject mr = await("onboarding merge request", () -> gl.gitLab.mergeRequests(project).stream().findFirst().orElse(null));
        assertEquals("lorlerix/configure", mr.get("source_branch").getAsString());
        assertEquals("main", mr.get("target_branch").getAsString());
        // The onboarding branch must hold a .lorlerix whose content includes scanSettings.
        assertTrue(gl.gitLab.readFile(project, "lorlerix/configure", ".lorlerix").contains("scanSettings"));
    }

    @Test
    void pushWithAWrongTokenIsRefused() throws Exception {
        String project = gl.project("token", "app");
        String sha = gl.scannable(project, "")[1];
        // The payload is built once as a string and sent twice, so the two refused calls differ
        // only in the token.
        String body = gl.push(project, "main", sha, new String[] {"pom.xml"}, new String[0], new String[0]).toString();

        // The static GitLab.send takes the token as an argument; a wrong value and null must both
        // get 401.
        assertEquals(401, GitLab.send("Push Hook", body, "not-the-secret"));
        assertEquals(401, GitLab.send("Push Hook", body, null));

        // a later hook of another project is handled, the refused one left nothing
        String later = gl.project("token", "app");
        String laterSha = gl.scannable(later, "")[1];
        assertEquals(200, gl.send("Push Hook", gl.push(later, "main", laterSha, new String[] {"pom.xml"}, new String[0], new String[0])));
        await("scan request for " + laterSha, () -> gl.deployment.scanning().getScanRequests().stream()
                .anyMatch(r -> r.getBody().toString().contains(laterSha)));
        assertTrue(gl.gitLab.statuses(project, sha).isEmpty());
    }
}
