/*
 * Checks the SAST update publisher. One installation's two repositories each get an issue made
 * directly through GitHub, four update messages are queued, and only then is
 * SastUpdatePublisherModule started. The api repository, set to an issue per finding, must end
 * with one comment per update, in queue order, each naming the author and quoting the text. The
 * web repository, set to one repository issue, must get no comment once its message has left the
 * queue.
 */
package com.valsanor.bolt.jobs.publishing;

import com.google.gson.JsonObject;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.sast.update.publisher.SastUpdatePublisherModule;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.bolt.start.GithubDeployment.Installation;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.publishing.Publishing.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SAST updates (sastpublishupdate, SastUpdatePublisherModule of the github deployment): what happened to
 * a finding in the scanning service (a comment, a suppression, a rejected suppression request) is
 * put on the queue for the installation's environment and ends as a comment on the finding's issue,
 * naming who did it; a repository without an issue per finding gets nothing.
 */
class SastUpdatePublishingTest {

    /**
     * Queue the update messages go on; also read to see that the web message was consumed.
     */
    private static final String QUEUE = "sastpublishupdate";

    /**
     * Built once in setUp and shared; the test registers its own installation name.
     */
    private static GithubDeployment deployment;

    @BeforeAll
    static void setUp() throws Exception {
        deployment = Publishing.deployment();
    }

    @Test
    void commentsAndSuppressionNoticesAreAddedToTheFindingsIssue() throws Exception {
        Installation inst = deployment.register("sastupd", RegistrationType.EXISTING_WS_ORG, "api", "web");
        // api makes an issue per finding and web one issue for the repository; these settings have
        // no check run part.
        Publishing.settings(deployment, inst, "api", settings("finding"));
        Publishing.settings(deployment, inst, "web", settings("repo"));
        // The returned issue numbers become the messages' issueId.
        String apiIssue = issue(inst, "api");
        String webIssue = issue(inst, "web");

        // Queued in this order, which the order of the comments below is expected to follow.
        update(inst, "api", apiIssue, "comment", "Is this reachable from the login form?", "dana@mail.example");
        update(inst, "api", apiIssue, "suppression", "False positive: input is validated", "lee@mail.example");
        update(inst, "api", apiIssue, "suppression_rejected", "Validation can be bypassed", "kim@mail.example");
        update(inst, "web", webIssue, "comment", "Not for a repository issue", "dana@mail.example");
        Publishing.start(deployment, "SastUpdatePublisherModule", SastUpdatePublisherModule.class);

        // Polls until at least three comments exist on api; the exact count is asserted
        // afterwards.
        List<JsonObject> comments = GithubDeployment.await("three comments on the finding's issue", () -> {
            List<JsonObject> found = deployment.gitHub().issueComments(inst.account(), "api");
            return found.size() >= 3 ? found : null;
        });
        assertEquals(3, comments.size(), comments.toString());
        // Every comment lands on the issue the messages named.
        comments.forEach(comment -> assertEquals(apiIssue, string(comment, "issue_number")));
        // The types comment, suppression and suppression_rejected become "added by", "suppressed
        // by" and "rejected by", each followed by the author in bold and the text as a quote line.
        assertTrue(string(comments.get(0), "body").contains("added by **dana@mail.example**")
                && string(comments.get(0), "body").contains("> Is this reachable from the login form?"), comments.get(0).toString());
        assertTrue(string(comments.get(1), "body").contains("suppressed by **lee@mail.example**")
                && string(comments.get(1), "body").contains("> False positive: input is validated"), comments.get(1).toString());
        assertTrue(string(comments.get(2), "body").contains("rejected by **kim@mail.example**")
                && string(comments.get(2), "body").contains("> Validation can be bypassed"), comments.get(2).toString());

        // The web comment can only be checked absent after its message is consumed. The match
        // relies on Gson writing ownerName and repoName next to each other, in insertion order and
        // without spaces.
        GithubDeployment.await("the repository issue's update handled", () -> deployment.scanning().getQueueMessages(QUEUE)
                .stream().noneMatch(message -> message.contains(inst.account() + "\",\"repoName\":\"web")));
        assertTrue(deployment.gitHub().issueComments(inst.account(), "web").isEmpty());
    }

    /**
     * SAST scans on and issues from high severity up; issueType is "finding" or "repo".
     */
    private static String settings(String issueType) {
        return """
                {
                  "scanSettings": {"enableSAST": true},
                  "scanSettingsSAST": {"enableScan": true},
                  "issueSettingsSAST": {"minSeverityLevel": "high", "issueType": "%s"}
                }""".formatted(issueType);
    }

    /** An open issue of the repository (the finding's issue); returns its number. */
    private static String issue(Installation inst, String repo) throws Exception {
        // Title and body are fixed text; only the returned number ties the issue to the updates.
        JsonObject body = new JsonObject();
        body.addProperty("title", "Code Security: SQL Injection in src/Db.java");
        body.addProperty("body", "SQL Injection found in src/Db.java line 7");
        return deployment.gitHubAs(inst.id(), "POST", "/repos/" + inst.account() + "/" + repo + "/issues", body)
                .getAsJsonObject().get("number").getAsString();
    }

    /**
     * Queues one update for the installation's environment; type selects the wording of the
     * resulting comment and issueId the issue it goes on.
     */
    private static void update(Installation inst, String repo, String issue, String type, String comment, String author) {
        JsonObject msg = new JsonObject();
        msg.addProperty("ownerName", inst.account());
        msg.addProperty("repoName", repo);
        msg.addProperty("type", type);
        msg.addProperty("issueId", issue);
        msg.addProperty("comment", comment);
        msg.addProperty("author", author);
        msg.addProperty("scmInstallationId", inst.id());
        msg.addProperty("orgToken", inst.orgToken());
        deployment.scanning().putQueueMessage(inst.envId(), QUEUE, msg.toString());
    }
}
