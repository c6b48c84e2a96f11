package com.valsanor.bolt.jobs.gitlab;

import com.google.gson.JsonObject;
import com.valsanor.standin.ws.ScanningServiceStandIn.ScanRequest;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Push Hook: a commit adding a manifest on the default branch of an onboarded project gets an SCA scan request on the
 * scanning service and a pending commit status with its comment on GitLab.
 */
class PushJobsTest {

    private static GitLab gl;

    @BeforeAll
    static void start() throws Exception {
        gl = GitLab.get();
    }

    @Test
    void pushToDefaultBranchRequestsScanAndSetsCommitStatus() throws Exception {
        String project = gl.project("push", "app");
        String[] shas = gl.scannable(project, "");
        String sha = shas[1];

        assertEquals(200, gl.send("Push Hook", gl.push(project, "main", shas[0], sha, new String[] {"pom.xml"}, new String[0], new String[0])));

        ScanRequest scan = await("scan request for " + sha, () -> gl.deployment.scanning().getScanRequests().stream()
                .filter(r -> r.getBody().toString().contains(sha)).findFirst().orElse(null));
        assertEquals(gl.org.orgToken(), scan.getOrgToken());
        List<JsonObject> statuses = await("commit status", () -> {
            List<JsonObject> s = gl.gitLab.statuses(project, sha);
            return s.stream().anyMatch(x -> "running".equals(x.get("status").getAsString())) ? s : null;
        });
        assertTrue(statuses.toString().contains("Security Check"), statuses.toString());
    }
}
