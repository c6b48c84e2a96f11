/*
 * Creates a dependency-vulnerability issue through the GitHub API as the installation, with the
 * remediation box unchecked and a hidden REMEDIATE block whose isOpenPROnVulnerability is false.
 * It then edits the issue to check the box and sends the matching issues edited webhook, carrying
 * the edited issue and the previous body under changes. Finally it polls the repository's issues
 * until that issue's body holds the automatic-remediation note, and checks that the hidden data
 * was flipped to true.
 */
package com.valsanor.bolt.jobs.github;

import com.google.gson.JsonObject;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.bolt.start.GithubDeployment.Installation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.start.GithubDeployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * issues edited: checking the "open a fix pull request" box in a dependency vulnerability issue makes
 * the program rewrite the issue: the box becomes the automatic-remediation note and the issue's
 * remediation data asks for the pull request.
 */
@Execution(ExecutionMode.CONCURRENT)
class IssuesJobsTest {

    /**
     * The two blocks differ only in the checkbox, "[ ]" against "[x]"; the START and END comments
     * bound the part the edit flips.
     */
    private static final String UNCHECKED = "<!-- REMEDIATE-OPEN-PR-START -->\n- [ ] Check this box to open an automated fix PR\n<!-- REMEDIATE-OPEN-PR-END -->";
    private static final String CHECKED = "<!-- REMEDIATE-OPEN-PR-START -->\n- [x] Check this box to open an automated fix PR\n<!-- REMEDIATE-OPEN-PR-END -->";

    private static GithubDeployment deployment;

    @BeforeAll
    static void start() throws Exception {
        deployment = GithubDeployment.get();
        deployment.startIntake();
    }

    @Test
    void checkedRemediationBoxEnablesAutomaticRemediation() throws Exception {
        Installation inst = deployment.register("iss", RegistrationType.UNKNOWN_WS_ORG, "api");
        Hooks.scannableRepo(deployment, inst, "api", "");
        // The issue is labelled with the name ScmService reports for security vulnerabilities, as
        // a vulnerability issue would be.
        String label = deployment.bean(ScmService.class).getSecurityVulnerabilityLabelName();
        // Hidden HTML comment holding the remediation data; it follows the box in both the created
        // and the edited body, so only the box changes between them.
        String data = "\n<!-- <REMEDIATE>{\"isOpenPROnVulnerability\":false,\"vulnerabilityIdentifier\":\"CVE-2024-0001\"}</REMEDIATE> -->";
        JsonObject create = new JsonObject();
        create.addProperty("title", "CVE-2024-0001 (High) detected in lib-1.0.jar");
        create.addProperty("body", "## Vulnerable library\n" + UNCHECKED + data);
        create.add("labels", Hooks.strings(label));
        String path = "/repos/" + inst.account() + "/api/issues";
        // Created through the API as the installation, so the issue exists on the GitHub side; the
        // number it returns is used by the PATCH and by the poll.
        JsonObject issue = deployment.gitHubAs(inst.id(), "POST", path, create).getAsJsonObject();
        String number = issue.get("number").getAsString();
        JsonObject edit = new JsonObject();
        edit.addProperty("body", "## Vulnerable library\n" + CHECKED + data);
        JsonObject edited = deployment.gitHubAs(inst.id(), "PATCH", path + "/" + number, edit).getAsJsonObject();
        JsonObject payload = Hooks.event("edited", inst, Hooks.repository(deployment, inst, "api"), Hooks.user("dev", 5));
        payload.add("issue", edited);
        // changes.body.from must be a JSON string; toString() on the body element yields it quoted
        // and escaped, ready to splice into the JSON text.
        payload.add("changes", Hooks.json("{\"body\":{\"from\":" + issue.get("body").toString() + "}}"));

        assertEquals(200, deployment.sendWebhook("issues", payload));

        // Yields null until the issue with this number has a body containing the note, so await
        // keeps polling; once found, the rewritten body is returned.
        String body = await("issue rewritten", () -> deployment.gitHub().issues(inst.account(), "api").stream()
                .filter(i -> number.equals(i.get("number").getAsString()))
                .map(i -> i.get("body").getAsString())
                .filter(b -> b.contains("Automatic Remediation will be attempted")).findFirst().orElse(null));
        // The rewrite must change the hidden data flag too, not only the visible text.
        assertTrue(body.contains("\"isOpenPROnVulnerability\":true"), body);
    }
}
