package com.valsanor.bolt.ws.service;

import com.google.gson.JsonObject;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.RequestState;
import com.valsanor.bolt.webhook.GhTestSupport.MapConfig;
import com.valsanor.bolt.webhook.GhTestSupport.TestIoc;
import com.valsanor.bolt.ws.connector.impl.WsConnectorImpl;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.logger.LogContext;
import com.valsanor.standin.ws.ScanningServiceStandIn;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * A scan request sent through WsAgentServiceImpl and WsConnectorImpl reaches the scanning-service stand-in, and
 * its state is read back through the same service.
 */
class WsAgentServiceScanRequestTest {

    private ScanningServiceStandIn scanningService;
    private String wssUrl;
    private String orgToken;
    private String userKey;
    private WsConnectorImpl connector;
    private WsAgentServiceImpl agentService;
    private final LogContext logContext = new LogContext();

    @BeforeEach
    void setUp() throws Exception {
        scanningService = new ScanningServiceStandIn();
        scanningService.start(0);
        // The URL is built only after start(0), because the port comes from getPort() once the
        // server is listening.
        wssUrl = "http://127.0.0.1:" + scanningService.getPort() + "/api";
        orgToken = scanningService.addOrganization("Acme");
        userKey = scanningService.addUser("admin@acme.example", orgToken, true);
        // one call per request: no retries on the way
        TestIoc ioc = new TestIoc().with(ConfigurationMgr.class, new MapConfig().set("app.api.max.retries", 0));
        connector = new WsConnectorImpl(ioc);
        // The agent service gets the IoC with this very connector bound to WsConnectorImpl, so it
        // shares the connector's zero-retry configuration.
        agentService = new WsAgentServiceImpl(ioc.with(WsConnectorImpl.class, connector));
    }

    @AfterEach
    void tearDown() {
        scanningService.stop();
    }

    @Test
    void aScanRequestIsReceivedAndItsStateIsReadBack() {
        Product product = connector.createProduct(logContext, wssUrl, userKey, orgToken, "GH_acme");
        Project project = connector.createProject(logContext, wssUrl, userKey, product.getToken(), orgToken, "acme/web");

        agentService.scanRequest(logContext, wssUrl, userKey, orgToken, scanParams(product, project, "1111111"));

        List<ScanningServiceStandIn.ScanRequest> received = scanningService.getScanRequests();
        // Exactly one recorded request: the single scanRequest call went out once.
        assertEquals(1, received.size());
        ScanningServiceStandIn.ScanRequest request = received.get(0);
        assertEquals(orgToken, request.getOrgToken());
        assertEquals(project.getToken(), request.getProjectToken());
        // The environment identifier sent is the organization token itself.
        assertEquals(orgToken, request.getEnvironmentIdentifier());
        // owner, repository and commitId travel inside the sourceControlScanParams member of the
        // body, taken from the params built by scanParams.
        JsonObject scmParams = request.getBody().getAsJsonObject("sourceControlScanParams");
        assertEquals("acme", scmParams.get("owner").getAsString());
        assertEquals("web", scmParams.get("repository").getAsString());
        assertEquals("1111111", scmParams.get("commitId").getAsString());

        RequestState state = agentService.getRequestState(logContext, wssUrl, userKey, orgToken, request.getRequestToken());
        assertNotNull(state);
        assertEquals("PENDING", state.getState());
        // The state filter is passed in lower case while the state reads PENDING, and the count
        // comes back as the string "1".
        assertEquals("1", agentService.getScanRequestCountByState(logContext, wssUrl, userKey, orgToken, "pending").getRequestsCount());

        scanningService.setScanRequestState(request.getRequestToken(), "FINISHED");

        assertEquals("FINISHED", agentService.getRequestState(logContext, wssUrl, userKey, orgToken, request.getRequestToken()).getState());
        assertEquals("0", agentService.getScanRequestCountByState(logContext, wssUrl, userKey, orgToken, "pending").getRequestsCount());
    }

    @Test
    void aSkippedRequestIsFollowedToTheProjectsLatestRequest() {
        Product product = connector.createProduct(logContext, wssUrl, userKey, orgToken, "GH_acme");
        Project project = connector.createProject(logContext, wssUrl, userKey, product.getToken(), orgToken, "acme/web");
        agentService.scanRequest(logContext, wssUrl, userKey, orgToken, scanParams(product, project, "1111111"));
        agentService.scanRequest(logContext, wssUrl, userKey, orgToken, scanParams(product, project, "2222222"));
        List<ScanningServiceStandIn.ScanRequest> received = scanningService.getScanRequests();
        String skipped = received.get(0).getRequestToken();
        String latest = received.get(1).getRequestToken();
        scanningService.setScanRequestState(skipped, "SKIPPED");
        scanningService.setScanRequestState(latest, "FINISHED");

        // Asked about the SKIPPED request, the call returns the state of the project's latest
        // request, here FINISHED, rather than SKIPPED.
        RequestState state = agentService.getRequestStateHandleSkipped(logContext, wssUrl, userKey, orgToken, project.getToken(), skipped);

        assertEquals("FINISHED", state.getState());
        // Project vitals name the second request's token, the request that the skipped one was
        // followed to.
        assertEquals(latest, connector.getProjectVitals(logContext, wssUrl, userKey, project.getToken()).getRequestToken());
    }

    /**
     * Builds a request for repository acme/web on branch main; only the commit differs between
     * calls, and the user key doubles as the access token.
     */
    private ConnectorSourceControlScanRequestParams scanParams(Product product, Project project, String commitId) {
        ConnectorSourceControlScanRequestParams params = new ConnectorSourceControlScanRequestParams();
        params.setAccessToken(userKey);
        params.setOrgToken(orgToken);
        params.setProductToken(product.getToken());
        params.setProjectToken(project.getToken());
        params.setUserEmail("admin@acme.example");
        params.setRequesterEmail("dev@acme.example");
        params.setOwner("acme");
        params.setRepository("web");
        params.setBranchName("main");
        params.setCommitId(commitId);
        return params;
    }
}
