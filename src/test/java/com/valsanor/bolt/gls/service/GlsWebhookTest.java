package com.valsanor.bolt.gls.service;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.CommentPayload;
import com.valsanor.bolt.model.gh.ModifyRepoInstallPayload;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.WebHookPayload;
import com.valsanor.bolt.webhook.GhTestSupport.MapConfig;
import com.valsanor.bolt.webhook.GhTestSupport.TestIoc;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.imp.json.GoogleJsonSerializerImpl;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * GitLab webhook intake: the X-Gitlab-Token check, and the recognition of the hook bodies by
 * event_name / object_kind.
 */
class GlsWebhookTest {

    private static GlsServiceImpl service(String secret) {
        MapConfig config = new MapConfig();
        if (secret != null) {
            config.set("github.webhook.secret", secret);
        }
        return new GlsServiceImpl(new TestIoc()
                .with(ConfigurationMgr.class, config)
                .with(JsonSerializer.class, new GoogleJsonSerializerImpl()));
    }

    @Test
    void tokenHeaderMustEqualTheConfiguredSecretUnlessThatIsNone() {
        GlsServiceImpl service = service("s3cret");
        ScmLogContext ctx = new ScmLogContext();
        assertTrue(service.isPayloadAuthenticated(ctx, "{}", Map.of("X-Gitlab-Token", List.of("s3cret"))).getKey());
        assertFalse(service.isPayloadAuthenticated(ctx, "{}", Map.of("X-Gitlab-Token", List.of("other"))).getKey());
        assertFalse(service.isPayloadAuthenticated(ctx, "{}", Map.of()).getKey());
        // the secret NONE accepts every payload
        assertTrue(service("NONE").isPayloadAuthenticated(ctx, "{}", Map.of()).getKey());
    }

    @Test
    void pushHookBecomesPushPayload() {
        String body = "{\"object_kind\":\"push\",\"event_name\":\"push\",\"before\":\"a1\",\"after\":\"b2\",\"ref\":\"refs/heads/feature/x\","
                + "\"user_id\":4,\"user_name\":\"John\",\"user_username\":\"jsmith\",\"user_email\":\"j@example.com\","
                + "\"project\":{\"id\":15,\"name\":\"app\",\"path_with_namespace\":\"grp/sub/app\",\"default_branch\":\"main\","
                + "\"git_http_url\":\"http://gl/grp/sub/app.git\"},"
                + "\"repository\":{\"name\":\"app\",\"git_http_url\":\"http://gl/grp/sub/app.git\"},"
                + "\"commits\":[{\"id\":\"b2\",\"message\":\"m\",\"url\":\"http://gl/c/b2\",\"added\":[\"pom.xml\"],\"modified\":[],\"removed\":[]}]}";
        PushPayload push = (PushPayload) service("x").getPayload(new LogContext(), body, WebHookPayload.class);
        assertEquals("feature/x", push.getBranch());
        assertEquals("b2", push.getHeadCommit().getId());
        assertEquals(List.of("pom.xml"), push.getHeadCommit().getAdded());
        assertEquals("grp/sub", push.getRepository().getAccount().getName());
        assertEquals("app", push.getRepository().getName());
        assertEquals("http://gl/grp/sub/app.git", push.getCloneUrl());
    }

    @Test
    void userAddedToProjectIsAnInstallationOfThatProject() {
        String body = "{\"event_name\":\"user_add_to_team\",\"project_id\":74,\"project_path\":\"app\","
                + "\"project_path_with_namespace\":\"grp/app\",\"user_id\":41,\"user_username\":\"svc\"}";
        ModifyRepoInstallPayload payload = (ModifyRepoInstallPayload) service("x").getPayload(new LogContext(), body, WebHookPayload.class);
        assertEquals("74", payload.getAddedRepos().get(0).getId());
        assertEquals("grp", payload.getAddedRepos().get(0).getAccount().getName());
        assertTrue(payload.getRemovedRepos().isEmpty());
    }

    @Test
    void commitNoteHookBecomesCommentPayload() {
        String body = "{\"object_kind\":\"note\",\"event_name\":\"note\",\"user\":{\"id\":1,\"username\":\"jsmith\"},"
                + "\"project\":{\"id\":5,\"path_with_namespace\":\"grp/app\",\"default_branch\":\"main\"},"
                + "\"object_attributes\":{\"id\":1244,\"note\":\"- [x] box\",\"noteable_type\":\"Commit\",\"commit_id\":\"cfe32\",\"action\":\"update\"},"
                + "\"commit\":{\"id\":\"cfe32\"}}";
        CommentPayload payload = (CommentPayload) service("x").getPayload(new LogContext(), body, WebHookPayload.class);
        assertEquals("update", payload.getAction());
        assertEquals("cfe32", payload.getComment().getCommitId());
        assertEquals("- [x] box", payload.getComment().getBody());
        assertEquals("grp", payload.getScmRepoBranchIdentifiers().getOwnerName());
        assertEquals("app", payload.getRepository().getName());
    }
}
