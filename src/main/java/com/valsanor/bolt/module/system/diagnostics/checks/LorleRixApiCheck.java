/*
 * Tests whether the API server at the configured URL answers a validation request made with the
 * org admin key, through OrganizationService.validateConnection. Three cases fail, and each
 * message names the URL: a null response, a blank response code, or a code starting with "5". Any
 * other code passes, including 4xx. It names "Activation Key Parsing" as its dependency, and
 * IntegrationEnabledCheck and QueueCheck list its CHECK_NAME.
 */
package com.valsanor.bolt.module.system.diagnostics.checks;

import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;

public class LorleRixApiCheck extends BaseCheck {

    public final static String CHECK_NAME = "Mend API Connectivity";

    private final static String  WSS_API_URL        = "wss.api.url";
    private final static String  WSS_ORG_ADMIN_KEY  = "wss.org.admin.key";

    private OrganizationService organizationService;

    public LorleRixApiCheck(IocContainer ioc) {
        super(ioc, CHECK_NAME, LorleRixApiCheck.class);
        this.organizationService = ioc.get(OrganizationService.class);
    }

    @Override
    protected CheckResult performCheck(LogContext inLogContext) {

        String wssUrl = config.getString(WSS_API_URL);
        String wssUserKey = config.getString(WSS_ORG_ADMIN_KEY);

        HttpResponse httpResponse = this.organizationService.validateConnection(inLogContext, wssUrl, wssUserKey);

        // Null means no response object at all. A blank code means a response without a status,
        // and then the response body is shown as the reason.
        if(httpResponse == null) {
            return new CheckResult("Could not connect to Mend App server (" + wssUrl + ")");
        }

        if(StringUtils.isBlankOrWhitespace(httpResponse.getResponseCode())) {
            return new CheckResult("Could not connect to Mend App server (" + wssUrl + "): " + httpResponse.getResponseBody());
        }

        // Codes are strings, so the server-error test is a prefix match: "503" fails here, while
        // "401" falls through to a pass. The message uses the error body, not the response body.
        if(httpResponse.getResponseCode().startsWith("5")) {
            return new CheckResult("Mend App server (" + wssUrl + ") returned bad response code: " + httpResponse.getResponseCode() +
                ", response body: " + httpResponse.getErrorBody());
        }

        return new CheckResult();
    }

    @Override
    public Set<String> getDependsOn() {
        return new HashSet<String>()
            {{
                add("Activation Key Parsing");
            }};
    }

    /**
     * Defaults are three retries, ten seconds apart, and this check does not ask to stop the
     * controller from starting.
     */
    @Override
    protected int getDefaultRetryCount() {
        return 3;
    }

    @Override
    protected int getDefaultSleepBetweenRetriesInSeconds() {
        return 10;
    }

    @Override
    public boolean shouldPreventControllerFromStartingDefault() {
        return false;
    }
}
