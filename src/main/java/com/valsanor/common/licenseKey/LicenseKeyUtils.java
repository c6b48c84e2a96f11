/*
 * Defines the contract for turning a license key string into LicenseParameters and for building a
 * key from them. It also fixes the field names under which each parameter is stored inside a key.
 * Both methods declare a checked Exception, so every caller must catch or rethrow parse and
 * generation failures.
 */
package com.valsanor.common.licenseKey;

public interface LicenseKeyUtils {
    public static final String WS_ENVIRONMENT_IDENTIFIER ="wsEnvIdentifier";
    public static final String WS_ORGANIZATION_TOKEN = "orgToken";
    public static final String USER_KEY = "userKey";
    public static final String SECRET_KEY = "secretKey";
    public static final String CONFIGURATION_VERSION = "confVer";
    public static final String LICENSE_CREATOR = "iss";
    public static final String INTEGRATOR_EMAIL = "integratorEmail";
    public static final String LICENSE_CREATION_TIME = "iat";
    public static final String LICENSE_EXPIRATION_TIME = "exp";
    public static final String WHITE_SOURCE_SECRET_KEY = "lorleRixSecret";
    public static final String SHADOW_ORG_TOKEN = "shadowOrgToken";
    public static final String SHADOW_USER = "shadowUser";

    public LicenseParameters parserLicenseKey(String key) throws Exception;
    public String generateLicenseKey(LicenseParameters params) throws  Exception;
}
