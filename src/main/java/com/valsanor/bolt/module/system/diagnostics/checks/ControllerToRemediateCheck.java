/*
 * Sends a health-check POST from the controller to the Remediate webhook URL and fails when no
 * response arrives, when the response code does not start with "2", or when the request throws.
 * Forwarding can be turned off in configuration, which makes the check succeed without sending a
 * request. The URL, timeouts and an optional bearer secret come from configuration, and by default
 * a failure here does not stop the controller from starting.
 */
package com.valsanor.bolt.module.system.diagnostics.checks;

import com.valsanor.common.http.HttpClient;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ControllerToRemediateCheck extends BaseCheck {
    public static final String CHECK_NAME = "Controller to Remediate Connectivity";

    private static final String HTTP_READ_TIMEOUT_KEY = "remediate.http.read.timeout";
    private static final int HTTP_READ_TIMEOUT_DEFAULT = 5000;
    private static final String HTTP_CONNECT_TIMEOUT_KEY = "remediate.http.connect.timeout";
    private static final int HTTP_CONNECT_TIMEOUT_DEFAULT = 3000;
    private static final String WEBHOOK_REMEDIATE_URL_KEY = "bolt4scm.webhook.remediate.url";
    private static final String WEBHOOK_REMEDIATE_URL_ENV_VAR_NAME = "WS_REMEDIATE_WEBHOOK_URL";
    private static final String IS_FORWARD_WEBHOOK_TO_REMEDIATE = "bolt4scm.forward.webhook.remediate";
    private static final boolean IS_FORWARD_WEBHOOK_TO_REMEDIATE_DEFAULT = true;
    private static final String WEBHOOK_REMEDIATE_URL_DEFAULT_VALUE = "http://remediate-server:8080/webhook";
    private static final String REMEDIATE_SERVER_SECRET_KEY = "remediate.server.secret";
    private static final String REMEDIATE_SERVER_SECRET_ENV_VAR_NAME = "REMEDIATE_SERVER_SECRET";

    private static final String WS_COMPONENT_HEADER = "ws-component";
    private static final String WS_EVENT_HEADER = "ws-event";
    private static final String WS_LOG_CONTEXT_HEADER = "ws-log-context";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String BEARER = "Bearer ";

    public ControllerToRemediateCheck(IocContainer ioc) {
        super(ioc, CHECK_NAME, ControllerToRemediateCheck.class);
    }

    @Override
    protected CheckResult performCheck(LogContext logContext) {

        boolean isForwardToRemediate = config.getBoolean(IS_FORWARD_WEBHOOK_TO_REMEDIATE, IS_FORWARD_WEBHOOK_TO_REMEDIATE_DEFAULT);
        // Forwarding defaults to on, so the request is sent unless the property is set to false.
        if (!isForwardToRemediate) {
            return new CheckResult();
        }

        String remediateUrl = config.getString(WEBHOOK_REMEDIATE_URL_KEY, WEBHOOK_REMEDIATE_URL_DEFAULT_VALUE, WEBHOOK_REMEDIATE_URL_ENV_VAR_NAME);
        // Timeouts are read as plain ints with defaults of 3000 for connect and 5000 for read, and
        // are handed to sendPostRequest unchanged.
        int httpConnectTimeout = config.getInt(HTTP_CONNECT_TIMEOUT_KEY, HTTP_CONNECT_TIMEOUT_DEFAULT);
        int httpReadTimeout = config.getInt(HTTP_READ_TIMEOUT_KEY, HTTP_READ_TIMEOUT_DEFAULT);
        // A null, blank or whitespace secret leaves the Authorization header out, so the request
        // is sent without it.
        String remediateServerSecret = config.getString(REMEDIATE_SERVER_SECRET_KEY, null, REMEDIATE_SERVER_SECRET_ENV_VAR_NAME);

        Map<String, String> headersMap = new HashMap<>();
        headersMap.put(WS_COMPONENT_HEADER, "ws-bolt");
        headersMap.put(WS_EVENT_HEADER, "ws-health-check");
        headersMap.put(WS_LOG_CONTEXT_HEADER, logContext.getLogContext());
        headersMap.put(CONTENT_TYPE_HEADER, "application/json");
        if (StringUtils.isNotBlankOrWhitespace(remediateServerSecret)) {
            headersMap.put(AUTHORIZATION_HEADER, BEARER + remediateServerSecret);
        }

        HttpClient httpClient = new HttpClient();
        try {
            HttpResponse httpResponse = httpClient.sendPostRequest(remediateUrl, headersMap, httpConnectTimeout, httpReadTimeout, true, null);
            // A null response is treated as no connection.
            if (httpResponse == null) {
                return new CheckResult("Controller could not connect to Remediate (" + remediateUrl + ") ");
            } else if (httpResponse.getResponseCode() != null && !httpResponse.getResponseCode().startsWith("2")) {
                return new CheckResult("Remediate (" + remediateUrl + ") returned error code: " + httpResponse.getResponseCode());
            }
        } catch (Exception ex) {
            // Only the final attempt logs the stack trace; earlier ones just return the message.
            // With the default of two retries, that is the third attempt.
            if (lastRetry) {
                logger.error(logContext, "Controller could not connect to Remediate (" + remediateUrl + ")", ex);
            }
            return new CheckResult("Controller could not connect to Remediate (" + remediateUrl + "): " + ex.getMessage());
        }

        return new CheckResult();
    }

    @Override
    public Set<String> getDependsOn() {
        return null;
    }

    @Override
    protected int getDefaultRetryCount() {
        // Two retries after the first request, 5 seconds apart, so up to three requests per run.
        return 2;
    }

    @Override
    protected int getDefaultSleepBetweenRetriesInSeconds() {
        return 5;
    }

    @Override
    public boolean shouldPreventControllerFromStartingDefault() {
        // By default a failure is reported but does not block startup.
        return false;
    }
}
