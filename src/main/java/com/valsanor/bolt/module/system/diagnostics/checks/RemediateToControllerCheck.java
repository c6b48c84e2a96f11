/*
 * Asks the remediate server whether it can reach this controller. It sends a GET to the server's
 * /controller-connected endpoint and reads a RemediateConnected JSON reply. When webhook
 * forwarding to remediate is switched off, the check returns a pass without any request. The base
 * URL comes from config with an environment variable name and a default, minus a trailing
 * "/webhook". Timeouts and an optional bearer secret also come from config. It fails on no reply
 * or an empty body, a reply saying not connected, a code not starting with "2", or any exception,
 * whose message is appended.
 */
package com.valsanor.bolt.module.system.diagnostics.checks;

import com.valsanor.bolt.model.remediate.RemediateConnected;
import com.valsanor.common.http.HttpClient;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Checks connectivity from remediate to controller
 */
public class RemediateToControllerCheck extends BaseCheck {

    private final static String CHECK_NAME = "Remediate to Controller Connectivity";

    /**
     * The read and connect timeouts default to 7000 and 5000 when the keys are unset; both values
     * go unchanged to HttpClient.
     */
    private final static String HTTP_READ_TIMEOUT_KEY     = "remediate.http.read.timeout";
    private final static int    HTTP_READ_TIMEOUT_DEFAULT = 7000;

    private final static String HTTP_CONNECT_TIMEOUT_KEY     = "remediate.http.connect.timeout";
    private final static int    HTTP_CONNECT_TIMEOUT_DEFAULT = 5000;

    /**
     * Forwarding defaults to true, so the check runs unless the key is set to false.
     */
    private final static String  IS_FORWARD_WEBHOOK_TO_REMEDIATE         = "bolt4scm.forward.webhook.remediate";
    private final static boolean IS_FORWARD_WEBHOOK_TO_REMEDIATE_DEFAULT = true;

    /**
     * Key, environment variable name and default value for the remediate webhook URL, all handed
     * to one config.getString call.
     */
    private final static String WEBHOOK_REMEDIATE_URL_KEY            = "bolt4scm.webhook.remediate.url";
    private final static String WEBHOOK_REMEDIATE_URL_ENV_VAR_NAME   = "WS_REMEDIATE_WEBHOOK_URL";
    private final static String WEBHOOK_REMEDIATE_URL_DEFAULT_VALUE  = "http://remediate-server:8080/webhook";

    /**
     * The secret has a null default, and only a non-blank value adds the Authorization header.
     */
    private final static String REMEDIATE_SERVER_SECRET_KEY          = "remediate.server.secret";
    private final static String REMEDIATE_SERVER_SECRET_ENV_VAR_NAME = "REMEDIATE_SERVER_SECRET";

    private final static String WS_LOG_CONTEXT_HEADER      = "ws-log-context";
    private final static String CONTENT_TYPE_HEADER        = "Content-Type";
    private final static String AUTHORIZATION_HEADER       = "Authorization";
    private final static String BEARER                     = "Bearer ";

    private JsonSerializer jsonSerializer;

    public RemediateToControllerCheck(IocContainer ioc)
    {
        super(ioc, CHECK_NAME, RemediateToControllerCheck.class);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
    }

    @Override protected CheckResult performCheck(LogContext inLogContext) {

        boolean isForwardToRemediate = this.config.getBoolean(IS_FORWARD_WEBHOOK_TO_REMEDIATE, IS_FORWARD_WEBHOOK_TO_REMEDIATE_DEFAULT);

        if(!isForwardToRemediate) {
            return new CheckResult(); //valid
        }

        String remediateUrl = this.config.getString(WEBHOOK_REMEDIATE_URL_KEY,
            WEBHOOK_REMEDIATE_URL_DEFAULT_VALUE,
            WEBHOOK_REMEDIATE_URL_ENV_VAR_NAME);

        if(remediateUrl.endsWith("/webhook")) {
            remediateUrl = remediateUrl.replace("/webhook", "");
        }

        int httpConnectTimeout = this.config.getInt(HTTP_CONNECT_TIMEOUT_KEY, HTTP_CONNECT_TIMEOUT_DEFAULT);
        int httpReadTimeout = this.config.getInt(HTTP_READ_TIMEOUT_KEY, HTTP_READ_TIMEOUT_DEFAULT);

        String remediateServerSecret = this.config.getString(REMEDIATE_SERVER_SECRET_KEY,
            null,
            REMEDIATE_SERVER_SECRET_ENV_VAR_NAME);

        // Every request carries the log context and a JSON content type; authorization is added
        // below only when a secret is set.
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put(WS_LOG_CONTEXT_HEADER, inLogContext.getLogContext());
        headersMap.put(CONTENT_TYPE_HEADER, "application/json");

        if(StringUtils.isNotBlankOrWhitespace(remediateServerSecret)) {
            headersMap.put(AUTHORIZATION_HEADER, BEARER + remediateServerSecret);
        }

        // A new HttpClient is built on each call of performCheck.
        HttpClient httpClient = new HttpClient();

        try {

            HttpResponse httpResponse = httpClient.sendGetRequest(remediateUrl +"/controller-connected",
                null,
                headersMap,
                httpConnectTimeout,
                httpReadTimeout,
                Boolean.TRUE);

            // No response and a missing body get the same message as a reply that says not
            // connected.
            if(httpResponse == null || httpResponse.getResponseBody() == null) {
                return new CheckResult("Remediate (" + remediateUrl + ") could not connect to the controller");
            }

            RemediateConnected remediateConnected = this.jsonSerializer.deserialize(httpResponse.getResponseBody(), RemediateConnected.class);

            // The connected flag is tested before the status code, so a 2xx status alone does not
            // pass; the body must also say connected.
            if(!remediateConnected.isConnected()) {
                return new CheckResult("Remediate (" + remediateUrl + ") could not connect to the controller");
            }

            // A null code is not an error here; only a present code not starting with "2", such as
            // "404", fails.
            if(httpResponse.getResponseCode() != null && !httpResponse.getResponseCode().startsWith("2")) {
                return new CheckResult("Remediate (" + remediateUrl + ") returned error code: " + httpResponse.getResponseCode());
            }
        }
        catch(Exception inEx) {

            // The full exception goes to the error log only on the last retry, so earlier attempts
            // that fail do not fill that log. The returned message includes inEx.getMessage() on
            // every attempt.
            if(this.lastRetry) {
                this.logger.error(inLogContext, "Remediate (" + remediateUrl + ") could not connect to the controller: ", inEx);
            }

            return new CheckResult("Remediate (" + remediateUrl + ") could not connect to the controller: " + inEx.getMessage());
        }

        return new CheckResult();
    }

    /**
     * Names "Controller to Remediate Connectivity" as its one dependency.
     */
    @Override
    public Set<String> getDependsOn() {
        return new HashSet<String>()
            {{
                add("Controller to Remediate Connectivity");
            }};
    }

    /**
     * Defaults are two retries, five seconds apart, and this check does not ask to stop the
     * controller from starting.
     */
    @Override
    protected int getDefaultRetryCount() {
        return 2;
    }

    @Override
    protected int getDefaultSleepBetweenRetriesInSeconds() {
        return 5;
    }

    @Override
    public boolean shouldPreventControllerFromStartingDefault() {
        return false;
    }
}
