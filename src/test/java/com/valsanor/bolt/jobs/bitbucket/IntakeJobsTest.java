/*
 * Checks how the intake handles Bitbucket Server webhooks that lead to no job: one is refused for
 * its token, two are only forwarded to the remediate server. Every payload carries a marker
 * property built from the project key or run id. The forwarded copies are found by that marker
 * among all webhooks the remediate server has received, and their X-Event-Key header is checked.
 */
package com.valsanor.bolt.jobs.bitbucket;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.standin.remediate.RemediateStandIn.Webhook;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The intake on 4567 for Bitbucket Server: a webhook whose bearer token is not the configured access token is refused;
 * an event no Bitbucket Server job handles (the plugin's issue_created) and a push without ref changes are only
 * forwarded to the remediate server, with the event key.
 */
class IntakeJobsTest {

    private static Deployment deployment;

    @BeforeAll
    static void start() throws Exception {
        deployment = Bitbucket.deployment();
    }

    @Test
    void aWrongTokenIsRefused() throws Exception {
        JsonObject issue = new JsonObject();
        // The marker lets the forwarding test check that this refused payload never reached the
        // remediate server.
        issue.addProperty("marker", "refused-" + Deployment.RUN_ID);

        // A 401 for a bearer token other than Bitbucket.TOKEN.
        assertEquals(401, Bitbucket.sendWebhook("issue_created", issue, "not-the-token"));
    }

    @Test
    void eventsWithoutAJobAreForwardedToRemediate() throws Exception {
        String project = Bitbucket.project("fwd", "api");
        JsonObject issue = new JsonObject();
        issue.addProperty("marker", "issue-" + project);
        JsonObject emptyPush = Bitbucket.push(Bitbucket.repository(project, "api"), "main", Bitbucket.ZERO, Bitbucket.ZERO);
        // The push is built for main, and then its changes array is replaced by an empty one, so
        // it carries no ref changes.
        emptyPush.add("changes", new JsonArray());
        emptyPush.addProperty("marker", "push-" + project);

        assertEquals(200, Bitbucket.sendWebhook("issue_created", issue, Bitbucket.TOKEN));
        assertEquals(200, Bitbucket.sendWebhook("repo:refs_changed", emptyPush, Bitbucket.TOKEN));

        Webhook forwarded = await("issue_created forwarded", () -> forwarded("issue-" + project));
        assertEquals("issue_created", header(forwarded, "X-Event-Key"));
        Webhook push = await("empty push forwarded", () -> forwarded("push-" + project));
        assertEquals("repo:refs_changed", header(push, "X-Event-Key"));
        // Checked after both forwarded webhooks have arrived; the refused payload's marker must be
        // in none of them.
        assertTrue(deployment.remediate().webhooks().stream().noneMatch(w -> w.body().contains("refused-" + Deployment.RUN_ID)));
    }

    private static Webhook forwarded(String marker) {
        return deployment.remediate().webhooks().stream().filter(w -> w.body().contains(marker)).findFirst().orElse(null);
    }

    private static String header(Webhook webhook, String name) {
        // Header names are matched ignoring case, as HTTP header names are case-insensitive; the
        // first value is taken, or null if the header is absent.
        return webhook.headers().entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
                .map(e -> e.getValue().get(0)).findFirst().orElse(null);
    }
}
