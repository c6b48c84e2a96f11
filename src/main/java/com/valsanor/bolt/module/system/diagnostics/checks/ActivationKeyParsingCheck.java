/*
 * Reads the activation key from configuration, decodes it with LicenseKeyUtils and writes each
 * decoded field back into configuration under its own key, so later checks and services can read
 * them. ActivationKeyValidationCheck lists this check as a prerequisite and reads the URL, org
 * token, admin key and configuration version stored here. A decoding failure yields a FAILED
 * result, and by default a failure of this check stops the controller from starting.
 */
package com.valsanor.bolt.module.system.diagnostics.checks;

import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.licenseKey.LicenseKeyUtils;
import com.valsanor.common.licenseKey.LicenseParameters;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.util.Set;

public class ActivationKeyParsingCheck extends BaseCheck {
    /**
     * Public because ActivationKeyValidationCheck lists it in its dependencies; BaseCheck also
     * appends it to the per-check config key prefixes, so changing it renames those settings.
     */
    public static final String CHECK_NAME = "Activation Key Parsing";

    private static final String BOLT_OP_ACTIVATION_KEY = "bolt.op.activation.key";
    private static final String BOLT_OP_ACTIVATION_ENV_VAR_NAME = "WS_ACTIVATION_KEY";

    private static final String WSS_API_URL = "wss.api.url";
    private static final String WSS_ORG_TOKEN = "wss.org.token";
    private static final String WSS_ORG_ADMIN_EMAIL = "wss.org.admin.email";
    private static final String WSS_INTEGRATOR_EMAIL = "wss.integrator.email";
    private static final String WSS_ORG_ADMIN_KEY = "wss.org.admin.key";
    private static final String BOLT_OP_SECRET_KEY = "bolt.op.secret.Key";
    private static final String BOLT_OP_CONFIGURATION_VER = "bolt.op.conf.Ver";
    private static final String BOLT_OP_SHADOW_ORG_TOKEN = "bolt.op.shadow.org.token";
    private static final String BOLT_OP_SHADOW_USER = "bolt.op.shadow.user";

    private static final String WSS_CACHE_API_URL_KEY = "wss.cache.api.url";
    private static final String WSS_CACHE_ORG_TOKEN_KEY = "wss.cache.org.token";
    private static final String WSS_CACHE_USER_KEY = "wss.cache.user.key";

    private LicenseKeyUtils licenseKeyUtils;

    public ActivationKeyParsingCheck(IocContainer ioc) {
        super(ioc, CHECK_NAME, ActivationKeyParsingCheck.class);
        this.licenseKeyUtils = ioc.get(LicenseKeyUtils.class);
    }

    @Override
    protected CheckResult performCheck(LogContext logContext) {
        // The default is null and WS_ACTIVATION_KEY is passed as the third argument; a missing key
        // reaches the parser as null, and any exception the parser raises is handled by the catch
        // below.
        String activationKey = config.getString(BOLT_OP_ACTIVATION_KEY, null, BOLT_OP_ACTIVATION_ENV_VAR_NAME);
        try {
            LicenseParameters parameters = licenseKeyUtils.parserLicenseKey(activationKey);

            String wssUrl = parameters.getWsEnvIdentifier();
            String wsAdminEmail = parameters.getIssuerEmail();
            String integratorEmail = parameters.getIntegratorEmail();
            String wsOrgToken = parameters.getOrgToken();
            String wsAdminKey = parameters.getUserKey();
            String secretKey = parameters.getSecretKey();
            String confVer = parameters.getConfVer();
            String shadowOrgToken = parameters.getShadowOrgToken();
            String shadowUser = parameters.getShadowUser();

            config.setProperty(WSS_API_URL, wssUrl);
            config.setProperty(WSS_ORG_TOKEN, wsOrgToken);
            config.setProperty(WSS_ORG_ADMIN_EMAIL, wsAdminEmail);
            // Only the integrator email is guarded: when it is blank or whitespace the property is
            // left unchanged, while every other field is written even if empty or null.
            if (StringUtils.isNotBlankOrWhitespace(integratorEmail)) {
                config.setProperty(WSS_INTEGRATOR_EMAIL, integratorEmail);
            }
            config.setProperty(WSS_ORG_ADMIN_KEY, wsAdminKey);
            config.setProperty(BOLT_OP_SECRET_KEY, secretKey);
            config.setProperty(BOLT_OP_CONFIGURATION_VER, confVer);
            config.setProperty(BOLT_OP_SHADOW_ORG_TOKEN, shadowOrgToken);
            config.setProperty(BOLT_OP_SHADOW_USER, shadowUser);

            // The same URL, org token and admin key are written a second time under the cache
            // keys, so both sets hold the same values after each successful parse.
            config.setProperty(WSS_CACHE_API_URL_KEY, wssUrl);
            config.setProperty(WSS_CACHE_ORG_TOKEN_KEY, wsOrgToken);
            config.setProperty(WSS_CACHE_USER_KEY, wsAdminKey);
        } catch (Exception ex) {
            // Any exception ends here, including one from a null parameters object; the cause goes
            // only to the log and the result carries a fixed message.
            logger.error(logContext, "Failed to parse activation key", ex);
            return new CheckResult("Failed to parse activation key");
        }

        return new CheckResult();
    }

    @Override
    public Set<String> getDependsOn() {
        // No prerequisites are declared; null is returned rather than an empty set.
        return null;
    }

    @Override
    protected int getDefaultRetryCount() {
        // One retry: BaseCheck runs performCheck once plus up to this many more times, so a bad
        // key is tried twice, 5 seconds apart.
        return 1;
    }

    @Override
    protected int getDefaultSleepBetweenRetriesInSeconds() {
        return 5;
    }

    @Override
    public boolean shouldPreventControllerFromStartingDefault() {
        return true;
    }
}
