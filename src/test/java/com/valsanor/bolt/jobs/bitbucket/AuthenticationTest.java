/*
 * Checks which Authorization scheme BbServiceImpl sends, depending on the version the Bitbucket
 * Server reports. For each version, a fresh server on a free port gets one project, one repository
 * and one file. A new BbServiceImpl is then built on it through TestIoc and MapConfig, and it
 * makes a single getRepository call. The test compares the distinct schemes of all recorded
 * requests in the order they were first used.
 */
package com.valsanor.bolt.jobs.bitbucket;

import com.valsanor.bolt.bb.service.BbServiceImpl;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.webhook.GhTestSupport.MapConfig;
import com.valsanor.bolt.webhook.GhTestSupport.TestIoc;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.imp.json.GoogleJsonSerializerImpl;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.standin.bitbucket.BitbucketServerStandIn;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * How BbServiceImpl authenticates: it asks the server's version first (without credentials); a version 9 server is
 * then called with Basic scm.user.name:token, any other with the bearer token.
 */
class AuthenticationTest {

    @Test
    void aVersion9ServerIsCalledWithBasicCredentialsAndOthersWithTheBearerToken() throws Exception {
        // The lists are in first-use order: first the version request without credentials, then
        // the repository calls; 9.0.0 gets Basic, 8.19.1 the bearer token.
        assertEquals(List.of("[none]", "[Basic]"), schemesUsedBy("9.0.0"));
        assertEquals(List.of("[none]", "[Bearer]"), schemesUsedBy("8.19.1"));
    }

    /** The auth schemes of the version request and the repository calls a new BbServiceImpl makes to a server of that version. */
    private static List<String> schemesUsedBy(String version) throws Exception {
        BitbucketServerStandIn server = new BitbucketServerStandIn();
        // Port 0 lets the server take any free port; baseUrl gives the address it actually bound.
        server.start(0);
        try {
            server.setVersion(version);
            server.setCredentials("bolt", "secret-token");
            server.addProject("PRJ", "project");
            server.addRepository("PRJ", "api", "main");
            server.putFile("PRJ", "api", "main", "README.md", "api\n");
            BbServiceImpl service = new BbServiceImpl(new TestIoc()
                    .with(ConfigurationMgr.class, new MapConfig().set("scm.server.url", server.baseUrl())
                            .set("scm.access.token", "secret-token").set("scm.user.name", "bolt"))
                    .with(JsonSerializer.class, new GoogleJsonSerializerImpl()));

            Repository repository = service.getRepository(new LogContext(), "secret-token", new ScmRepoIdentifiers("PRJ", "api"));

            // The clone URL uses the project key in lower case: PRJ gives /scm/prj/api.git.
            assertEquals(server.baseUrl() + "/scm/prj/api.git", repository.getCloneUrl());
            assertTrue(server.requests().get(0).startsWith("GET /rest/api/1.0/application-properties"), server.requests().toString());
            // Each recorded request ends with its scheme after the last space, so a request ending
            // in [Bearer] gives [Bearer]; distinct keeps first-seen order and folds repeated calls
            // into one entry.
            return server.requests().stream().map(r -> r.substring(r.lastIndexOf(' ') + 1)).distinct().toList();
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server holding its
            // port.
            server.stop();
        }
    }
}
