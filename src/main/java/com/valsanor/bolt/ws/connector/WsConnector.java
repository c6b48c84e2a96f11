package com.valsanor.bolt.ws.connector;

import com.lorlerix.jsdk.api.model.API2.response.MendMessageDto;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.model.API2.response.login.MendSessionDto;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.kpi.PullRequestData;
import com.valsanor.bolt.model.ws.AgentConfiguration;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.ApiResponse;
import com.valsanor.bolt.model.ws.AppVersion;
import com.valsanor.bolt.model.ws.Assignment;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.DomainSettings;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.EntityAttributes;
import com.valsanor.bolt.model.ws.EntityTagKey;
import com.valsanor.bolt.model.ws.Group;
import com.valsanor.bolt.model.ws.IntegrationWorkflowRule;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.OrganizationCapabilities;
import com.valsanor.bolt.model.ws.OrganizationDetails;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ProjectInventory;
import com.valsanor.bolt.model.ws.ProjectVitals;
import com.valsanor.bolt.model.ws.QueueStatistic;
import com.valsanor.bolt.model.ws.RequestState;
import com.valsanor.bolt.model.ws.RoutingRule;
import com.valsanor.bolt.model.ws.ScmScannerStateCount;
import com.valsanor.bolt.model.ws.SourceFile;
import com.valsanor.bolt.model.ws.SupportedFileExtensions;
import com.valsanor.bolt.model.ws.TagsInfo;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.model.ws.policies.Policy;
import com.valsanor.bolt.model.ws.policies.PolicyIssue;
import com.valsanor.bolt.model.ws.suggestedFix.SuggestedFix;
import com.valsanor.bolt.ws.connector.request.params.GetProjectAlertsByTypeRequestParams;
import com.valsanor.bolt.ws.connector.request.params.GetRequestStateRequestParams;
import com.valsanor.bolt.ws.connector.response.MergeConfidenceLoginResponse;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Mend API connector interface
 *
 */
public interface WsConnector {

    /**
     * Before calling API create organizations, it is necessary to create one Mend user that will be the admin of all organizations being created. That user will be linked to a key that will be used as the Mend parameter “userKey” in all API calls.
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param email api user email
     * @param userName api user name
     * @param isAdmin is api user org admin
     * @param isActive is api user active
     * @param isSsoUser is api user sso
     * @return The worker user associated with a user key
     */
    User createUserWithoutOrg(LogContext logContext,String serviceUrl, String userKey, String email, String userName,boolean isAdmin,boolean isActive,boolean isSsoUser);

    /**
     * Creates a service user in a given organization, only the official Mend github app action or the Mend provided github app can call this action - not available for all
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token or productToken or projectToken
     * @param name api user name
     * @return true of operation succeeded, otherwise false
     */
    boolean createServiceUser(LogContext logContext, String serviceUrl, String userKey, String orgToken, String name);

    /**
     * Create a user that is associated with ONLY a specific organization. Calling this API limits the scope option to ONLY a specific organization, the userKey and orgToken must be for the same organization.
     * You can assign the new user to groups or product that belongs to the organization
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param email api user email
     * @param firstName api user first name
     * @param lastName api user last name
     * @return The worker user associated with a user key
     */
    User createUser(LogContext logContext,String serviceUrl, String userKey, String orgToken, String email,String firstName, String lastName);

    /**
     * Give an email. if the user doesn't exist, an invitation to the organization are send to that user. After the user will be created.
     * Calling this API with email and organization for an existing user will add the user to that organization.
     * You can assign the new user to groups or product that belongs to the organization
     * , any user token can be used). The scope of the request will be limited ONLY to a specific organization.
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param email api user email
     * @param role role
     * @return true of operation succeeded
     */
    boolean inviteUser(LogContext logContext,String serviceUrl, String userKey, String orgToken, String email,String role);

    /**
     * Create group in an organization
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param groupName the name of group to be created
     * @param description description for the group
     * @return the created group
     */
    Group createGroup(LogContext logContext,String serviceUrl,String userKey,String orgToken,String groupName,String description);

    /**
     * Set the complete picture of the assignments for a given product. Provides the list of users and groups which should be assigned to the given product. All other users and groups will be removed as assignees.
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param productToken mend product token
     * @param assignments json assignments
     * @return true of operation succeeded, otherwise false
     */
    boolean setProductAssignments(LogContext logContext,String serviceUrl,String userKey,String orgToken,String productToken,String assignments);

    /**
     * Get the complete picture of the current assignments for a given product. Provides the list of users and groups which should be assigned to the given product.
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param productToken Mend product token
     * @return the product assignments
     */
    Assignment getProductAssignments(LogContext logContext,String serviceUrl, String userKey, String productToken);

    /**
     * Add user to group
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param userEmail mail of user to add to group
     * @param groupName the name of group to add user to
     * @return true of operation succeeded, otherwise false
     */
    boolean addUserToGroup(LogContext logContext,String serviceUrl, String userKey, String orgToken,String userEmail,String groupName);

    /**
     * Delete user, each user is associated with 1 or more organization. In case the request is executed from a user at
     * global level, all scope of the request will be limited ONLY to the global level. this call will delete the association
     * between userKey and orgToken, but the user will still be valid for all other organization
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization or product
     * @return the deleted user
     */
    User deleteUser(LogContext logContext, String serviceUrl, String userKey, String orgToken);

    /**
     * Get user (using the token and userKey query parameters) to use fetch the user keys for the main user
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @return the retrieved user object
     */
    User getUser(LogContext logContext, String serviceUrl, String userKey, String orgToken);

    /**
     * Create userKey for supplied email in specified organization
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param userEmail the email associated with the user to create a key for
     * @return the created/retrieved user object
     */
    User createUserKey(LogContext logContext,String serviceUrl, String userKey, String orgToken, String userEmail);

    /**
     * Get user by email for the specified organization
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param userEmail user email
     * @return the retrieved user object
     */
    User getUserKeys(LogContext logContext,String serviceUrl, String userKey, String orgToken, String userEmail);

    /**
     * Delete user key for requested users email address in set organization
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     */
    void deleteUserKey(LogContext logContext,String serviceUrl, String userKey, String orgToken);

    /**
     * get all users in org
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization or product
     * @return list of users
     */
    List<User> getAllUsers(LogContext logContext, String serviceUrl, String userKey, String orgToken);

    /**
     * Create organization
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param orgName the name of the organization to create
     * @param properties organization properties
     * @return organization object
     */
    Organization createOrganization(LogContext logContext,String serviceUrl, String userKey, String orgToken, String orgName, Map<String,String> properties);

    /**
     * get organization based on org token
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @return organization object
     */
    Organization getOrganization(LogContext logContext,String serviceUrl, String userKey, String orgToken);

    /**
     * Returns the organizations linked to the given license key. Each call uses the service url
     * and api user key passed in, as the other lookups do.
     */
    List<Organization> getOrganizationsByLicenseKey(LogContext logContext,String serviceUrl, String userKey, String licenseKey);

    /**
     * Gets organization plan details
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param organizationToken Mend organization token
     * @return the organization details
     */
    OrganizationDetails getOrganizationDetails(LogContext logContext,String serviceUrl, String userKey, String organizationToken);

    /**
     * Search organization by name, get Mend organization token with given organization name,
     * the operation is allowed only to administrators of user
     *
     * @param logContext logger context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgName the name of the organization to search for
     * @return the found organization
     */
    Organization searchOrganizationByName(LogContext logContext,String serviceUrl, String userKey, String orgName);

    /**
     * Delete organization based on organization token
     *
     * @param logContext     log context
     * @param serviceUrl     Mend service url
     * @param userKey        api user key
     * @param organizationToken Mend organization token
     * @return the deleted organization
     */
    Organization deleteOrganization(LogContext logContext, String serviceUrl, String userKey, String organizationToken);

    /**
     * Create product in organization
     *
     * @param logContext logger context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param productName the name of the product to create
     * @return product object
     */
    Product createProduct(LogContext logContext,String serviceUrl, String userKey, String orgToken, String productName);

    /**
     * Search product for name
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param productName product name to search for
     * @return retrieved product
     */
    Product getProductByName(LogContext logContext,String serviceUrl, String userKey, String orgToken, String productName);

    /**
     * Delete product
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param productToken product token of product to delete
     * @return true if deletion succeeded otherwise false
     */
    boolean deleteProduct(LogContext logContext,String serviceUrl, String userKey, String orgToken, String productToken);

    /**
     * Return all products
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @return list of products
     */
    List<Product> getAllProducts(LogContext logContext,String serviceUrl, String userKey, String orgToken);

    /**
     * Get product
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param productToken product token to get
     * @return retrieved product
     */
    Product getProduct(LogContext logContext,String serviceUrl, String userKey, String orgToken, String productToken);

    /**
     * Get project
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param projectToken project token to get
     * @return retrieved project
     */
    Project getProject(LogContext logContext,String serviceUrl, String userKey, String orgToken, String projectToken);

    /**
     * Get project by name
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param productToken product token
     * @param projectName the name of the project to search for
     * @return retrieved project
     */
    Project getProjectByName(LogContext logContext,String serviceUrl, String userKey, String orgToken,String productToken,String projectName);

    /**
     * Project vitals are high-level project information to be displayed in reports.
     * These attributes are intended to give a quick overview of the project’s latest status.
     *
     * @param logContext logger context
     * @param serviceUrl Mend service url
     * @param userKey user key
     * @param projectToken Mend project token
     * @return project information is available
     */
    ProjectVitals getProjectVitals(LogContext logContext, String serviceUrl, String userKey, String projectToken);

    /**
     * Create project in product
     * @param logContext logger context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param productToken product token
     * @param projectName the name of the project to be created in product
     * @return created project
     */
    Project createProject(LogContext logContext,String serviceUrl, String userKey, String orgToken, String productToken, String projectName);


    /**
     * Change project name
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param projectToken mend project token
     * @param newName the new name of the project
     */
    void renameProject(LogContext logContext, String serviceUrl, String userKey, String orgToken, String projectToken, String newName);

    /**
     * Change product name
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param productToken mend product token
     * @param newName the new name of the product
     */
    void renameProduct(LogContext logContext, String serviceUrl, String userKey, String orgToken, String productToken, String newName);


    /**
     * Delete project
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param projectToken project token of project to delete
     * @param newProductToken new product token, relevant only when the delete operation is a move operation
     * @return true if deletion succeeded otherwise false
     */
    boolean deleteProject(LogContext logContext, String serviceUrl, String userKey, String orgToken, String projectToken,String newProductToken);

    /**
     * Change project assignment
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param projectToken project token
     * @param assignment json assignment
     * @return true if operation succeeded, otherwise false
     */
    boolean changeProjectAssignment(LogContext logContext,String serviceUrl, String userKey, String orgToken, String projectToken, String assignment);

    /**
     * Return all projects
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @return list of projects
     */
    List<Project> getAllProjects(LogContext logContext,String serviceUrl, String userKey, String orgToken);

    /**
     * Issues list for project. Same as in Shared Recent Issues report. Provides policy violations in the given project.
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken organization or product or project token
     * @return list of policy issues
     */
    List<PolicyIssue> fetchProjectPolicyIssues(LogContext logContext, String serviceUrl, String userKey, String orgToken);

    /**
     * Alerts list by alert type. For vulnerabilities alerts, this is the same as in Shared Security Alerts By Vulnerability report;
     * for license compliance alerts, it is the same as in Shared Legal Alerts By Library report.
     *
     * @param logContext logger context
     * @param serviceUrl Mend service url instance
     * @param orgToken Mend organization token
     * @param requestParams The request params
     * @return the alerts of the requested type
     */
    List<Alert> getProjectAlertsByType(LogContext logContext, String serviceUrl, String orgToken, GetProjectAlertsByTypeRequestParams requestParams);

    /**
     * Alerts list by alert type. For vulnerabilities alerts, this is the same as in Shared Security Alerts By Vulnerability report;
     * for license compliance alerts, it is the same as in Shared Legal Alerts By Library report.
     *
     * @param logContext logger context
     * @param serviceUrl Mend service url instance
     * @param orgToken Mend organization token
     * @param requestParams The request params
     * @param alertType The type of alerts to retrieve
     * @return the alerts of the requested type
     */
    List<Alert> getProjectAlertsByType(LogContext logContext, String serviceUrl, String orgToken,GetProjectAlertsByTypeRequestParams requestParams,String alertType);

    /**
     * Get list of source files uploaded to a given library.
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken organization or product or project token
     * @param libraryKeyUuid the source files libraryKeyUuid
     * @return list of `SourceFile`
     */
    List<SourceFile> getLibrarySourceFiles(LogContext logContext, String serviceUrl, String userKey, String orgToken, String libraryKeyUuid);

    /**
     * Get the libraries hierarchy of a project.
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param projectToken Mend project token
     * @return list of `Library`
     */
    List<Library> getProjectHierarchy(LogContext logContext,String serviceUrl,String userKey,String projectToken);

    /**
     * Get list of libraries used in the project, with basic information about each.
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization tokens
     * @param keyUuids list of specific uuids of the libraries
     * @return list of `Library`
     */
    List<Library> getProjectLibrariesInfo(LogContext logContext,String serviceUrl,String userKey,String orgToken,Collection<String> keyUuids);

    /**
     * Get all location URLs associated with each main library in project. The /getProjectLibrariesInfo API
     * does not provide this information.
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization tokens
     * @return list of `Library`
     */
    List<Library> getProjectLibraryLocations(LogContext logContext,String serviceUrl,String userKey,String orgToken);

    /**
     * Get list of policies relevant for the project.
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param projectToken Mend project token
     * @param includeInherited boolean (true/false), If true, then inherited policies will be included in the result.
     * @return list of `Policy`
     */
    List<Policy> getProjectPolicies(LogContext logContext,String serviceUrl,String userKey,String projectToken,boolean includeInherited);

    /**
     * Get policies relevant for a product.
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param productToken Mend product token
     * @return list of `Policy`
     */
    List<Policy> getProductPolicies(LogContext logContext,String serviceUrl,String userKey,String productToken);

    /**
     * Get policies relevant for an organization.
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @return list of `Policy`
     */
    List<Policy> getOrganizationPolicies(LogContext logContext,String serviceUrl,String userKey, String orgToken);

    /**
     * Add project policy.
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param projectToken Mend project token
     * @param policy policy object to assign to
     * @return created policy
     */
    Policy addProjectPolicy(LogContext logContext,String serviceUrl,String userKey, String projectToken,Policy policy);

    /**
     * Add organization global policy .
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param policy policy object to assign to
     * @return created policy
     */
    Policy addOrganizationPolicy(LogContext logContext,String serviceUrl,String userKey,String orgToken,Policy policy);

    /**
     * Update organization global policy
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param policy policy object to assign to
     * @return updated policy
     */
    Policy updateOrganizationPolicy(LogContext logContext,String serviceUrl,String userKey,String orgToken,Policy policy);

    /**
     * delete org policies from  an organization.
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param deletePoliciesId policy objects ids to be deleted
     */
    void removeOrganizationPolicies(LogContext logContext,String serviceUrl,String userKey,String orgToken,Collection<Integer> deletePoliciesId);

    /**
     * Assign a source scope to a target scope. The API is using POST and there are no query parameters or API body required since all details are used as path parameters
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token
     * @param targetOrgToken Mend service organization token
     * @return true on success otherwise false
     */
    boolean assignGlobalOrgToOrg(LogContext logContext,String serviceUrl,String userKey,String orgToken,String targetOrgToken);

    /**
     * Request scan of 1 or more target scopes.
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param requestParams request params
     * @param orgToken Mend organization token or productToken or projectToken
     */
    void scanRequest(LogContext logContext,String serviceUrl,String userKey,String orgToken, ConnectorSourceControlScanRequestParams requestParams);

    /**
     * The count of scan request by state
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token or productToken or projectToken
     * @param scannerName the scanner name
     * @return return the request count by state
     */
    ScmScannerStateCount getScanRequestCountByState(LogContext logContext,String serviceUrl,String userKey,String orgToken,String scannerName);

    /**
     * The queue statistics for the given organization (the organization exists at the user context).
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @param orgToken Mend organization token or productToken or projectToken
     * @param queueName the queue name
     * @return the queue statistics
     */
    QueueStatistic getQueueStatistic(LogContext logContext,String serviceUrl,String userKey,String orgToken,String queueName);

    /**
     * return the routing rules
     *
     * @param logContext log context
     * @param serviceUrl Mend service url
     * @param userKey api user key
     * @return a list of `RoutingRule`
     */
    List<RoutingRule> getScanRequestRoutingRules(LogContext logContext,String serviceUrl,String userKey);

    /**
     * Add new tag to project
     * @param logContext     logger context
     * @param serviceUrl     agent config service url
     * @param orgToken       Mend organization token
     * @param token          the token of the entity is being added
     * @param tagKey         the tag key
     * @param tagValue       the requested tag value
     * @param <T>            the entity type to add tag to can be Product, Project, Library
     * @return the new added tag on success returns null on failure
     */
    <T extends Model> TagsInfo addProjectTag(LogContext logContext, String serviceUrl, String orgToken,
                                             String token, EntityTagKey tagKey, String tagValue);

    /**
     * Delete tag by key and value
     * @param logContext     logger context
     * @param serviceUrl     agent config service url
     * @param orgToken       Mend organization token
     * @param token          the token of the entity is being deleted
     * @param tagKey         the tag key
     * @param tagValue       the requested tag value
     * @param <T>            the entity type to delete tag from can be Product, Project, Library
     * @return true on success otherwise false
     */
    <T extends Model> boolean deleteProjectTag(LogContext logContext, String serviceUrl, String orgToken,
                                               String token, EntityTagKey tagKey, String tagValue);

    /**
     * Returns all the tag keys and values associated with a Product, Project or Library entity.
     * In JSON object of the response the key will be entity tag key and the value will be the respected tag value.
     *
     * @param logContext logger context
     * @param serviceUrl Mend service url instance
     * @param orgToken Mend organization token or project token
     * @param token the token of the entity
     * @param <T> the entity type
     * @return the service return list of tags
     */
    <T extends Model> List<TagsInfo> getProjectTags(LogContext logContext, String serviceUrl, String orgToken,
                                                    String token);

    /**
     * Add entity attribute to any type of entity that exist in the system, for example organization, product, project, library.
     * Entity attributes are unique key value pairs that can be associated with any entity within LorleRix,
     * thus enabling a user to define arbitrary attributes. For example, we can attach to each library a boolean called “permissive”,
     * indicating whether we consider its license to be permissive or not.
     *
     * @param logContext      logger context
     * @param serviceUrl      Mend service url instance
     * @param userKey         the user key
     * @param type            the entity class type to add attribute to
     * @param entityToken     the entity token to add attribute to can be of any entity type organization, product, project, library
     * @param entityAttribute the name of attribute key
     * @param attributeValue  the value of the attribute
     * @param <T>             the entity type to add attribute to can be of any entity type organization, product, project, library
     * @return the attribute added to entity
     */
    <T extends Model> EntityAttribute addEntityAttribute(LogContext logContext, String serviceUrl, String userKey, Class<T> type,
                                                         String entityToken, EntityAttributeType entityAttribute, String attributeValue);

    /**
     * Delete all entity attributes
     *
     * @param logContext      logger context
     * @param serviceUrl      Mend service url instance
     * @param userKey         the user key
     * @param type            the entity type class to delete attributes from
     * @param entityToken     the entity token to delete attribute from can be of any entity type organization, product, project, library
     * @param <T>             the entity type to delete attribute from can be of any entity type organization, product, project, library
     */
    <T extends Model> void deleteAllEntityAttributes(LogContext logContext, String serviceUrl, String userKey, Class<T> type,
                                                     String entityToken);

    /**
     * Delete entity attributes by key
     *
     * @param logContext      logger context
     * @param serviceUrl      Mend service url instance
     * @param userKey         the user key
     * @param type            the entity type class to delete attribute from
     * @param entityToken     the entity token to delete attribute from can be of any entity type organization, product, project, library
     * @param entityAttribute the name of attribute key
     * @param <T>             the entity type to delete attribute from can be of any entity type organization, product, project, library
     */
    <T extends Model> void deleteEntityAttributeKey(LogContext logContext, String serviceUrl, String userKey, Class<T> type,
                                                    String entityToken, EntityAttributeType entityAttribute);

    /**
     * Delete entity attributes by key and value
     *
     * @param logContext      logger context
     * @param serviceUrl      Mend service url instance
     * @param userKey         the user key
     * @param type            the entity type class to delete attribute from
     * @param entityToken     the entity token to delete attribute from can be of any entity type organization, product, project, library
     * @param entityAttribute the name of attribute key
     * @param attributeValue  the old attribute attributeValue
     * @param <T>             the entity type to delete attribute from can be of any entity type organization, product, project, library
     */
    <T extends Model> void deleteEntityAttributeByKeyValue(LogContext logContext, String serviceUrl, String userKey, Class<T> type,
                                                       String entityToken, EntityAttributeType entityAttribute, String attributeValue);

    /**
     * Return all entity tokens matching the provided attribute.
     * Returns the UUID of all entities, both direct and inherited, which contain the given attribute key and value pair.
     * There is no need to state which token is required since LorleRix will look for any projects in user’s organization.
     * type can be product, project or library.
     *
     * @param logContext      logger context
     * @param serviceUrl      Mend service url instance
     * @param userKey         the user key
     * @param type            the entity type class to get attributes from
     * @param entityAttribute the name of attribute key
     * @param attributeValue  the attribute value
     * @param <T>             the entity type to get attribute from can be product, project or library entity
     * @return the matching entities
     */
    <T extends Model> List<T> getEntitiesByAttribute(LogContext logContext, String serviceUrl, String userKey,
                                                     Class<T> type, EntityAttributeType entityAttribute, String attributeValue);
    /**
     * Return all entity tokens matching the provided attribute along with success indicator.
     * Returns the UUID of all entities, both direct and inherited, which contain the given attribute key and value pair.
     * There is no need to state which token is required since LorleRix will look for any projects in user’s organization.
     * type can be product, project or library.
     *
     * @param logContext      logger context
     * @param serviceUrl      Mend service url instance
     * @param userKey         the user key
     * @param type            the entity type class to get attributes from
     * @param entityAttribute the name of attribute key
     * @param attributeValue  the attribute value
     * @param <T>             the entity type to get attribute from can be product, project or library entity
     * @return pair true for success
     */
    <T extends Model> Pair<Boolean, List<T>> getEntitiesByAttributeWithSuccessInd(LogContext logContext, String serviceUrl, String userKey,
                                                                          Class<T> type, EntityAttributeType entityAttribute, String attributeValue);

    /**
     * Get all entity attribute
     *
     * @param logContext      logger context
     * @param serviceUrl      Mend service url instance
     * @param userKey         the user key
     * @param type            the entity type class to get attributes from
     * @param entityToken     the entity token to get attribute from can be of any entity type organization, product, project, library
     * @param <T>             the entity type to get attribute from can be of any entity type organization, product, project, library
     * @return the entity attributes
     */
    <T extends Model> EntityAttributes getAttributesByEntity(LogContext logContext, String serviceUrl,
                                                             String userKey, Class<T> type, String entityToken);

    /**
     * Gets the request status
     *
     * @param logContext logger context
     * @param serviceUrl Mend service url instance
     * @param orgToken   organization token
     * @param requestParams     the request params of which status is being requested
     * @return {@code RequestState}
     */
    RequestState getRequestState(LogContext logContext, String serviceUrl, String orgToken, GetRequestStateRequestParams requestParams);

    /**
     * Run merge confidence service on a specific project token.
     *
     * @param logContext logger context
     * @param serviceUrl Mend service url instance
     * @param userKey    the user key
     * @param orgToken   organization token
     * @param requestToken      the request token which identify the project
     * @return {@code ApiResponse}
     */
    ApiResponse rerunPluginAuditRequest(LogContext logContext, String serviceUrl, String userKey, String orgToken, String requestToken);

    /**
     * Update pull request KPI
     *
     * @param logContext logger context
     * @param serviceUrl Mend service url instance
     * @param userKey    the user key
     * @param orgToken   organization token
     * @param pullRequestData      pull request information
     * @return {@code ApiResponse}
     */
    ApiResponse updatePullRequestKpi(LogContext logContext, String serviceUrl, String userKey, String orgToken, PullRequestData pullRequestData);

    /**
     * Get agent configuration from Mend service
     *
     * @param logContext        logger context
     * @param serviceUrl        agent config service url
     * @param userKey           the user key
     * @param orgToken          Mend organization token
     * @param agentType         the type of the agent
     * @param agentVersion      the version of the agent
     * @param contentType       content type
     * @return the api server response containing all agent configurations
     */
    AgentConfiguration getAgentConfiguration(LogContext logContext, String serviceUrl, String userKey, String orgToken,
                                             String agentType, String agentVersion, String contentType);

    /**
     * Get the list of integration workflow rules, the rule has 2 types "commit" and "pull request".
     *
     * @param logContext    logger context
     * @param serviceUrl    Mend server url instance to connect with
     * @param userKey       the user key
     * @param orgToken      Mend organization token
     * @return  the list of supported UI integration work flow rules
     */
    List<IntegrationWorkflowRule> getIntegrationWorkflowRules(LogContext logContext, String serviceUrl, String userKey, String orgToken);

    /**
     * Get all supported file extensions
     *
     * @param logContext    logger context
     * @param serviceUrl    Mend server url instance to connect with
     * @param orgToken      mend organization token
     * @return  the list of supported languages and supported file extensions
     */
    SupportedFileExtensions getSupportedFileExtensions(LogContext logContext, String serviceUrl, String orgToken);

    /**
     * Get project inventory in tabular format including all direct dependencies and sub-dependencies.
     *
     * @param logContext             logger context
     * @param serviceUrl             Mend server url instance to connect with
     * @param orgToken               Mend organization token
     * @param projectToken           Mend project token
     * @param ignoreGroupArtifactId  ignore spec group and artifact specifications
     * @return                       the project inventory in tabular format including all direct dependencies and sub-dependencies.
     */
    ProjectInventory getProjectInventory(LogContext logContext, String serviceUrl, String orgToken, String projectToken, boolean ignoreGroupArtifactId);

    /**
     * Collect metrics about the github integration usage
     *
     * @param logContext            logger context
     * @param serviceUrl            Mend server url instance to connect with
     * @param userKey               Mend user key
     * @param orgToken              Mend organization token or product or project tokens, comma separated
     * @param metricName            metric name
     * @param metricValue           metric value
     * @param metricUnit            metric unit
     * @param metricSource          metric source
     * @param metricTimestamp       metric timestamp
     */
    void collectMetric(LogContext logContext, String serviceUrl, String userKey, String orgToken, String metricName,
                       String metricValue, String metricUnit, String metricSource, String metricTimestamp);

    /**
     * Validates that a specific service url is up and running
     *
     * @param logContext           logger context
     * @param serviceUrl           Mend server url instance to connect with
     * @param orgToken             Mend organization token or product or project tokens, comma separated
     * @return the http response of the service
     */
    HttpResponse validateConnection(LogContext logContext, String serviceUrl, String orgToken);

    /**
     *  Check if the user is and admin for selected organization
     *
     * @param logContext            logger context
     * @param serviceUrl            Mend server url instance to connect with
     * @param orgToken              Mend organization token or product or project tokens, comma separated
     * @param userKey               Mend user key
     * @return                      Whether the provide organization token and user key belong to an admin organization user
     */
    boolean isUserOrgAdmin(LogContext logContext, String serviceUrl, String orgToken, String userKey);

    /**
     * Get the organization general settings by organization token
     *
     * @param logContext            logger context
     * @param serviceUrl            Mend server url instance to connect with
     * @param orgToken              Mend organization token or product or project tokens, comma separated
     * @param userKey               Mend user key
     * @return                      {@code DomainSettings}
     */
    DomainSettings getOrganizationGeneralSettings(LogContext logContext, final String serviceUrl, final String orgToken, final String userKey);

    /**
     * Update the organization general settings settings by organization token
     *
     * @param logContext            logger context
     * @param serviceUrl            Mend server url instance to connect with
     * @param orgToken              Mend organization token or product or project tokens, comma separated
     * @param userKey               Mend user key
     * @param providerTypeToken     provider type settings values by tokens
     */
    void updateOrganizationGeneralSettings(LogContext logContext, final String serviceUrl, final String orgToken, final String userKey,
                                           final Map<String, String> providerTypeToken);

    /**
     * Get scope app version
     *
     * @param logContext            logger context
     * @param serviceUrl            Mend server url instance to connect with
     * @return                      {@code AppVersion}
     */
    AppVersion getAppVersion(LogContext logContext, final String serviceUrl);

    /**
     * Update organization license
     *
     * @param logContext            logger context
     * @param serviceUrl            Mend server url instance to connect with
     * @param orgToken              Mend organization token
     * @param licenseKey            the license to update
     * @param userKey               Mend user key
     * @return                      true on success otherwise false
     */
    boolean updateOrganizationLicense(LogContext logContext, final String serviceUrl, final String orgToken, final String licenseKey, final String userKey);

    /**
     * Get the list of vulnerable deps by package name
     *
     * @param logContext            logger context
     * @param serviceUrl            Mend server url instance to connect with
     * @param userKey               Mend user key
     * @param orgToken              system org token
     * @param groupID               the package group id
     * @param artifactId            the package artifact id
     * @param version               the package version
     * @param scope                 vulnerable dep scope
     * @param packaging             target file packaging
     * @param classifier            classifier tag value
     * @return                      {@code List<Library> top_fix support}
     */
    List<Library> getDirectDependencyVersion(LogContext logContext, final String serviceUrl, final String userKey, final String orgToken, final String groupID, final String artifactId, final String version,
                                             final String scope, final String packaging, final String classifier);

    /**
     * Get the list of ignore security alerts
     *
     * @param logContext            logger context
     * @param serviceUrl            Mend server url instance to connect with
     * @param orgToken              system org token
     * @param projectToken          Mend project token
     * @return                      {@code List<Alert>} security alerts
     */
    List<Alert> getProjectIgnoredAlerts(LogContext logContext, final String serviceUrl, final String orgToken, final String projectToken);

    /**
     * check if suggested fix report is ready
     *
     * @param logContext            logger context
     * @param serviceUrl            Mend server url instance to connect with
     * @param userKey               Mend user key
     * @param orgToken              system org token
     * @return                      true if ready
     */
    Boolean isSuggestedFixReady(LogContext logContext, final String serviceUrl, final String userKey, final String orgToken);

    /**
     * Get suggested fix resports list by vulnerable library
     *
     * @param logContext            logger context
     * @param serviceUrl            Mend server url instance to connect with
     * @param userKey               Mend user key
     * @param orgToken              system org token
     * @return                      {@code List<SuggestedFix>} the suggested fix resports list
     */
    List<SuggestedFix> getSuggestedFixes(LogContext logContext, final String serviceUrl, final String userKey, final String orgToken);

    /**
     * Get organization entitlements
     *
     * @param logContext            logger context
     * @param serviceUrl            Mend server url instance to connect with
     * @param orgToken              system org token
     * @param userKey               Mend user key
     * @param scope                 the entitlement scope
     * @return                      {@code OrganizationEntitlement} the organization entitlements
     */
    OrganizationEntitlement getOrganizationEntitlements(LogContext logContext, final String serviceUrl, final String orgToken,
                                                        final String userKey, final String scope);


    /**
     * Get organization capabilities
     *
     * @param logContext            logger context
     * @param serviceUrl            Mend server url instance to connect with
     * @param userKey               Mend user key
     * @param orgToken              system org token
     * @return                      {@code OrganizationCapabilities} the organization capabilities
     */
    OrganizationCapabilities getOrganizationCapabilities(LogContext logContext, final String serviceUrl, final String userKey, final String orgToken);

    /**
     * login using apiV2 login api to get access token
     *
     * @param logContext            logger context
     * @param serviceUrl            Mend server url instance to connect with
     * @param username              the username to login with
     * @param password              the password to login with
     * @return                      {@code Api2ResponseWrapper<MendSessionDto>} - api2 response wrapper
     */
    Api2ResponseWrapper<MendSessionDto> loginCoreV2(LogContext logContext, final String serviceUrl, final String username,
                                                    final String password);


    /**
     * login using mend merge confidence login api to get access token
     *
     * @param logContext            logger context
     * @param serviceUrl            Mend server url instance to connect with
     * @param token                 the token to login with
     * @return                      {@code MergeConfidenceLoginResponse} - merge confidence login response
     */
    MergeConfidenceLoginResponse loginMergeConfidence(LogContext logContext, final String serviceUrl, final String token);

    /**
     * create approval request (a request to suppress a finding), through API 2.0
     *
     * @param logContext            logger context
     * @param serviceUrl             Mend server url instance to connect with
     * @param userEmail              email of the user to log in with
     * @param userKey                Mend user key
     * @param projectToken           project token the approval request is created for
     * @param elementUuid            uuid of the element (finding) the request is about
     * @param scanUuid               uuid of the scan the element was found in
     * @param senderName             name of the external user sending the request
     * @param reason                 the reason for the approval request
     * @param engine                 scan engine name (an Engine constant, e.g. SAST)
     * @param branchType             branch type name (a BranchType constant: BASE or FEATURE)
     * @param issueId                id of the SCM issue the request came from
     * @return                      {@code Api2ResponseWrapper<MendMessageDto>} - api2 response wrapper
     */
    Api2ResponseWrapper<MendMessageDto> createProjectApprovalRequest(LogContext logContext, final String serviceUrl, final String userEmail, final String userKey,
                                                                     final String projectToken, final String elementUuid, final String scanUuid,
                                                                     final String senderName, final String reason, final String engine,
                                                                     final String branchType, final String issueId);

    /**
     * Regenerate the key of a service user (no retries).
     *
     * @param logContext     log context
     * @param serviceUrl     Mend service url
     * @param callerUserKey  user key of the caller
     * @param orgToken       Mend organization token
     * @param serviceUserKey the service user key to regenerate
     * @return the new user key, or null when the answer carries none; failures throw WsApiException
     */
    String regenerateUserKey(LogContext logContext, String serviceUrl, String callerUserKey, String orgToken, String serviceUserKey);

    /**
     * Get the user's roles in the organization, through API 2.0
     *
     * @return the role names, an empty list when the user has none, or null on failure
     */
    List<String> getUserRoles(LogContext logContext, String serviceUrl, String userEmail, String userKey, String orgToken);

    /**
     * Get the user's permissions in the organization, through API 2.0
     *
     * @return the permission names, an empty list when the answer has none, or null on failure
     */
    List<String> getUserPermissions(LogContext logContext, String serviceUrl, String userEmail, String userKey, String orgToken);

    /**
     * Get the projects with this name, in the product when productToken is given, else in the whole organization
     *
     * @return the matching projects, empty when none
     */
    List<Project> getProjectsByName(LogContext logContext, String serviceUrl, String userKey, String orgToken, String productToken, String projectName);

    /**
     * Create a SAST findings report in SARIF format for the project, wait for it and download it, through API 2.0
     *
     * @return the SARIF text, or null on failure
     */
    String downloadSastSarifReport(LogContext logContext, String serviceUrl, String userEmail, String userKey, String projectUuid);
}
