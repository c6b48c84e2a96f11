/*
 * Registers an installation with a scannable repository, builds one push payload and posts it
 * twice to the running intake: once signed with a wrong secret and once with no signature. Both
 * times it expects 401. It then commits package.json on main and sends a correctly signed push
 * from shas[1] to that commit as a marker. Once a scan request naming the later commit shows up,
 * it checks that no scan request names shas[1], the head of the refused push.
 */
package com.valsanor.bolt.jobs.github;

import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.bolt.start.GithubDeployment.Installation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The running intake on 4567 refuses a webhook whose X-Hub-Signature is wrong or missing (401), and
 * nothing of it reaches the jobs: the push it carried is never scanned, while a signed push is.
 */
@Execution(ExecutionMode.CONCURRENT)
class IntakeJobsTest {

    /**
     * Set once before the test; the registration prefix sig keeps this test's installation apart
     * from other classes sharing the deployment.
     */
    private static GithubDeployment deployment;

    @BeforeAll
    static void start() throws Exception {
        deployment = GithubDeployment.get();
        deployment.startIntake();
    }

    @Test
    void wrongOrMissingSignatureIsRefused() throws Exception {
        Installation inst = deployment.register("sig", RegistrationType.UNKNOWN_WS_ORG, "api");
        // shas[0] and shas[1] serve as the push's before and after commits.
        String[] shas = Hooks.scannableRepo(deployment, inst, "api", "");
        // Serialised to a string once, so the signature and the posted body are computed from the
        // same text.
        String body = Hooks.push(inst, Hooks.repository(deployment, inst, "api"), Hooks.user("dev", 5), "main", shas[0], shas[1],
                new String[] {"pom.xml"}, new String[0]).toString();

        // Signed with a secret other than the intake's, so the signature cannot match the body.
        assertEquals(401, GithubDeployment.sendWebhook("push", body, GithubDeployment.signature("not-the-secret", body)));
        // No signature at all; this must be refused as well.
        assertEquals(401, GithubDeployment.sendWebhook("push", body, null));
        // a correctly signed push of a later commit is scanned; the handler takes the queue in order, so
        // by then a refused push would have been scanned too, had it been queued
        String later = deployment.gitHub().putFile(inst.account(), "api", "main", "package.json", "{\"name\":\"api\"}");
        assertEquals(200, deployment.sendWebhook("push", Hooks.push(inst, Hooks.repository(deployment, inst, "api"),
                Hooks.user("dev", 5), "main", shas[1], later, new String[] {"package.json"}, new String[0])));
        GithubDeployment.await("scan of the signed push", () -> deployment.scanning().getScanRequests().stream()
                .anyMatch(r -> r.getBody().toString().contains(later)));
        // A scan of the refused push would carry shas[1] in its body, so none may exist.
        assertTrue(deployment.scanning().getScanRequests().stream().noneMatch(r -> r.getBody().toString().contains(shas[1])),
                "the refused push was not scanned");
    }
}
