/*
 * Fetches alerts and related data for a project from the server through wsConnector. Vulnerability
 * alerts are requested by alert type, optionally with the fix-version extraction flag read once
 * from configuration. They are then filtered against a caller-supplied set of ignored names. Each
 * source-library policy alert gets its source files attached through one extra call, and the
 * remaining methods pass connector results straight through.
 */
package com.valsanor.bolt.ws.service;

import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.SourceFile;
import com.valsanor.bolt.model.ws.policies.PolicyIssue;
import com.valsanor.bolt.model.ws.suggestedFix.SuggestedFix;
import com.valsanor.bolt.service.AlertService;
import com.valsanor.bolt.ws.connector.request.params.GetProjectAlertsByTypeRequestParams;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Implementation of AlertService that is using WS to communicate with the server
 */
public class WsAlertServiceImpl extends WsServiceBase implements AlertService {

    private static final String SOURCE_LIBRARY = "Source Library";
    private static final String SECURITY_VULNERABILITY = "SECURITY_VULNERABILITY";
    private static final String REJECTED_BY_POLICY_RESOURCE = "REJECTED_BY_POLICY_RESOURCE";
    private static final String EXTRACT_FIX_VERSION_FROM_EXTRA_DATA_KEY = "mend.api.extract.fix.version.from.extra.data";
    private static final String EXTRACT_FIX_VERSION_FROM_EXTRA_DATA_ENV_VAR_NAME = "MEND_API_EXTRACT_FIX_VERSION_FROM_EXTRA_DATA_KEY";
    private static final boolean EXTRACT_FIX_VERSION_FROM_EXTRA_DATA_DEFAULT_VALUE = true;
    /**
     * Set once in the constructor from configuration or its environment variable, defaulting to
     * true, and reused by every vulnerability-alert request.
     */
    private boolean extractFixVersionFromExtraData;


    public WsAlertServiceImpl(IocContainer ioc) {
        super(ioc);

        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        extractFixVersionFromExtraData = config.getBoolean(EXTRACT_FIX_VERSION_FROM_EXTRA_DATA_KEY,
                EXTRACT_FIX_VERSION_FROM_EXTRA_DATA_DEFAULT_VALUE,
                EXTRACT_FIX_VERSION_FROM_EXTRA_DATA_ENV_VAR_NAME);
    }

    @Override
    public List<Alert> getVulnerabilityAlerts(LogContext logContext, String wssUrl, String userKey, String projectToken, Set<String> cvesToIgnore) {
        // Delegates with reachability set to false.
        return getVulnerabilityAlerts(logContext, wssUrl, userKey, projectToken, cvesToIgnore, false);
    }
    @Override
    public List<Alert> getVulnerabilityAlerts(LogContext logContext, String wssUrl, String userKey, String projectToken, Set<String> cvesToIgnore, boolean reachability) {
        GetProjectAlertsByTypeRequestParams getAlertsRequestParams = new GetProjectAlertsByTypeRequestParams(SECURITY_VULNERABILITY, projectToken, reachability);
        // The flag is only ever set to true here; when the setting is off, the params keep their
        // own default.
        if(extractFixVersionFromExtraData) {
            getAlertsRequestParams.setExtractFixVersionFromExtraData(true);
        }
        List<Alert> alerts = wsConnector.getProjectAlertsByType(logContext, wssUrl, userKey, getAlertsRequestParams);
        // A null connector result becomes an empty list, so callers can iterate without a null
        // check.
        if (alerts == null) {
            return new ArrayList<>();
        }

        int originalSize = alerts.size();
        // Removes alerts whose vulnerability name is in cvesToIgnore, changing the list returned
        // by the connector in place. For example, 10 alerts with 3 matching names leave 7 and log
        // "3 alert were ignored".
        alerts.removeIf(vul -> cvesToIgnore.contains(vul.getVulnerabilityAlert().getName()));
        if (alerts.size() < originalSize) {
            logger.info(logContext, (originalSize - alerts.size()) + " alert were ignored");
        }
        return alerts;
    }

    @Override
    public List<Alert> getPolicyAlerts(LogContext logContext, String wssUrl, String userKey, String projectToken) {
        GetProjectAlertsByTypeRequestParams getAlertsRequestParams = new GetProjectAlertsByTypeRequestParams(REJECTED_BY_POLICY_RESOURCE, projectToken);
        // Unlike getVulnerabilityAlerts, a null result here is returned as null rather than as an
        // empty list.
        List<Alert> alerts = wsConnector.getProjectAlertsByType(logContext, wssUrl, userKey, getAlertsRequestParams, "1.2");

        if (alerts != null) {
            for (Alert alert: alerts) {
                Library library = alert.getLibrary();
                // Only libraries typed exactly "Source Library" get their source files fetched,
                // one server call per such alert. The fetched list, possibly null, replaces the
                // library's source files on the alert being returned.
                if (library != null && SOURCE_LIBRARY.equals(library.getType())) {
                    List<SourceFile> sourceFiles = wsConnector.getLibrarySourceFiles(logContext, wssUrl, userKey, projectToken, library.getKeyUuid());
                    logger.info(logContext, "Number of source files for license library " + library.getFilename() + " is " + (sourceFiles == null ? "null" : sourceFiles.size()));
                    library.setSourceFiles(sourceFiles);
                }
            }
        }

        return alerts;
    }

    @Override
    public List<PolicyIssue> getPolicyIssues(LogContext logContext, String wssUrl, String userKey, String projectToken) {
        List<PolicyIssue> policyIssues = wsConnector.fetchProjectPolicyIssues(logContext, wssUrl, userKey, projectToken);
        return policyIssues;
    }

    @Override
    public List<Alert> getProjectIgnoredAlerts(LogContext logContext, String wssUrl, String userKey, String projectToken) {
        // These last three methods return the connector's result unchanged, with no null handling
        // or filtering.
        return wsConnector.getProjectIgnoredAlerts(logContext, wssUrl, userKey, projectToken);
    }

    @Override
    public Boolean isSuggestedFixReady(LogContext logContext, String wssUrl, String userKey, String projectToken) {
        return wsConnector.isSuggestedFixReady(logContext, wssUrl, userKey, projectToken);
    }

    @Override
    public List<SuggestedFix> getSuggestedFixes(LogContext logContext, String wssUrl, String userKey, String projectToken) {
        return wsConnector.getSuggestedFixes(logContext, wssUrl, userKey, projectToken);
    }
}
