/*
 * Exercises BbServiceImpl with a configuration holding only the access token "tok123" and a real
 * JSON serializer. The authentication test compares the Authorization header against "Bearer "
 * plus that token, with the body just "{}". The payload tests feed raw Bitbucket Server event JSON
 * to getPayload and check the fields that end up in the shared PushPayload and
 * ModifyRepoInstallPayload models.
 */
package com.valsanor.bolt.bb.service;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.ModifyRepoInstallPayload;
import com.valsanor.bolt.model.gh.PushPayload;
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
 * Bitbucket Server webhook intake: the plugin's bearer token check, and the push and installation
 * payloads.
 */
class BbWebhookTest {

    private static BbServiceImpl service() {
        // scm.access.token is the only value set; "Bearer tok123" in the authentication test must
        // match it exactly.
        return new BbServiceImpl(new TestIoc()
                .with(ConfigurationMgr.class, new MapConfig().set("scm.access.token", "tok123"))
                .with(JsonSerializer.class, new GoogleJsonSerializerImpl()));
    }

    @Test
    void authorizationHeaderMustBeBearerAccessToken() {
        BbServiceImpl service = service();
        ScmLogContext ctx = new ScmLogContext();
        assertTrue(service.isPayloadAuthenticated(ctx, "{}", Map.of("Authorization", List.of("Bearer tok123"))).getKey());
        assertFalse(service.isPayloadAuthenticated(ctx, "{}", Map.of("Authorization", List.of("Bearer other"))).getKey());
        // A missing header gives false rather than throwing.
        assertFalse(service.isPayloadAuthenticated(ctx, "{}", Map.of()).getKey());
    }

    @Test
    void refsChangedBecomesPushPayload() {
        // A refs_changed event with one change that moves refs/heads/master from ecddabb to
        // 178864a. The repository's project key stands for the account and its slug for the
        // repository name.
        String body = "{\"eventKey\":\"repo:refs_changed\",\"actor\":{\"name\":\"admin\",\"emailAddress\":\"a@e\",\"id\":1},"
                + "\"repository\":{\"slug\":\"repo1\",\"id\":84,\"name\":\"Repo 1\",\"state\":\"AVAILABLE\","
                + "\"project\":{\"key\":\"PRJ\",\"id\":7,\"name\":\"Project\"},"
                + "\"links\":{\"clone\":[{\"href\":\"http://bb/scm/prj/repo1.git\",\"name\":\"http\"}]}},"
                + "\"changes\":[{\"ref\":{\"id\":\"refs/heads/master\",\"displayId\":\"master\",\"type\":\"BRANCH\"},"
                + "\"refId\":\"refs/heads/master\",\"fromHash\":\"ecddabb\",\"toHash\":\"178864a\",\"type\":\"UPDATE\"}]}";
        PushPayload push = service().getPayload(new LogContext(), body, PushPayload.class);
        // The branch is the ref's displayId, and the head commit is the change's toHash, not its
        // fromHash.
        assertEquals("master", push.getBranch());
        assertEquals("178864a", push.getHeadCommit().getId());
        assertEquals("PRJ", push.getRepository().getAccount().getName());
        assertEquals("repo1", push.getRepository().getName());
        // The clone URL is taken from the single clone link, the one named http.
        assertEquals("http://bb/scm/prj/repo1.git", push.getRepository().getCloneUrl());
        assertEquals("admin", push.getSender().getName());
    }

    @Test
    void installationEventListsAddedRepositories() {
        String body = "{\"action\":\"added\",\"repositories_added\":[{\"slug\":\"repo1\",\"id\":84,\"name\":\"Repo 1\","
                + "\"state\":\"AVAILABLE\",\"project\":{\"key\":\"PRJ\",\"id\":7,\"name\":\"Project\"},\"links\":{\"clone\":[]}}]}";
        ModifyRepoInstallPayload payload = service().getPayload(new LogContext(), body, ModifyRepoInstallPayload.class);
        // The numeric repository id 84 arrives as the string "84". The account is taken from the
        // added repository's project key, since the body carries no other account.
        assertEquals("84", payload.getAddedRepos().get(0).getId());
        assertEquals("PRJ", payload.getAccount().getName());
    }
}
