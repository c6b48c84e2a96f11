/*
 * Declares organization operations against a WS service. They read disabled jobs, entity
 * attributes, details, policies, general settings, entitlements and capabilities. They find
 * organizations by SCM account, installation, token, license, setup token or business unit. They
 * create SCM, new, shadow and default organizations, attach apps, reassign and delete
 * organizations, and update usage counts, licenses and metrics. A second group reads single flags
 * or values out of an OrganizationCapabilities object and takes no URL or token. Capabilities
 * fetched once through getOrganizationCapabilities can therefore be queried through that group
 * with only that object.
 */
package com.valsanor.bolt.service;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.DomainSettings;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.OrganizationCapabilities;
import com.valsanor.bolt.model.ws.OrganizationDetails;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.policies.Policy;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface OrganizationService {
    // Get disabled jobs in org
    Set<String> getDisabledJobs(LogContext context,
                                String productToken,
                                String productNameOrToken,
                                String scanTrigger);

    // update active committers count
    boolean updateActiveUsersCount(LogContext context,
                                   String wsUrl,
                                   String scmAccountId,
                                   String appToken,
                                   String activeCommitters);

    // update user domains count
    boolean updateUserDomainsCount(LogContext context,
                                   String wsUrl,
                                   String scmAccountId,
                                   String appToken,
                                   String userDomainsCount);

    // getOrgEntityAttributes from organization
    List<EntityAttribute> getOrgEntityAttributes(LogContext context, String wsUrl, String productToken, Organization organization);

    // getOrgEntityAttributes from orgToken
    List<EntityAttribute> getOrgEntityAttributes(LogContext context, String wsUrl, String productToken, String orgToken);

    // get account by scm account id
    Organization getOrgByScmAccountId(LogContext context,
                                      String wsUrl,
                                      String scmAccountId,
                                      String appToken);

    /**
     * Returns a List, so one license key can resolve to several organizations. The lookup is made
     * with a user key.
     */
    List<Organization> getOrganizationsByLicenseKey(LogContext context,
                                                    String wsUrl,
                                                    String licenseKey,
                                                    String userKey);

    // get account by scm account id with success indication
    Pair<Boolean, Organization> getOrgByScmAccountIdWithSuccessInd(LogContext context,
                                                                   String wsUrl,
                                                                   String userKey,
                                                                   String scmAccountId);

    // get account by setup token
    List<Organization> getOrgsBySetupToken(LogContext context,
                                           String wsUrl,
                                           String userKey,
                                           String setupToken);

    // getOrgByBusinessUnitName to obtain org token
    Pair<Integer,Organization> getOrgByBusinessUnitName(LogContext context,
                                            String wsUrl,
                                            String userKey,
                                            String businessUnitName);

    // getShadowOrg
    Organization getShadowOrg(LogContext context, String wsUrl, String scmAccountId, String scmInstallationId);

    // get Organization by scm installation id
    Organization getOrgByScmInstallationId(LogContext context,
                                           String wsUrl,
                                           String userKey,
                                           String scmInstallationId);

    // get Default Organization
    Organization getDefaultOrg(LogContext context,
                               String wsUrl,
                               String userKey);

    /**
     * Direct lookup by org token, in contrast to the SCM account and installation lookups above.
     */
    Organization getOrgByToken(LogContext context,
                               String wsUrl,
                               String userKey,
                               String orgToken);

    // get organization details
    OrganizationDetails getOrgDetails(LogContext context,
                                      String wsUrl,
                                      String orgToken,
                                      String userKey);

    // create/get account for installation
    Organization createScmOrganization(ScmLogContext context,
                                       String wsUrl,
                                       String appToken,
                                       String scmType,
                                       String scmInstallationId,
                                       String parentInstallationId,
                                       String accountName,
                                       Map<String, String> lorleRixInfo);

    // create new organization
    Organization createNewOrganization(LogContext context,
                                       String wsUrl,
                                       String scmAccountId,
                                       String scmName,
                                       String orgName,
                                       String email,
                                       String firstName,
                                       String lastName,
                                       String country,
                                       String state,
                                       Map<String, String> configurations);


    // create shadow organization
    Organization createShadowOrganization(LogContext context,
                                          String wsUrl,
                                          String appToken,
                                          String orgName,
                                          String regionCode,
                                          String scmAccountId,
                                          String scmInstallationId,
                                          Map<String, String> settings);

    /* create the default open source Org
     * this Ws organization default mode is DEFAULT
     * and by default it is an Open source organization
     */
    Organization createDefaultOrg(ScmLogContext scmLogContext,
                                  String wsUrl,
                                  String scmType,
                                  Map<String, String> scmConfigurations);

    // attach app to logically existing org
    // returns the org if successful, else returns null
    Organization attachAppToWsOrg(LogContext context, String wsUrl, String userKey, String scmInstallationId, String accountName,
                                  String productToken, String userToken);

    // attach app to logically existing org
    void attachAppToWsOrg(LogContext context, String wsUrl, String userKey, String appToken, List<String> appTokens);

    // reassign app to logically new org
    boolean assignGlobalOrgToOrg(LogContext context, String wsUrl, String orgName,
                                 String wsOrgToken, String globalOrgToken);

    // delete Organization - returns the deleted org details
    Organization deleteOrganization(ScmLogContext context, String wsUrl, String orgToken, String productToken,
                                    String userKey, String scmType, String scmInstallationId, boolean isUninstalled);

    /*
     * deletes organization wise attributes based on the specified tmpKeys
     */
    void deleteOrganizationSpecificAttribute(LogContext context,
                                     String wsUrl,
                                     String userKey,
                                     String scmInstallationId,
                                     Map<EntityAttributeType, String> tmpKeys);

    /**
     * Takes a caller-supplied isEnabled flag together with the capabilities.
     * isReachabilitySupported below works from the capabilities alone.
     */
    boolean isReachabilityEnabled(boolean isEnabled, OrganizationCapabilities orgCapabilities);

    /**
     * Its boolean result is the kind of value setFeatureFlags takes as its reachabilitySupported
     * argument.
     */
    boolean isReachabilitySupported(OrganizationCapabilities orgCapabilities);

    // check if entitlements are supported
    boolean isEntitlementsSupported(OrganizationCapabilities orgCapabilities);

    // check if full pre sca pipeline is enabled for the org
    boolean isPreScanBuilderEnabled(OrganizationCapabilities orgCapabilities);

    // get persist version for prescanbuilder
    public String getPersistVersionPSB(OrganizationCapabilities orgCapabilities);

    // get flag for LockIgnore.txt usage in prescanbuilder
    public boolean isPsbIgnoreLockFile(OrganizationCapabilities orgCapabilities);

    // get reachability supported languages
    String getReachabilityLanguages(OrganizationCapabilities orgCapabilities);

    // get preferred scan engine for vulnerability
    String getPreferredScanEngine(OrganizationCapabilities orgCapabilities);

    /**
     * Like its neighbours, reads one setting from the capabilities object and needs no URL, token
     * or log context.
     */
    public boolean isScaWrapperScan(OrganizationCapabilities orgCapabilities);

    public boolean shouldConfigNugetFeedsWithEnvVars(OrganizationCapabilities orgCapabilities);

    public boolean isEnableMLSnippetsInPlatform(OrganizationCapabilities orgCapabilities);

    public boolean isCodeTrainingEnabled(OrganizationCapabilities orgCapabilities);

    public boolean isSourceFileScanningEnabled(OrganizationCapabilities orgCapabilities);

    /**
     * Returns void, so no result comes back to the caller. Name, scan source type and value are
     * all Strings, so a count of 3 is passed as "3".
     */
    void collectMetric(LogContext context, String wsUrl, String orgToken, String apiKey, String metricName, String scanSourceType, String metricValue);

    /**
     * Policies are fetched per org token with a user key and returned as a List.
     */
    List<Policy> getOrganizationPolicies(LogContext context,
                                         String wsUrl,
                                         String userKey,
                                         String orgToken);

    /**
     * Returns the raw HttpResponse rather than a boolean, so callers read its status and body
     * themselves. It takes only the URL and org token, with no user key.
     */
    public HttpResponse validateConnection(LogContext context,
                                           String wsUrl,
                                           String orgToken);

    /**
     * Checks the admin status of the given user key within one organization.
     */
    public  boolean isUserOrgAdmin(LogContext context, String wsUrl, String orgToken, String userKey);

    /**
     * Returns the org's general settings as a DomainSettings object, read with a user key.
     */
    DomainSettings getGeneralSettings(LogContext context,
                                      String wsUrl,
                                      String orgToken,
                                      String userKey);

    /**
     * Takes the new license key as the last argument, after the user key.
     */
    boolean updateOrganizationLicense(LogContext context,
                                      String wsUrl,
                                      String orgToken,
                                      String userKey, String licenseKey);

    /**
     * Fetches one entitlement by name for the org. isEntitlementsSupported instead works from a
     * capabilities object.
     */
    OrganizationEntitlement getOrganizationEntitlement(LogContext context,
                                                       String wsUrl,
                                                       String orgToken,
                                                       String userKey, String entitlementName);

    /**
     * Supplies the OrganizationCapabilities object that the flag readers above consume.
     */
    OrganizationCapabilities getOrganizationCapabilities(LogContext context,
                                                         String wsUrl,
                                                         String orgToken,
                                                         String userKey);

    /**
     * Takes the scan request with both a precomputed reachability flag and the capabilities. The
     * flag can come from isReachabilitySupported or isReachabilityEnabled, which take the same
     * capabilities type.
     */
    public void setFeatureFlags(ConnectorSourceControlScanRequestParams request, boolean reachabilitySupported, OrganizationCapabilities orgCapabilities);
}
