/*
 * Holds the URL path templates for the v2.0 API as string constants; request classes pass them to
 * String.format, and the tokens fill each %s in left-to-right order. Every template starts with
 * the shared prefix, so changing the prefix moves all endpoints at once. A template given fewer
 * arguments than it has %s throws MissingFormatArgumentException, and extra arguments are ignored.
 */
package com.lorlerix.jsdk.api.model.API2.request.common;

public class Api2Paths {

    /**
     * Ends with a slash, so the templates below append their segment without a leading one.
     */
    private static final String API_V2_PREFIX = "/api/v2.0/";
    public static final String LOGIN = API_V2_PREFIX + "login";

    // ORGS
    public static final String ORGS = API_V2_PREFIX + "orgs";
    public static final String ORG = API_V2_PREFIX + "orgs/%s";
    /**
     * Takes two arguments in order, e.g. tokens "o1" and "o2" give
     * "/api/v2.0/orgs/o1/changeOrganization/o2".
     */
    public static final String CHANGE_ORG = API_V2_PREFIX + "orgs/%s/changeOrganization/%s";
    public static final String ORG_PRODUCTS = API_V2_PREFIX + "orgs/%s/products";
    public static final String UPDATE_REQUESTS = API_V2_PREFIX + "orgs/%s/updateRequest";
    public static final String UPDATE_REQUEST = API_V2_PREFIX + "orgs/%s/updateRequest/%s";
    public static final String UPDATE_REQUEST_STATUS = API_V2_PREFIX + "orgs/%s/updateRequest/%s/status";
    public static final String UPDATE_ORG_NOTIFICATION_SETTINGS = API_V2_PREFIX + "orgs/%s/settings/notifications";
    //PRODUCTS
    public static final String PRODUCT = API_V2_PREFIX + "products/%s";
    public static final String PRODUCT_PROJECTS = API_V2_PREFIX + "products/%s/projects";
    //PROJECTS
    public static final String PROJECT = API_V2_PREFIX + "projects/%s";
    public static final String PROJECT_VITALS = API_V2_PREFIX + "projects/%s/vitals";
    public static final String PROJECT_LIBRARIES = API_V2_PREFIX + "projects/%s/libraries";
    public static final String PROJECT_HIERARCHY = API_V2_PREFIX + "projects/%s/hierarchy";
    public static final String PROJECT_LEGAL_ALERTS = API_V2_PREFIX + "projects/%s/alerts/legal";
    public static final String PROJECT_SECURITY_ALERTS = API_V2_PREFIX + "projects/%s/alerts/security";
    public static final String PROJECT_POLICIES = API_V2_PREFIX + "projects/%s/policies";
    public static final String PROJECT_TAGS = API_V2_PREFIX + "projects/%s/tags";
    public static final String PROJECT_APPROVAL_REQUESTS = API_V2_PREFIX + "projects/%s/approvalRequests";
    public static final String PROJECT_LIBRARY = API_V2_PREFIX + "projects/%s/libraries/%s";
    public static final String PROJECT_LIBRARY_LOCATIONS = API_V2_PREFIX + "projects/%s/libraries/%s/locations";
    public static final String PROJECT_LIBRARY_VULNERABILITIES = API_V2_PREFIX + "projects/%s/libraries/%s/vulnerabilities";
    public static final String PROJECT_LIBRARY_VULNERABILITY_EFFECTIVE_USAGE =  API_V2_PREFIX + "projects/%s/libraries/%s/vulnerabilities/%s/effective";
    public static final String PROJECT_SECURITY_ALERTS_SUGGESTED_FIX_READY = API_V2_PREFIX + "projects/%s/alerts/security/suggestedFixReady/%s";
    /**
     * Three placeholders, filled in order: project, root library, then suggested fix.
     */
    public static final String PROJECT_SECURITY_ALERTS_ROOT_LIBRARY_SUGGESTED = API_V2_PREFIX + "projects/%s/alerts/security/rootLibrary/%s/suggestedFix/%s";

    public static final String TRACKED_ISSUE = API_V2_PREFIX + "projects/%s/trackedIssues";

    //Integrations
    public static final String INTEGRATIONS = API_V2_PREFIX + "orgs/%s/integrations";
    //ISSUES
    public static final String PROJECT_ISSUES = API_V2_PREFIX + "projects/%s/issues";
    public static final String PROJECT_ISSUES_GENERATE_ASYNC = API_V2_PREFIX + "projects/%s/issues/generateAsync";
    /**
     * Carries a query parameter inside the template, so the second argument lands after "?from="
     * and String.format does not URL-encode it.
     */
    public static final String PROJECT_ISSUES_NOT_SUPPORTED =  API_V2_PREFIX + "projects/%s/issues?from=%s";

    // Users
    public static final String USER_SELF = API_V2_PREFIX + "orgs/%s/users/self";

    // Admin
    private static final String INTERNAL = API_V2_PREFIX + "internal";
    /**
     * INTERNAL has no trailing slash, so each admin path adds its own leading one: INTERNAL_ORGS
     * becomes "/api/v2.0/internal/orgs".
     */
    public static final String INTERNAL_ORGS = INTERNAL + "/orgs";
    public static final String INTERNAL_ORG = INTERNAL + "/orgs/%s";
    public static final String INTERNAL_ORG_SYSTEM_ACCESS = INTERNAL + "/orgs/%s/systemAccess";
}
