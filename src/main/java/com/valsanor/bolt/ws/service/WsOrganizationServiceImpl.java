/*
 * Implements the organization service by turning each operation into calls on the inherited
 * wsConnector, keyed by organization tokens, ids and entity attributes. Organizations are linked
 * to SCM accounts through attributes such as account id, installation id, account name, business
 * unit name, setup token and environment type, whose keys are chosen per scmType; lookups find
 * organizations by matching those attribute values. Creation paths first look for a usable
 * existing organization, create one only when none fits, then attach attributes, push general
 * settings and copy the license key from a setup organization. Uninstalling can keep the
 * organization but strip its SCM attributes and add an uninstalled marker, which a later create by
 * name checks in order to reattach it. Scan-request feature flags are read from an organization's
 * capabilities map, each with its own default.
 */
package com.valsanor.bolt.ws.service;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.DomainSettings;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.EntityAttributes;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.OrganizationCapabilities;
import com.valsanor.bolt.model.ws.OrganizationDetails;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.model.ws.policies.Policy;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Apart from the shared date format, the only instance state is the integration type and version
 * fixed at construction; everything else travels through method arguments and connector calls.
 */
public class WsOrganizationServiceImpl extends WsServiceBase implements OrganizationService {

   /**
    * Parses organization creation times in the pattern year-month-day hour:minute:second when
    * deleteOrganization works out how long an organization existed; one instance is shared by all
    * objects of this class.
    */
   private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

   /**
    * Integration type names, one per supported SCM type; the constructor copies the matching one
    * into integrationType.
    */
   public static final String BB_AGENT_TYPE = "BB_Integration_Agent";
   public static final String GHE_AGENT_TYPE = "GHE_Integration_Agent";
   public static final String GLS_AGENT_TYPE = "GLS_Integration_Agent";
   /**
    * Keys looked up in the OrganizationCapabilities map by the feature-flag methods near the end
    * of the class; each value is either parsed as a boolean or returned as raw text.
    */
   private static final String REACHABILITY_SUPPORT = "reachabilitySupport";
   private static final String ENABLE_ML_SNIPPETS_IN_PLATFORM = "enableMLSnippetsInPlatform";
   private static final String ENTITLEMENTS_SUPPORT = "entitlementsSupport";
   private static final String PRE_SCAN_BUILDER_ENABLED = "preScanBuilderEnabled";
   private static final String SOURCE_FILE_SCANNING_ENABLED = "sourceFileScanningEnabled";
   private static final String PERSIST_VERSION_PSB = "persistVersionPSB";
   private static final String PSB_IGNORE_LOCKFILE = "psbIgnoreLockFile";
   private static final String REACHABILITY_LANGUAGES = "reachabilityLanguages";
   private static final String PREFERRED_SCAN_ENGINE = "preferredScanEngine";
   private static final String UPDATE_LATEST_ENGINES = "updateLatestEngines";
   private static final String SCA_WRAPPER_SCAN = "isScaWrapperScan";
   private static final String CONFIG_NUGET_FEEDS_WITH_ENV_VARS = "shouldConfigNugetFeedsWithEnvVars";
   private static final String REACHABILITY_DRY_RUN = "reachabilityDryRun";
   private static final String DETAILED_SCA_RESULTS_INFO = "detailedScaResultsInfo";
   private static final String LOCKS_VERIFICATION = "locksVerification";
   private static final String CODE_TRAINING = "codeTraining";
   /**
    * Stays null when scmType is none of BITBUCKET, GITHUB or GITLAB_SERVER.
    */
   private String integrationType;
   private String integrationVersion;

   /**
    * Stores the integration version and derives integrationType from scmType, which is read only
    * after super(ioc) has run.
    */
   public WsOrganizationServiceImpl(IocContainer ioc, String integrationVersion) {
      super(ioc);

      this.integrationVersion = integrationVersion;

      // Saving the integration type according to the SCM type
      if (scmType == ScmType.BITBUCKET) {
         integrationType = BB_AGENT_TYPE;
      }
      else if (scmType == ScmType.GITHUB) {
         integrationType = GHE_AGENT_TYPE;
      }
      else if (scmType == ScmType.GITLAB_SERVER) {
         integrationType = GLS_AGENT_TYPE;
      }
   }

   /**
    * Returns the job names stored, comma separated, in the organization's disabled-jobs attribute
    * for this scmType. An empty set comes back when the organization or its id is missing, when no
    * attributes are returned or when the key is absent; for example a stored value of "a,b,a"
    * yields the set {a, b}.
    */
   @Override
   public Set<String> getDisabledJobs(LogContext logContext, String wssUrl, String wssAccessToken, String wsOrgToken) {
      Set<String> disabledJobs = new HashSet<>();

      Organization org = wsConnector.getOrganization(logContext, wssUrl, wssAccessToken, wsOrgToken);
      // A blank id is treated like a missing organization because the attribute lookup that
      // follows is keyed by id.
      if (org == null || StringUtils.isBlankOrWhitespace(org.getId())) {
         return disabledJobs;
      }
      String orgId = org.getId();

      // Retrieving the disabled list
      EntityAttributes entityAttributes = wsConnector.getAttributesByEntity(logContext, wssUrl, wssAccessToken, Organization.class, orgId);
      // The key depends on scmType, so each SCM type keeps its own disabled list on the same
      // organization.
      String attributeKey = EntityAttributeType.DISABLED_JOBS.getScmType(scmType).getValue();
      if (entityAttributes != null && entityAttributes.getAttributes() != null) {
         for (EntityAttribute entityAttribute : entityAttributes.getAttributes()) {
            if (attributeKey.equals(entityAttribute.getAttributeKey())) {
               // Only the first attribute with the key is read, and split does not trim, so a
               // value of "x, y" gives the entries "x" and " y".
               disabledJobs.addAll(Arrays.asList(entityAttribute.getAttributeValue().split(",")));
               break;
            }
         }
      }

      return disabledJobs;
   }

   /**
    * Replaces the active-users attribute: any earlier value under the key is deleted first so the
    * organization is left with the new entry, then the new value is added. Returns false when the
    * organization cannot be found, otherwise whether the add call returned an attribute; the
    * result of the delete is not checked.
    */
   @Override
   public boolean updateActiveUsersCount(LogContext logContext, String wssUrl, String wssAccessToken, String wsOrgToken, String activeUsersCount) {
      EntityAttributeType type = EntityAttributeType.ACTIVE_USERS.getScmType(scmType);

      Organization org = wsConnector.getOrganization(logContext, wssUrl, wssAccessToken, wsOrgToken);
      if (org == null || StringUtils.isBlankOrWhitespace(org.getId())) {
         return false;
      }
      String orgId = org.getId();

      // Clearing up the active users count
      wsConnector.deleteEntityAttributeKey(logContext, wssUrl, wssAccessToken, Organization.class, org.getId(), type);

      // Adding the active users count
      EntityAttribute scmInstallAttribute = wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, Organization.class, orgId, type, activeUsersCount);
      return (scmInstallAttribute != null);
   }

   /**
    * Same delete-then-add sequence as updateActiveUsersCount but under the user-domains key; the
    * parameter named activeUsersCount carries the value written here.
    */
   @Override
   public boolean updateUserDomainsCount(LogContext logContext, String wssUrl, String wssAccessToken, String wsOrgToken, String activeUsersCount) {
      EntityAttributeType type = EntityAttributeType.USER_DOMAINS.getScmType(scmType);

      Organization org = wsConnector.getOrganization(logContext, wssUrl, wssAccessToken, wsOrgToken);
      if (org == null || StringUtils.isBlankOrWhitespace(org.getId())) {
         return false;
      }
      String orgId = org.getId();

      // Clearing up the user domains count
      wsConnector.deleteEntityAttributeKey(logContext, wssUrl, wssAccessToken, Organization.class, org.getId(), type);

      // Adding the user domains count
      EntityAttribute scmInstallAttribute = wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, Organization.class, orgId, type, activeUsersCount);
      return (scmInstallAttribute != null);
   }

   /**
    * Returns null rather than an empty list when the connector returns no attributes object, which
    * wasOrganizationUninstalled checks for. The organization's id is read directly, so org has to
    * be non-null.
    */
   @Override
   public List<EntityAttribute> getOrgEntityAttributes(LogContext logContext, String wssUrl, String wssAccessToken, Organization org) {
      EntityAttributes entityAttributes = wsConnector.getAttributesByEntity(logContext, wssUrl, wssAccessToken, Organization.class, org.getId());
      if (entityAttributes == null) {
         return null;
      }

      return entityAttributes.getAttributes();
   }

   /**
    * Resolves the token with one connector call, then fetches attributes by the resolved
    * organization's id through the overload above.
    */
   @Override
   public List<EntityAttribute> getOrgEntityAttributes(LogContext logContext, String wssUrl, String wssAccessToken, String wsOrgToken) {
      Organization org = wsConnector.getOrganization(logContext, wssUrl, wssAccessToken, wsOrgToken);
      return getOrgEntityAttributes(logContext, wssUrl, wssAccessToken, org);
   }

   /**
    * Drops the success flag and keeps only the organization, so a failed call and a missing match
    * both give null here.
    */
   @Override
   public Organization getOrgByScmAccountId(LogContext logContext, String url, String userKey, String scmAccountId) {
      return getOrgByScmAccountIdWithSuccessInd(logContext, url, userKey, scmAccountId).getValue();
   }

   @Override
   public List<Organization> getOrganizationsByLicenseKey(LogContext logContext, String url, String userKey, String licenseKey) {

      List<Organization> orgs = wsConnector.getOrganizationsByLicenseKey(logContext, url, userKey, licenseKey);

      return orgs;
   }

   /**
    * Looks up organizations whose account-id attribute for this scmType equals scmAccountId. The
    * pair's key reports whether the connector call succeeded and its value is the first match or
    * null, so callers can tell a missing organization (true, null) from a failed lookup (false,
    * null).
    */
   @Override
   public Pair<Boolean, Organization> getOrgByScmAccountIdWithSuccessInd(LogContext logContext, String url, String userKey, String scmAccountId) {
      Organization org = null;
      Pair<Boolean, List<Organization>> result = wsConnector.getEntitiesByAttributeWithSuccessInd(logContext, url, userKey, Organization.class,
            EntityAttributeType.ACCOUNT_ID.getScmType(scmType), scmAccountId);
      List<Organization> orgs = result.getValue();
      boolean apiCallSuccessful = result.getKey();

      if (orgs != null && !orgs.isEmpty()) { // the first org matching scmAccountId is used
         org = orgs.get(0);
      }

      return new Pair<>(apiCallSuccessful, org);
   }

   /**
    * Unlike the other lookups, GH_SETUP_ORG_TOKEN is used directly without mapping it through
    * getScmType, so the same key is searched for every SCM type; all matches are returned.
    */
   @Override
   public List<Organization> getOrgsBySetupToken(LogContext logContext, String url, String userKey, String scmSetupToken) {

      List<Organization> orgs = wsConnector.getEntitiesByAttribute(logContext, url, userKey, Organization.class,
            EntityAttributeType.GH_SETUP_ORG_TOKEN, scmSetupToken);

      return orgs;
   }

   /**
    * Returns a count and an organization: the count is the number of matches and the organization
    * the one with the largest numeric id. With no matches the organization is null and the count
    * is 0 after a successful call or -1 after a failed one.
    */
   @Override
   public Pair<Integer, Organization> getOrgByBusinessUnitName(LogContext logContext, String url, String userKey, String businessUnitName) {

      Organization org = null;
      int totalOrgsFound = 0;
      Pair<Boolean, List<Organization>> result = wsConnector.getEntitiesByAttributeWithSuccessInd(logContext, url, userKey, Organization.class,
            EntityAttributeType.BU_NAME.getScmType(scmType), businessUnitName);
      List<Organization> orgs = result.getValue();
      boolean apiCallSuccessful = result.getKey();

      // if multiple organizations exist for the given business unit name, the one with the highest id (newest) is used
      if (orgs != null && !orgs.isEmpty()) {
         // Example: ids 12, 40 and 7 leave latestId at 40, so that organization is returned with a
         // count of 3; because the test is >=, a later entry with an equal id replaces an earlier
         // one.
         long latestId = 0;
         totalOrgsFound = orgs.size();
         for (Organization organization : orgs) {
            // A null or non-numeric id makes Long.parseLong throw NumberFormatException, which is
            // not caught in this method.
            long orgId = Long.parseLong(organization.getId());
            if (orgId >= latestId) {
               org = organization;
               latestId = orgId;
            }
         }
      }
      else {
         if (!apiCallSuccessful) {
            totalOrgsFound = -1;
         }
      }

      return new Pair<>(totalOrgsFound, org);
   }

   /**
    * Finds a shadow organization through the original-token attribute that
    * createShadowOrganization writes; returns the first match or null.
    */
   @Override
   public Organization getShadowOrg(LogContext logContext, String url, String userKey, String origOrgToken) {

      Organization org = null;
      List<Organization> orgs = wsConnector.getEntitiesByAttribute(logContext, url, userKey, Organization.class,
            EntityAttributeType.ORIG_ORG_TOKEN.getScmType(scmType), origOrgToken);

      if (orgs != null && !orgs.isEmpty()) {
         org = orgs.get(0);
      }
      return org;
   }

   /**
    * Returns the first organization whose installation-id attribute for this scmType matches, or
    * null when the lookup returns nothing.
    */
   @Override
   public Organization getOrgByScmInstallationId(LogContext logContext, String url, String userKey, String scmInstallationId) {
      Organization org = null;
      List<Organization> orgs = wsConnector.getEntitiesByAttribute(logContext, url, userKey, Organization.class,
            EntityAttributeType.INSTALLATION_ID.getScmType(scmType), scmInstallationId);

      if (orgs != null && !orgs.isEmpty()) {
         org = orgs.get(0);
      }

      return org;
   }

   /**
    * Finds the organization tagged by createDefaultOrg, matching BOLT_DEFAULT_ORG, which is not
    * mapped per scmType, against the inherited defaultWsOrgName.
    */
   @Override
   public Organization getDefaultOrg(LogContext logContext, String wssUrl, String userKey) {
      Organization org = null;

      List<Organization> orgs = wsConnector
            .getEntitiesByAttribute(logContext, wssUrl, userKey, Organization.class, EntityAttributeType.BOLT_DEFAULT_ORG, defaultWsOrgName);
      if (orgs != null && !orgs.isEmpty()) {
         org = orgs.get(0); // there is only one default org
      }

      return org;
   }

   @Override
   public Organization getOrgByToken(LogContext logContext, String wssUrl, String userKey, String orgToken) {
      return wsConnector.getOrganization(logContext, wssUrl, userKey, orgToken);
   }

   @Override
   public OrganizationDetails getOrgDetails(LogContext logContext, String wssUrl, String userKey, String orgToken) {
      return wsConnector.getOrganizationDetails(logContext, wssUrl, userKey, orgToken);
   }

   /**
    * Creates an organization for an SCM account only when none already carries its account id;
    * otherwise the existing one is returned unchanged. A failed lookup also yields null from
    * getOrgByScmAccountId, so it too leads to a create attempt. After creation the account
    * attributes are attached before the general settings are pushed.
    */
   @Override
   public Organization createScmOrganization(ScmLogContext logContext, String wssUrl, String wssAccessToken, String scmAccountId, String scmAccountName,
         String scmInstallationId, String adminEmail, Map<String, String> settings) {

      Organization wsOrg = getOrgByScmAccountId(logContext, wssUrl, wssAccessToken, scmAccountId);

      if (wsOrg == null) {
         // Create new organization in WS
         wsOrg = wsConnector.createOrganization(logContext, wssUrl, wssAccessToken, scmAccountName, adminEmail, settings);
         // Success is recognised only by this exact extra-data text; any other message discards
         // the returned organization.
         if (wsOrg != null && wsOrg.getExtraData().equals("Successfully created organization")) {
            attachAppToWsOrg(logContext, wssUrl, wssAccessToken, wsOrg, scmInstallationId, scmAccountId, scmAccountName);
            wsConnector.updateOrganizationGeneralSettings(logContext, wssUrl, wssAccessToken, wsOrg.getToken(), settings);
         }
         else {
            wsOrg = null;// need to return null if failed to create domain
         }
      }
      else {
         logger.info(logContext, "Mend Organization already exist.");
      }

      return wsOrg;
   }

   /**
    * Reuses an organization found by name unless a business unit name is given, in which case a
    * new one is created. A reused organization is reattached only if it carries the uninstalled
    * marker, and its extra data is rewritten so callers can tell from the message whether it was
    * created or just retrieved. A new organization gets every attribute including business unit
    * and setup token, the general settings, and the setup organization's license key.
    */
   @Override
   public Organization createNewOrganization(LogContext logContext, String wssUrl, String wssAccessToken, String scmAccountId, String scmAccountName,
         String orgName, String scmInstallationId, String adminEmail, String businessUnitName, String setupOrgToken, Map<String, String> settings) {

      Organization wsOrg = wsConnector.searchOrganizationByName(logContext, wssUrl, wssAccessToken, orgName);
      // Only a null businessUnitName selects reuse; an empty string still takes the create branch.
      if (wsOrg != null && businessUnitName == null) {
         // If org was previous uninstalled, attach it
         if (wasOrganizationUninstalled(logContext, wssUrl, wssAccessToken, wsOrg)) {
            // The reattach passes no business unit name or setup token, and this path applies no
            // settings and no license update.
            attachAppToWsOrg(logContext, wssUrl, wssAccessToken, wsOrg, scmInstallationId, scmAccountId, scmAccountName);
            wsOrg.setName(orgName);
            // Rewriting the extra data makes a reattached organization read as a new creation to
            // callers that test this message.
            wsOrg.setExtraData("Successfully created organization");
         }
         else {
            wsOrg.setExtraData("Successfully retrieved existing organization");
         }
      }
      else {
         // Create new organization in WS
         wsOrg = wsConnector.createOrganization(logContext, wssUrl, wssAccessToken, orgName, adminEmail, settings);
         // The token is checked as well because the settings update and the license copy below
         // address the organization by token.
         if (wsOrg != null && wsOrg.getToken() != null && wsOrg.getExtraData().equals("Successfully created organization")) {
            attachAppToWsOrg(logContext, wssUrl, wssAccessToken, wsOrg, scmInstallationId, scmAccountId, scmAccountName, businessUnitName, setupOrgToken);
            wsOrg.setName(orgName);
            wsConnector.updateOrganizationGeneralSettings(logContext, wssUrl, wssAccessToken, wsOrg.getToken(), settings);
            // updateBUOrgLicenseKey hands back the same object, with its license key set only when
            // the server update succeeded.
            wsOrg = updateBUOrgLicenseKey(logContext, wssUrl, wssAccessToken, setupOrgToken, wsOrg);
         }
      }

      return wsOrg;
   }

   /**
    * Builds a shadow of an existing organization: origOrgName "proj" gives the organization
    * "SHADOW_proj" and the product "proj_SHADOW_PRODUCT". An existing organization with the shadow
    * name is reused instead of creating another. The shadow is then linked back through the
    * original-token attribute that getShadowOrg searches, gets the product, and takes the setup
    * organization's license key; a failed product creation is only logged and the shadow is still
    * returned.
    */
   @Override
   public Organization createShadowOrganization(LogContext logContext, String wssUrl, String wssAccessToken,
                                                String setupOrgToken, String origOrgName, String origOrgToken,
                                                String adminEmail, Map<String, String> settings) {
      Organization shadowOrg;

      String shadowOrgName = "SHADOW_" + origOrgName;

      shadowOrg = wsConnector.searchOrganizationByName(logContext, wssUrl, wssAccessToken, shadowOrgName);
      if (shadowOrg == null) {
         shadowOrg = wsConnector.createOrganization(logContext, wssUrl, wssAccessToken, shadowOrgName, adminEmail, settings);
         // Calling equals on the constant makes null extra data count as a failed creation.
         if (shadowOrg == null || !("Successfully created organization".equals(shadowOrg.getExtraData()))) {
            logger.error(logContext, "Failed to create shadow org: "+shadowOrgName);
            shadowOrg = null;
         }
      }
      else {
         logger.info(logContext, "Found existing unattached shadow org: "+shadowOrgName);
      }

      if (shadowOrg != null) {
         // These steps run for both a newly created and a reused shadow organization.
         wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, Organization.class, shadowOrg.getId(), EntityAttributeType.ORIG_ORG_TOKEN.getScmType(scmType), origOrgToken);
         Product product = wsConnector.createProduct(logContext,wssUrl,wssAccessToken,shadowOrg.getToken(),origOrgName+"_SHADOW_PRODUCT");
         if (product == null || product.getId()==null) {
            logger.error(logContext, "Failed to create shadow product in shadow org: "+shadowOrg.getToken());
         }
         shadowOrg = updateBUOrgLicenseKey(logContext, wssUrl, wssAccessToken, setupOrgToken, shadowOrg);
      }

      return shadowOrg;
   }

   /**
    * Creates the default organization from the inherited default name and admin email and tags it
    * with BOLT_DEFAULT_ORG so getDefaultOrg can find it. No check for an existing default is made
    * here, and null is returned when creation is not confirmed by the success message.
    */
   @Override
   public Organization createDefaultOrg(ScmLogContext logContext, String wssUrl, String wssAccessToken, Map<String, String> settings) {
      Organization wsOrg = wsConnector.createOrganization(logContext, wssUrl, wssAccessToken, defaultWsOrgName, defaultWsAdminEmail, settings);
      if (wsOrg != null && wsOrg.getExtraData().equals("Successfully created organization")) {
         // Mark org as the default org
         wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, Organization.class, wsOrg.getId(), EntityAttributeType.BOLT_DEFAULT_ORG, defaultWsOrgName);
      }
      else {
         wsOrg = null;// need to return null if failed to create domain
      }

      return wsOrg;
   }

   /**
    * Links an SCM account to the organization named by wsOrgToken, but only when no organization
    * already carries that account id; in that case the existing organization is returned and
    * nothing is written. The private overload takes the installation id before the account id, the
    * reverse of this method's parameter order.
    */
   @Override
   public Organization attachAppToWsOrg(LogContext logContext, String wssUrl, String userKey, String wsOrgToken, String scmAccountId, String scmAccountName,
         String scmInstallationId) {

      Organization wsOrg = getOrgByScmAccountId(logContext, wssUrl, userKey, scmAccountId);

      if (wsOrg == null) {
         wsOrg = wsConnector.getOrganization(logContext, wssUrl, userKey, wsOrgToken);
         if (wsOrg != null && wsOrg.getId() != null) {
            attachAppToWsOrg(logContext, wssUrl, userKey, wsOrg, scmInstallationId, scmAccountId, scmAccountName);
         }
         else {
            logger.error(logContext, "Fail to attached Scm Account can't find Mend Organization");
         }
      }
      else {
         logger.info(logContext, "Scm Account already attached to Mend Organization");
      }

      // Returns the organization found by account id or resolved by token, or null when the token
      // lookup fails.
      return wsOrg;
   }

   /**
    * Adds one installation-id attribute per list entry, then a single environment-type attribute;
    * unlike the private overloads it writes no account id or name. An empty list still records the
    * environment type.
    */
   @Override
   public void attachAppToWsOrg(LogContext logContext, String wssUrl, String wssAccessToken, String wsOrgToken, List<String> scmInstallationIds) {
      Organization wsOrg = wsConnector.getOrganization(logContext, wssUrl, wssAccessToken, wsOrgToken);
      if (wsOrg == null) {
         logger.error(logContext, "Could not get Mend org by token");
         return;
      }

      for (String installationId : scmInstallationIds) {
         // Add installation id to org
         wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, Organization.class, wsOrg.getId(), EntityAttributeType.INSTALLATION_ID
               .getScmType(scmType), installationId);
      }
      // Attach env type
      wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, Organization.class, wsOrg.getId(), EntityAttributeType.ENV_TYPE.getScmType(scmType),
            boltEnvType.getValue());
   }

   @Override
   public boolean assignGlobalOrgToOrg(LogContext logContext, String wssUrl, String userKey, String orgToken, String globalOrgToken) {
      return wsConnector.assignGlobalOrgToOrg(logContext, wssUrl, userKey, orgToken, globalOrgToken);
   }

   /**
    * For an existing user the organization is kept: only this account's attributes are removed and
    * the uninstalled marker is added. Otherwise the whole organization is deleted and its age in
    * minutes is logged. The first path returns the organization fetched before the change, the
    * second whatever the delete call returns.
    */
   @Override
   public Organization deleteOrganization(ScmLogContext logContext, String wssUrl, String wssAccessToken, String orgToken, String installationId, String accountId,
         String accountName, boolean isExistingUser) {
      Organization organization = wsConnector.getOrganization(logContext, wssUrl, wssAccessToken, orgToken);
      if (isExistingUser) {
         // Each key is mapped through scmType and paired with the value to delete, so the deletion
         // targets these exact key-value pairs.
         Map<EntityAttributeType, String> attributesToDelete = new HashMap<>();
         attributesToDelete.put(EntityAttributeType.ACCOUNT_ID.getScmType(scmType), accountId);
         attributesToDelete.put(EntityAttributeType.INSTALLATION_ID.getScmType(scmType), installationId);
         attributesToDelete.put(EntityAttributeType.ACCOUNT_NAME.getScmType(scmType), accountName);
         deleteOrganizationSpecificAttribute(logContext, wssUrl, wssAccessToken, organization.getId(), attributesToDelete);
      }
      else {
         // -1 stays as the logged duration when the creation time is blank or cannot be parsed;
         // created at 10:00:00 and deleted at 11:30:00 gives 90.
         long orgLifeDuration = -1L;
         if (StringUtils.isNotBlank(organization.getCreationTime())) {
            Date orgCreationDate;
            try {
               orgCreationDate = format.parse(organization.getCreationTime());
               Date now = new Date();
               long diff = now.getTime() - orgCreationDate.getTime();
               // toMinutes truncates, so an age of 119999 milliseconds is logged as 1 minute.
               orgLifeDuration = TimeUnit.MILLISECONDS.toMinutes(diff);
            }
            catch (ParseException e) {
               // A parse failure is only logged; the delete still goes ahead.
               logger.error(logContext, "Unable to parse org creation date " + e);
            }
         }

         organization = wsConnector.deleteOrganization(logContext, wssUrl, wssAccessToken, orgToken);
         logger.info(logContext, "Domain was successfully deleted, life duration=" + orgLifeDuration);
      }
      return organization;
   }

   /**
    * Deletes each given key-value pair, then adds the uninstalled marker that
    * wasOrganizationUninstalled looks for, which lets createNewOrganization reattach this
    * organization by name later. The marker is added even when the map is empty.
    */
   @Override
   public void deleteOrganizationSpecificAttribute(LogContext logContext, String wssUrl, String userKey, String orgId,
         Map<EntityAttributeType, String> attributes) {
      for (Map.Entry<EntityAttributeType, String> attribute : attributes.entrySet()) {
         wsConnector.deleteEntityAttributeByKeyValue(logContext, wssUrl, userKey, Organization.class, orgId, attribute.getKey(), attribute.getValue());
      }

      // Marking the organization as uninstalled so we can reattach it later if needed
      wsConnector.addEntityAttribute(logContext, wssUrl, userKey, Organization.class, orgId, EntityAttributeType.IS_UNINSTALLED_ENTITY.getScmType(scmType), "true");
   }

   @Override
   public void collectMetric(LogContext ctx, String url, String userKey,
                             String collectorType, String freeText, String envIdentifier, String extraIdentifiers) {
   }

   @Override
   public List<Policy> getOrganizationPolicies(LogContext logContext, String url, String userKey, String orgToken) {
      return wsConnector.getOrganizationPolicies(logContext, url, userKey, orgToken);
   }

   @Override
   public HttpResponse validateConnection(LogContext logContext, String url, String userKey) {
      return wsConnector.validateConnection(logContext, url, userKey);
   }

   @Override
   public boolean isUserOrgAdmin(LogContext logContext, String url, String userKey, String orgToken) {
      return wsConnector.isUserOrgAdmin(logContext, url, userKey, orgToken);
   }

   @Override
   public DomainSettings getGeneralSettings(LogContext logContext, String url, String userKey, String orgToken) {
      return wsConnector.getOrganizationGeneralSettings(logContext, url, userKey, orgToken);
   }

   @Override
   public boolean updateOrganizationLicense(LogContext logContext, String url, String accessKey, String orgToken, String licenseKey) {
      return wsConnector.updateOrganizationLicense(logContext, url, accessKey, orgToken, licenseKey);
   }

   @Override
   public OrganizationEntitlement getOrganizationEntitlement(LogContext logContext, String url, String wssAccessToken, String domainName,
                                                             String orgToken) {
      return wsConnector.getOrganizationEntitlements(logContext, url, wssAccessToken, domainName, orgToken);
   }

   /**
    * String.valueOf turns a null result into the text "null" for the log, and that null is still
    * returned.
    */
   @Override
   public OrganizationCapabilities getOrganizationCapabilities(LogContext logContext, String url, String orgToken, String userKey) {
      OrganizationCapabilities organizationCapabilities = wsConnector.getOrganizationCapabilities(logContext, url, orgToken, userKey);
      logger.info(logContext, String.valueOf(organizationCapabilities));
      return organizationCapabilities;
   }

   /**
    * Copies the capability-derived flags onto the scan request in one pass; each helper reads the
    * same capabilities object, so organizationCapabilities has to be non-null even though its map
    * may be null. Reachability is on when either the caller's flag or the reachabilitySupport
    * capability is true.
    */
   @Override
   public void setFeatureFlags(ConnectorSourceControlScanRequestParams request, boolean enableReachability, OrganizationCapabilities organizationCapabilities) {
      request.setEnableReachability(isReachabilityEnabled(enableReachability, organizationCapabilities));
      request.setReachabilityLanguages(getReachabilityLanguages(organizationCapabilities));
      request.setSourceFileScanningEnabled(isSourceFileScanningEnabled(organizationCapabilities));
      request.setPreScanBuilderEnabled(isPreScanBuilderEnabled(organizationCapabilities));
      // Only SAAS environments read the persisted PSB version; elsewhere the request gets an empty
      // string.
      request.setPersistVersionPSB(getPersistVersionPSB(organizationCapabilities));
      request.setPsbIgnoreLockFile(isPsbIgnoreLockFile(organizationCapabilities));
      request.setPreferredScanEngine(getPreferredScanEngine(organizationCapabilities));
      request.setUpdateLatestEngines(isUpdateLatestEngines(organizationCapabilities));
      request.setScaWrapperScan(isScaWrapperScan(organizationCapabilities));
      request.setShouldConfigNugetFeedsWithEnvVars(shouldConfigNugetFeedsWithEnvVars(organizationCapabilities));
      request.setReachabilityDryRun(isReachabilityDryRun(organizationCapabilities, request));
      request.setDetailedScaResultsInfo(isDetailedScaResultsInfo(organizationCapabilities));
      request.setLocksVerification(isLocksVerification(organizationCapabilities));
      request.setEnableGHCPersistedClone(isGHCPersistedCloneEnabled(organizationCapabilities));
   }

   /**
    * Attaches without business unit name or setup token; the nine-argument overload skips blank
    * values, so those two attributes are not written on this path.
    */
   private void attachAppToWsOrg(LogContext logContext, String wssUrl, String wssAccessToken, Organization wsOrg, String installationId, String scmAccountId,
         String scmAccountName) {
      attachAppToWsOrg(logContext, wssUrl, wssAccessToken, wsOrg, installationId, scmAccountId, scmAccountName, null, null);
   }

   /**
    * Writes each non-blank identifier as an organization attribute under its scmType-specific key,
    * skipping blank ones, and once the organization is known to be non-null it ends by writing the
    * environment type on every call.
    */
   private void attachAppToWsOrg(LogContext logContext, String wssUrl, String wssAccessToken, Organization wsOrg, String installationId, String scmAccountId,
         String scmAccountName, String businessUnitName, String setupOrgToken) {
      // A null organization is logged and nothing is written.
      if (wsOrg == null) {
         logger.error(logContext, "Fail to attach gh org, Mend organization not exist");
         return;
      }

      if (StringUtils.isNotBlank(scmAccountId)) {
         wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, Organization.class, wsOrg.getId(), EntityAttributeType.ACCOUNT_ID.getScmType(scmType),
               scmAccountId);
      }
      if (StringUtils.isNotBlank(installationId)) {
         // Add installation id to org
         wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, Organization.class, wsOrg.getId(), EntityAttributeType.INSTALLATION_ID
               .getScmType(scmType), installationId);
      }
      if (StringUtils.isNotBlank(scmAccountName)) {
         // Add account name to org
         wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, Organization.class, wsOrg.getId(), EntityAttributeType.ACCOUNT_NAME.getScmType(scmType),
               scmAccountName);
      }
      if (StringUtils.isNotBlank(businessUnitName)) {
         // Add business unit name to org
         wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, Organization.class, wsOrg.getId(), EntityAttributeType.BU_NAME.getScmType(scmType),
               businessUnitName);
      }
      if (StringUtils.isNotBlank(setupOrgToken)) {
         // Add setup org token to org
         wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, Organization.class, wsOrg.getId(), EntityAttributeType.SETUP_ORG_TOKEN.getScmType(scmType),
               setupOrgToken);
      }
      // Attach env type
      wsConnector.addEntityAttribute(logContext, wssUrl, wssAccessToken, Organization.class, wsOrg.getId(), EntityAttributeType.ENV_TYPE.getScmType(scmType),
            boltEnvType.getValue());
   }

   /**
    * Resolves the organization again by token and fetches its attributes, then reports true as
    * soon as any attribute has the uninstalled key for this scmType. The attribute's value is not
    * checked, so the marker counts whatever text it holds; a null attribute list gives false.
    */
   private boolean wasOrganizationUninstalled(LogContext logContext, String wssUrl, String userKey, Organization organization) {
      List<EntityAttribute> entityAttributes = getOrgEntityAttributes(logContext, wssUrl, userKey, organization.getToken());
      if (entityAttributes != null) {
         String uninstalledAttributeKey = EntityAttributeType.IS_UNINSTALLED_ENTITY.getScmType(scmType).getValue();
         for (EntityAttribute entityAttribute : entityAttributes) {
            if (entityAttribute.getAttributeKey().equals(uninstalledAttributeKey)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Copies the setup organization's license key onto newOrg, on the server and on the returned
    * object; the local object changes only when the server update reports success. A missing setup
    * organization and a failed update both take the error branch.
    */
   private Organization updateBUOrgLicenseKey(LogContext logContext, String wssUrl, String authToken, String setupOrgToken, Organization newOrg) {
      Organization setupOrg = getOrgByToken(logContext, wssUrl, authToken, setupOrgToken);
      if (setupOrg != null && updateOrganizationLicense(logContext, wssUrl, authToken, newOrg.getToken(), setupOrg.getLicenseKey())) {
         logger.info(logContext, "Successfully set org license key to setup org's license");
         newOrg.setLicenseKey(setupOrg.getLicenseKey());
      }
      else {
         // The org is still returned if the license change failed; only an error is logged
         logger.error(logContext, "Failed to set org license key to set up org's license");
      }
      return newOrg;
   }

   /**
    * A true caller flag wins; otherwise the reachabilitySupport capability decides, defaulting to
    * false.
    */
   @Override
   public boolean isReachabilityEnabled(boolean enableReachability, OrganizationCapabilities organizationCapabilities) {
      return enableReachability || isReachabilitySupported(organizationCapabilities);
   }

   /**
    * Defaults to false, so ML snippets stay off unless the capability is present and reads as
    * true.
    */
   @Override
   public boolean isEnableMLSnippetsInPlatform(OrganizationCapabilities organizationCapabilities) {
      return isCapabilityEnabled(organizationCapabilities, ENABLE_ML_SNIPPETS_IN_PLATFORM, false);
   }

   @Override
   public boolean isReachabilitySupported(OrganizationCapabilities organizationCapabilities) {
      return isCapabilityEnabled(organizationCapabilities, REACHABILITY_SUPPORT, false);
   }

   @Override
   public boolean isEntitlementsSupported(OrganizationCapabilities organizationCapabilities) {
      return isCapabilityEnabled(organizationCapabilities, ENTITLEMENTS_SUPPORT, false);
   }

   /**
    * Defaults to true, so pre-scan building stays on unless the capability is present with a value
    * other than "true".
    */
   @Override
   public boolean isPreScanBuilderEnabled(OrganizationCapabilities organizationCapabilities) {
      return isCapabilityEnabled(organizationCapabilities, PRE_SCAN_BUILDER_ENABLED, true);
   }

   /**
    * Defaults to true when the capability is absent.
    */
   @Override
   public boolean isSourceFileScanningEnabled(OrganizationCapabilities organizationCapabilities) {
      return isCapabilityEnabled(organizationCapabilities, SOURCE_FILE_SCANNING_ENABLED, true);
   }

   /**
    * Only SAAS environments read the capability; other environments and a missing key both give an
    * empty string.
    */
   @Override
   public String getPersistVersionPSB(OrganizationCapabilities organizationCapabilities) {
      if (EnvironmentType.SAAS.equals(boltEnvType)) {
         return getCapabilityValue(organizationCapabilities, PERSIST_VERSION_PSB, "");
      }
      else {
         return "";
      }
   }

   @Override
   public boolean isPsbIgnoreLockFile(OrganizationCapabilities organizationCapabilities) {
      return isCapabilityEnabled(organizationCapabilities, PSB_IGNORE_LOCKFILE, true);
   }

   /**
    * Returns the capability text as stored, or an empty string when the key is absent.
    */
   @Override
   public String getReachabilityLanguages(OrganizationCapabilities organizationCapabilities) {
      return getCapabilityValue(organizationCapabilities, REACHABILITY_LANGUAGES, "");
   }

   @Override
   public String getPreferredScanEngine(OrganizationCapabilities organizationCapabilities) {
      // Returns the capability text as stored, or an empty string when the key is absent.
      return getCapabilityValue(organizationCapabilities, PREFERRED_SCAN_ENGINE, "");
   }

   @Override
   public boolean isScaWrapperScan(OrganizationCapabilities organizationCapabilities) {
      // Defaults to true when the capability is absent.
      return isCapabilityEnabled(organizationCapabilities, SCA_WRAPPER_SCAN, true);
   }

   @Override
   public boolean shouldConfigNugetFeedsWithEnvVars(OrganizationCapabilities organizationCapabilities) {
      // Defaults to false when the capability is absent.
      return isCapabilityEnabled(organizationCapabilities, CONFIG_NUGET_FEEDS_WITH_ENV_VARS, false);
   }

   /**
    * Defaults to true, so engines are updated unless the capability is present and not "true".
    */
   public boolean isUpdateLatestEngines(OrganizationCapabilities organizationCapabilities) {
      return isCapabilityEnabled(organizationCapabilities, UPDATE_LATEST_ENGINES, true);
   }

   /**
    * Gated on SAAS like getPersistVersionPSB; in any other environment the result is false
    * whatever the capability holds.
    */
   public boolean isReachabilityDryRun(OrganizationCapabilities organizationCapabilities, ConnectorSourceControlScanRequestParams request) {
      if (EnvironmentType.SAAS.equals(boltEnvType)) {
         return isCapabilityEnabled(organizationCapabilities, REACHABILITY_DRY_RUN, false);
      }
      return false;
   }

   /**
    * Defaults to true when the capability is absent.
    */
   public boolean isDetailedScaResultsInfo(OrganizationCapabilities organizationCapabilities) {
      return isCapabilityEnabled(organizationCapabilities, DETAILED_SCA_RESULTS_INFO, true);
   }

   /**
    * Defaults to false when the capability is absent.
    */
   public boolean isLocksVerification(OrganizationCapabilities organizationCapabilities) {
      return isCapabilityEnabled(organizationCapabilities, LOCKS_VERIFICATION, false);
   }

   @Override
   public boolean isCodeTrainingEnabled(OrganizationCapabilities organizationCapabilities) {
      return isCapabilityEnabled(organizationCapabilities, CODE_TRAINING, false);
   }

   /**
    * Reads the key ghcPersistClone, written inline rather than as a constant like the other keys;
    * defaults to false.
    */
   public boolean isGHCPersistedCloneEnabled(OrganizationCapabilities organizationCapabilities) {
      return isCapabilityEnabled(organizationCapabilities, "ghcPersistClone", false);
   }

   /**
    * Boolean.parseBoolean turns "true" in any letter case into true and every other present value,
    * such as "yes" or "1", into false; only an absent key or a null map falls back to
    * defaultValue. Example: with PSB_IGNORE_LOCKFILE, whose default is true, a map holding "no"
    * gives false and a map without the key gives true.
    */
   private static boolean isCapabilityEnabled(OrganizationCapabilities organizationCapabilities, String capability, boolean defaultValue) {
      Map<String, String> capabilities = organizationCapabilities.getCapabilities();
      if (capabilities != null) {
         String capabilityEnabled = capabilities.get(capability);
         return capabilityEnabled != null ? Boolean.parseBoolean(capabilityEnabled) : defaultValue;
      }
      return defaultValue;
   }

   /**
    * A present value is returned unchanged, even when blank; the default applies only when the key
    * is absent or the map is null.
    */
   private static String getCapabilityValue(OrganizationCapabilities organizationCapabilities, String capability, String defaultValue) {
      Map<String, String> capabilities = organizationCapabilities.getCapabilities();
      if (capabilities != null) {
         String capabilityValue = capabilities.get(capability);
         return capabilityValue != null ? capabilityValue : defaultValue;
      }
      return defaultValue;
   }
}
