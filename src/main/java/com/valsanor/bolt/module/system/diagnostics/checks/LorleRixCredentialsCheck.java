/*
 * Checks two credential pairs from configuration against the organization service: first the org
 * token with the admin key, then the shadow org token with the shadow user key. Both pairs use the
 * same API URL. For each pair the check first fetches the organization and then confirms the key
 * has admin rights. The first step that fails returns a CheckResult with a message, and success
 * returns the no-argument CheckResult. The check also declares the named checks it depends on and
 * its retry defaults.
 */
package com.valsanor.bolt.module.system.diagnostics.checks;

import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.service.ArtifactService;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LorleRixCredentialsCheck extends BaseCheck
{
    public static final String CHECK_NAME          = "Mend Credentials";

    /**
     * Configuration keys. The admin key is used with the org token, and the shadow user key with
     * the shadow org token.
     */
    private static final String WSS_API_URL        = "wss.api.url";
    private static final String WSS_ORG_TOKEN      = "wss.org.token";
    private static final String WSS_ORG_ADMIN_KEY  = "wss.org.admin.key";
    private static final String BOLT_OP_SHADOW_ORG_TOKEN = "bolt.op.shadow.org.token";
    private static final String BOLT_OP_SHADOW_USER = "bolt.op.shadow.user";
    /**
     * Only getSupportedExtensions uses this service.
     */
    private ArtifactService wsArtifactService;
    private OrganizationService organizationService;

    public LorleRixCredentialsCheck(IocContainer ioc)
    {
        super(ioc, CHECK_NAME, LorleRixCredentialsCheck.class);

        this.wsArtifactService = ioc.get(ArtifactService.class);
        this.organizationService = ioc.get(OrganizationService.class);
    }

    @Override
    protected CheckResult performCheck(LogContext logContext)
    {
        String wsOrgToken = config.getString(WSS_ORG_TOKEN);
        String wssUrl = config.getString(WSS_API_URL);
        String wsAdminKey = config.getString(WSS_ORG_ADMIN_KEY);
        String shadowOrgToken = config.getString(BOLT_OP_SHADOW_ORG_TOKEN);
        String shadowUserKey = config.getString(BOLT_OP_SHADOW_USER);

        // The org must be fetched before the admin check runs. A null org and a blank or
        // whitespace id both count as a failed lookup.
        Organization org = organizationService.getOrgByToken(logContext, wssUrl, wsAdminKey, wsOrgToken);
        if(org == null || StringUtils.isBlankOrWhitespace(org.getId()))
        {
            // The token and key go through StringUtils.hide rather than being written directly
            // into the message.
            return new CheckResult("Could not get WS org - user key might not be valid." +
                    " OrgToken: " + StringUtils.hide(wsOrgToken) + ", userKey: " + StringUtils.hide(wsAdminKey));
        }

        // Uses the same URL, key and token as the lookup, so it runs only for an org that was
        // found.
        boolean isUserAdmin = organizationService.isUserOrgAdmin(logContext, wssUrl, wsAdminKey, wsOrgToken);
        if(!isUserAdmin)
        {
            return new CheckResult("User lacks admin privileges." +
                    " OrgToken: " + StringUtils.hide(wsOrgToken) + ", userKey: " + StringUtils.hide(wsAdminKey));
        }

        // The shadow pair is reached only when the main pair passed both checks, so at most one
        // failure message is returned.
        Organization shadowOrg = organizationService.getOrgByToken(logContext, wssUrl, shadowUserKey, shadowOrgToken);
        if(shadowOrg == null || StringUtils.isBlankOrWhitespace(shadowOrg.getId()))
        {
            return new CheckResult("Could not get WS shadow org - user key might not be valid." +
                    " ShadowOrgToken: " + StringUtils.hide(shadowOrgToken) + ", shadowUserKey: " + StringUtils.hide(shadowUserKey));
        }

        boolean isShadowUserAdmin = organizationService.isUserOrgAdmin(logContext, wssUrl, shadowUserKey, shadowOrgToken);
        if (!isShadowUserAdmin)
        {
            return new CheckResult("Shadow user lacks admin privileges." +
                    " ShadowOrgToken: " + StringUtils.hide(shadowOrgToken) + ", shadowUserKey: " + StringUtils.hide(shadowUserKey));
        }

        // Reached only when all four steps pass.
        return new CheckResult();
    }

    @Override
    public Set<String> getDependsOn()
    {
        // The double-brace initializer builds a new anonymous HashSet subclass on every call.
        // These strings are matched by name, so renaming a check means updating them here.
        return new HashSet<String>()
        {{
            add("Activation Key Parsing");
            add("Mend API Connectivity");
        }};
    }

    @Override
    protected int getDefaultRetryCount()
    {
        // Retry defaults exposed to the base class: 3 attempts with a 10-second sleep between
        // them.
        return 3;
    }

    @Override
    protected int getDefaultSleepBetweenRetriesInSeconds()
    {
        return 10;
    }

    @Override
    public boolean shouldPreventControllerFromStartingDefault()
    {
        return false;
    }

    private List<String> getSupportedExtensions(LogContext logContext)
    {
        String wssUrl = config.getString(WSS_API_URL);
        String wssUserKey = config.getString(WSS_ORG_ADMIN_KEY);
        // The list is fetched with the admin key, not the shadow user key.
        List<String> supportedFileExtensions = wsArtifactService.getSupportedFileExtensionsFromApi(logContext, wssUrl, wssUserKey);
        // A null or empty API result both fall back to the extensions in the local file.
        if(supportedFileExtensions == null || supportedFileExtensions.isEmpty())
        {
            logger.warn(logContext, "wsArtifactService.getSupportedFileExtensionsFromApi returned empty set, reading from local file instead.");
            supportedFileExtensions = wsArtifactService.getSupportedFileExtensionsFromFile(logContext);
        }

        return supportedFileExtensions;
    }
}
