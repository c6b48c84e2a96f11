/*
 * Fails only when the SCM URL points at gitlab.com while ScmService still reports the
 * configuration account name "lorlerix-config", compared case-insensitively; every other case
 * passes. The URL comes from github.api.url, falling back to scm.server.url. It depends on
 * ScmApiCheck, and its controller-start default is true.
 */
package com.valsanor.bolt.module.system.diagnostics.checks;

import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;

import java.util.HashSet;
import java.util.Set;

public class ScmGlobalConfigAccountCheck extends BaseCheck {

    public final static String CHECK_NAME = "SCM Global Config Account";

    private final static String SCM_SERVER_URL      = "scm.server.url";
    private final static String GITHUB_API_URL_KEY  = "github.api.url";

    private final static String GITLAB_COM_REGEX = "https?://(www\\.)?gitlab\\.com/.*";

    private ScmService scmService;

    public ScmGlobalConfigAccountCheck(IocContainer ioc) {
        super(ioc, CHECK_NAME, ScmGlobalConfigAccountCheck.class);
        this.scmService = ioc.get(ScmService.class);
    }

    @Override
    public Set<String> getDependsOn() {
        return new HashSet<String>()
            {{
                add(ScmApiCheck.CHECK_NAME);
            }};
    }

    @Override
    protected CheckResult performCheck(LogContext inLogContext) {

        String scmUrl = config.getString(GITHUB_API_URL_KEY, config.getString(SCM_SERVER_URL));

        // The URL test runs first, so the account name is fetched only for gitlab.com URLs.
        if(scmUrl.matches(GITLAB_COM_REGEX) && "lorlerix-config".equalsIgnoreCase(this.scmService.getConfigurationAccountName())) {
            return new CheckResult("Using GitLab Cloud (" + scmUrl + ") but missing custom value for env var: WS_CONFIG_ACCOUNT_NAME");
        }

        return new CheckResult();
    }

    /**
     * Defaults are one retry with ten seconds between attempts.
     */
    @Override
    protected int getDefaultRetryCount() {
        return 1;
    }

    @Override
    protected int getDefaultSleepBetweenRetriesInSeconds() {
        return 10;
    }

    @Override
    public boolean shouldPreventControllerFromStartingDefault() {
        return true;
    }
}
