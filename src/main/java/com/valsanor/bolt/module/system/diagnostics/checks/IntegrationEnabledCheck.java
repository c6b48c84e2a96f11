/*
 * Confirms that the organization account is active and entitled to this integration. It fetches
 * domain settings through OrganizationService, using the API URL, admin key and org token from
 * config. The failure cases are tested in order (no settings, inactive account, integration not
 * enabled), and the first one that applies returns its own message. Only when all three pass is a
 * bare CheckResult returned. It lists LorleRixApiCheck as its dependency, and its controller-start
 * default is true.
 */
package com.valsanor.bolt.module.system.diagnostics.checks;

import com.valsanor.bolt.model.ws.DomainSettings;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;

import java.util.HashSet;
import java.util.Set;

public class IntegrationEnabledCheck extends BaseCheck {

    public final static String CHECK_NAME = "Integration Enabled";

    private final static String  WSS_API_URL        = "wss.api.url";
    private final static String  WSS_ORG_TOKEN      = "wss.org.token";
    private final static String  WSS_ORG_ADMIN_KEY  = "wss.org.admin.key";

    private OrganizationService organizationService;

    public IntegrationEnabledCheck(IocContainer ioc)
    {
        super(ioc, CHECK_NAME, IntegrationEnabledCheck.class);
        this.organizationService = ioc.get(OrganizationService.class);
    }

    @Override
    protected CheckResult performCheck(LogContext inLogContext) {

        String wssUrl = config.getString(WSS_API_URL);
        String wssUserKey = config.getString(WSS_ORG_ADMIN_KEY);
        String wssOrgToken = config.getString(WSS_ORG_TOKEN);

        // A null result is reported as failing to get the settings, which keeps it apart from the
        // two entitlement messages below.
        DomainSettings domainSettings = this.organizationService.getGeneralSettings(inLogContext, wssUrl, wssUserKey, wssOrgToken);

        if(domainSettings == null) {
            return new CheckResult("Failed to get organization general settings...");
        }

        // The active-account test comes before the entitlement test, so a disabled account reports
        // only the disabled-account message, whatever its entitlement.
        if(!domainSettings.isActiveDomain()) {
            return new CheckResult("Your Mend account has been disabled. Please contact your Mend Account Manager for more information.");
        }

        if(!domainSettings.isWs4DevEnabled()) {
            return new CheckResult("You are not entitled to activate this integration. " +
                "Please contact your Mend Account Manager for more information on how to activate this integration.");
        }

        return new CheckResult();
    }

    @Override
    public Set<String> getDependsOn() {
        return new HashSet<String>()
            {{
                // Declared through LorleRixApiCheck's constant, so a rename of that name stays
                // in step.
                add(LorleRixApiCheck.CHECK_NAME);
            }};
    }

    /**
     * Defaults are three retries, ten seconds apart. The controller-start default below is true,
     * unlike LorleRixApiCheck and ScmApiCheck, which return false.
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
        return true;
    }
}
