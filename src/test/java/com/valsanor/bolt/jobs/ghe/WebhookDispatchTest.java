/*
 * Checks, for each case from routes, which event class the deployment's WebhookHandlerModule bean
 * constructs for a queued webhook. Every class in EVENTS gets a Mockito construction mock on this
 * thread, and one WebHookMsg is passed straight to handleMessage. The names of the constructed
 * classes are then collected. The handler must return SUCCESS, each constructed mock must have had
 * handleEventWithStatus called, and the names must be exactly the expected class, or none when the
 * case gives null. The payload helpers share the owner "acme", repository id 77 and one
 * installation id, and use the Ghe builders for their common parts.
 */
package com.valsanor.bolt.jobs.ghe;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.bolt.op.webhook.handler.WebhookHandlerModule;
import com.valsanor.bolt.op.webhook.handler.events.ScmEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhArchivedRepositoryEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhCheckRunEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhConfigRepoPushEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhCreateBranchEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhCreatedCommentEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhCustomPropertiesEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhCustomPropertyValuesEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhDeleteEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhEditedCommentEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhEditedRepositoryEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhInstallationEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhIssueCommentEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhIssuesEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhModifiedRepoInstallEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhPullRequestEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhPushEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhReleasePublishedEvent;
import com.valsanor.bolt.webhook.WebHookMsg;
import com.valsanor.common.queue.HandleMessageResults;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.MockedConstruction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The op handler of the GitHub Enterprise deployment turns each queued webhook, by its X-GitHub-Event and action,
 * into the event class of op.webhook.handler.events.ghe that handles it (or none), parsing the payload with the
 * deployment's GitHub service. The event classes are replaced by mocks that accept every payload, on the test's
 * thread only: the running handler keeps its own.
 */
class WebhookDispatchTest {

    /**
     * The order here is the index link to the mocks list: mocks.get(i) is always the mock of
     * EVENTS.get(i). A class left out here would be built for real and not counted.
     */
    private static final List<Class<? extends ScmEvent>> EVENTS = List.of(GhPushEvent.class, GhConfigRepoPushEvent.class,
            GhInstallationEvent.class, GhDeleteEvent.class, GhModifiedRepoInstallEvent.class, GhPullRequestEvent.class,
            GhIssuesEvent.class, GhIssueCommentEvent.class, GhCreatedCommentEvent.class, GhEditedCommentEvent.class,
            GhCheckRunEvent.class, GhCreateBranchEvent.class, GhEditedRepositoryEvent.class, GhArchivedRepositoryEvent.class,
            GhReleasePublishedEvent.class, GhCustomPropertyValuesEvent.class, GhCustomPropertiesEvent.class);

    /**
     * Looked up by bean name and shared by all cases; the cases call it directly on the test
     * thread.
     */
    private static WebhookHandlerModule handler;

    @BeforeAll
    static void start() throws Exception {
        Deployment deployment = Ghe.deployment();
        handler = deployment.bean("WebhookHandlerModule", WebhookHandlerModule.class);
    }

    /**
     * Each case gives the event name, the payload and the expected class, or null when no class
     * may be constructed. For example, a push to "api" gives GhPushEvent, a push to
     * "lorlerix-config" gives GhConfigRepoPushEvent, and a push to "ws-logs" gives none.
     */
    static Stream<Arguments> routes() {
        return Stream.of(
                Arguments.of("push", push("api"), GhPushEvent.class),
                Arguments.of("push", push("lorlerix-config"), GhConfigRepoPushEvent.class),
                Arguments.of("push", push("ws-logs"), null),
                Arguments.of("installation", installation("created"), GhInstallationEvent.class),
                Arguments.of("installation", installation("deleted"), GhDeleteEvent.class),
                Arguments.of("installation", installation("suspend"), null),
                Arguments.of("installation_repositories", installationRepositories(), GhModifiedRepoInstallEvent.class),
                Arguments.of("pull_request", pullRequest(), GhPullRequestEvent.class),
                Arguments.of("issues", issues(), GhIssuesEvent.class),
                Arguments.of("issue_comment", issueComment("created"), GhIssueCommentEvent.class),
                Arguments.of("issue_comment", issueComment("deleted"), null),
                Arguments.of("pull_request_review_comment", reviewComment("created"), GhCreatedCommentEvent.class),
                Arguments.of("pull_request_review_comment", reviewComment("edited"), GhEditedCommentEvent.class),
                Arguments.of("check_run", checkRun("rerequested"), GhCheckRunEvent.class),
                Arguments.of("check_run", checkRun("completed"), null),
                Arguments.of("create", create(), GhCreateBranchEvent.class),
                Arguments.of("repository", repositoryEvent("edited"), GhEditedRepositoryEvent.class),
                Arguments.of("repository", repositoryEvent("renamed"), GhEditedRepositoryEvent.class),
                Arguments.of("repository", repositoryEvent("archived"), GhArchivedRepositoryEvent.class),
                Arguments.of("repository", repositoryEvent("unarchived"), GhArchivedRepositoryEvent.class),
                Arguments.of("repository", repositoryEvent("deleted"), null),
                Arguments.of("release", release("published"), GhReleasePublishedEvent.class),
                Arguments.of("release", release("created"), null),
                Arguments.of("custom_property_values", customPropertyValues(), GhCustomPropertyValuesEvent.class),
                Arguments.of("custom_property", customProperty(), GhCustomPropertiesEvent.class));
    }

    @ParameterizedTest(name = "{0} {index} -> {2}")
    @MethodSource("routes")
    void eachEventGoesToItsClass(String event, JsonObject payload, Class<? extends ScmEvent> expected) throws Exception {
        // Collected as they are opened, so that the finally block closes every mock even if a
        // later mockConstruction call throws.
        List<MockedConstruction<? extends ScmEvent>> mocks = new ArrayList<>();
        try {
            for (Class<? extends ScmEvent> type : EVENTS) {
                // Every instance says it handles the event and returns SUCCESS for any arguments,
                // so only the handler's choice of class decides the result.
                mocks.add(mockConstruction(type, (mock, context) -> {
                    when(mock.shouldHandleEvent(any(), any())).thenReturn(true);
                    when(mock.handleEventWithStatus(any(), any())).thenReturn(HandleMessageResults.SUCCESS);
                }));
            }
            WebHookMsg msg = new WebHookMsg();
            msg.setWebHookEvent(event);
            msg.setPayload(payload.toString());

            // SUCCESS is expected even for the cases where no class is constructed.
            assertEquals(HandleMessageResults.SUCCESS, handler.handleMessage(msg));

            List<String> constructed = new ArrayList<>();
            // Index i is valid for both lists because the mocks were added in the order of EVENTS.
            for (int i = 0; i < EVENTS.size(); i++) {
                for (ScmEvent handled : mocks.get(i).constructed()) {
                    constructed.add(EVENTS.get(i).getSimpleName());
                    // Each constructed instance must have been asked to handle the event, not
                    // merely built.
                    verify(handled).handleEventWithStatus(any(), any());
                }
            }
            // Exact list equality, so two classes, or one class built twice, fail the case;
            // "repository" with "renamed" must give exactly ["GhEditedRepositoryEvent"].
            assertEquals(expected == null ? List.of() : List.of(expected.getSimpleName()), constructed);
        } finally {
            // Closing restores the real constructors; left open, the mocks would stay active on
            // this thread into the next case.
            mocks.forEach(MockedConstruction::close);
        }
    }

    // ---------------------------------------------------------------- payloads

    private static final long INSTALLATION = 4242;

    /**
     * Every repository belongs to "acme" and has id 77; only the name varies.
     */
    private static JsonObject repository(String name) {
        return Ghe.repository("acme", name, 77);
    }

    private static JsonObject push(String repo) {
        // The before and after commits are forty-character strings of one repeated digit, with one
        // changed file, pom.xml.
        return Ghe.push(repository(repo), INSTALLATION, "0".repeat(40), "1".repeat(40), "change", "pom.xml");
    }

    private static JsonObject installation(String action) {
        return Ghe.installation(action, "acme", INSTALLATION);
    }

    /**
     * Starts from an "added" installation payload, drops its repositories list and adds one added
     * repository, api with id 770, plus an empty removed list.
     */
    private static JsonObject installationRepositories() {
        JsonObject payload = installation("added");
        payload.remove("repositories");
        payload.addProperty("repository_selection", "selected");
        JsonArray added = new JsonArray();
        JsonObject repo = new JsonObject();
        repo.addProperty("id", 770);
        repo.addProperty("name", "api");
        repo.addProperty("full_name", "acme/api");
        added.add(repo);
        payload.add("repositories_added", added);
        payload.add("repositories_removed", new JsonArray());
        return payload;
    }

    /**
     * The number 3 is set both on the pull request and at the payload's top level; head is branch
     * feature and base is main.
     */
    private static JsonObject pullRequest() {
        JsonObject payload = Ghe.event("opened", repository("api"), INSTALLATION);
        JsonObject pr = new JsonObject();
        pr.addProperty("id", 501);
        pr.addProperty("number", 3);
        pr.addProperty("state", "open");
        pr.addProperty("title", "change");
        pr.add("head", ref("feature", "2".repeat(40)));
        pr.add("base", ref("main", "1".repeat(40)));
        payload.addProperty("number", 3);
        payload.add("pull_request", pr);
        return payload;
    }

    /**
     * Each ref also carries the api repository.
     */
    private static JsonObject ref(String branch, String sha) {
        JsonObject ref = new JsonObject();
        ref.addProperty("ref", branch);
        ref.addProperty("sha", sha);
        ref.add("repo", repository("api"));
        return ref;
    }

    private static JsonObject issue() {
        JsonObject issue = new JsonObject();
        issue.addProperty("id", 601);
        issue.addProperty("number", 4);
        issue.addProperty("title", "issue");
        issue.addProperty("body", "- [x] check");
        issue.addProperty("state", "open");
        return issue;
    }

    private static JsonObject issues() {
        JsonObject payload = Ghe.event("edited", repository("api"), INSTALLATION);
        payload.add("issue", issue());
        return payload;
    }

    private static JsonObject comment() {
        JsonObject comment = new JsonObject();
        comment.addProperty("id", 701);
        comment.addProperty("body", "/mend code remediate");
        JsonObject user = new JsonObject();
        user.addProperty("login", "dev");
        user.addProperty("id", 5);
        comment.add("user", user);
        return comment;
    }

    private static JsonObject issueComment(String action) {
        JsonObject payload = Ghe.event(action, repository("api"), INSTALLATION);
        payload.add("issue", issue());
        payload.add("comment", comment());
        return payload;
    }

    /**
     * The pull request carries only its number, 3.
     */
    private static JsonObject reviewComment(String action) {
        JsonObject payload = Ghe.event(action, repository("api"), INSTALLATION);
        payload.add("comment", comment());
        JsonObject pr = new JsonObject();
        pr.addProperty("number", 3);
        payload.add("pull_request", pr);
        return payload;
    }

    /**
     * The run's status is always completed while the action varies; in routes only "rerequested"
     * is expected to reach GhCheckRunEvent.
     */
    private static JsonObject checkRun(String action) {
        JsonObject payload = Ghe.event(action, repository("api"), INSTALLATION);
        JsonObject run = new JsonObject();
        run.addProperty("id", 801);
        run.addProperty("name", "Security Check");
        run.addProperty("head_sha", "1".repeat(40));
        run.addProperty("status", "completed");
        payload.add("check_run", run);
        return payload;
    }

    private static JsonObject create() {
        // Built with a null action, and its ref of type branch is what the routes case sends to
        // GhCreateBranchEvent.
        JsonObject payload = Ghe.event(null, repository("api"), INSTALLATION);
        payload.addProperty("ref", "release/1.0");
        payload.addProperty("ref_type", "branch");
        payload.addProperty("master_branch", "main");
        return payload;
    }

    private static JsonObject repositoryEvent(String action) {
        return Ghe.event(action, repository("api"), INSTALLATION);
    }

    private static JsonObject release(String action) {
        JsonObject payload = Ghe.event(action, repository("api"), INSTALLATION);
        JsonObject release = new JsonObject();
        release.addProperty("id", 901);
        release.addProperty("tag_name", "v1.0");
        release.addProperty("target_commitish", "main");
        payload.add("release", release);
        return payload;
    }

    private static JsonObject customPropertyValues() {
        JsonObject payload = Ghe.event("updated", repository("api"), INSTALLATION);
        JsonArray values = new JsonArray();
        JsonObject value = new JsonObject();
        value.addProperty("property_name", "team");
        value.addProperty("value", "core");
        values.add(value);
        payload.add("new_property_values", values);
        payload.add("old_property_values", new JsonArray());
        return payload;
    }

    private static JsonObject customProperty() {
        // Built with a null repository, unlike every other payload here.
        JsonObject payload = Ghe.event("created", null, INSTALLATION);
        JsonObject definition = new JsonObject();
        definition.addProperty("property_name", "team");
        definition.addProperty("value_type", "string");
        payload.add("definition", definition);
        return payload;
    }
}
