/*
 * Hands the GitHub App id and private-key name from config to
 * ScmService.validateOverriddenSettingsInheritance and turns its answer into a result. A blank or
 * whitespace-only answer passes, and any other text becomes the failure message unchanged. It
 * depends on ScmApiCheck, and its controller-start default is true.
 */
package com.valsanor.bolt.module.system.diagnostics.checks;

import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;

public class ScmOverrideSettingsInheritedCheck extends BaseCheck {

    public final static String CHECK_NAME = "SCM Override Settings Inheritance";

    private final static String GH_APPLICATION_ID = "gh.application.id";
    private final static String GH_PRIVATE_KEY    = "github.private.key";

    private ScmService scmService;

    public ScmOverrideSettingsInheritedCheck(IocContainer ioc) {
        super(ioc, CHECK_NAME, ScmOverrideSettingsInheritedCheck.class);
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

        String ghAppId = config.getString(GH_APPLICATION_ID);
        String secretName = config.getString(GH_PRIVATE_KEY);

        // This string is the whole outcome; nothing else from the service is consulted.
        String error = this.scmService.validateOverriddenSettingsInheritance(inLogContext, ghAppId,  secretName);

        if(StringUtils.isBlankOrWhitespace(error)) {
            return new CheckResult();
        }

        return new CheckResult(error);
    }

    /**
     * Defaults are two retries, ten seconds apart.
     */
    @Override
    protected int getDefaultRetryCount() {
        return 2;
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
