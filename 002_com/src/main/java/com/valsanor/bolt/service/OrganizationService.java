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

/**
 * This service enables us to pass WSContext calls. <br />
 * This service will invoke the relevant WS via the relevant service classes.
 * <br />
 * This service will manage synchronized calls to the services. <br />
 * If we start to have performance issues, we will need to make this service
 * asynchronous and implement a cache.
 */
public interface OrganizationService {

	/**
	 * Get all of the product's disabled jobs for a specific branch
	 * 
	 * @param logContext Context for logging related messages
	 * @param orgId Organization's unique ID
	 * @param productId Mend product id
	 * @param projectId Mend project id
	 * @return All of the product's disabled jobs for a specific branch
	 */
	public Set<String> getDisabledJobs(LogContext logContext, String orgId, String productId, String projectId);

	/**
	 * Set the number of active users in the account
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Organization's unique ID
	 * @param datetime Current datetime
	 * @param accountId Account ID
	 * @param userCountStr Number of active users
	 * @return True if the active users count was successfully updated
	 */
	public boolean updateActiveUsersCount(LogContext logContext, String uniqueId, String datetime, String accountId, String userCountStr);

	/**
	 * Set the number of active users in the account
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Organization's unique ID
	 * @param datetime Current datetime
	 * @param accountId Account ID
	 * @param userCountStr Number of active users
	 * @return True if the active users count was successfully updated
	 */
	public boolean updateUserDomainsCount(LogContext logContext, String uniqueId, String datetime, String accountId, String userCountStr);
	
	/**
	 * Get all of the organization's entity attributes
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime current datetime
	 * @param org The organization
	 * @return All of the organization's entity attributes
	 */
	public List<EntityAttribute> getOrgEntityAttributes(LogContext logContext, String uniqueId, String datetime,
			Organization org);
	
	/**
	 * Get all of the organization's entity attributes
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime current datetime
	 * @param attributeName - optional, may be empty or null for all attributes
	 * @return All of the organization's entity attributes
	 */
	public List<EntityAttribute> getOrgEntityAttributes(LogContext logContext, String uniqueId, String datetime,
			String attributeName);

	/**
	 * Get the organization by its scm account id (scmAccountType is optional: when
	 * set to null will search over all SCM types, otherwise over the given type
	 * only)
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime current datetime
	 * @param accountId Account ID
	 * contains True if organization is suspended/pending delete, or if it doesn't exist at all (error response is not 200)
	 * @return Com.wss.bolt.model.ws.Organization
	 */
	public Organization getOrgByScmAccountId(LogContext logContext, String uniqueId, String datetime, String accountId);

	/**
	 * Get a list of the organizations by their license key
	 * null is returned if no org is found
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime current datetime
	 * @param licenseKey License key
	 * @return Com.wss.bolt.model.ws.Organization
	 */
	public List<Organization> getOrganizationsByLicenseKey(LogContext logContext, String uniqueId, String datetime, String licenseKey);

	/**
	 * Get the organization by its scm account id
	 * contains true if organization is suspended/pending delete, or if it doesn't
	 * exist at all (error response is not 200)
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime current datetime
	 * @param accountId Account ID
	 * @return Com.wss.common.utils.Pair<Boolean,com.valsanor.bolt.model.ws.Organization>
	 *         contains True if organization is suspended/pending delete, or if it
	 *         doesn't exist at all (error response is not 200)
	 */
	public Pair<Boolean, Organization> getOrgByScmAccountIdWithSuccessInd(LogContext logContext, String uniqueId,
			String datetime, String accountId);

    /**
	 * Get a list of organizations by its setupToken. 
	 * null is returned if no org is found
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime current datetime
	 * @param setupToken unique id of the ws org
	 * @return com.valsanor.bolt.model.ws.Organization
	 */
	public List<Organization> getOrgsBySetupToken(LogContext logContext, String uniqueId, String datetime, String setupToken);
	
	/**
	 * Get the business unit mapping value of the organization by its name
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime current datetime
	 * @param businessUnitName
	 * contains True if organization is suspended/pending delete, or if it doesn't exist at all (error response is not 200)
	 * @return Com.wss.bolt.model.ws.Organization
	 */
	public Pair<Integer, Organization> getOrgByBusinessUnitName(LogContext logContext, String uniqueId, String datetime, String businessUnitName);

	/**
	 * Get the shadow WS organization by an organization's scm account id
	 * null is returned if an error occurs
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime current datetime
	 * @param accountId Account id
	 * @return Com.wss.bolt.model.ws.Organization
	 */
	public Organization getShadowOrg(LogContext logContext, String uniqueId, String datetime,String accountId);

	/**
	 * Get the WS organization by the installation ID
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime current datetime
	 * @param installId Installation id
	 * @return Com.wss.bolt.model.ws.Organization
	 */
	public Organization getOrgByScmInstallationId(LogContext logContext, String uniqueId, String datetime,String installId);

	/**
	 * Get the default organization
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime current datetime
	 * @return Com.wss.bolt.model.ws.Organization
	 */
	public Organization getDefaultOrg(LogContext logContext, String uniqueId, String datetime);

	/**
	 * Get the organization by the user's key (full token)
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime current datetime
	 * @param accountId Account ID
	 * @return Com.wss.bolt.model.ws.Organization
	 */
	public Organization getOrgByToken(LogContext logContext, String uniqueId, String datetime, String accountId);

	/**
	 * Get all organization details - via organization table
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime current datetime
	 * @param scmAccountId Mend scm account id
	 * @return Com.wss.bolt.model.ws.OrganizationDetails
	 */
	public OrganizationDetails getOrgDetails(LogContext logContext, String uniqueId, String datetime, String scmAccountId);

	/**
	 * Creates a Mend scm organization & Mend SCM Org Product for the product
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime current datetime
	 * @param accountId Account ID
	 * @param scmOrgName Unique SCM organization name
	 * @param scmType SCM type: GitHub/GitLab, etc.
	 * @param scmAccountOwner SCM owner
	 * @param attrValues Mend attribute values to set to the scm organization
	 * @return Com.wss.bolt.model.ws.Organization
	 */
	public Organization createScmOrganization(ScmLogContext logContext, String uniqueId, String datetime,String accountId,
			String scmOrgName, String scmType, String scmAccountOwner, Map<String, String> attrValues);
	
	/**
	 * Creates a new organization in Mend. <br />
	 * The organization is created in the global org. <br />
	 * Uses SCM_CREATE_NEW_ORG REST API <br />
	 * Returns null if the organization already exists or in case of other errors
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime current datetime
	 * @param accountId Account ID
	 * @param scmOrgName Unique SCM organization name
	 * @param scmType SCM type: GitHub/GitLab, etc.
	 * @param scmAccountOwner SCM owner
	 * @param scmInstallId SCM installation id
	 * @param licenseKey Organization's license key
	 * @param setupToken A token that can be used to verify a successful scm
	 *                   connection
	 * @param attrValues Mend attribute values to set to the scm organization
	 * @return Com.wss.bolt.model.ws.Organization
	 */
	
	public Organization createNewOrganization(LogContext logContext, String uniqueId, String datetime,
			String accountId, String scmOrgName, String scmType, String scmAccountOwner,
			String scmInstallId, String licenseKey, String setupToken, Map<String, String> attrValues);
	
	/**
	 * Creates a shadow organization in Mend. <br />
	 * The organization is created in the global org. <br />
	 * Uses SCM_CREATE_NEW_ORG REST API <br />
	 * Returns null if the organization already exists or in case of other errors
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime current datetime
	 * @param accountId Account ID
	 * @param scmOrgName Unique SCM organization name
	 * @param scmType SCM type: GitHub/GitLab, etc.
	 * @param scmAccountOwner SCM owner
	 * @param attrValues Mend attribute values to set to the created org
	 * @return Com.wss.bolt.model.ws.Organization
	 */
	public Organization createShadowOrganization(LogContext logContext, String uniqueId, String datetime,
			String accountId, String scmOrgName, String scmType, String scmAccountOwner, Map<String, String> attrValues);
	
	/**
	 * Creates a default Mend virtual organization
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime Mend current datetime
	 * @param attrValues The organization's attributes 
	 * @return The created organization
	 */
	public Organization createDefaultOrg(ScmLogContext logContext, String uniqueId, String datetime, Map<String, String> attrValues);
	
	/**
	 * Attaches the Mend app to an existing virtual org.
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime Mend current datetime
	 * @param accountId to attach (from scm)
	 * @param repoIds to attach (from scm)
	 * @param installId (from scm)
	 * @param accountName SCM account name
	 * @return Com.wss.bolt.model.ws.Organization
	 */
	public Organization attachAppToWsOrg(LogContext logContext, String uniqueId, String datetime, String accountId,
			String repoIds, String installId, String accountName);

	/**
	 * Attaches a Product of an org to the global org.<br />
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime Mend current datetime
	 * @param accountId to attach (from scm)
	 * @param orgRepos to attach (from scm)
	 */
	public void attachAppToWsOrg(LogContext logContext, String uniqueId, String datetime, String accountId,  List<String> orgRepos);
	
	
	/**
	 * Associate the product to a global organization. <br />
	 * Creates the global organization if it doesn't exist.
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime current datetime
	 * @param accountId Account ID
	 * @param wsToken of the global organization
	 * @return True if all went well
	 */
	public boolean assignGlobalOrgToOrg(LogContext logContext, String uniqueId, String datetime, String accountId,
			String wsToken);
	
	/**
	 * Delete an organization.<br />
	 * This method will not delete a global org or an organization that still has projects associated to it.
	 * 
	 * @param logContext    			Context for logging related messages
	 * @param uniqueId   					Organization unique id to delete
	 * @param datetime 					  Current datetime
	 * @param accountId             SCM account id
	 * @param scmType               SCM type: GitHub/GitLab, etc.
	 * @param scmAccountOwner       SCM account owner
	 * @param errorMsg              Error message
	 * @param runInScs              Run delete in SCS? When run from the delete scheduler, this will be false
	 * @return If delete was successfully executed then the deleted organization is returned otherwise null
	 */
	public Organization deleteOrganization(ScmLogContext logContext, String uniqueId, String datetime, String accountId, String scmType, String scmAccountOwner, String errorMsg, boolean runInScs);

	/**
	 * Deletes an attribute by name for all organizations under an installation id.<br />
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key (full token)
	 * @param datetime current datetime
	 * @param accountId Account ID
	 * @param entityTypeToValue Attributes to delete by entity type
	 */
	public void deleteOrganizationSpecificAttribute(LogContext logContext, String uniqueId, String datetime, String accountId, Map<EntityAttributeType, String> entityTypeToValue);
	
	/**
	 * Sends metric values to EUM
	 * 
	 * @param logContext    Context for logging related messages
	 * @param uniqueId   Mend org key (full token)
	 * @param datetime Current datetime
	 * @param accountId Account ID
	 * @param metricType Type of the param
	 * @param metricValue Value of the param
	 * @param metricName Name of the param
	 */
	public void collectMetric(LogContext logContext, String uniqueId, String datetime, String accountId, String metricType, String metricValue, String metricName);
	
	/**
	 * Get the organization's Mend policies
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key
	 * @param datetime current datetime
	 * @param scmAccountId JWT
	 * @return List of policies
	 */
	public List<Policy> getOrganizationPolicies(LogContext logContext, String uniqueId, String datetime, String scmAccountId);
	
	/**
	 * Validate a user's connection to the organization
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId   Mend org key
	 * @param datetime   current datetime
	 * @return The response of the connection validation
	 */
	HttpResponse validateConnection(LogContext logContext, String uniqueId, String datetime);
	
	/**
	 * Check if a given user is the admin of a given organization
	 * 
	 * @param logContext Context for logging related messages
	 * @param uniqueId Mend org key
	 * @param datetime current datetime
	 * @return True if the given user is the admin of the given org
	 */
	boolean isUserOrgAdmin(LogContext logContext, String uniqueId, String datetime, String scmAccountId);
	
	/**
	 * Get general settings configured for the organization
	 * @param logContext        Context for logging related messages
	 * @param uniqueId   		Unique SCS organization key
	 * @param datetime 			Current datetime
	 * @param scmAccountId		Organization's SCM account ID
	 * @return 					All general settings configured for the organization
	 */
	DomainSettings getGeneralSettings(LogContext logContext, String apiKey, String datetime, String scmAccountId);
	
	/**
	 * Update a WS org's license
	 * 
	 * @param logContext        	Context for logging related messages
	 * @param uniqueId   			Unique SCS organization key
	 * @param datetime 				Current datetime
	 * @param scmAccountId			Organization's SCM account ID
	 * @param wsOrgLicenseKey		The org's new Mend license key
	 * @return 						True if the license was successfully updated
	 */
	boolean updateOrganizationLicense(LogContext logContext, String uniqueId, String datetime, String scmAccountId, String wsOrgLicenseKey);
	
	/**
	 * Get the organization's entitlement data
	 * 
	 * @param logContext  Context for logging related messages
	 * @param uniqueId    Unique SCS organization key
	 * @param datetime    Current datetime
	 * @param scmAccountId    Organization's SCM account ID
	 * @return        The organization's entitlement data
	 */
	OrganizationEntitlement getOrganizationEntitlement(LogContext logContext, String uniqueId, String datetime, 
			String scmAccountId, String productId);
	
	/**
	 * Retrieves information about the organization's enabled/disabled capabilities.
	 *
     * @param logContext    Context for logging related messages
	 * @param uniqueId      Unique SCS organization key
	 * @param datetime      Current datetime
	 * @param scmAccountId  Organization's SCM account ID
	 * @return              The organization's capabilities
	 */
	public OrganizationCapabilities getOrganizationCapabilities(LogContext logContext, String uniqueId, String datetime,
			String scmAccountId);
	
	/**
	 * Takes capabilities that were already fetched, so callers load them with
	 * getOrganizationCapabilities first and can reuse them.
	 */
	void setFeatureFlags(ConnectorSourceControlScanRequestParams requestParams, boolean isJITFetch,
			OrganizationCapabilities organizationCapabilities);
	
	/**
	 * Checks if reachability is allowed based on the config and the environment (true only for SaaS).
	 *
	 * @return  True if reachability is enabled
	 */
	public boolean isReachabilityEnabled(boolean isAppSaas, OrganizationCapabilities orgCapabilities);
	
	/**
	 * Looks only at capabilities, whereas isReachabilityEnabled also takes isAppSaas.
	 */
	public boolean isReachabilitySupported(OrganizationCapabilities orgCapabilities);
	
	public boolean isEntitlementsSupported(OrganizationCapabilities orgCapabilities);

	public boolean isPreScanBuilderEnabled(OrganizationCapabilities orgCapabilities);
	
	public boolean isSourceFileScanningEnabled(OrganizationCapabilities orgCapabilities);
	
	/**
	 * Returns a String, not a flag.
	 */
	public String getPersistVersionPSB(OrganizationCapabilities orgCapabilities);
	
	public boolean isPsbIgnoreLockFile(OrganizationCapabilities orgCapabilities);
	
	/**
	 * Languages come back as one String, not a list.
	 */
	public String getReachabilityLanguages(OrganizationCapabilities orgCapabilities);
	
	/**
	 * Returns a String, not an enum, so its values are not checked at compile time.
	 */
	public String getPreferredScanEngine(OrganizationCapabilities orgCapabilities);

	public boolean isScaWrapperScan(OrganizationCapabilities orgCapabilities);
	
	public boolean shouldConfigNugetFeedsWithEnvVars(OrganizationCapabilities orgCapabilities);

    /**
     * Has no public modifier, but interface methods are implicitly public.
     */
    boolean isEnableMLSnippetsInPlatform(OrganizationCapabilities capabilities);

	
}
