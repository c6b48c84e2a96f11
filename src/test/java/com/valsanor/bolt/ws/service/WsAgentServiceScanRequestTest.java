package com.valsanor.bolt.ws.service;

import com.google.gson.JsonObject;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.RequestState;
import com.valsanor.bolt.ws.connector.impl.WsConnectorImpl;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.imp.logger.LoggerFactory4jJImpl;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.standin.ws.ScanningServiceStandIn;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        wssUrl = "http://127.0.0.1:" + scanningService.getPort() + "/api";
        orgToken = scanningService.addOrganization("Acme");
        userKey = scanningService.addUser("admin@acme.example", orgToken, true);
        Map<Class<?>, Object> beans = new HashMap<>();
        IocContainer ioc = ioc(beans);
        connector = new WsConnectorImpl(ioc);
        beans.put(WsConnectorImpl.class, connector);
        agentService = new WsAgentServiceImpl(ioc);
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
        assertEquals(1, received.size());
        ScanningServiceStandIn.ScanRequest request = received.get(0);
        assertEquals(orgToken, request.getOrgToken());
        assertEquals(project.getToken(), request.getProjectToken());
        assertEquals(orgToken, request.getEnvironmentIdentifier());
        JsonObject scmParams = request.getBody().getAsJsonObject("sourceControlScanParams");
        assertEquals("acme", scmParams.get("owner").getAsString());
        assertEquals("web", scmParams.get("repository").getAsString());
        assertEquals("1111111", scmParams.get("commitId").getAsString());

        RequestState state = agentService.getRequestState(logContext, wssUrl, userKey, orgToken, request.getRequestToken());
        assertNotNull(state);
        assertEquals("PENDING", state.getState());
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

        RequestState state = agentService.getRequestStateHandleSkipped(logContext, wssUrl, userKey, orgToken, project.getToken(), skipped);

        assertEquals("FINISHED", state.getState());
        assertEquals(latest, connector.getProjectVitals(logContext, wssUrl, userKey, project.getToken()).getRequestToken());
    }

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

    private static IocContainer ioc(Map<Class<?>, Object> beans) {
        Map<String, Object> config = new HashMap<>();
        // one call per request: no retries on the way
        config.put("app.api.max.retries", 0);
        ConfigurationMgr configurationMgr = (ConfigurationMgr) Proxy.newProxyInstance(WsAgentServiceScanRequestTest.class.getClassLoader(),
                new Class<?>[]{ConfigurationMgr.class}, (proxy, method, args) -> {
                    Object value = args != null && args.length > 0 ? config.get((String) args[0]) : null;
                    Object defaultValue = args != null && args.length > 1 ? args[1] : null;
                    Object result = value != null ? value : defaultValue;
                    Class<?> type = method.getReturnType();
                    if (type == int.class) {
                        return result == null ? 0 : Integer.valueOf(result.toString());
                    }
                    if (type == boolean.class) {
                        return result != null && Boolean.parseBoolean(result.toString());
                    }
                    if (type == String.class) {
                        return result == null ? null : result.toString();
                    }
                    return result;
                });
        beans.put(ConfigurationMgr.class, configurationMgr);
        beans.put(LoggerFactory.class, new LoggerFactory4jJImpl());
        return new IocContainer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(Class<T> clazz) {
                return (T) beans.get(clazz);
            }

            @Override
            public <T> T get(String beanName) {
                return null;
            }
        };
    }
}
