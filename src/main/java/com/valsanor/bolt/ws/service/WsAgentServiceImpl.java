/*
 * Handles agent-side requests to the server: request-state polling, scan submission, agent
 * configuration, queue and routing data and a server version check, mostly by delegating to
 * wsConnector. Extra logic sits where results need shaping. A SKIPPED request state is looked up
 * again with the project's latest request token, and configuration values prefixed "encrypt:" are
 * decrypted with a key read from configuration. Routing rules are filtered, and version strings
 * are parsed into year, month and sprint for comparison. Reachability scans get a configurable
 * prefix on their environment id, and the only instance state is the Crypto taken from the
 * container at construction.
 */
package com.valsanor.bolt.ws.service;

import com.valsanor.bolt.model.ws.AgentConfiguration;
import com.valsanor.bolt.model.ws.ApiResponse;
import com.valsanor.bolt.model.ws.AppVersion;
import com.valsanor.bolt.model.ws.AppVersionParts;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.ProjectVitals;
import com.valsanor.bolt.model.ws.QueueStatistic;
import com.valsanor.bolt.model.ws.RequestState;
import com.valsanor.bolt.model.ws.RoutingRule;
import com.valsanor.bolt.model.ws.ScmScannerStateCount;
import com.valsanor.bolt.service.AgentService;
import com.valsanor.bolt.ws.connector.request.params.GetRequestStateRequestParams;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.crypto.Crypto;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Implementation of AgentService that is using WS to communicate with the server
 */
public class WsAgentServiceImpl extends WsServiceBase implements AgentService {

    /**
     * Configuration key whose value is used as the secret when decrypting encrypted agent
     * configuration values.
     */
    private static final String BOLT_OP_SECRET_KEY = "bolt.op.secret.Key";
    /**
     * Key, default and environment-variable name are passed together to config.getString for the
     * reachability prefix. The empty default leaves the environment id unchanged unless a prefix
     * is configured.
     */
    private static final String REACHABILITY_SCAN_PREFIX_KEY = "reachability.scan.prefix";
    private static final String REACHABILITY_SCAN_PREFIX_DEFAULT = "";
    private static final String MEND_REACHABILITY_SCAN_PREFIX = "MEND_REACHABILITY_SCAN_PREFIX";

    private Crypto crypto;


    public WsAgentServiceImpl(IocContainer ioc) {
        super(ioc);

        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        // Crypto is obtained once here and reused for every decryption in getAgentConfiguration.
        crypto = ioc.get(Crypto.class);
    }

    @Override
    public  RequestState getRequestState(LogContext logContext, String wssUrl, String userKey, String orgToken, String requestToken) {
        // Org and request tokens are wrapped in a params object, and whatever the connector
        // returns, including null, is passed back.
        GetRequestStateRequestParams requestParams = new GetRequestStateRequestParams(orgToken, requestToken);
        RequestState requestState = wsConnector.getRequestState(logContext, wssUrl, userKey, requestParams);
        return requestState;
    }

    @Override
    public RequestState getRequestStateHandleSkipped(LogContext logContext, String wssUrl, String userKey, String orgToken, String projectToken, String requestToken) {
        // Looks up the given request first. If it is SKIPPED, the project's vitals supply the
        // latest request token and that request's state is returned instead. When the vitals are
        // missing or carry a blank token, the SKIPPED state itself is returned. Only one extra
        // lookup is made, so a second SKIPPED is not followed.
        RequestState requestState = getRequestState(logContext, wssUrl, userKey, orgToken, requestToken);

        // In case of state=SKIPPED, check for latest requestToken in project-vitals
        if(requestState != null && "SKIPPED".equals(requestState.getState())) {
            logger.info(logContext, "Request status is SKIPPED, getting project vitals for latest requestToken");
            ProjectVitals projectVitals = wsConnector.getProjectVitals(logContext, wssUrl, userKey, projectToken);
            if(projectVitals != null && StringUtils.isNotBlankOrWhitespace(projectVitals.getRequestToken())) {
                requestState = getRequestState(logContext, wssUrl, userKey, orgToken, projectVitals.getRequestToken());
            }
        }
        return requestState;
    }

    @Override
    public String rerunPluginAuditRequest(LogContext logContext, String wssUrl, String userKey, String orgToken, String requestToken) {
        ApiResponse apiResponse = wsConnector.rerunPluginAuditRequest(logContext, wssUrl, userKey, orgToken, requestToken);
        // A null response maps to null; otherwise the response message is returned.
        if(apiResponse == null) {
            return null;
        }
        return apiResponse.getMessage();
    }

    @Override
    public void scanRequest(LogContext logContext, String wssUrl, String userKey, String envIdentifier, ConnectorSourceControlScanRequestParams scanRequestParams) {
        // The environment id is prefixed only for reachability requests (see
        // getReachabilityEnvironmentId); the SAST variant below sends the id unchanged.
        String reachabilityEnvironmentId = getReachabilityEnvironmentId(scanRequestParams, envIdentifier);
        wsConnector.scanRequest(logContext, wssUrl, userKey, reachabilityEnvironmentId, scanRequestParams);
    }

    @Override
    public void scanSastRequest(LogContext logContext, String wssUrl, String userKey, String envIdentifier, ConnectorSourceControlScanRequestParams scanRequestParams) {
        wsConnector.scanRequest(logContext, wssUrl, userKey, envIdentifier, scanRequestParams);
    }

    @Override
    public AgentConfiguration getAgentConfiguration(LogContext logContext, String wssUrl, String userKey, String orgToken, String agentType, String agentVersion, String configVer) {
        // The secret key is read from configuration on every call, before the server request is
        // made.
        String secretKey = config.getString(BOLT_OP_SECRET_KEY);
        AgentConfiguration agentConf = wsConnector.getAgentConfiguration(logContext, wssUrl, userKey, orgToken, agentType, agentVersion, configVer);
        // Values starting with "encrypt:" are decrypted and written back into the configuration
        // map of the returned object, so callers receive plaintext values; other values stay as
        // they are. A null or empty configuration map skips the loop entirely.
        if(agentConf != null && agentConf.getConfiguration() != null && !agentConf.getConfiguration().isEmpty()) {
            Map<String, String> config = agentConf.getConfiguration();
            for (String key : config.keySet()) {
                String paramValue = config.get(key);
                if(paramValue.startsWith("encrypt:")){
                    // Example: "encrypt:abc" becomes "abc", which is then decrypted with the
                    // configured secret key and a null third argument.
                    paramValue = paramValue.replace("encrypt:", "");
                    paramValue = crypto.decrypt(paramValue, secretKey, null);
                    config.put(key, paramValue);
                }
            }
        }
        return agentConf;
    }

    @Override
    public ScmScannerStateCount getScanRequestCountByState(LogContext logContext, String url, String userKey, String envIdentifier, String state) {
        return wsConnector.getScanRequestCountByState(logContext, url, userKey, envIdentifier, state);
    }

    @Override
    public QueueStatistic getQueueStatistic(LogContext logContext, String url, String userKey, String envIdentifier, String queueStatisticName) {
        return wsConnector.getQueueStatistic(logContext, url, userKey, envIdentifier, queueStatisticName);
    }

    @Override
    public List<RoutingRule> getScanRequestRoutingRules(LogContext logContext, String url, String userKey) {
        List<RoutingRule> routingRules = wsConnector.getScanRequestRoutingRules(logContext, url, userKey);
        // Keeps only rules whose routing key, operator and value are all non-empty and whose
        // operator is exactly "gt"; every other rule is dropped.
        return routingRules.stream()
                .filter(rule -> ObjectUtils.isNotEmpty(rule.getRoutingKey()))
                .filter(rule -> ObjectUtils.isNotEmpty(rule.getOperator()))
                .filter(rule -> ObjectUtils.isNotEmpty(rule.getValue()))
                .filter(rule -> rule.getOperator().equals("gt"))
                .collect(Collectors.toList());
    }

    @Override
    public boolean isAppVersionGreaterOrEqualsTo(LogContext logContext, String url, String minimalVersion) {
        AppVersion appVersion = wsConnector.getAppVersion(logContext, url);
        // No response, or a blank version string, counts as not meeting the minimum.
        if(appVersion == null || StringUtils.isBlankOrWhitespace(appVersion.getApplicationVersion())) {
            return false;
        }

        if("${lorlerix.app.version}".equals(appVersion.getApplicationVersion())) {
            // Version placeholder was not replaced by the server, treat it as the latest version
            return true;
        }

        // Both versions are parsed the same way; if the server's version cannot be parsed, the
        // result is false.
        AppVersionParts minimalVersionParts = parseAppVersion(logContext, minimalVersion);
        AppVersionParts currentVersionParts = parseAppVersion(logContext, appVersion.getApplicationVersion());

        return currentVersionParts != null && currentVersionParts.afterOrEquals(minimalVersionParts);
    }

    /**
     * Splits on dots and needs at least three parts: the first is the year, the second the month
     * and the third the sprint, with anything after a hyphen in the third part dropped. Example:
     * "3.10.2-rc" gives year 3, month 10, sprint 2, while "3.10" gives null. A non-numeric part or
     * null input throws inside the try, is logged and also gives null.
     */
    private AppVersionParts parseAppVersion(LogContext logContext, String appVersion) {
        try {
            String[] verParts = appVersion.split("\\.");
            if(verParts.length <= 2) {
                return null;
            }
            int year = Integer.parseInt(verParts[0]);
            int month = Integer.parseInt(verParts[1]);
            int sprint = Integer.parseInt(verParts[2].split("-")[0]);
            return new AppVersionParts(year, month, sprint);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to parse app version: " + appVersion, ex);
            return null;
        }
    }

    /**
     * Reachability requests get the configured prefix prepended, e.g. prefix "r-" and id "env1"
     * give "r-env1". With the empty default the id is returned unchanged, and non-reachability
     * requests always keep the id as given.
     */
    private String getReachabilityEnvironmentId(ConnectorSourceControlScanRequestParams scanRequestParams, String environmentId) {
        if(scanRequestParams.getEnableReachability()) {
            // Add prefix to environmentId for reachability analysis requests
            String reachabilityScanPrefix = config.getString(REACHABILITY_SCAN_PREFIX_KEY, REACHABILITY_SCAN_PREFIX_DEFAULT, MEND_REACHABILITY_SCAN_PREFIX);
            return reachabilityScanPrefix + environmentId;
        }
        return environmentId;
    }
}
