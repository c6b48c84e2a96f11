// Stand-in for the scanning service (replaces the remote service the program's scanning-service connectors call):
// a plain HTTP server with in-memory state, serving only the calls the program makes.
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
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Stand-in for the scanning service (replaces the remote service that WsConnectorImpl, the jsdk API 2.0 client,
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
 * sent. Tests seed what the service would hold (organisations, users, products, alerts, libraries, suggested
 * fixes, SAST scans and findings), put on its queues the results messages the service would produce, and read
 * back what it received. What nothing can put in it (policies of organisations and products, workflow and
 * routing rules, agent configuration, SAST tokens, remediations, ...) it holds none of, and answers so.
 */
public class ScanningServiceStandIn {

    public static final int DEFAULT_PORT = 9202;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String QUEUE_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final long JWT_TTL_MILLIS = 30 * 60 * 1000L;
    /** The service version GET /version reports (the program turns features on from 21.6.1). */
    private static final String APP_VERSION = "24.1.0";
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

    /** What organisations, products and projects have in common. */
    private static class Entity {
        int id;
        String token;
        String uuid;
        String name;
    }

    private static final class Org extends Entity {
        String creationTime;
        String globalOrgToken;
        final Map<String, String> generalSettings = new LinkedHashMap<>();
        final List<String> entitlements = new ArrayList<>();
        final Map<String, Set<Integer>> groups = new LinkedHashMap<>();
    }

    private static final class Product extends Entity {
        String orgToken;
    }

    private static final class Project extends Entity {
        String productToken;
        String creationDate;
        String lastUpdatedDate;
        String requestToken;
        final Map<String, String> tags = new LinkedHashMap<>();
        final List<JsonObject> alerts = new ArrayList<>();
        final List<JsonObject> libraries = new ArrayList<>();
        final List<JsonObject> policies = new ArrayList<>();
        final List<JsonObject> suggestedFixes = new ArrayList<>();
        boolean suggestedFixReady;
    }

    private static final class User {
        int id;
        String email;
        String name;
        /** user key -> description */
        final Map<String, String> keys = new LinkedHashMap<>();
        final Set<String> orgTokens = new LinkedHashSet<>();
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
    private final List<QueueRecord> queue = new ArrayList<>();
    private final Map<String, CacheEntry> cache = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<JsonObject> approvalRequests = new ArrayList<>();
    private final Map<String, JsonObject> reports = new LinkedHashMap<>();
    private final Map<String, JsonObject> sastScans = new LinkedHashMap<>();
    /** scanId -> findings of that scan (in insertion order) */
    private final Map<String, List<JsonObject>> sastFindings = new LinkedHashMap<>();
    /** findingId -> the remediation the service holds for that finding (id, message, files: path -> remediated content) */
    private final Map<String, JsonObject> sastRemediations = new LinkedHashMap<>();
    private final List<JsonObject> received = new ArrayList<>();

    private HttpServer server;
    private ExecutorService executor;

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
        return newOrg(name).token;
    }

    public synchronized void setEntitlements(String orgToken, String... entitlements) {
        Org org = orgs.get(orgToken);
        org.entitlements.clear();
        org.entitlements.addAll(List.of(entitlements));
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

    public synchronized String addProduct(String orgToken, String name) {
        return newProduct(orgs.get(orgToken), name).token;
    }

    /** Alerts of a project (JSON array of alerts: library, vulnerability, type, status, ...). */
    public synchronized void addAlerts(String projectToken, String alertsJson) {
        projects.get(projectToken).alerts.addAll(objects(alertsJson));
    }

    /** Drops the alerts of a project, as a later scan that no longer finds them leaves it. */
    public synchronized void clearAlerts(String projectToken) {
        projects.get(projectToken).alerts.clear();
    }

    /** Libraries of a project (JSON array: keyUuid, name, version, locations, dependencies, sourceFiles, ...). */
    public synchronized void addLibraries(String projectToken, String librariesJson) {
        projects.get(projectToken).libraries.addAll(objects(librariesJson));
    }

    public synchronized void setSuggestedFixes(String projectToken, boolean ready, String suggestedFixesJson) {
        Project project = projects.get(projectToken);
        project.suggestedFixReady = ready;
        project.suggestedFixes.clear();
        project.suggestedFixes.addAll(objects(suggestedFixesJson));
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

    /** As putQueueMessage(queueName, json), for a message the service has held since the given time (its insert date). */
    public synchronized String putQueueMessage(String queueName, String messageJson, java.time.Instant insertedAt) {
        QueueRecord record = addRecord(null, queueName, messageJson, null, 0);
        record.insertDate = insertedAt.toEpochMilli();
        return record.id;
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

    /** A remediation of a finding: the remediated content of each path (the original is what the caller sends); returns its id. */
    public synchronized String addSastRemediation(String findingId, String message, Map<String, String> remediatedContents) {
        JsonObject files = new JsonObject();
        remediatedContents.forEach(files::addProperty);
        JsonObject remediation = obj("id", UUID.randomUUID().toString(), "message", message, "files", files);
        sastRemediations.put(findingId, remediation);
        return str(remediation, "id");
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

    /** The token of the product a project is in (as the program created it), or null. */
    public synchronized String getProductToken(String projectToken) {
        Project project = projects.get(projectToken);
        return project == null ? null : project.productToken;
    }

    /** The remediation of a finding, with the feedback given on it (feedback: {positive}), or null. */
    public synchronized JsonObject getSastRemediation(String findingId) {
        JsonObject remediation = sastRemediations.get(findingId);
        return remediation == null ? null : remediation.deepCopy();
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

    // ------------------------------------------------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply reply;
            synchronized (this) {
                if (path.startsWith("/sast/api/")) {
                    reply = message(401, "Unauthorized");
                } else if (path.startsWith("/api/v2.0/sast/api/")) {
                    reply = sast(ex, path.substring("/api/v2.0/sast/api".length()), body);
                } else if (path.startsWith("/api/v2.0/")) {
                    reply = api2(ex, path.substring("/api/v2.0".length()), body);
                } else if (path.startsWith("/downloads/reports/") && "GET".equals(ex.getRequestMethod())) {
                    JsonObject report = reports.get(path.substring("/downloads/reports/".length()));
                    reply = report == null ? new Reply(404, "") : new Reply(200, str(report, "content"));
                } else if ("/version".equals(path) && "GET".equals(ex.getRequestMethod())) {
                    reply = new Reply(200, obj("application-version", APP_VERSION).toString());
                } else if ("POST".equals(ex.getRequestMethod())) {
                    reply = requestTypeApi(path, body);
                } else {
                    reply = new Reply(404, "");
                }
            }
            send(ex, reply.code(), reply.body());
        } catch (Exception e) {
            send(ex, 500, obj("errorCode", 500, "errorMessage", "stand-in failure: " + e).toString());
        }
    }

    private record Reply(int code, String body) {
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

    private Reply requestTypeApi(String path, String text) {
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        String requestType = str(body, "requestType");
        JsonObject call = body.deepCopy();
        call.addProperty("path", path);
        received.add(call);
        Set<String> expected = requestType == null ? null : PATHS.get(requestType);
        if (expected == null) {
            return new Reply(400, errorJson(5000, "Unknown requestType " + requestType).toString());
        }
        if (expected.contains("*") ? !VERSIONED_API.matcher(path).matches() : !expected.contains(path)) {
            return new Reply(404, errorJson(5001, "requestType " + requestType + " is not served at " + path).toString());
        }
        JsonElement answer;
        try {
            answer = answer(requestType, body);
        } catch (Refusal refusal) {
            answer = errorJson(refusal.code, refusal.getMessage());
        }
        return new Reply(200, answer.toString());
    }

    /** An errorCode answer (HTTP 200, as the service gives them), e.g. for an entity the stand-in does not hold. */
    private static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    private Org org(String token) {
        Org org = orgs.get(token);
        if (org == null) {
            throw new Refusal(2001, "Organization not found");
        }
        return org;
    }

    private Product product(String token) {
        Product product = products.get(token);
        if (product == null) {
            throw new Refusal(2002, "Product not found");
        }
        return product;
    }

    private Project project(String token) {
        Project project = projects.get(token);
        if (project == null) {
            throw new Refusal(2003, "Project not found");
        }
        return project;
    }

    private User user(User user) {
        if (user == null) {
            throw new Refusal(3001, "User not found");
        }
        return user;
    }

    private JsonElement answer(String requestType, JsonObject b) {
        switch (requestType) {
            // --- users, keys, groups
            case "createUserWithoutOrg": {
                User user = userByEmail(str(b, "email"));
                if (user == null) {
                    user = newUser(str(b, "email"), str(b, "name"));
                }
                return obj("user", userJson(user, null), "message", "Successfully created user");
            }
            case "getUser": {
                User user = user(userByEmail(str(b, "email")));
                return obj("user", userJson(user, user.keys.keySet()));
            }
            case "createUserKey": {
                User user = user(userByEmail(str(b, "email")));
                String key = newToken();
                user.keys.put(key, nvl(str(b, "description")));
                return obj("user", userJson(user, List.of(key)));
            }
            case "getUserKeys": {
                User user = user(userById(str(b, "userId")));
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
                    throw new Refusal(3002, "Service user key not found in organization");
                }
                String description = user.keys.remove(str(b, "serviceUserKey"));
                String newKey = newToken();
                user.keys.put(newKey, description);
                return obj("userToken", newKey);
            }
            case "createServiceUser": {
                Org org = orgs.get(str(b, "orgToken"));
                User requester = userByKey(str(b, "userKey"));
                JsonObject added = b.getAsJsonObject("addedUser");
                if (org == null || requester == null) {
                    throw new Refusal(3003, "Organization or requesting user not found");
                }
                String email = str(added, "name") + requester.email.substring(requester.email.indexOf('@'));
                if (userByEmail(email) != null) {
                    throw new Refusal(3004, "User already exists: " + email);
                }
                User user = newUser(email, str(added, "name"));
                user.orgTokens.add(org.token);
                String key = newToken();
                user.keys.put(key, "");
                return obj("userToken", key, "message", "Successfully created service user");
            }
            case "addUsersToGroups": {
                Org org = org(str(b, "orgToken"));
                List<String> added = new ArrayList<>();
                for (JsonElement pair : b.getAsJsonArray("assignedUsers")) {
                    JsonArray entry = pair.getAsJsonArray();
                    String groupName = str(entry.get(0).getAsJsonObject(), "name");
                    Set<Integer> members = org.groups.get(groupName);
                    if (members == null) {
                        throw new Refusal(3005, "Group not found: " + groupName);
                    }
                    for (JsonElement u : entry.get(1).getAsJsonArray()) {
                        User user = userByEmail(str(u.getAsJsonObject(), "email"));
                        if (user == null) {
                            throw new Refusal(3001, "User not found: " + str(u.getAsJsonObject(), "email"));
                        }
                        user.orgTokens.add(org.token);
                        members.add(user.id);
                        added.add(user.email);
                    }
                }
                return obj("message", "Successfully assigned users " + added + " to groups");
            }
            case "getAllUsers":
                return obj("users", array(users, user -> user.orgTokens.contains(str(b, "orgToken")), user -> userJson(user, null)));
            case "getAllGroups": {
                Org org = orgs.get(str(b, "orgToken"));
                User requester = userByKey(str(b, "userKey"));
                if (org == null || requester == null || !org.groups.get("admins").contains(requester.id)) {
                    throw new Refusal(3006, "User is not allowed to perform this action");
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
            case "getProductAssignments":
                // the stand-in holds no group or user roles on products
                product(str(b, "productToken"));
                return obj("groupRoles", new JsonObject(), "userRoles", new JsonObject());

            // --- organisations
            case "createOrganization": {
                Org org = newOrg(str(b, "orgName"));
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
                return withMessage(orgJson(org), "Successfully created organization");
            }
            case "getOrganization":
                return orgJson(org(str(b, "orgToken")));
            case "deleteOrganization": {
                Org org = org(str(b, "orgToken"));
                orgs.remove(org.token);
                for (Product product : new ArrayList<>(products.values())) {
                    if (product.orgToken.equals(org.token)) {
                        deleteProduct(product);
                    }
                }
                removeAttributes("domain", org.token);
                for (User user : users) {
                    user.orgTokens.remove(org.token);
                }
                return withMessage(orgJson(org), "Successfully deleted organization");
            }
            case "searchOrganizationByName": {
                String search = nvl(str(b, "searchValue")).toLowerCase();
                return obj("organizations", array(orgs.values(), org -> org.name.toLowerCase().contains(search),
                        ScanningServiceStandIn::orgJson));
            }
            case "getOrganizationsByLicenseKey":
                // no organisation the stand-in holds has a licence key
                return obj("organizations", new JsonArray());
            case "assignGlobalOrgToOrg": {
                Org org = org(str(b, "orgToken"));
                org.globalOrgToken = org(str(b, "globalOrgToken")).token;
                return obj("message", "Successfully assigned global organization");
            }
            case "getOrganizationGeneralSettings": {
                JsonArray settings = new JsonArray();
                settings.add(GSON.toJsonTree(org(str(b, "clientOrgToken")).generalSettings));
                return obj("domainSettings", settings);
            }
            case "updateOrganizationGeneralSettings": {
                Org org = org(str(b, "clientOrgToken"));
                b.getAsJsonObject("domainSettings").entrySet()
                        .forEach(e -> org.generalSettings.put(e.getKey(), text(e.getValue())));
                return obj("message", "Successfully updated general settings");
            }
            case "getOrganizationEntitlements":
                return obj("domainEntitlements", GSON.toJsonTree(org(str(b, "clientOrgToken")).entitlements));
            case "getOrganizationCapabilities":
                // the stand-in holds no capabilities of an organisation
                org(str(b, "orgToken"));
                return obj("capabilities", new JsonObject());

            // --- products
            case "createProduct": {
                Org org = org(str(b, "orgToken"));
                if (productByName(org.token, str(b, "productName")) != null) {
                    throw new Refusal(4001, "Product name occupied: " + str(b, "productName"));
                }
                return withMessage(productJson(newProduct(org, str(b, "productName"))), "Successfully created product");
            }
            case "getProductByName": {
                Product product = productByName(str(b, "orgToken"), str(b, "productName"));
                if (product == null) {
                    throw new Refusal(2002, "Product not found");
                }
                return productJson(product);
            }
            case "getAllProducts": {
                String orgToken = org(str(b, "orgToken")).token;
                return obj("products", array(products.values(), product -> product.orgToken.equals(orgToken),
                        ScanningServiceStandIn::productJson));
            }
            case "deleteProduct": {
                Product product = product(str(b, "productToken"));
                if (!product.orgToken.equals(str(b, "orgToken"))) {
                    throw new Refusal(2002, "Product not found");
                }
                deleteProduct(product);
                return obj("message", "Successfully deleted product " + product.name);
            }

            // --- projects
            case "createProject": {
                Product product = product(str(b, "productToken"));
                for (Project project : projects.values()) {
                    if (project.productToken.equals(product.token) && project.name.equals(str(b, "projectName"))) {
                        throw new Refusal(4002, "Project name occupied: " + project.name);
                    }
                }
                return withMessage(projectJson(newProject(product, str(b, "projectName"))), "Successfully created project");
            }
            case "getOrganizationProjectsByName": {
                String name = str(b, "projectName");
                return obj("projects", array(projects.values(), project ->
                        products.get(project.productToken).orgToken.equals(str(b, "orgToken"))
                                && (str(b, "projectToken") == null || project.token.equals(str(b, "projectToken")))
                                && (str(b, "productToken") == null || project.productToken.equals(str(b, "productToken")))
                                && (name == null || (bool(b, "partialMatch") ? project.name.contains(name) : project.name.equals(name))),
                        this::projectJson));
            }
            case "getAllProjects": {
                String productToken = product(str(b, "productToken")).token;
                return obj("projects", array(projects.values(), project -> project.productToken.equals(productToken),
                        this::projectJson));
            }
            case "getProjectVitals": {
                JsonArray vitals = new JsonArray();
                vitals.add(vitalsJson(project(str(b, "projectToken"))));
                return obj("projectVitals", vitals);
            }
            case "deleteProject": {
                Project project = project(str(b, "projectToken"));
                if (!project.productToken.equals(str(b, "productToken"))) {
                    throw new Refusal(2003, "Project not found");
                }
                projects.remove(project.token);
                removeAttributes("project", project.token);
                return obj("message", "Successfully deleted project " + project.name);
            }
            case "changeProjectAssignment": {
                Project project = projects.get(str(b, "projectToken"));
                Product target = products.get(str(b, "newProductToken"));
                if (project == null || target == null || !target.orgToken.equals(str(b, "orgToken"))) {
                    throw new Refusal(2003, "Project or product not found");
                }
                project.productToken = target.token;
                return obj("message", "Project assigned successfully to the new product");
            }
            case "getProjectInventory": {
                Project project = project(str(b, "projectToken"));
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
                Project project = project(str(b, "projectToken"));
                project.tags.put(str(b, "tagKey"), str(b, "tagValue"));
                return obj("projectTagsInfo", tagsJson(project));
            }
            case "removeProjectTag": {
                Project project = projects.get(str(b, "projectToken"));
                if (project == null || !project.tags.containsKey(str(b, "tagKey"))) {
                    throw new Refusal(2004, "Project tag not found");
                }
                project.tags.remove(str(b, "tagKey"));
                return obj("message", "Successfully removed project tag");
            }
            case "getProjectTags": {
                JsonArray tags = new JsonArray();
                tags.add(tagsJson(project(str(b, "projectToken"))));
                return obj("projectTags", tags);
            }

            // --- entity attributes
            case "addEntityAttribute": {
                String type = str(b, "entityType");
                String token = str(b, "entityToken");
                if (entityJson(type, token) == null) {
                    throw new Refusal(2005, "Entity not found: " + type + " " + token);
                }
                if (str(b, "attributeKey") == null || str(b, "attributeValue") == null) {
                    throw new Refusal(2007, "attributeKey and attributeValue are required");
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
                return withMessage(attributeJson(attribute), "Successfully added entity attribute");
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
                JsonArray result = array(attributes, attribute -> attribute.entityType.equals(str(b, "entityType"))
                        && attribute.entityToken.equals(str(b, "entityToken")), ScanningServiceStandIn::attributeJson);
                return obj("entitiesAttributes", result, "message", result.size() + " attributes");
            }

            // --- SCA results
            case "getProjectAlertsByType":
            case "getProjectIgnoredAlerts": {
                boolean ignored = requestType.equals("getProjectIgnoredAlerts");
                String type = ignored ? null : str(b, "alertType");
                return obj("alerts", array(project(str(b, "projectToken")).alerts, alert -> isActive(alert) != ignored
                        && (type == null || type.equals(str(alert, "type"))), JsonObject::deepCopy));
            }
            case "fetchProjectPolicyIssues":
                // the stand-in holds no policy issues
                project(str(b, "projectToken"));
                return obj("policyIssues", new JsonArray());
            case "getLibrarySourceFiles": {
                JsonArray files = new JsonArray();
                for (JsonObject library : projectLibraries(project(str(b, "projectToken")))) {
                    if (nvl(str(b, "keyUuid")).equals(str(library, "keyUuid")) && library.has("sourceFiles")) {
                        files.addAll(library.getAsJsonArray("sourceFiles").deepCopy());
                    }
                }
                return obj("sourceFiles", files);
            }
            case "getProjectHierarchy":
                return obj("libraries", GSON.toJsonTree(projectLibraries(project(str(b, "projectToken")))));
            case "getProjectLibraryLocations":
                return obj("libraryLocations", array(projectLibraries(project(str(b, "projectToken"))),
                        library -> library.has("locations"), JsonObject::deepCopy));
            case "getProjectLibrariesInfo": {
                Project project = project(str(b, "projectToken"));
                Set<String> wanted = new LinkedHashSet<>();
                if (b.has("keyUuids") && b.get("keyUuids").isJsonArray()) {
                    b.getAsJsonArray("keyUuids").forEach(e -> wanted.add(e.getAsString()));
                }
                return obj("libraries", array(projectLibraries(project), library -> wanted.contains(str(library, "keyUuid")),
                        JsonObject::deepCopy));
            }
            case "getDirectDependencyVersion":
                // the stand-in knows no versions of any package
                return obj("libraries", new JsonArray());
            case "getProjectPolicies":
                // organisations and products hold no policies here, so aggregatePolicies adds none
                return obj("policies", GSON.toJsonTree(project(str(b, "projectToken")).policies));
            case "getProductPolicies":
                product(str(b, "productToken"));
                return obj("policies", new JsonArray());
            case "getOrganizationPolicies":
                org(str(b, "orgToken"));
                return obj("policies", new JsonArray());
            case "addProjectPolicy": {
                Project project = project(str(b, "projectToken"));
                JsonObject policy = b.getAsJsonObject("policy").deepCopy();
                if (str(policy, "id") == null) {
                    policy.addProperty("id", ids.incrementAndGet());
                }
                project.policies.add(policy);
                return obj("addedPolicy", policy);
            }
            case "getIntegrationWorkflowRules":
                // the stand-in holds no workflow rules
                org(str(b, "orgToken"));
                return obj("rules", new JsonArray());
            case "isSuggestedFixReady":
                return obj("suggestedFixReady", project(str(b, "projectToken")).suggestedFixReady);
            case "getSuggestedFixes":
                return obj("suggestedFixes", GSON.toJsonTree(project(str(b, "projectToken")).suggestedFixes));

            // --- scanning
            case "sourceControlScanRequest": {
                org(str(b, "orgToken"));
                Project project = projects.get(str(b, "projectToken"));
                ScanRequest request = new ScanRequest(newToken(), b.deepCopy(), "PENDING");
                scanRequests.add(request);
                if (project != null) {
                    project.requestToken = request.requestToken;
                }
                return obj("message", "Source control scan request received", "requestToken", request.requestToken);
            }
            case "getRequestState": {
                ScanRequest request = scanRequest(b);
                return request == null ? obj("requestState", "UNKNOWN", "timestamp", now())
                        : obj("requestState", request.state, "timestamp", request.timestamp);
            }
            case "rerunPluginAudit": {
                ScanRequest request = scanRequest(b);
                if (request == null) {
                    throw new Refusal(2006, "Request not found");
                }
                request.state = "IN_PROGRESS";
                request.timestamp = now();
                return obj("message", "Request was sent for rerun", "requestToken", request.requestToken);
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
                // the stand-in holds no routing rules
                return obj("rules", new JsonArray());
            case "updatePullRequestKpi":
                return obj("message", "Pull request KPI updated", "requestToken", newToken());
            case "getSupportedFileExtensions":
                // the stand-in holds no list of extensions (the program then reads its own file)
                return obj("sourceFileExtensions", new JsonArray(), "packageExtensions", new JsonArray());
            case "getAgentConfiguration":
                // the stand-in holds no agent configuration
                throw new Refusal(6001, "No configuration for agent " + str(b, "agentType"));

            // --- queues
            case "addQueueMessage":
                return recordJson(addRecord(str(b, "environmentIdentifier"), str(b, "queueName"), str(b, "message"),
                        str(b, "routingKey"), integer(b, "sleepDelay")));
            case "getNextQueueMessage":
                return nextMessage(b);
            case "updateQueueMessage": {
                QueueRecord record = record(str(b, "queueName"), str(b, "messageId"));
                long now = System.currentTimeMillis();
                record.nextPullTime = now + 1000L * integer(b, "nextUpdateDelay");
                record.lastUpdateDate = now;
                if (str(b, "status") != null) {
                    record.status = str(b, "status");
                }
                return recordJson(record);
            }
            case "deleteQueueMessage":
                queue.remove(record(str(b, "queueName"), str(b, "messageId")));
                return new JsonObject();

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
                CacheEntry entry = cache.get(str(b, "orgToken") + "|" + str(b, "cacheKey"));
                return obj("cacheValid", true, "cacheValue",
                        entry == null || entry.expiresAt < System.currentTimeMillis() ? null : entry.value);
            }
            case "deleteCacheObject":
                cache.remove(str(b, "orgToken") + "|" + str(b, "cacheKey"));
                return obj("cacheValid", true);
            default:
                throw new Refusal(5000, "Unknown requestType " + requestType);
        }
    }

    /** The scan request of the requestToken, sent for the organisation that made it, or null. */
    private ScanRequest scanRequest(JsonObject b) {
        for (ScanRequest request : scanRequests) {
            if (request.requestToken.equals(str(b, "requestToken")) && request.getOrgToken().equals(str(b, "orgToken"))) {
                return request;
            }
        }
        return null;
    }

    /** The JSON of the items that pass the filter, in order. */
    private static <T> JsonArray array(Collection<T> items, Predicate<T> keep, Function<T, JsonElement> json) {
        JsonArray result = new JsonArray();
        items.stream().filter(keep).forEach(item -> result.add(json.apply(item)));
        return result;
    }

    private static JsonObject withMessage(JsonObject json, String message) {
        json.addProperty("message", message);
        return json;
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
        throw new Refusal(7001, "Queue message not found");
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
                return failure(401, "Invalid credentials");
            }
            Org org = orgs.get(str(body, "orgToken"));
            if (org == null || !user.orgTokens.contains(org.token)) {
                org = user.orgTokens.isEmpty() ? null : orgs.get(user.orgTokens.iterator().next());
            }
            return success(sessionJson(newSession(user, org)));
        }
        if ("POST".equals(method) && "/login/accessToken".equals(path)) {
            String refreshToken = ex.getRequestHeaders().getFirst("wss-refresh-token");
            for (Session session : new ArrayList<>(sessions.values())) {
                if (session.refreshToken.equals(refreshToken)) {
                    sessions.remove(session.jwt);
                    return success(sessionJson(newSession(session.user, session.org)));
                }
            }
            return failure(401, "Invalid refresh token");
        }
        Session session = session(ex);
        if (session == null) {
            return failure(401, "Unauthorized");
        }
        String[] p = path.substring(1).split("/");
        if ("PUT".equals(method) && p.length == 2 && "projects".equals(p[0])) {
            Project project = projects.get(p[1]);
            if (project == null) {
                return failure(404, "Project not found");
            }
            project.name = str(body, "name");
            return success(obj("uuid", project.uuid, "name", project.name));
        }
        if ("PUT".equals(method) && p.length == 2 && "products".equals(p[0])) {
            Product product = products.get(p[1]);
            if (product == null) {
                return failure(404, "Product not found");
            }
            product.name = str(body, "name");
            return success(obj("uuid", product.uuid, "name", product.name));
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
        boolean self = p.length == 4 && "users".equals(p[2]) && "self".equals(p[3]);
        if ("GET".equals(method) && "orgs".equals(p[0]) && (self || p.length == 3 && "permissions".equals(p[2]))) {
            if (!session.user.orgTokens.contains(p[1])) {
                return failure(403, "User is not a member of the organization");
            }
            // the stand-in holds no roles or permissions of users
            return success(self ? obj("uuid", userUuid(session.user), "name", session.user.name, "email", session.user.email,
                    "roles", new JsonArray()) : obj("permissions", new JsonArray()));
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
            return success(answer);
        }
        if ("GET".equals(method) && p.length >= 4 && "orgs".equals(p[0]) && "reports".equals(p[2])) {
            boolean downloadUrl = p.length == 5 && "download-url".equals(p[3]);
            JsonObject report = reports.get(downloadUrl ? p[4] : p[3]);
            if (report == null || !p[1].equals(str(report, "orgUuid")) || (!downloadUrl && p.length != 4)) {
                return failure(404, "Report not found");
            }
            if (downloadUrl) {
                String host = ex.getRequestHeaders().getFirst("Host");
                return success(obj("downloadUrl", "http://" + host + "/downloads/reports/" + str(report, "uuid")));
            }
            JsonObject answer = report.deepCopy();
            answer.remove("content");
            answer.remove("orgUuid");
            return success(answer);
        }
        return failure(404, "Not found: " + method + " /api/v2.0" + path);
    }

    private Session newSession(User user, Org org) {
        Session session = new Session();
        long now = System.currentTimeMillis();
        session.user = user;
        session.org = org;
        session.expiresAt = now + JWT_TTL_MILLIS;
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // The third segment is random bytes rather than an HS256 signature over the first two, so
        // only a client that decodes the token without verifying its signature can accept it,
        // unlike a JWT signed as its header states.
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

    private static Reply success(JsonElement retVal) {
        return envelope(200, retVal, null, null);
    }

    private static Reply failure(int code, String error) {
        return envelope(code, null, null, error);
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
    // SAST REST (face D): /api/v2.0/sast/api with an API 2.0 session. /sast/api with a SAST token in X-Auth-Token
    // answers 401: that token comes from the agent configuration, and the stand-in holds none. Remediations are those
    // the tests seed (addSastRemediation); it holds no Code Warrior resources (those routes answer 404 as unknown paths do).
    // ------------------------------------------------------------------------------------------------------------

    private Reply sast(HttpExchange ex, String route, String text) {
        if (session(ex) == null) {
            return message(401, "Unauthorized");
        }
        String method = ex.getRequestMethod();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        JsonElement body = text.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(text);
        String[] p = route.substring(1).split("/");
        if (p.length >= 3 && "v2".equals(p[0]) && "scans".equals(p[1])) {
            JsonObject scan = sastScans.get(p[2]);
            if (scan == null) {
                return message(404, "Scan not found");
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
                    return message(404, "Scan not found");
                }
                return new Reply(200, obj("newFindings", GSON.toJsonTree(minus(findings, other)),
                        "resolvedFindings", GSON.toJsonTree(minus(other, findings))).toString());
            }
            if ("POST".equals(method) && p.length >= 6 && "findings".equals(p[3])) {
                JsonObject remediation = finding(p[2], p[4]) == null ? null : sastRemediations.get(p[4]);
                if (remediation == null) {
                    return message(404, "Remediation not found");
                }
                if (p.length == 6 && "remediation".equals(p[5])) {
                    // the remediated files among those sent (path, base64url content): the original is the content sent
                    JsonArray files = new JsonArray();
                    JsonObject remediated = remediation.getAsJsonObject("files");
                    for (JsonElement file : body.getAsJsonObject().getAsJsonArray("files")) {
                        String path = str(file.getAsJsonObject(), "path");
                        if (remediated.has(path)) {
                            String original = new String(Base64.getUrlDecoder().decode(str(file.getAsJsonObject(), "content")), StandardCharsets.UTF_8);
                            files.add(obj("path", path, "originalContent", original, "remediatedContent", str(remediated, path)));
                        }
                    }
                    return new Reply(200, obj("id", str(remediation, "id"), "message", str(remediation, "message"),
                            "remediatedFiles", files).toString());
                }
                if (p.length == 8 && "remediations".equals(p[5]) && p[6].equals(str(remediation, "id")) && "feedback".equals(p[7])) {
                    remediation.add("feedback", body);
                    return message(201, "Feedback saved");
                }
            }
        } else if (p.length >= 3 && "v4".equals(p[0]) && "findings".equals(p[1])) {
            JsonObject finding = finding(query.get("scanId"), p[2]);
            if (finding == null) {
                return message(404, "Finding not found");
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
                return message(201, "Comment added");
            }
            if ("PUT".equals(method) && p.length == 4 && "repometadata".equals(p[3])) {
                finding.add("repoMetadata", body);
                return new Reply(200, body.toString());
            }
        } else if ("GET".equals(method) && p.length == 4 && "v3".equals(p[0]) && "findings".equals(p[1]) && "latest".equals(p[3])) {
            JsonObject latest = null;
            for (List<JsonObject> findings : sastFindings.values()) {
                for (JsonObject finding : findings) {
                    if (p[2].equals(str(finding, "snapshotId"))) {
                        latest = finding;
                    }
                }
            }
            return latest == null ? message(404, "Finding not found") : new Reply(200, latest.toString());
        } else if ("POST".equals(method) && "/v3/internal/findings".equals(route)) {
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
        } else if ("GET".equals(method) && p.length == 3 && "applications".equals(p[0]) && "scans".equals(p[2])) {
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
        } else if ("GET".equals(method) && "/v1/agents/features".equals(route)) {
            // the stand-in holds no agent features
            return new Reply(200, new JsonArray().toString());
        }
        return message(404, "Not found: " + method + " " + route);
    }

    private static Reply message(int code, String message) {
        return new Reply(code, obj("message", message).toString());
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

    private <T extends Entity> T register(T entity, String name, Map<String, T> into) {
        entity.id = ids.incrementAndGet();
        entity.token = newToken();
        entity.uuid = UUID.randomUUID().toString();
        entity.name = name;
        into.put(entity.token, entity);
        return entity;
    }

    private Org newOrg(String name) {
        Org org = register(new Org(), name, orgs);
        org.creationTime = now();
        org.groups.put("admins", new LinkedHashSet<>());
        return org;
    }

    private Product newProduct(Org org, String name) {
        Product product = register(new Product(), name, products);
        product.orgToken = org.token;
        return product;
    }

    private Project newProject(Product product, String name) {
        Project project = register(new Project(), name, projects);
        project.productToken = product.token;
        project.creationDate = now();
        project.lastUpdatedDate = project.creationDate;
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
                Org org = byTokenOrId(orgs, token);
                return org != null ? orgJson(org) : null;
            case "product":
                Product product = byTokenOrId(products, token);
                return product != null ? productJson(product) : null;
            case "project":
                Project project = byTokenOrId(projects, token);
                return project != null ? projectJson(project) : null;
            case "user":
                User user = userById(token);
                return user == null ? null : userJson(user, null);
            default:
                return null;
        }
    }

    private static <T extends Entity> T byTokenOrId(Map<String, T> entities, String token) {
        return entities.containsKey(token) ? entities.get(token)
                : entities.values().stream().filter(e -> String.valueOf(e.id).equals(token)).findFirst().orElse(null);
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
                "creationTime", org.creationTime, "globalOrgToken", org.globalOrgToken);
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
