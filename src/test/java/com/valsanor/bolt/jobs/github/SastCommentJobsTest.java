package com.valsanor.bolt.jobs.github;

import com.google.gson.JsonObject;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.bolt.start.GithubDeployment.Installation;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.start.GithubDeployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The SAST finding conversations on a pull request of an organisation with the SAST entitlement:
 * pull_request_review_comment edited (the "suppress" box checked in the App's review comment)
 * suppresses the finding in the scanning service and removes the comment; issue_comment created with
 * "/mend code suppress false-positive &lt;finding&gt;" on the pull request suppresses the finding and
 * answers in the conversation ("Suppression completed").
 */
@Execution(ExecutionMode.CONCURRENT)
class SastCommentJobsTest {

    private static GithubDeployment deployment;

    @BeforeAll
    static void start() throws Exception {
        deployment = GithubDeployment.get();
        deployment.startIntake();
    }

    @Test
    void checkedSuppressionBoxInReviewCommentSuppressesTheFinding() throws Exception {
        Installation inst = sastInstallation("rvw");
        Finding finding = finding(inst);
        JsonObject pr = openPullRequest(inst);
        String body = "**Finding**: SQL Injection\n<!-- SAST-SUPPRESSION-START -->\n- [%s] Suppress finding as false alarm\n"
                + "<!-- <SAST-FINDING-DATA>{\"findingId\":\"" + finding.id + "\",\"scanId\":\"" + finding.scanId
                + "\",\"projectId\":\"" + finding.projectId + "\"}</SAST-FINDING-DATA> -->\n<!-- SAST-SUPPRESSION-END -->";
        JsonObject comment = new JsonObject();
        comment.addProperty("body", String.format(body, " "));
        comment.addProperty("commit_id", pr.getAsJsonObject("head").get("sha").getAsString());
        comment.addProperty("path", "App.java");
        comment.addProperty("line", 1);
        String comments = "/repos/" + inst.account() + "/api/pulls/" + pr.get("number").getAsString() + "/comments";
        JsonObject created = deployment.gitHubAs(inst.id(), "POST", comments, comment).getAsJsonObject();
        JsonObject checked = created.deepCopy();
        checked.addProperty("body", String.format(body, "x"));
        JsonObject payload = Hooks.event("edited", inst, Hooks.repository(deployment, inst, "api"), Hooks.user("dev", 5));
        payload.add("comment", checked);
        payload.add("pull_request", pr);
        payload.add("changes", Hooks.json("{\"body\":{\"from\":" + created.get("body").toString() + "}}"));

        assertEquals(200, deployment.sendWebhook("pull_request_review_comment", payload));

        await("finding suppressed", () -> deployment.scanning().getSastFinding(finding.scanId, finding.id).has("suppressed")
                && deployment.scanning().getSastFinding(finding.scanId, finding.id).get("suppressed").getAsBoolean());
        await("review comment removed", () -> deployment.gitHub().reviewComments(inst.account(), "api").stream()
                .noneMatch(c -> c.get("id").getAsString().equals(created.get("id").getAsString())));
    }

    @Test
    void checkedSuppressionBoxInAUsersOwnReviewCommentSuppressesNothing() throws Exception {
        Installation inst = sastInstallation("own");
        Finding users = finding(inst);
        Finding apps = finding(inst);
        JsonObject pr = openPullRequest(inst);
        String comments = "/repos/" + inst.account() + "/api/pulls/" + pr.get("number").getAsString() + "/comments";
        // the same edit, first in a comment the user wrote, then in the App's: the handler takes the queue in order
        for (Finding finding : new Finding[] {users, apps}) {
            JsonObject comment = new JsonObject();
            comment.addProperty("body", "<!-- SAST-SUPPRESSION-START -->\n- [x] Suppress finding as false alarm\n<!-- <SAST-FINDING-DATA>{\"findingId\":\""
                    + finding.id + "\",\"scanId\":\"" + finding.scanId + "\",\"projectId\":\"" + finding.projectId
                    + "\"}</SAST-FINDING-DATA> -->\n<!-- SAST-SUPPRESSION-END -->");
            comment.addProperty("commit_id", pr.getAsJsonObject("head").get("sha").getAsString());
            comment.addProperty("path", "App.java");
            comment.addProperty("line", 1);
            JsonObject edited = deployment.gitHubAs(inst.id(), "POST", comments, comment).getAsJsonObject();
            if (finding == users) {
                edited.add("user", Hooks.user("dev", 5));
            }
            JsonObject payload = Hooks.event("edited", inst, Hooks.repository(deployment, inst, "api"), Hooks.user("dev", 5));
            payload.add("comment", edited);
            payload.add("pull_request", pr);
            payload.add("changes", Hooks.json("{\"body\":{\"from\":\"\"}}"));
            assertEquals(200, deployment.sendWebhook("pull_request_review_comment", payload));
        }

        await("the App's finding suppressed", () -> deployment.scanning().getSastFinding(apps.scanId, apps.id).get("suppressed").getAsBoolean());
        assertFalse(deployment.scanning().getSastFinding(users.scanId, users.id).get("suppressed").getAsBoolean());
    }

    @Test
    void mendSuppressCommandOnPullRequestSuppressesTheFinding() throws Exception {
        Installation inst = sastInstallation("cmd");
        Finding finding = finding(inst);
        JsonObject pr = openPullRequest(inst);
        String number = pr.get("number").getAsString();
        JsonObject issue = deployment.gitHubAs(inst.id(), "GET", "/repos/" + inst.account() + "/api/issues/" + number, null)
                .getAsJsonObject();
        JsonObject post = new JsonObject();
        post.addProperty("body", "/mend code suppress false-positive " + finding.snapshotId + " not reachable from input");
        JsonObject comment = deployment.gitHubAs(inst.id(), "POST", "/repos/" + inst.account() + "/api/issues/" + number + "/comments", post)
                .getAsJsonObject();
        JsonObject payload = Hooks.event("created", inst, Hooks.repository(deployment, inst, "api"), Hooks.user("dev", 5));
        payload.add("issue", issue);
        payload.add("comment", comment);

        assertEquals(200, deployment.sendWebhook("issue_comment", payload));

        await("finding suppressed", () -> deployment.scanning().getSastFinding(finding.scanId, finding.id).has("suppressed")
                && deployment.scanning().getSastFinding(finding.scanId, finding.id).get("suppressed").getAsBoolean());
        // the App first answers "in progress", then rewrites that answer with the result
        JsonObject answer = await("the App's answer on the pull request", () -> deployment.gitHub().issueComments(inst.account(), "api")
                .stream().filter(c -> !c.get("id").getAsString().equals(comment.get("id").getAsString())
                        && c.get("body").getAsString().contains("Suppression completed"))
                .findFirst().orElse(null));
        assertEquals(number, answer.get("issue_number").getAsString());
    }

    private record Finding(String id, String scanId, String projectId, String snapshotId) {
    }

    private static Installation sastInstallation(String prefix) throws Exception {
        Installation inst = deployment.register(prefix, RegistrationType.UNKNOWN_WS_ORG, "api");
        deployment.scanning().setEntitlements(inst.orgToken(), "SCA", "SAST");
        Hooks.scannableRepo(deployment, inst, "api", "");
        return inst;
    }

    private static Finding finding(Installation inst) {
        String scanId = UUID.randomUUID().toString();
        String projectId = UUID.randomUUID().toString();
        Finding finding = new Finding(UUID.randomUUID().toString(), scanId, projectId, UUID.randomUUID().toString());
        deployment.scanning().addSastScan("{\"id\":\"" + scanId + "\",\"name\":\"api\",\"status\":\"Done\",\"parentAppId\":\""
                + projectId + "\",\"createdTime\":\"2026-01-05T10:00:00Z\"}");
        deployment.scanning().addSastFindings(scanId, "[{\"id\":\"" + finding.id + "\",\"globalId\":\"g-" + finding.id
                + "\",\"snapshotId\":\"" + finding.snapshotId + "\",\"projectId\":\"" + projectId + "\",\"appId\":\"" + projectId
                + "\",\"type\":{\"id\":89,\"name\":\"SQL Injection\",\"cwe\":{\"id\":\"89\"}},\"severity\":\"high\","
                + "\"suppressed\":false,\"sharedStep\":{\"file\":\"App.java\",\"line\":1}}]");
        return finding;
    }

    private static JsonObject openPullRequest(Installation inst) throws Exception {
        deployment.gitHub().createBranch(inst.account(), "api", "fix", "main");
        deployment.gitHub().putFile(inst.account(), "api", "fix", "App.java", "class App {}");
        JsonObject create = new JsonObject();
        create.addProperty("title", "Fix query");
        create.addProperty("head", "fix");
        create.addProperty("base", "main");
        create.addProperty("body", "");
        return deployment.gitHubAs(inst.id(), "POST", "/repos/" + inst.account() + "/api/pulls", create).getAsJsonObject();
    }
}
