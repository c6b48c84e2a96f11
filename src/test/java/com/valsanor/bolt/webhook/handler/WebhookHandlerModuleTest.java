/*
 * Drives WebhookHandlerModule.handleMessage once per routed webhook and checks which GhEvent
 * subclass it builds. Each case puts the event type on a WebHookMsg and has the mocked
 * ScmWebhookService return a prepared payload for the expected payload class. Construction of both
 * the expected event class and RemediateManager is intercepted. The test then requires a SUCCESS
 * result, exactly one instance of the event class, and a handleEvent call that receives that same
 * payload object.
 */
package com.valsanor.bolt.webhook.handler;

import com.valsanor.bolt.manager.RemediateManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.CheckRunPayload;
import com.valsanor.bolt.model.gh.CommentPayload;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.gh.IssueCommentPayload;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.RepositoryPayload;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.webhook.GhTestSupport.MapConfig;
import com.valsanor.bolt.webhook.GhTestSupport.TestIoc;
import com.valsanor.bolt.webhook.WebHookMsg;
import com.valsanor.bolt.webhook.handler.events.CheckRunEvent;
import com.valsanor.bolt.webhook.handler.events.ConfigRepoPushEvent;
import com.valsanor.bolt.webhook.handler.events.CreatedCommentEvent;
import com.valsanor.bolt.webhook.handler.events.EditedCommentEvent;
import com.valsanor.bolt.webhook.handler.events.GhArchivedRepositoryEvent;
import com.valsanor.bolt.webhook.handler.events.GhEvent;
import com.valsanor.bolt.webhook.handler.events.InstallationEvent;
import com.valsanor.bolt.webhook.handler.events.IssueCommentEvent;
import com.valsanor.bolt.webhook.handler.events.PushEvent;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.queue.HandleMessageResults;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.MockedConstruction;

import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The GitHub.com handler module turns each queued webhook into the event class for its type and
 * action, and hands that event the parsed payload.
 */
class WebhookHandlerModuleTest {

    /**
     * Each case holds the GitHub event type, the payload class the module must request, the
     * payload returned for it and the expected event class; the two push cases differ only in
     * repository name, the two review comment cases only in action.
     */
    static Stream<Arguments> routes() {
        IssueCommentPayload issueComment = new IssueCommentPayload();
        issueComment.setAction("created");
        CommentPayload createdReviewComment = new CommentPayload();
        createdReviewComment.setAction("created");
        CommentPayload editedReviewComment = new CommentPayload();
        editedReviewComment.setAction("edited");
        PushPayload push = new PushPayload();
        push.setRepository(new Repository("owner", "app", "1"));
        PushPayload configPush = new PushPayload();
        // Matches the configuration repository name stubbed on ScmService below, which is what
        // sends this push to ConfigRepoPushEvent instead of PushEvent.
        configPush.setRepository(new Repository("owner", "lorlerix-config", "2"));
        RepositoryPayload archived = new RepositoryPayload();
        archived.setAction("archived");
        CheckRunPayload rerun = new CheckRunPayload();
        rerun.setAction("rerequested");
        return Stream.of(
                Arguments.of("issue_comment", IssueCommentPayload.class, issueComment, IssueCommentEvent.class),
                Arguments.of("pull_request_review_comment", CommentPayload.class, createdReviewComment, CreatedCommentEvent.class),
                Arguments.of("pull_request_review_comment", CommentPayload.class, editedReviewComment, EditedCommentEvent.class),
                Arguments.of("push", PushPayload.class, push, PushEvent.class),
                Arguments.of("push", PushPayload.class, configPush, ConfigRepoPushEvent.class),
                Arguments.of("installation", InstallationPayload.class, new InstallationPayload("7", "created"), InstallationEvent.class),
                Arguments.of("repository", RepositoryPayload.class, archived, GhArchivedRepositoryEvent.class),
                Arguments.of("check_run", CheckRunPayload.class, rerun, CheckRunEvent.class));
    }

    @ParameterizedTest(name = "{0} -> {3}")
    @MethodSource("routes")
    void eachEventReachesItsHandler(String eventType, Class<? extends Model> payloadClass, Model payload,
                                    Class<? extends GhEvent> handler) throws Exception {
        ScmService scmService = mock(ScmService.class);
        when(scmService.getConfigurationRepoName()).thenReturn("lorlerix-config");
        // The logs repository name is stubbed too, distinct from both repository names used in the
        // push cases.
        when(scmService.getLogsRepoName()).thenReturn("ws-logs");
        ScmWebhookService webhookService = mock(ScmWebhookService.class);
        // Matches only when the requested class is the one this case expects; a request for any
        // other class gets the mock's default null instead of the prepared payload.
        doReturn(payload).when(webhookService).getPayload(any(), any(), eq(payloadClass));
        TestIoc ioc = new TestIoc()
                .with(ConfigurationMgr.class, new MapConfig().set("bolt4scm.webhook.remediate", false))
                .with(ScmService.class, scmService)
                .with(ScmWebhookService.class, webhookService);

        // Inside this block every new RemediateManager and every new instance of the expected
        // event class is a Mockito mock; the event mocks answer true to shouldHandleEvent so the
        // module goes on to call handleEvent.
        try (MockedConstruction<RemediateManager> remediate = mockConstruction(RemediateManager.class);
             MockedConstruction<? extends GhEvent> events = mockConstruction(handler,
                     (event, context) -> when(event.shouldHandleEvent(any(), any())).thenReturn(true))) {
            WebHookMsg msg = new WebHookMsg();
            msg.setWebHookEvent(eventType);
            // The raw text is never really parsed here: the stubbed getPayload returns the
            // prepared object whatever text it is given.
            msg.setPayload("{}");

            // The module gets a null first argument; these routes work with only the container.
            assertEquals(HandleMessageResults.SUCCESS, new WebhookHandlerModule(null, ioc).handleMessage(msg));
            // events.constructed() counts only instances of the expected class, so one entry shows
            // that class was chosen and built exactly once.
            assertEquals(1, events.constructed().size());
            verify(events.constructed().get(0)).handleEvent(any(), same(payload));
        }
    }
}
