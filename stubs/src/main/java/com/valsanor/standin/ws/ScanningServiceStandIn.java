package com.valsanor.standin.ws;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Stand-in for the scanning service (replaces the remote service that WsConnectorImpl, the jsdk MendApi2 client,
 * ApiV2ConnectorImpl, SastConnectorImpl, WssQueueConnector, WssCacheConnector and WssApiConnector talk to).
 * <p>
 * One plain HTTP server, all state in memory, answers every face on one port:
 * <ul>
 * <li>the requestType API: POST /api/v1.1, /api/v1.3, /api/v1.4, /internal, /internal/v1.0 (organisations,
 * products, projects, users and keys, groups, entity attributes, tags, scan requests and their state, alerts,
 * libraries, policies, agent configuration, supported file extensions, ...);</li>
 * <li>the internal queue and cache RPC on /internal (addQueueMessage, getNextQueueMessage, updateQueueMessage,
 * deleteQueueMessage, setCacheObject, getCacheObject, deleteCacheObject);</li>
 * <li>GET /version;</li>
 * <li>API 2.0 under /api/v2.0 (login, login/accessToken, rename project/product, approval requests, users/self,
 * permissions, SAST findings reports). The program reaches it on the host name api-&lt;host&gt; (e.g.
 * api-localhost), which a hosts file maps to this machine (-Djdk.net.hosts.file);</li>
 * <li>the SAST REST routes under /sast/api (X-Auth-Token) and /api/v2.0/sast/api (API 2.0 session).</li>
 * </ul>
 * Only the calls the program makes are served; every answer is computed from what the stand-in holds and was
 * sent. Tests seed what the service would hold (organisations, users, alerts, libraries, SAST scans and
 * findings, agent configuration, ...), put on its queues the results messages the service would produce, and
 * read back what it received.
 * <p>
 * Usage as a program: ScanningServiceStandIn [port] (default 9202).
 */
public class ScanningServiceStandIn {

    public static final int DEFAULT_PORT = 9202;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String QUEUE_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final long JWT_TTL_MILLIS = 30 * 60 * 1000L;
    private static final Pattern VERSIONED_API = Pattern.compile("/api/v1\\.\\d+");

    /** requestType -> the paths the program sends it to. */
    private static final Map<String, Set<String>> PATHS = new LinkedHashMap<>();

    static {
        paths("/api/v1.1", "createServiceUser", "getProductAssignments", "addUsersToGroups", "getAllUsers", "getAllGroups",
                "getOrganization", "deleteOrganization", "getOrganizationGeneralSettings", "updateOrganizationGeneralSettings",
                "getOrganizationCapabilities", "createProduct", "deleteProduct", "getAllProducts", "getProjectVitals",
                "createProject", "deleteProject", "getAllProjects", "getProjectInventory", "addProjectTag", "removeProjectTag",
                "getProjectTags", "getLibrarySourceFiles", "getProjectHierarchy", "getProjectLibraryLocations",
                "getProjectPolicies", "getProductPolicies", "getOrganizationPolicies", "addProjectPolicy",
                "getIntegrationWorkflowRules", "sourceControlScanRequest", "getRequestState");
        paths("/api/v1.3", "getProductByName", "changeProjectAssignment", "fetchProjectPolicyIssues",
                "getProjectIgnoredAlerts", "getProjectLibrariesInfo", "getDirectDependencyVersion", "assignGlobalOrgToOrg");
        paths("/api/v1.4", "regenerateUserKey", "getOrganizationProjectsByName", "isSuggestedFixReady", "getSuggestedFixes");
        paths("/internal", "createUserWithoutOrg", "getUser", "createUserKey", "getUserKeys", "createOrganization",
                "searchOrganizationByName", "getOrganizationEntitlements", "addEntityAttribute", "deleteEntityAttributes",
                "deleteEntityAttributeKey", "deleteEntityAttributeKeyValue", "getEntitiesByAttribute", "getAttributesByEntity",
                "countSourceControlScanRequestsByEnvIdAndState", "getQueueStatistics", "getSourceControlScanRoutingRules",
                "getAgentConfiguration", "getSupportedFileExtensions", "addQueueMessage", "getNextQueueMessage",
                "updateQueueMessage", "deleteQueueMessage", "setCacheObject", "getCacheObject", "deleteCacheObject");
        paths("/internal/v1.0", "getOrganizationsByLicenseKey", "rerunPluginAudit", "updatePullRequestKpi");
        // the alerts call carries its API version in the path (v1.4 by default, any v1.x when configured)
        paths("*", "getProjectAlertsByType");
    }

    private static void paths(String path, String... requestTypes) {
        for (String requestType : requestTypes) {
            PATHS.computeIfAbsent(requestType, k -> new LinkedHashSet<>()).add(path);
        }
    }

    // ------------------------------------------------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------------------------------------------------

    private static final class Org {
        int id;
        String token;
        String uuid;
        String name;
        String creationTime;
        String licenseKey;
        String globalOrgToken;
        final Map<String, String> generalSettings = new LinkedHashMap<>();
        final List<String> entitlements = new ArrayList<>();
        final Map<String, String> capabilities = new LinkedHashMap<>();
        final Map<String, Set<Integer>> groups = new LinkedHashMap<>();
        final List<JsonObject> policies = new ArrayList<>();
        final List<JsonObject> workflowRules = new ArrayList<>();
    }

    private static final class Product {
        int id;
        String token;
        String uuid;
        String name;
        String orgToken;
        JsonObject assignments;
        final List<JsonObject> policies = new ArrayList<>();
    }

    private static final class Project {
        int id;
        String token;
        String uuid;
        String name;
        String productToken;
        String creationDate;
        String lastUpdatedDate;
        String requestToken;
        final Map<String, String> tags = new LinkedHashMap<>();
        final List<JsonObject> alerts = new ArrayList<>();
        final List<JsonObject> libraries = new ArrayList<>();
        final List<JsonObject> policyIssues = new ArrayList<>();
        final List<JsonObject> policies = new ArrayList<>();
        final List<JsonObject> suggestedFixes = new ArrayList<>();
        boolean suggestedFixReady;
    }

    private static final class User {
        int id;
        String email;
        String name;
        boolean blocked;
        boolean serviceUser;
        /** user key -> description */
        final Map<String, String> keys = new LinkedHashMap<>();
        final Set<String> orgTokens = new LinkedHashSet<>();
        final Map<String, List<String>> roles = new LinkedHashMap<>();
        final Map<String, List<String>> permissions = new LinkedHashMap<>();
    }

    private static final class Attribute {
        String entityType;
        String entityToken;
        String key;
        String value;
    }

    /** A scan request as received (sourceControlScanRequest), with the token and state the service gave it. */
    public static final class ScanRequest {
        private final String requestToken;
        private final JsonObject body;
        private String state;
        private String timestamp;

        ScanRequest(String requestToken, JsonObject body, String state) {
            this.requestToken = requestToken;
            this.body = body;
            this.state = state;
            this.timestamp = now();
        }

        public String getRequestToken() {
            return requestToken;
        }

        public String getState() {
            return state;
        }

        public String getOrgToken() {
            return str(body, "orgToken");
        }

        public String getProductToken() {
            return str(body, "productToken");
        }

        public String getProjectToken() {
            return str(body, "projectToken");
        }

        public String getEnvironmentIdentifier() {
            return str(body, "environmentIdentifier");
        }

        /** The request body as sent (files, sourceControlScanParams, ...). */
        public JsonObject getBody() {
            return body.deepCopy();
        }
    }

    private static final class QueueRecord {
        String id;
        String queueName;
        String environmentIdentifier;
        String routingKey;
        String content;
        String status;
        int retries;
        long insertDate;
        long lastUpdateDate;
        long nextPullTime;
    }

    private static final class CacheEntry {
        String value;
        long expiresAt;
    }

    private static final class Session {
        String jwt;
        String refreshToken;
        User user;
        Org org;
        long expiresAt;
    }

    private final AtomicInteger ids = new AtomicInteger(1000);
    private final Map<String, Org> orgs = new LinkedHashMap<>();
    private final Map<String, Product> products = new LinkedHashMap<>();
    private final Map<String, Project> projects = new LinkedHashMap<>();
    private final List<User> users = new ArrayList<>();
    private final List<Attribute> attributes = new ArrayList<>();
    private final List<ScanRequest> scanRequests = new ArrayList<>();
    private final List<JsonObject> routingRules = new ArrayList<>();
    /** "orgToken|agentType" or "|agentType" -> configuration */
    private final Map<String, Map<String, String>> agentConfigurations = new LinkedHashMap<>();
    private final Map<String, Integer> agentConfigurationVersions = new LinkedHashMap<>();
    private final Map<String, List<String>> sourceFileExtensions = new LinkedHashMap<>();
    private final Map<String, List<String>> packageExtensions = new LinkedHashMap<>();
    /** "language|package" -> versions in ascending order, each {version, dependencies{name: version}} */
    private final Map<String, List<JsonObject>> packageVersions = new LinkedHashMap<>();
    private final List<QueueRecord> queue = new ArrayList<>();
    private final Map<String, CacheEntry> cache = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<JsonObject> approvalRequests = new ArrayList<>();
    private final Map<String, JsonObject> reports = new LinkedHashMap<>();
    private final Map<String, JsonObject> sastScans = new LinkedHashMap<>();
    /** scanId -> findings of that scan (in insertion order) */
    private final Map<String, List<JsonObject>> sastFindings = new LinkedHashMap<>();
    /** "scanId|findingId" -> remediation */
    private final Map<String, JsonObject> sastRemediations = new LinkedHashMap<>();
    private final Map<String, JsonObject> codeWarriorResources = new LinkedHashMap<>();
    private final List<String> sastFeatures = new ArrayList<>();
    private final Set<String> sastTokens = new LinkedHashSet<>();
    private final List<JsonObject> sastCalls = new ArrayList<>();
    private final List<JsonObject> received = new ArrayList<>();
    private String appVersion = "24.1.0";

    private HttpServer server;
    private ExecutorService executor;

    public ScanningServiceStandIn() {
        sourceFileExtensions.put(".java", List.of("Java"));
        sourceFileExtensions.put(".js", List.of("JavaScript"));
        sourceFileExtensions.put(".ts", List.of("TypeScript"));
        sourceFileExtensions.put(".py", List.of("Python"));
        sourceFileExtensions.put(".cs", List.of("C#"));
        sourceFileExtensions.put(".go", List.of("Go"));
        packageExtensions.put(".jar", List.of("Java"));
        packageExtensions.put(".whl", List.of("Python"));
        packageExtensions.put(".tgz", List.of("JavaScript"));
        packageExtensions.put(".nupkg", List.of("C#"));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new ScanningServiceStandIn().start(port);
        System.out.println("Scanning-service stand-in listening on " + port);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    // ------------------------------------------------------------------------------------------------------------
    // Seeding (what the service would hold)
    // ------------------------------------------------------------------------------------------------------------

    /** Adds an organisation (with an empty "admins" group); returns its token. */
    public synchronized String addOrganization(String name) {
        return newOrg(name, null).token;
    }

    /** Adds an organisation with a licence key given by the test (the stand-in makes none). */
    public synchronized String addOrganization(String name, String licenseKey) {
        Org org = newOrg(name, null);
        org.licenseKey = licenseKey;
        return org.token;
    }

    public synchronized void setEntitlements(String orgToken, String... entitlements) {
        Org org = orgs.get(orgToken);
        org.entitlements.clear();
        org.entitlements.addAll(List.of(entitlements));
    }

    public synchronized void setCapabilities(String orgToken, Map<String, String> capabilities) {
        orgs.get(orgToken).capabilities.putAll(capabilities);
    }

    public synchronized void setGeneralSettings(String orgToken, Map<String, String> settings) {
        orgs.get(orgToken).generalSettings.putAll(settings);
    }

    /**
     * Adds a user (or finds the one with that email), puts it in the organisation (and its "admins" group when
     * admin), gives it a new user key and returns that key. orgToken may be null.
     */
    public synchronized String addUser(String email, String orgToken, boolean admin) {
        User user = userByEmail(email);
        if (user == null) {
            user = newUser(email, email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')));
        }
        if (orgToken != null) {
            Org org = orgs.get(orgToken);
            user.orgTokens.add(orgToken);
            if (admin) {
                org.groups.get("admins").add(user.id);
            }
        }
        String key = newToken();
        user.keys.put(key, "");
        return key;
    }

    public synchronized void setUserRoles(String email, String orgToken, String... roles) {
        userByEmail(email).roles.put(orgToken, List.of(roles));
    }

    public synchronized void setUserPermissions(String email, String orgToken, String... permissions) {
        userByEmail(email).permissions.put(orgToken, List.of(permissions));
    }

    public synchronized String addProduct(String orgToken, String name) {
        return newProduct(orgs.get(orgToken), name).token;
    }

    public synchronized String addProject(String productToken, String name) {
        return newProject(products.get(productToken), name).token;
    }

    public synchronized String getProjectUuid(String projectToken) {
        return projects.get(projectToken).uuid;
    }

    /** Alerts of a project (JSON array of alerts: library, vulnerability, type, status, ...). */
    public synchronized void addAlerts(String projectToken, String alertsJson) {
        projects.get(projectToken).alerts.addAll(objects(alertsJson));
    }

    /** Libraries of a project (JSON array: keyUuid, name, version, locations, dependencies, sourceFiles, ...). */
    public synchronized void addLibraries(String projectToken, String librariesJson) {
        projects.get(projectToken).libraries.addAll(objects(librariesJson));
    }

    public synchronized void addPolicyIssues(String projectToken, String policyIssuesJson) {
        projects.get(projectToken).policyIssues.addAll(objects(policyIssuesJson));
    }

    public synchronized void setSuggestedFixes(String projectToken, boolean ready, String suggestedFixesJson) {
        Project project = projects.get(projectToken);
        project.suggestedFixReady = ready;
        project.suggestedFixes.clear();
        project.suggestedFixes.addAll(objects(suggestedFixesJson));
    }

    public synchronized void addOrganizationPolicy(String orgToken, String policyJson) {
        orgs.get(orgToken).policies.add(withPolicyId(JsonParser.parseString(policyJson).getAsJsonObject()));
    }

    public synchronized void addProductPolicy(String productToken, String policyJson) {
        products.get(productToken).policies.add(withPolicyId(JsonParser.parseString(policyJson).getAsJsonObject()));
    }

    public synchronized void setProductAssignments(String productToken, String assignmentsJson) {
        products.get(productToken).assignments = JsonParser.parseString(assignmentsJson).getAsJsonObject();
    }

    public synchronized void addIntegrationWorkflowRules(String orgToken, String rulesJson) {
        orgs.get(orgToken).workflowRules.addAll(objects(rulesJson));
    }

    public synchronized void addRoutingRules(String rulesJson) {
        routingRules.addAll(objects(rulesJson));
    }

    /** Agent configuration for every organisation; values are stored as given (encrypted ones included). */
    public synchronized void setAgentConfiguration(String agentType, Map<String, String> configuration) {
        setAgentConfiguration(null, agentType, configuration);
    }

    public synchronized void setAgentConfiguration(String orgToken, String agentType, Map<String, String> configuration) {
        String key = (orgToken == null ? "" : orgToken) + "|" + agentType;
        agentConfigurations.put(key, new LinkedHashMap<>(configuration));
        agentConfigurationVersions.merge(key, 1, Integer::sum);
    }

    /** Replaces the supported file extensions: extension -> languages. */
    public synchronized void setSupportedFileExtensions(Map<String, List<String>> source, Map<String, List<String>> packages) {
        sourceFileExtensions.clear();
        sourceFileExtensions.putAll(source);
        packageExtensions.clear();
        packageExtensions.putAll(packages);
    }

    /** Versions of a package in ascending order: [{"version": "1.2.0", "dependencies": {"name": "version"}}]. */
    public synchronized void addPackageVersions(String language, String packageName, String versionsJson) {
        packageVersions.computeIfAbsent(language + "|" + packageName, k -> new ArrayList<>()).addAll(objects(versionsJson));
    }

    public synchronized void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /** Sets the state of a scan request (e.g. FINISHED, FAILED, SKIPPED); FINISHED updates the project vitals. */
    public synchronized void setScanRequestState(String requestToken, String state) {
        for (ScanRequest request : scanRequests) {
            if (request.requestToken.equals(requestToken)) {
                request.state = state;
                request.timestamp = now();
                Project project = projects.get(request.getProjectToken());
                if (project != null && "FINISHED".equals(state)) {
                    project.lastUpdatedDate = request.timestamp;
                }
            }
        }
    }

    /** Puts a message the service would produce (e.g. on b4gpublishresults, sastpublishresults) on a queue. */
    public synchronized String putQueueMessage(String queueName, String messageJson) {
        return putQueueMessage(null, queueName, messageJson);
    }

    /** As putQueueMessage(queueName, json), for one environment identifier only (null = any). */
    public synchronized String putQueueMessage(String environmentIdentifier, String queueName, String messageJson) {
        return addRecord(environmentIdentifier, queueName, messageJson, null, 0).id;
    }

    /** Makes every API 2.0 session expire (the next call with it gets 401, a refresh gives a new one). */
    public synchronized void expireSessions() {
        for (Session session : sessions.values()) {
            session.expiresAt = 0;
        }
    }

    /** A SAST scan as the SAST API returns it (id, name, status, parentAppId, createdTime, stats, scm.branch.type). */
    public synchronized void addSastScan(String scanJson) {
        JsonObject scan = JsonParser.parseString(scanJson).getAsJsonObject();
        sastScans.put(str(scan, "id"), scan);
        sastFindings.computeIfAbsent(str(scan, "id"), k -> new ArrayList<>());
    }

    /** Findings of a scan (id, globalId, snapshotId, projectId, appId, type, severity, dataFlows, ...). */
    public synchronized void addSastFindings(String scanId, String findingsJson) {
        for (JsonObject finding : objects(findingsJson)) {
            finding.addProperty("scanId", scanId);
            sastFindings.computeIfAbsent(scanId, k -> new ArrayList<>()).add(finding);
        }
    }

    public synchronized void addSastRemediation(String scanId, String findingId, String remediationJson) {
        sastRemediations.put(scanId + "|" + findingId, JsonParser.parseString(remediationJson).getAsJsonObject());
    }

    public synchronized void setCodeWarriorResources(String engineId, String vulnerabilityTypeId, String resourcesJson) {
        codeWarriorResources.put(engineId + "|" + vulnerabilityTypeId, JsonParser.parseString(resourcesJson).getAsJsonObject());
    }

    public synchronized void setSastFeatures(String... features) {
        sastFeatures.clear();
        sastFeatures.addAll(List.of(features));
    }

    /** A SAST token the SAST API accepts in X-Auth-Token (a "sastToken" agent configuration value counts too). */
    public synchronized void addSastToken(String token) {
        sastTokens.add(token);
    }

    // ------------------------------------------------------------------------------------------------------------
    // Readers (what it received / holds)
    // ------------------------------------------------------------------------------------------------------------

    public synchronized List<ScanRequest> getScanRequests() {
        return new ArrayList<>(scanRequests);
    }

    /** Bodies of the requestType calls received with that requestType, oldest first. */
    public synchronized List<JsonObject> getReceived(String requestType) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject call : received) {
            if (requestType.equals(str(call, "requestType"))) {
                result.add(call.deepCopy());
            }
        }
        return result;
    }

    /** Attribute key -> values of an entity (entityType domain/product/project/user, token or user id). */
    public synchronized Map<String, List<String>> getEntityAttributes(String entityType, String entityToken) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (Attribute attribute : attributes) {
            if (attribute.entityType.equals(entityType) && attribute.entityToken.equals(entityToken)) {
                result.computeIfAbsent(attribute.key, k -> new ArrayList<>()).add(attribute.value);
            }
        }
        return result;
    }

    public synchronized Map<String, String> getProjectTags(String projectToken) {
        return new LinkedHashMap<>(projects.get(projectToken).tags);
    }

    public synchronized List<JsonObject> getApprovalRequests() {
        return copies(approvalRequests);
    }

    /** Every SAST call received: {method, path, query, body}. */
    public synchronized List<JsonObject> getSastCalls() {
        return copies(sastCalls);
    }

    public synchronized JsonObject getSastFinding(String scanId, String findingId) {
        JsonObject finding = finding(scanId, findingId);
        return finding == null ? null : finding.deepCopy();
    }

    /** Contents of the messages a queue holds (pending or being processed), oldest first. */
    public synchronized List<String> getQueueMessages(String queueName) {
        List<String> result = new ArrayList<>();
        for (QueueRecord record : queue) {
            if (record.queueName.equals(queueName)) {
                result.add(record.content);
            }
        }
        return result;
    }

    public synchronized String getCacheValue(String orgToken, String cacheKey) {
        CacheEntry entry = cache.get(orgToken + "|" + cacheKey);
        return entry == null || expired(entry) ? null : entry.value;
    }

    // ------------------------------------------------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply reply;
            synchronized (this) {
                if (path.startsWith("/api/v2.0/sast/api/") || path.startsWith("/sast/api/")) {
                    reply = sast(ex, path, body);
                } else if (path.startsWith("/api/v2.0/")) {
                    reply = api2(ex, path.substring("/api/v2.0".length()), body);
                } else if (path.startsWith("/downloads/reports/") && "GET".equals(ex.getRequestMethod())) {
                    JsonObject report = reports.get(path.substring("/downloads/reports/".length()));
                    reply = report == null ? new Reply(404, "") : new Reply(200, str(report, "content"));
                } else if ("/version".equals(path) && "GET".equals(ex.getRequestMethod())) {
                    reply = new Reply(200, obj("build-number", "1", "git-commit", "standin", "git-branch", "standin",
                            "application-version", appVersion, "last-rvi-sync", now()).toString());
                } else if ("POST".equals(ex.getRequestMethod())) {
                    reply = requestTypeApi(ex, path, body);
                } else {
                    reply = new Reply(404, "");
                }
            }
            send(ex, reply.code, reply.body);
        } catch (Exception e) {
            send(ex, 500, obj("errorCode", 500, "errorMessage", "stand-in failure: " + e).toString());
        }
    }

    private static final class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        ex.close();
    }

    // ------------------------------------------------------------------------------------------------------------
    // requestType API (face A) and internal queue/cache/agent-config RPC (face E)
    // ------------------------------------------------------------------------------------------------------------

    private Reply requestTypeApi(HttpExchange ex, String path, String text) {
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        String requestType = str(body, "requestType");
        JsonObject call = body.deepCopy();
        call.addProperty("path", path);
        received.add(call);
        Set<String> expected = requestType == null ? null : PATHS.get(requestType);
        if (expected == null) {
            return new Reply(400, error(5000, "Unknown requestType " + requestType));
        }
        if (expected.contains("*") ? !VERSIONED_API.matcher(path).matches() : !expected.contains(path)) {
            return new Reply(404, error(5001, "requestType " + requestType + " is not served at " + path));
        }
        JsonElement answer = answer(ex, requestType, body);
        return new Reply(200, answer.toString());
    }

    private JsonElement answer(HttpExchange ex, String requestType, JsonObject b) {
        switch (requestType) {
            // --- users, keys, groups
            case "createUserWithoutOrg": {
                User user = userByEmail(str(b, "email"));
                if (user == null) {
                    user = newUser(str(b, "email"), str(b, "name"));
                    user.blocked = bool(b, "blocked");
                    user.serviceUser = bool(b, "serviceUser");
                }
                return obj("user", userJson(user, null), "message", "Successfully created user");
            }
            case "getUser": {
                User user = userByEmail(str(b, "email"));
                return user == null ? errorJson(3001, "User not found") : obj("user", userJson(user, user.keys.keySet()));
            }
            case "createUserKey": {
                User user = userByEmail(str(b, "email"));
                if (user == null) {
                    return errorJson(3001, "User not found");
                }
                String key = newToken();
                user.keys.put(key, nvl(str(b, "description")));
                return obj("user", userJson(user, List.of(key)));
            }
            case "getUserKeys": {
                User user = userById(str(b, "userId"));
                if (user == null) {
                    return errorJson(3001, "User not found");
                }
                List<String> keys = new ArrayList<>();
                user.keys.forEach((key, description) -> {
                    if (nvl(str(b, "description")).equals(description)) {
                        keys.add(key);
                    }
                });
                return obj("user", userJson(user, keys));
            }
            case "regenerateUserKey": {
                Org org = orgs.get(str(b, "orgToken"));
                User user = userByKey(str(b, "serviceUserKey"));
                if (org == null || user == null || !user.orgTokens.contains(org.token)) {
                    return errorJson(3002, "Service user key not found in organization");
                }
                String oldKey = str(b, "serviceUserKey");
                String description = user.keys.remove(oldKey);
                String newKey = newToken();
                user.keys.put(newKey, description);
                return obj("userToken", newKey);
            }
            case "createServiceUser": {
                Org org = orgs.get(str(b, "orgToken"));
                User requester = userByKey(str(b, "userKey"));
                JsonObject added = b.getAsJsonObject("addedUser");
                if (org == null || requester == null) {
                    return errorJson(3003, "Organization or requesting user not found");
                }
                String email = str(added, "name") + requester.email.substring(requester.email.indexOf('@'));
                if (userByEmail(email) != null) {
                    return errorJson(3004, "User already exists: " + email);
                }
                User user = newUser(email, str(added, "name"));
                user.serviceUser = true;
                user.orgTokens.add(org.token);
                String key = newToken();
                user.keys.put(key, "");
                return obj("userToken", key, "message", "Successfully created service user");
            }
            case "addUsersToGroups": {
                Org org = orgs.get(str(b, "orgToken"));
                if (org == null) {
                    return errorJson(2001, "Organization not found");
                }
                List<String> added = new ArrayList<>();
                for (JsonElement pair : b.getAsJsonArray("assignedUsers")) {
                    JsonArray entry = pair.getAsJsonArray();
                    String groupName = str(entry.get(0).getAsJsonObject(), "name");
                    Set<Integer> members = org.groups.get(groupName);
                    if (members == null) {
                        return errorJson(3005, "Group not found: " + groupName);
                    }
                    for (JsonElement u : entry.get(1).getAsJsonArray()) {
                        User user = userByEmail(str(u.getAsJsonObject(), "email"));
                        if (user == null) {
                            return errorJson(3001, "User not found: " + str(u.getAsJsonObject(), "email"));
                        }
                        user.orgTokens.add(org.token);
                        members.add(user.id);
                        added.add(user.email);
                    }
                }
                return obj("message", "Successfully assigned users " + added + " to groups");
            }
            case "getAllUsers": {
                JsonArray result = new JsonArray();
                for (User user : users) {
                    if (user.orgTokens.contains(str(b, "orgToken"))) {
                        result.add(userJson(user, null));
                    }
                }
                return obj("users", result);
            }
            case "getAllGroups": {
                Org org = orgs.get(str(b, "orgToken"));
                User requester = userByKey(str(b, "userKey"));
                if (org == null || requester == null || !org.groups.get("admins").contains(requester.id)) {
                    return errorJson(3006, "User is not allowed to perform this action");
                }
                JsonArray groups = new JsonArray();
                org.groups.forEach((name, members) -> {
                    JsonArray memberJson = new JsonArray();
                    for (Integer id : members) {
                        memberJson.add(userJson(userById(String.valueOf(id)), null));
                    }
                    groups.add(obj("id", name.hashCode(), "name", name, "users", memberJson));
                });
                return obj("groups", groups);
            }
            case "getProductAssignments": {
                Product product = products.get(str(b, "productToken"));
                if (product == null) {
                    return errorJson(2002, "Product not found");
                }
                return product.assignments != null ? product.assignments
                        : obj("groupRoles", new JsonObject(), "userRoles", new JsonObject());
            }

            // --- organisations
            case "createOrganization": {
                Org org = newOrg(str(b, "orgName"), null);
                JsonObject settings = b.getAsJsonObject("generalSettings");
                if (settings != null) {
                    settings.entrySet().forEach(e -> org.generalSettings.put(e.getKey(), text(e.getValue())));
                }
                String adminEmail = str(b, "adminEmail");
                if (adminEmail != null) {
                    User admin = userByEmail(adminEmail);
                    if (admin == null) {
                        admin = newUser(adminEmail, adminEmail);
                    }
                    admin.orgTokens.add(org.token);
                    org.groups.get("admins").add(admin.id);
                }
                JsonObject json = orgJson(org);
                json.addProperty("message", "Successfully created organization");
                return json;
            }
            case "getOrganization": {
                Org org = orgs.get(str(b, "orgToken"));
                return org == null ? errorJson(2001, "Organization not found") : orgJson(org);
            }
            case "deleteOrganization": {
                Org org = orgs.remove(str(b, "orgToken"));
                if (org == null) {
                    return errorJson(2001, "Organization not found");
                }
                for (Product product : new ArrayList<>(products.values())) {
                    if (product.orgToken.equals(org.token)) {
                        deleteProduct(product);
                    }
                }
                removeAttributes("domain", org.token);
                for (User user : users) {
                    user.orgTokens.remove(org.token);
                }
                JsonObject json = orgJson(org);
                json.addProperty("message", "Successfully deleted organization");
                return json;
            }
            case "searchOrganizationByName": {
                JsonArray result = new JsonArray();
                String search = nvl(str(b, "searchValue")).toLowerCase();
                for (Org org : orgs.values()) {
                    if (org.name.toLowerCase().contains(search)) {
                        result.add(orgJson(org));
                    }
                }
                return obj("organizations", result);
            }
            case "getOrganizationsByLicenseKey": {
                JsonArray result = new JsonArray();
                for (Org org : orgs.values()) {
                    if (org.licenseKey != null && org.licenseKey.equals(str(b, "licenseKey"))) {
                        result.add(orgJson(org));
                    }
                }
                return obj("organizations", result);
            }
            case "assignGlobalOrgToOrg": {
                Org org = orgs.get(str(b, "orgToken"));
                if (org == null || !orgs.containsKey(str(b, "globalOrgToken"))) {
                    return errorJson(2001, "Organization not found");
                }
                org.globalOrgToken = str(b, "globalOrgToken");
                return obj("message", "Successfully assigned global organization");
            }
            case "getOrganizationGeneralSettings": {
                Org org = orgs.get(str(b, "clientOrgToken"));
                if (org == null) {
                    return errorJson(2001, "Organization not found");
                }
                JsonArray settings = new JsonArray();
                settings.add(GSON.toJsonTree(org.generalSettings));
                return obj("domainSettings", settings);
            }
            case "updateOrganizationGeneralSettings": {
                Org org = orgs.get(str(b, "clientOrgToken"));
                if (org == null) {
                    return errorJson(2001, "Organization not found");
                }
                b.getAsJsonObject("domainSettings").entrySet()
                        .forEach(e -> org.generalSettings.put(e.getKey(), text(e.getValue())));
                return obj("message", "Successfully updated general settings");
            }
            case "getOrganizationEntitlements": {
                Org org = orgs.get(str(b, "clientOrgToken"));
                return org == null ? errorJson(2001, "Organization not found")
                        : obj("domainEntitlements", GSON.toJsonTree(org.entitlements));
            }
            case "getOrganizationCapabilities": {
                Org org = orgs.get(str(b, "orgToken"));
                return org == null ? errorJson(2001, "Organization not found")
                        : obj("capabilities", GSON.toJsonTree(org.capabilities));
            }

            // --- products
            case "createProduct": {
                Org org = orgs.get(str(b, "orgToken"));
                if (org == null) {
                    return errorJson(2001, "Organization not found");
                }
                if (productByName(org.token, str(b, "productName")) != null) {
                    return errorJson(4001, "Product name occupied: " + str(b, "productName"));
                }
                JsonObject json = productJson(newProduct(org, str(b, "productName")));
                json.addProperty("message", "Successfully created product");
                return json;
            }
            case "getProductByName": {
                Product product = productByName(str(b, "orgToken"), str(b, "productName"));
                return product == null ? errorJson(2002, "Product not found") : productJson(product);
            }
            case "getAllProducts": {
                if (!orgs.containsKey(str(b, "orgToken"))) {
                    return errorJson(2001, "Organization not found");
                }
                JsonArray result = new JsonArray();
                for (Product product : products.values()) {
                    if (product.orgToken.equals(str(b, "orgToken"))) {
                        result.add(productJson(product));
                    }
                }
                return obj("products", result);
            }
            case "deleteProduct": {
                Product product = products.get(str(b, "productToken"));
                if (product == null || !product.orgToken.equals(str(b, "orgToken"))) {
                    return errorJson(2002, "Product not found");
                }
                deleteProduct(product);
                return obj("message", "Successfully deleted product " + product.name);
            }

            // --- projects
            case "createProject": {
                Product product = products.get(str(b, "productToken"));
                if (product == null) {
                    return errorJson(2002, "Product not found");
                }
                for (Project project : projects.values()) {
                    if (project.productToken.equals(product.token) && project.name.equals(str(b, "projectName"))) {
                        return errorJson(4002, "Project name occupied: " + project.name);
                    }
                }
                JsonObject json = projectJson(newProject(product, str(b, "projectName")));
                json.addProperty("message", "Successfully created project");
                return json;
            }
            case "getOrganizationProjectsByName": {
                JsonArray result = new JsonArray();
                for (Project project : projects.values()) {
                    Product product = products.get(project.productToken);
                    if (!product.orgToken.equals(str(b, "orgToken"))) {
                        continue;
                    }
                    if (str(b, "projectToken") != null && !project.token.equals(str(b, "projectToken"))) {
                        continue;
                    }
                    if (str(b, "productToken") != null && !project.productToken.equals(str(b, "productToken"))) {
                        continue;
                    }
                    String name = str(b, "projectName");
                    if (name != null && !(bool(b, "partialMatch") ? project.name.contains(name) : project.name.equals(name))) {
                        continue;
                    }
                    result.add(projectJson(project));
                }
                return obj("projects", result);
            }
            case "getAllProjects": {
                if (!products.containsKey(str(b, "productToken"))) {
                    return errorJson(2002, "Product not found");
                }
                JsonArray result = new JsonArray();
                for (Project project : projects.values()) {
                    if (project.productToken.equals(str(b, "productToken"))) {
                        result.add(projectJson(project));
                    }
                }
                return obj("projects", result);
            }
            case "getProjectVitals": {
                Project project = projects.get(str(b, "projectToken"));
                if (project == null) {
                    return errorJson(2003, "Project not found");
                }
                JsonArray vitals = new JsonArray();
                vitals.add(vitalsJson(project));
                return obj("projectVitals", vitals);
            }
            case "deleteProject": {
                Project project = projects.get(str(b, "projectToken"));
                if (project == null || !project.productToken.equals(str(b, "productToken"))) {
                    return errorJson(2003, "Project not found");
                }
                projects.remove(project.token);
                removeAttributes("project", project.token);
                return obj("message", "Successfully deleted project " + project.name);
            }
            case "changeProjectAssignment": {
                Project project = projects.get(str(b, "projectToken"));
                Product target = products.get(str(b, "newProductToken"));
                if (project == null || target == null || !target.orgToken.equals(str(b, "orgToken"))) {
                    return errorJson(2003, "Project or product not found");
                }
                project.productToken = target.token;
                return obj("message", "Project assigned successfully to the new product");
            }
            case "getProjectInventory": {
                Project project = projects.get(str(b, "projectToken"));
                if (project == null) {
                    return errorJson(2003, "Project not found");
                }
                JsonArray libraries = new JsonArray();
                for (JsonObject library : projectLibraries(project)) {
                    JsonObject copy = library.deepCopy();
                    JsonArray vulnerabilities = new JsonArray();
                    for (JsonObject alert : project.alerts) {
                        if (isActive(alert) && alert.has("vulnerability")
                                && sameLibrary(alert.getAsJsonObject("library"), library)) {
                            vulnerabilities.add(alert.get("vulnerability").deepCopy());
                        }
                    }
                    copy.add("vulnerabilities", vulnerabilities);
                    libraries.add(copy);
                }
                return obj("projectVitals", vitalsJson(project), "libraries", libraries);
            }
            case "addProjectTag": {
                Project project = projects.get(str(b, "projectToken"));
                if (project == null) {
                    return errorJson(2003, "Project not found");
                }
                project.tags.put(str(b, "tagKey"), str(b, "tagValue"));
                return obj("projectTagsInfo", tagsJson(project));
            }
            case "removeProjectTag": {
                Project project = projects.get(str(b, "projectToken"));
                if (project == null || !project.tags.containsKey(str(b, "tagKey"))) {
                    return errorJson(2004, "Project tag not found");
                }
                project.tags.remove(str(b, "tagKey"));
                return obj("message", "Successfully removed project tag");
            }
            case "getProjectTags": {
                Project project = projects.get(str(b, "projectToken"));
                if (project == null) {
                    return errorJson(2003, "Project not found");
                }
                JsonArray tags = new JsonArray();
                tags.add(tagsJson(project));
                return obj("projectTags", tags);
            }

            // --- entity attributes
            case "addEntityAttribute": {
                String type = str(b, "entityType");
                String token = str(b, "entityToken");
                if (entityJson(type, token) == null) {
                    return errorJson(2005, "Entity not found: " + type + " " + token);
                }
                if (str(b, "attributeKey") == null || str(b, "attributeValue") == null) {
                    return errorJson(2007, "attributeKey and attributeValue are required");
                }
                Attribute attribute = attribute(type, token, str(b, "attributeKey"), str(b, "attributeValue"));
                if (attribute == null) {
                    attribute = new Attribute();
                    attribute.entityType = type;
                    attribute.entityToken = token;
                    attribute.key = str(b, "attributeKey");
                    attribute.value = str(b, "attributeValue");
                    attributes.add(attribute);
                }
                JsonObject json = attributeJson(attribute);
                json.addProperty("message", "Successfully added entity attribute");
                return json;
            }
            case "deleteEntityAttributes":
            case "deleteEntityAttributeKey":
            case "deleteEntityAttributeKeyValue": {
                int before = attributes.size();
                attributes.removeIf(a -> a.entityType.equals(str(b, "entityType")) && a.entityToken.equals(str(b, "entityToken"))
                        && (!b.has("attributeKey") || a.key.equals(str(b, "attributeKey")))
                        && (!b.has("attributeValue") || a.value.equals(str(b, "attributeValue"))));
                return obj("message", "Successfully deleted " + (before - attributes.size()) + " entity attributes");
            }
            case "getEntitiesByAttribute": {
                String type = str(b, "entityType");
                JsonArray result = new JsonArray();
                Set<String> tokens = new LinkedHashSet<>();
                for (Attribute attribute : attributes) {
                    if (attribute.entityType.equals(type) && attribute.key.equals(str(b, "attributeKey"))
                            && attribute.value.equals(str(b, "attributeValue"))) {
                        tokens.add(attribute.entityToken);
                    }
                }
                for (String token : tokens) {
                    JsonObject entity = entityJson(type, token);
                    if (entity != null) {
                        result.add(entity);
                    }
                }
                return obj(listKey(type), result);
            }
            case "getAttributesByEntity": {
                JsonArray result = new JsonArray();
                for (Attribute attribute : attributes) {
                    if (attribute.entityType.equals(str(b, "entityType")) && attribute.entityToken.equals(str(b, "entityToken"))) {
                        result.add(attributeJson(attribute));
                    }
                }
                return obj("entitiesAttributes", result, "message", result.size() + " attributes");
            }

            // --- SCA results
            case "getProjectAlertsByType": {
                Project project = projects.get(str(b, "projectToken"));
                if (project == null) {
                    return errorJson(2003, "Project not found");
                }
                JsonArray result = new JsonArray();
                for (JsonObject alert : project.alerts) {
                    if (isActive(alert) && (str(b, "alertType") == null || str(b, "alertType").equals(str(alert, "type")))) {
                        result.add(alert.deepCopy());
                    }
                }
                return obj("alerts", result);
            }
            case "getProjectIgnoredAlerts": {
                Project project = projects.get(str(b, "projectToken"));
                if (project == null) {
                    return errorJson(2003, "Project not found");
                }
                JsonArray result = new JsonArray();
                for (JsonObject alert : project.alerts) {
                    if (!isActive(alert)) {
                        result.add(alert.deepCopy());
                    }
                }
                return obj("alerts", result);
            }
            case "fetchProjectPolicyIssues": {
                Project project = projects.get(str(b, "projectToken"));
                if (project == null) {
                    return errorJson(2003, "Project not found");
                }
                return obj("policyIssues", GSON.toJsonTree(project.policyIssues));
            }
            case "getLibrarySourceFiles": {
                Project project = projects.get(str(b, "projectToken"));
                if (project == null) {
                    return errorJson(2003, "Project not found");
                }
                JsonArray files = new JsonArray();
                for (JsonObject library : projectLibraries(project)) {
                    if (nvl(str(b, "keyUuid")).equals(str(library, "keyUuid")) && library.has("sourceFiles")) {
                        files.addAll(library.getAsJsonArray("sourceFiles").deepCopy());
                    }
                }
                return obj("sourceFiles", files);
            }
            case "getProjectHierarchy": {
                Project project = projects.get(str(b, "projectToken"));
                return project == null ? errorJson(2003, "Project not found")
                        : obj("libraries", GSON.toJsonTree(projectLibraries(project)));
            }
            case "getProjectLibraryLocations": {
                Project project = projects.get(str(b, "projectToken"));
                if (project == null) {
                    return errorJson(2003, "Project not found");
                }
                JsonArray result = new JsonArray();
                for (JsonObject library : projectLibraries(project)) {
                    if (library.has("locations")) {
                        result.add(library.deepCopy());
                    }
                }
                return obj("libraryLocations", result);
            }
            case "getProjectLibrariesInfo": {
                Project project = projects.get(str(b, "projectToken"));
                if (project == null) {
                    return errorJson(2003, "Project not found");
                }
                Set<String> wanted = new LinkedHashSet<>();
                if (b.has("keyUuids") && b.get("keyUuids").isJsonArray()) {
                    b.getAsJsonArray("keyUuids").forEach(e -> wanted.add(e.getAsString()));
                }
                JsonArray result = new JsonArray();
                for (JsonObject library : projectLibraries(project)) {
                    if (wanted.contains(str(library, "keyUuid"))) {
                        result.add(library.deepCopy());
                    }
                }
                return obj("libraries", result);
            }
            case "getDirectDependencyVersion":
                return directDependencyVersion(b);
            case "getProjectPolicies": {
                Project project = projects.get(str(b, "projectToken"));
                if (project == null) {
                    return errorJson(2003, "Project not found");
                }
                List<JsonObject> result = new ArrayList<>(project.policies);
                if (bool(b, "aggregatePolicies")) {
                    Product product = products.get(project.productToken);
                    result.addAll(product.policies);
                    result.addAll(orgs.get(product.orgToken).policies);
                }
                return obj("policies", GSON.toJsonTree(result));
            }
            case "getProductPolicies": {
                Product product = products.get(str(b, "productToken"));
                return product == null ? errorJson(2002, "Product not found") : obj("policies", GSON.toJsonTree(product.policies));
            }
            case "getOrganizationPolicies": {
                Org org = orgs.get(str(b, "orgToken"));
                return org == null ? errorJson(2001, "Organization not found") : obj("policies", GSON.toJsonTree(org.policies));
            }
            case "addProjectPolicy": {
                Project project = projects.get(str(b, "projectToken"));
                if (project == null) {
                    return errorJson(2003, "Project not found");
                }
                JsonObject policy = withPolicyId(b.getAsJsonObject("policy").deepCopy());
                project.policies.add(policy);
                return obj("addedPolicy", policy);
            }
            case "getIntegrationWorkflowRules": {
                Org org = orgs.get(str(b, "orgToken"));
                return org == null ? errorJson(2001, "Organization not found") : obj("rules", GSON.toJsonTree(org.workflowRules));
            }
            case "isSuggestedFixReady": {
                Project project = projects.get(str(b, "projectToken"));
                return project == null ? errorJson(2003, "Project not found") : obj("suggestedFixReady", project.suggestedFixReady);
            }
            case "getSuggestedFixes": {
                Project project = projects.get(str(b, "projectToken"));
                return project == null ? errorJson(2003, "Project not found")
                        : obj("suggestedFixes", GSON.toJsonTree(project.suggestedFixes));
            }

            // --- scanning
            case "sourceControlScanRequest": {
                Org org = orgs.get(str(b, "orgToken"));
                Project project = projects.get(str(b, "projectToken"));
                if (org == null) {
                    return errorJson(2001, "Organization not found");
                }
                ScanRequest request = new ScanRequest(newToken(), b.deepCopy(), "PENDING");
                scanRequests.add(request);
                if (project != null) {
                    project.requestToken = request.requestToken;
                }
                return obj("message", "Source control scan request received", "requestToken", request.requestToken);
            }
            case "getRequestState": {
                for (ScanRequest request : scanRequests) {
                    if (request.requestToken.equals(str(b, "requestToken")) && request.getOrgToken().equals(str(b, "orgToken"))) {
                        return obj("requestState", request.state, "timestamp", request.timestamp);
                    }
                }
                return obj("requestState", "UNKNOWN", "timestamp", now());
            }
            case "rerunPluginAudit": {
                for (ScanRequest request : scanRequests) {
                    if (request.requestToken.equals(str(b, "requestToken")) && request.getOrgToken().equals(str(b, "orgToken"))) {
                        request.state = "IN_PROGRESS";
                        request.timestamp = now();
                        return obj("message", "Request was sent for rerun", "requestToken", request.requestToken);
                    }
                }
                return errorJson(2006, "Request not found");
            }
            case "countSourceControlScanRequestsByEnvIdAndState": {
                int count = 0;
                for (ScanRequest request : scanRequests) {
                    if (nvl(str(b, "environmentIdentifier")).equals(request.getEnvironmentIdentifier())
                            && request.state.equalsIgnoreCase(nvl(str(b, "requestState")))) {
                        count++;
                    }
                }
                return obj("requestedScanState", str(b, "requestState"), "requestsCount", count);
            }
            case "getQueueStatistics": {
                long now = System.currentTimeMillis();
                int pending = 0;
                int running = 0;
                for (QueueRecord record : queue) {
                    if (record.queueName.equals(str(b, "queueName")) && envMatches(record, str(b, "environmentIdentifier"))) {
                        if (record.nextPullTime <= now) {
                            pending++;
                        } else if ("IN_PROCESS".equals(record.status)) {
                            running++;
                        }
                    }
                }
                return obj("pendingCount", pending, "runningCount", running, "requestToken", newToken());
            }
            case "getSourceControlScanRoutingRules":
                return obj("rules", GSON.toJsonTree(routingRules));
            case "updatePullRequestKpi":
                return obj("message", "Pull request KPI updated", "requestToken", newToken());
            case "getSupportedFileExtensions":
                return obj("sourceFileExtensions", extensionsJson(sourceFileExtensions), "packageExtensions", extensionsJson(packageExtensions));
            case "getAgentConfiguration": {
                String key = str(b, "orgToken") + "|" + str(b, "agentType");
                if (!agentConfigurations.containsKey(key)) {
                    key = "|" + str(b, "agentType");
                }
                Map<String, String> configuration = agentConfigurations.get(key);
                if (configuration == null) {
                    return errorJson(6001, "No configuration for agent " + str(b, "agentType"));
                }
                return obj("version", agentConfigurationVersions.get(key), "configuration", GSON.toJsonTree(configuration));
            }

            // --- queues
            case "addQueueMessage": {
                QueueRecord record = addRecord(str(b, "environmentIdentifier"), str(b, "queueName"), str(b, "message"),
                        str(b, "routingKey"), integer(b, "sleepDelay"));
                return recordJson(record);
            }
            case "getNextQueueMessage":
                return nextMessage(b);
            case "updateQueueMessage": {
                QueueRecord record = record(str(b, "queueName"), str(b, "messageId"));
                if (record == null) {
                    return errorJson(7001, "Queue message not found");
                }
                long now = System.currentTimeMillis();
                record.nextPullTime = now + 1000L * integer(b, "nextUpdateDelay");
                record.lastUpdateDate = now;
                if (str(b, "status") != null) {
                    record.status = str(b, "status");
                }
                return recordJson(record);
            }
            case "deleteQueueMessage": {
                QueueRecord record = record(str(b, "queueName"), str(b, "messageId"));
                if (record == null) {
                    return errorJson(7001, "Queue message not found");
                }
                queue.remove(record);
                return new JsonObject();
            }

            // --- cache
            case "setCacheObject": {
                CacheEntry entry = new CacheEntry();
                entry.value = str(b, "cacheValue");
                int ttl = integer(b, "timeToLive");
                entry.expiresAt = ttl > 0 ? System.currentTimeMillis() + 1000L * ttl : Long.MAX_VALUE;
                cache.put(str(b, "orgToken") + "|" + str(b, "cacheKey"), entry);
                return obj("cacheValid", true, "cacheValue", entry.value);
            }
            case "getCacheObject": {
                return obj("cacheValid", true, "cacheValue", getCacheValue(str(b, "orgToken"), str(b, "cacheKey")));
            }
            case "deleteCacheObject": {
                cache.remove(str(b, "orgToken") + "|" + str(b, "cacheKey"));
                return obj("cacheValid", true);
            }
            default:
                return errorJson(5000, "Unknown requestType " + requestType);
        }
    }

    private JsonObject directDependencyVersion(JsonObject b) {
        List<JsonObject> versions = packageVersions.getOrDefault(str(b, "language") + "|" + str(b, "directDependency"), List.of());
        JsonArray result = new JsonArray();
        for (JsonObject candidate : versions) {
            if (compareVersions(str(candidate, "version"), nvl(str(b, "directVersion"))) <= 0) {
                continue;
            }
            boolean fits = true;
            JsonObject dependencies = candidate.has("dependencies") ? candidate.getAsJsonObject("dependencies") : new JsonObject();
            if (b.has("constraints") && b.get("constraints").isJsonArray()) {
                for (JsonElement element : b.getAsJsonArray("constraints")) {
                    JsonObject constraint = element.getAsJsonObject();
                    String version = str(dependencies, str(constraint, "transitiveDependency"));
                    if (version != null && (version.equals(str(constraint, "transitiveExcludeVersion"))
                            || compareVersions(version, nvl(str(constraint, "minTransitiveVersion"))) < 0)) {
                        fits = false;
                    }
                }
            }
            if (fits) {
                result.add(obj("keyUuid", UUID.nameUUIDFromBytes((str(b, "directDependency") + str(candidate, "version"))
                        .getBytes(StandardCharsets.UTF_8)).toString(), "name", str(b, "directDependency"),
                        "artifactId", str(b, "directDependency"), "version", str(candidate, "version")));
                break;
            }
        }
        return obj("libraries", result);
    }

    private JsonObject nextMessage(JsonObject b) {
        long now = System.currentTimeMillis();
        Set<String> routingKeys = new LinkedHashSet<>();
        if (b.has("routingKey") && b.get("routingKey").isJsonArray()) {
            b.getAsJsonArray("routingKey").forEach(e -> routingKeys.add(e.getAsString()));
        }
        int maxRetries = integer(b, "maxRetries");
        for (QueueRecord record : queue) {
            if (!record.queueName.equals(str(b, "queueName")) || !envMatches(record, str(b, "environmentIdentifier"))
                    || record.nextPullTime > now || (maxRetries > 0 && record.retries >= maxRetries)
                    || (!routingKeys.isEmpty() && !routingKeys.contains(record.routingKey))) {
                continue;
            }
            record.retries++;
            record.status = "IN_PROCESS";
            record.lastUpdateDate = now;
            record.nextPullTime = now + 1000L * integer(b, "nextUpdateDelay");
            return recordJson(record);
        }
        // an empty queue answers a record without id
        return new JsonObject();
    }

    private QueueRecord addRecord(String environmentIdentifier, String queueName, String content, String routingKey, int sleepDelay) {
        long now = System.currentTimeMillis();
        QueueRecord record = new QueueRecord();
        record.id = newToken();
        record.queueName = queueName;
        record.environmentIdentifier = environmentIdentifier;
        record.routingKey = routingKey;
        record.content = content;
        record.status = "PENDING";
        record.insertDate = now;
        record.lastUpdateDate = now;
        record.nextPullTime = now + 1000L * sleepDelay;
        queue.add(record);
        return record;
    }

    private QueueRecord record(String queueName, String id) {
        for (QueueRecord record : queue) {
            if (record.id.equals(id) && record.queueName.equals(queueName)) {
                return record;
            }
        }
        return null;
    }

    private static boolean envMatches(QueueRecord record, String environmentIdentifier) {
        return record.environmentIdentifier == null || record.environmentIdentifier.equals(environmentIdentifier);
    }

    private static JsonObject recordJson(QueueRecord record) {
        return obj("id", record.id, "queueName", record.queueName, "retries", record.retries, "status", record.status,
                "routingKey", record.routingKey, "messageContent", record.content,
                "environmentIdentifier", record.environmentIdentifier, "insertDate", queueDate(record.insertDate),
                "lastUpdateDate", queueDate(record.lastUpdateDate), "nextPullTime", queueDate(record.nextPullTime));
    }

    // ------------------------------------------------------------------------------------------------------------
    // API 2.0 (faces B and C)
    // ------------------------------------------------------------------------------------------------------------

    private Reply api2(HttpExchange ex, String path, String text) {
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        String method = ex.getRequestMethod();
        if ("POST".equals(method) && "/login".equals(path)) {
            User user = userByKey(str(body, "userKey"));
            if (user == null || (str(body, "email") != null && !str(body, "email").equalsIgnoreCase(user.email))) {
                return envelope(401, null, null, "Invalid credentials");
            }
            Org org = orgs.get(str(body, "orgToken"));
            if (org == null || !user.orgTokens.contains(org.token)) {
                org = user.orgTokens.isEmpty() ? null : orgs.get(user.orgTokens.iterator().next());
            }
            return envelope(200, sessionJson(newSession(user, org)), null, null);
        }
        if ("POST".equals(method) && "/login/accessToken".equals(path)) {
            String refreshToken = ex.getRequestHeaders().getFirst("wss-refresh-token");
            for (Session session : new ArrayList<>(sessions.values())) {
                if (session.refreshToken.equals(refreshToken)) {
                    sessions.remove(session.jwt);
                    return envelope(200, sessionJson(newSession(session.user, session.org)), null, null);
                }
            }
            return envelope(401, null, null, "Invalid refresh token");
        }
        Session session = session(ex);
        if (session == null) {
            return envelope(401, null, null, "Unauthorized");
        }
        String[] p = path.substring(1).split("/");
        if ("PUT".equals(method) && p.length == 2 && "projects".equals(p[0])) {
            Project project = projects.get(p[1]);
            if (project == null) {
                return envelope(404, null, null, "Project not found");
            }
            project.name = str(body, "name");
            return envelope(200, obj("uuid", project.uuid, "name", project.name), null, null);
        }
        if ("PUT".equals(method) && p.length == 2 && "products".equals(p[0])) {
            Product product = products.get(p[1]);
            if (product == null) {
                return envelope(404, null, null, "Product not found");
            }
            product.name = str(body, "name");
            return envelope(200, obj("uuid", product.uuid, "name", product.name), null, null);
        }
        if ("POST".equals(method) && p.length == 3 && "projects".equals(p[0]) && "approvalRequests".equals(p[2])) {
            for (JsonObject existing : approvalRequests) {
                if (p[1].equals(str(existing, "projectToken")) && nvl(str(body, "elementUuid")).equals(str(existing, "elementUuid"))
                        && nvl(str(body, "scanUuid")).equals(nvl(str(existing, "scanUuid")))) {
                    return envelope(200, obj("message", "Approval request already exists"),
                            obj("warning", str(existing, "status")), null);
                }
            }
            JsonObject request = body.deepCopy();
            request.addProperty("uuid", UUID.randomUUID().toString());
            request.addProperty("projectToken", p[1]);
            request.addProperty("status", "PENDING");
            request.addProperty("requestedBy", session.user.email);
            approvalRequests.add(request);
            return envelope(200, obj("message", "Approval request created"), obj("created", str(request, "uuid")), null);
        }
        if ("GET".equals(method) && p.length == 4 && "orgs".equals(p[0]) && "users".equals(p[2]) && "self".equals(p[3])) {
            if (!session.user.orgTokens.contains(p[1])) {
                return envelope(403, null, null, "User is not a member of the organization");
            }
            JsonArray roles = new JsonArray();
            for (String role : session.user.roles.getOrDefault(p[1], List.of())) {
                roles.add(obj("role", role));
            }
            return envelope(200, obj("uuid", userUuid(session.user), "name", session.user.name, "email", session.user.email,
                    "roles", roles), null, null);
        }
        if ("GET".equals(method) && p.length == 3 && "orgs".equals(p[0]) && "permissions".equals(p[2])) {
            if (!session.user.orgTokens.contains(p[1])) {
                return envelope(403, null, null, "User is not a member of the organization");
            }
            return envelope(200, obj("permissions", GSON.toJsonTree(session.user.permissions.getOrDefault(p[1], List.of()))),
                    null, null);
        }
        if ("POST".equals(method) && p.length == 5 && "reports".equals(p[0]) && "projects".equals(p[1])
                && "sast".equals(p[3]) && "findings".equals(p[4])) {
            JsonObject report = obj("uuid", UUID.randomUUID().toString(), "name", str(body, "name"),
                    "reportType", str(body, "reportType"), "format", str(body, "format"), "scopeType", "project",
                    "scopeUuid", p[2], "status", "PENDING", "createdBy", session.user.email, "createdAt", now(),
                    "orgUuid", session.org == null ? null : session.org.uuid);
            reports.put(str(report, "uuid"), report);
            JsonObject answer = report.deepCopy();
            // the stand-in builds the report at once: it is ready when first asked for its status
            report.addProperty("status", "SUCCESS");
            report.addProperty("content", sarif(p[2]));
            answer.remove("orgUuid");
            return envelope(200, answer, null, null);
        }
        if ("GET".equals(method) && p.length >= 4 && "orgs".equals(p[0]) && "reports".equals(p[2])) {
            boolean downloadUrl = p.length == 5 && "download-url".equals(p[3]);
            JsonObject report = reports.get(downloadUrl ? p[4] : p[3]);
            if (report == null || !p[1].equals(str(report, "orgUuid")) || (!downloadUrl && p.length != 4)) {
                return envelope(404, null, null, "Report not found");
            }
            if (downloadUrl) {
                String host = ex.getRequestHeaders().getFirst("Host");
                return envelope(200, obj("downloadUrl", "http://" + host + "/downloads/reports/" + str(report, "uuid")), null, null);
            }
            JsonObject answer = report.deepCopy();
            answer.remove("content");
            answer.remove("orgUuid");
            return envelope(200, answer, null, null);
        }
        return envelope(404, null, null, "Not found: " + method + " /api/v2.0" + path);
    }

    private Session newSession(User user, Org org) {
        Session session = new Session();
        long now = System.currentTimeMillis();
        session.user = user;
        session.org = org;
        session.expiresAt = now + JWT_TTL_MILLIS;
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        session.jwt = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(obj("sub", user.email, "orgUuid", org == null ? null : org.uuid,
                "iat", now / 1000, "exp", session.expiresAt / 1000).toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        session.refreshToken = newToken();
        sessions.put(session.jwt, session);
        return session;
    }

    private Session session(HttpExchange ex) {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Session session = sessions.get(authorization.substring("Bearer ".length()));
        return session == null || session.expiresAt < System.currentTimeMillis() ? null : session;
    }

    private static JsonObject sessionJson(Session session) {
        return obj("userUuid", userUuid(session.user), "userName", session.user.name, "email", session.user.email,
                "refreshToken", session.refreshToken, "jwtToken", session.jwt,
                "orgName", session.org == null ? null : session.org.name, "orgUuid", session.org == null ? null : session.org.uuid,
                "domainName", session.org == null ? null : session.org.name,
                "domainUuid", session.org == null ? null : session.org.uuid,
                "jwtTTL", JWT_TTL_MILLIS, "sessionStartTime", System.currentTimeMillis());
    }

    private static Reply envelope(int code, JsonElement retVal, JsonObject additionalData, String error) {
        JsonObject json = new JsonObject();
        json.add("retVal", retVal == null ? JsonNull.INSTANCE : retVal);
        json.add("additionalData", additionalData == null ? new JsonObject() : additionalData);
        json.addProperty("generalErrorCode", error == null ? 0 : code);
        if (error != null) {
            json.addProperty("generalErrorMsg", error);
        }
        json.addProperty("supportToken", UUID.randomUUID().toString());
        return new Reply(code, json.toString());
    }

    /** A SARIF 2.1.0 log of the unsuppressed findings of a SAST project in the latest scan that has findings of it. */
    private String sarif(String projectUuid) {
        List<JsonObject> findings = new ArrayList<>();
        String latest = null;
        for (Map.Entry<String, List<JsonObject>> scan : sastFindings.entrySet()) {
            String created = nvl(str(sastScans.get(scan.getKey()), "createdTime"));
            if (latest != null && created.compareTo(latest) < 0) {
                continue;
            }
            List<JsonObject> scanFindings = scan.getValue();
            List<JsonObject> ofProject = new ArrayList<>();
            boolean scanOfProject = false;
            for (JsonObject finding : scanFindings) {
                if (projectUuid.equals(str(finding, "projectId"))) {
                    scanOfProject = true;
                    if (!bool(finding, "suppressed")) {
                        ofProject.add(finding);
                    }
                }
            }
            if (scanOfProject) {
                findings = ofProject;
                latest = created;
            }
        }
        JsonArray rules = new JsonArray();
        Set<String> ruleIds = new LinkedHashSet<>();
        JsonArray results = new JsonArray();
        for (JsonObject finding : findings) {
            JsonObject type = finding.has("type") ? finding.getAsJsonObject("type") : new JsonObject();
            String ruleId = nvl(str(type, "id"));
            if (ruleIds.add(ruleId)) {
                rules.add(obj("id", ruleId, "name", str(type, "name")));
            }
            String severity = nvl(str(finding, "severity")).toLowerCase();
            JsonObject result = obj("ruleId", ruleId, "level", severity.equals("high") || severity.equals("critical") ? "error"
                    : severity.equals("medium") ? "warning" : "note", "message", obj("text", nvl(str(type, "name"))),
                    "partialFingerprints", obj("findingId", str(finding, "id")));
            JsonObject step = finding.has("sharedStep") ? finding.getAsJsonObject("sharedStep") : null;
            if (step != null && str(step, "file") != null) {
                JsonArray locations = new JsonArray();
                locations.add(obj("physicalLocation", obj("artifactLocation", obj("uri", str(step, "file")),
                        "region", obj("startLine", Math.max(1, integer(step, "line"))))));
                result.add("locations", locations);
            }
            results.add(result);
        }
        JsonArray runs = new JsonArray();
        runs.add(obj("tool", obj("driver", obj("name", "SAST", "rules", rules)), "results", results));
        return obj("version", "2.1.0", "$schema", "https://json.schemastore.org/sarif-2.1.0.json", "runs", runs).toString();
    }

    // ------------------------------------------------------------------------------------------------------------
    // SAST REST (face D)
    // ------------------------------------------------------------------------------------------------------------

    private Reply sast(HttpExchange ex, String path, String text) {
        boolean unified = path.startsWith("/api/v2.0/sast/api/");
        String route = path.substring(unified ? "/api/v2.0/sast/api".length() : "/sast/api".length());
        String method = ex.getRequestMethod();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        JsonElement body = text.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(text);
        sastCalls.add(obj("method", method, "path", route, "query", GSON.toJsonTree(query), "body", body));
        if (unified ? session(ex) == null : !validSastToken(ex.getRequestHeaders().getFirst("X-Auth-Token"))) {
            return new Reply(401, obj("message", "Unauthorized").toString());
        }
        String[] p = route.substring(1).split("/");
        if ("GET".equals(method) && "/authorization".equals(route) && !unified) {
            return new Reply(200, obj("message", "authorized").toString());
        }
        if (p.length >= 3 && "v2".equals(p[0]) && "scans".equals(p[1])) {
            JsonObject scan = sastScans.get(p[2]);
            if (scan == null) {
                return new Reply(404, obj("message", "Scan not found").toString());
            }
            List<JsonObject> findings = sastFindings.get(p[2]);
            if ("GET".equals(method) && p.length == 3) {
                return new Reply(200, scan.toString());
            }
            if ("GET".equals(method) && p.length == 4 && "results".equals(p[3])) {
                JsonArray types = new JsonArray();
                Set<String> typeIds = new LinkedHashSet<>();
                for (JsonObject finding : findings) {
                    if (finding.has("type") && typeIds.add(str(finding.getAsJsonObject("type"), "id"))) {
                        types.add(finding.get("type").deepCopy());
                    }
                }
                return new Reply(200, obj("findings", GSON.toJsonTree(findings), "vulnerabilityTypes", types).toString());
            }
            if ("PUT".equals(method) && p.length == 4 && "repometadata".equals(p[3])) {
                scan.add("repoMetadata", body);
                return new Reply(200, body.toString());
            }
            if ("GET".equals(method) && p.length == 5 && "difference".equals(p[3])) {
                List<JsonObject> other = sastFindings.get(p[4]);
                if (other == null) {
                    return new Reply(404, obj("message", "Scan not found").toString());
                }
                return new Reply(200, obj("newFindings", GSON.toJsonTree(minus(findings, other)),
                        "resolvedFindings", GSON.toJsonTree(minus(other, findings))).toString());
            }
            if (p.length >= 5 && "findings".equals(p[3])) {
                JsonObject finding = finding(p[2], p[4]);
                if (finding == null) {
                    return new Reply(404, obj("message", "Finding not found").toString());
                }
                if ("POST".equals(method) && p.length == 6 && "remediation".equals(p[5])) {
                    JsonObject remediation = sastRemediations.get(p[2] + "|" + p[4]);
                    return remediation == null ? new Reply(404, obj("message", "No remediation").toString())
                            : new Reply(200, remediation.toString());
                }
                if ("POST".equals(method) && p.length == 8 && "remediations".equals(p[5]) && "feedback".equals(p[7])) {
                    JsonObject remediation = sastRemediations.get(p[2] + "|" + p[4]);
                    if (remediation == null || !p[6].equals(str(remediation, "id"))) {
                        return new Reply(404, obj("message", "Remediation not found").toString());
                    }
                    remediation.add("feedback", body);
                    return new Reply(200, obj("message", "Feedback saved").toString());
                }
            }
            return new Reply(404, obj("message", "Not found").toString());
        }
        if (p.length >= 3 && "v4".equals(p[0]) && "findings".equals(p[1])) {
            JsonObject finding = finding(query.get("scanId"), p[2]);
            if (finding == null) {
                return new Reply(404, obj("message", "Finding not found").toString());
            }
            if ("GET".equals(method) && p.length == 3) {
                return new Reply(200, finding.toString());
            }
            if ("PATCH".equals(method) && p.length == 3) {
                JsonObject update = body.getAsJsonObject();
                finding.addProperty("suppressed", bool(update, "suppressed"));
                if (str(update, "suppressionReason") != null) {
                    finding.addProperty("suppressionRequestComment", str(update, "suppressionReason"));
                }
                return new Reply(204, "");
            }
            if ("POST".equals(method) && p.length == 4 && "comments".equals(p[3])) {
                JsonArray comments = finding.has("comments") ? finding.getAsJsonArray("comments") : new JsonArray();
                comments.add(body);
                finding.add("comments", comments);
                return new Reply(201, obj("message", "Comment added").toString());
            }
            if ("PUT".equals(method) && p.length == 4 && "repometadata".equals(p[3])) {
                finding.add("repoMetadata", body);
                return new Reply(200, body.toString());
            }
            return new Reply(404, obj("message", "Not found").toString());
        }
        if ("GET".equals(method) && p.length == 4 && "v3".equals(p[0]) && "findings".equals(p[1]) && "latest".equals(p[3])) {
            JsonObject latest = null;
            for (List<JsonObject> findings : sastFindings.values()) {
                for (JsonObject finding : findings) {
                    if (p[2].equals(str(finding, "snapshotId"))) {
                        latest = finding;
                    }
                }
            }
            return latest == null ? new Reply(404, obj("message", "Finding not found").toString()) : new Reply(200, latest.toString());
        }
        if ("POST".equals(method) && "/v3/internal/findings".equals(route)) {
            Set<String> snapshotIds = new LinkedHashSet<>();
            body.getAsJsonObject().getAsJsonArray("findingSnapshotIds").forEach(e -> snapshotIds.add(e.getAsString()));
            JsonArray details = new JsonArray();
            for (List<JsonObject> findings : sastFindings.values()) {
                for (JsonObject finding : findings) {
                    if (snapshotIds.contains(str(finding, "snapshotId"))) {
                        details.add(obj("snapshotId", str(finding, "snapshotId"), "findingId", str(finding, "id"),
                                "scanId", str(finding, "scanId"), "repoMetadata", finding.get("repoMetadata"),
                                "sharedStep", finding.get("sharedStep"), "dataFlows", finding.get("dataFlows")));
                    }
                }
            }
            return new Reply(200, obj("findings", details).toString());
        }
        if ("GET".equals(method) && p.length == 3 && "applications".equals(p[0]) && "scans".equals(p[2])) {
            boolean feature = "true".equals(query.get("featureBranch"));
            List<JsonObject> scans = new ArrayList<>();
            for (JsonObject scan : sastScans.values()) {
                String branchType = scan.has("scm") && scan.getAsJsonObject("scm").has("branch")
                        ? str(scan.getAsJsonObject("scm").getAsJsonObject("branch"), "type") : null;
                if (p[1].equals(str(scan, "parentAppId")) && feature == "FEATURE".equalsIgnoreCase(branchType)
                        && (query.get("filter") == null || query.get("filter").equalsIgnoreCase(str(scan, "status")))) {
                    scans.add(scan);
                }
            }
            scans.sort((a, c) -> nvl(str(c, "createdTime")).compareTo(nvl(str(a, "createdTime"))));
            int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : scans.size();
            return new Reply(200, GSON.toJson(scans.subList(0, Math.min(limit, scans.size()))));
        }
        if ("GET".equals(method) && "/v1/agents/features".equals(route)) {
            return new Reply(200, GSON.toJson(sastFeatures));
        }
        if ("GET".equals(method) && p.length == 5 && "v3".equals(p[0]) && "engines".equals(p[1]) && "vulnerability-types".equals(p[3])) {
            JsonObject resources = codeWarriorResources.get(p[2] + "|" + p[4]);
            return resources == null ? new Reply(404, obj("message", "No resources").toString()) : new Reply(200, resources.toString());
        }
        return new Reply(404, obj("message", "Not found: " + method + " " + route).toString());
    }

    private boolean validSastToken(String token) {
        if (token == null) {
            return false;
        }
        if (sastTokens.contains(token)) {
            return true;
        }
        for (Map<String, String> configuration : agentConfigurations.values()) {
            if (token.equals(configuration.get("sastToken"))) {
                return true;
            }
        }
        return false;
    }

    /** The finding of a scan; with a blank scan id, the finding of that id in the latest scan holding it. */
    private JsonObject finding(String scanId, String findingId) {
        JsonObject found = null;
        for (Map.Entry<String, List<JsonObject>> entry : sastFindings.entrySet()) {
            if (scanId != null && !scanId.isEmpty() && !entry.getKey().equals(scanId)) {
                continue;
            }
            for (JsonObject finding : entry.getValue()) {
                if (findingId.equals(str(finding, "id"))) {
                    found = finding;
                }
            }
        }
        return found;
    }

    private static List<JsonObject> minus(List<JsonObject> findings, List<JsonObject> others) {
        Set<String> otherIds = new LinkedHashSet<>();
        for (JsonObject other : others) {
            otherIds.add(globalId(other));
        }
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject finding : findings) {
            if (!otherIds.contains(globalId(finding))) {
                result.add(finding);
            }
        }
        return result;
    }

    private static String globalId(JsonObject finding) {
        return str(finding, "globalId") != null ? str(finding, "globalId") : str(finding, "id");
    }

    // ------------------------------------------------------------------------------------------------------------
    // Entities and their JSON
    // ------------------------------------------------------------------------------------------------------------

    private Org newOrg(String name, String token) {
        Org org = new Org();
        org.id = ids.incrementAndGet();
        org.token = token != null ? token : newToken();
        org.uuid = UUID.randomUUID().toString();
        org.name = name;
        org.creationTime = now();
        org.groups.put("admins", new LinkedHashSet<>());
        orgs.put(org.token, org);
        return org;
    }

    private Product newProduct(Org org, String name) {
        Product product = new Product();
        product.id = ids.incrementAndGet();
        product.token = newToken();
        product.uuid = UUID.randomUUID().toString();
        product.name = name;
        product.orgToken = org.token;
        products.put(product.token, product);
        return product;
    }

    private Project newProject(Product product, String name) {
        Project project = new Project();
        project.id = ids.incrementAndGet();
        project.token = newToken();
        project.uuid = UUID.randomUUID().toString();
        project.name = name;
        project.productToken = product.token;
        project.creationDate = now();
        project.lastUpdatedDate = project.creationDate;
        projects.put(project.token, project);
        return project;
    }

    private User newUser(String email, String name) {
        User user = new User();
        user.id = ids.incrementAndGet();
        user.email = email;
        user.name = name;
        users.add(user);
        return user;
    }

    private void deleteProduct(Product product) {
        products.remove(product.token);
        removeAttributes("product", product.token);
        for (Project project : new ArrayList<>(projects.values())) {
            if (project.productToken.equals(product.token)) {
                projects.remove(project.token);
                removeAttributes("project", project.token);
            }
        }
    }

    private void removeAttributes(String entityType, String token) {
        attributes.removeIf(a -> a.entityType.equals(entityType) && a.entityToken.equals(token));
    }

    private Attribute attribute(String type, String token, String key, String value) {
        for (Attribute attribute : attributes) {
            if (attribute.entityType.equals(type) && attribute.entityToken.equals(token) && attribute.key.equals(key)
                    && attribute.value.equals(value)) {
                return attribute;
            }
        }
        return null;
    }

    private User userByEmail(String email) {
        for (User user : users) {
            if (user.email.equalsIgnoreCase(nvl(email))) {
                return user;
            }
        }
        return null;
    }

    private User userById(String id) {
        for (User user : users) {
            if (String.valueOf(user.id).equals(id)) {
                return user;
            }
        }
        return null;
    }

    private User userByKey(String key) {
        for (User user : users) {
            if (key != null && user.keys.containsKey(key)) {
                return user;
            }
        }
        return null;
    }

    private Product productByName(String orgToken, String name) {
        for (Product product : products.values()) {
            if (product.orgToken.equals(orgToken) && product.name.equals(name)) {
                return product;
            }
        }
        return null;
    }

    /** Libraries of a project: the seeded ones, and those of its alerts not seeded. */
    private List<JsonObject> projectLibraries(Project project) {
        List<JsonObject> result = new ArrayList<>(project.libraries);
        for (JsonObject alert : project.alerts) {
            JsonObject library = alert.getAsJsonObject("library");
            boolean known = false;
            for (JsonObject existing : result) {
                known |= sameLibrary(existing, library);
            }
            if (library != null && !known) {
                result.add(library);
            }
        }
        result.sort((a, c) -> nvl(str(a, "keyUuid")).compareTo(nvl(str(c, "keyUuid"))));
        return result;
    }

    private static boolean sameLibrary(JsonObject a, JsonObject c) {
        return a != null && c != null && str(a, "keyUuid") != null && str(a, "keyUuid").equals(str(c, "keyUuid"));
    }

    private static boolean isActive(JsonObject alert) {
        return !"IGNORED".equalsIgnoreCase(str(alert, "status"));
    }

    /** The entity an attribute call names: by its token, or by its id (the program passes org/product/project ids). */
    private JsonObject entityJson(String type, String token) {
        switch (nvl(type)) {
            case "domain":
                Org org = orgs.containsKey(token) ? orgs.get(token)
                        : orgs.values().stream().filter(o -> String.valueOf(o.id).equals(token)).findFirst().orElse(null);
                return org != null ? orgJson(org) : null;
            case "product":
                Product product = products.containsKey(token) ? products.get(token)
                        : products.values().stream().filter(p -> String.valueOf(p.id).equals(token)).findFirst().orElse(null);
                return product != null ? productJson(product) : null;
            case "project":
                Project project = projects.containsKey(token) ? projects.get(token)
                        : projects.values().stream().filter(p -> String.valueOf(p.id).equals(token)).findFirst().orElse(null);
                return project != null ? projectJson(project) : null;
            case "user":
                User user = userById(token);
                return user == null ? null : userJson(user, null);
            default:
                return null;
        }
    }

    private static String listKey(String entityType) {
        switch (nvl(entityType)) {
            case "domain":
                return "organizations";
            case "product":
                return "products";
            case "project":
                return "projects";
            default:
                return "users";
        }
    }

    private static JsonObject orgJson(Org org) {
        return obj("orgToken", org.token, "id", String.valueOf(org.id), "domainName", org.name, "uuid", org.uuid,
                "creationTime", org.creationTime, "licenseKey", org.licenseKey, "globalOrgToken", org.globalOrgToken);
    }

    private static JsonObject productJson(Product product) {
        return obj("productToken", product.token, "productId", String.valueOf(product.id), "uuid", product.uuid,
                "productName", product.name);
    }

    private JsonObject projectJson(Project project) {
        return obj("projectToken", project.token, "projectName", project.name, "uuid", project.uuid,
                "id", String.valueOf(project.id), "requestToken", project.requestToken,
                "product", productJson(products.get(project.productToken)));
    }

    private JsonObject vitalsJson(Project project) {
        return obj("productName", products.get(project.productToken).name, "id", String.valueOf(project.id),
                "name", project.name, "token", project.token, "requestToken", project.requestToken,
                "creationDate", project.creationDate, "lastUpdatedDate", project.lastUpdatedDate);
    }

    private static JsonObject tagsJson(Project project) {
        return obj("name", project.name, "token", project.token, "tags", GSON.toJsonTree(project.tags));
    }

    private static JsonObject userJson(User user, Collection<String> keys) {
        return obj("id", String.valueOf(user.id), "email", user.email, "name", user.name,
                "userKeys", keys == null ? null : GSON.toJsonTree(new ArrayList<>(keys)));
    }

    private static String userUuid(User user) {
        return UUID.nameUUIDFromBytes(("user" + user.id).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static JsonObject attributeJson(Attribute attribute) {
        return obj("entityName", attribute.entityType, "entityId", attribute.entityToken, "attributeKey", attribute.key,
                "attributeValue", attribute.value);
    }

    private JsonObject withPolicyId(JsonObject policy) {
        if (str(policy, "id") == null) {
            policy.addProperty("id", ids.incrementAndGet());
        }
        return policy;
    }

    private static JsonArray extensionsJson(Map<String, List<String>> extensions) {
        JsonArray result = new JsonArray();
        extensions.forEach((extension, languages) -> result.add(obj("extension", extension, "languages", GSON.toJsonTree(languages))));
        return result;
    }

    // ------------------------------------------------------------------------------------------------------------
    // JSON helpers
    // ------------------------------------------------------------------------------------------------------------

    /** Builds an object from key/value pairs; null values are left out (the mappers read a JSON null as "null"). */
    private static JsonObject obj(Object... keyValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            String key = (String) keyValues[i];
            if (value == null || value instanceof JsonNull) {
                continue;
            }
            if (value instanceof JsonElement) {
                json.add(key, (JsonElement) value);
            } else if (value instanceof Number) {
                json.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                json.addProperty(key, (Boolean) value);
            } else {
                json.addProperty(key, value.toString());
            }
        }
        return json;
    }

    private static JsonObject errorJson(int code, String message) {
        return obj("errorCode", code, "errorMessage", message);
    }

    private static String error(int code, String message) {
        return errorJson(code, message).toString();
    }

    static String str(JsonObject json, String key) {
        JsonElement element = json == null || key == null ? null : json.get(key);
        return element == null || element.isJsonNull() ? null : text(element);
    }

    private static String text(JsonElement element) {
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    private static boolean bool(JsonObject json, String key) {
        String value = str(json, key);
        return value != null && Boolean.parseBoolean(value);
    }

    private static int integer(JsonObject json, String key) {
        String value = str(json, key);
        return value == null ? 0 : (int) Double.parseDouble(value);
    }

    private static String nvl(String value) {
        return value == null ? "" : value;
    }

    private static List<JsonObject> objects(String jsonArray) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(jsonArray).getAsJsonArray()) {
            result.add(element.getAsJsonObject());
        }
        return result;
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject json : list) {
            result.add(json.deepCopy());
        }
        return result;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                result.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static int compareVersions(String a, String c) {
        String[] x = nvl(a).split("[.\\-]");
        String[] y = nvl(c).split("[.\\-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String u = i < x.length ? x[i] : "0";
            String v = i < y.length ? y[i] : "0";
            int cmp = u.matches("\\d+") && v.matches("\\d+") ? Long.compare(Long.parseLong(u), Long.parseLong(v)) : u.compareTo(v);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private boolean expired(CacheEntry entry) {
        return entry.expiresAt < System.currentTimeMillis();
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String now() {
        return queueDate(System.currentTimeMillis());
    }

    private static String queueDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(QUEUE_DATE_PATTERN);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
