/*
 * Checks that the SCM API accepts a validation request made with the GitHub App id and private-key
 * name from config, through ScmService.validateConnection. The URL shown in messages comes from
 * the GitHub API URL key, falling back to scm.server.url. A null response code fails, with the
 * body as the reason when it is not blank, and so does any code not starting with "2".
 * GhAppPermissionsCheck, ScmGlobalConfigAccountCheck and ScmOverrideSettingsInheritedCheck list
 * its CHECK_NAME as their dependency.
 */
package com.valsanor.bolt.module.system.diagnostics.checks;

import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;

public class ScmApiCheck extends BaseCheck {

    public final static String CHECK_NAME = "SCM API Connectivity";

    private final static String SCM_SERVER_URL = "scm.server.url";

    private final static String GITHUB_API_URL_KEY = "github.api.url";

    private final static String GH_APPLICATION_ID = "gh.application.id";
    private final static String GH_PRIVATE_KEY    = "github.private.key";

    private ScmService scmService;

    public ScmApiCheck(IocContainer ioc) {

        super(ioc, CHECK_NAME, ScmApiCheck.class);
        this.scmService = ioc.get(ScmService.class);
    }

    @Override
    public Set<String> getDependsOn() {
        return new HashSet<String>()
            {{
                add("Activation Key Validation");
            }};
    }

    @Override
    protected CheckResult performCheck(LogContext inLogContext) {

        String ghAppId = config.getString(GH_APPLICATION_ID);
        String secretName = config.getString(GH_PRIVATE_KEY);

        // A failure to connect shows up as a null response code on the returned object, which is
        // tested below.
        HttpResponse httpResponse = scmService.validateConnection(inLogContext, ghAppId,  secretName);

        // Used only in messages: scm.server.url is passed as the fallback value for
        // github.api.url.
        String scmUrl = config.getString(GITHUB_API_URL_KEY, config.getString(SCM_SERVER_URL));

        if(httpResponse.getResponseCode() == null) {
            if(StringUtils.isBlankOrWhitespace(httpResponse.getResponseBody())) {
                return new CheckResult("Could not connect to SCM API (" + scmUrl + ")");
            }

            return new CheckResult("Could not connect to SCM API (" + scmUrl + "): " + httpResponse.getResponseBody());
        }

        // This is stricter than LorleRixApiCheck, which fails only on 5xx.
        if(! httpResponse.getResponseCode().startsWith("2")) {
            // For example, "401" or "302" fails here, and the message reports the error body
            // rather than the response body.
            return new CheckResult("SCM API (" + scmUrl + ") returned bad response code: " + httpResponse.getResponseCode() +
                ", response body: " + httpResponse.getErrorBody());
        }

        return new CheckResult();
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
