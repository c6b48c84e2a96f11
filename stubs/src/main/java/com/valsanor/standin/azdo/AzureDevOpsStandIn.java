// Stand-in for Azure DevOps (replaces the Azure DevOps REST APIs, the Entra sign-in and git smart HTTP that the program
// calls): a Jetty server with in-memory state, serving only the calls the program makes.
package com.valsanor.standin.azdo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.valsanor.standin.ApiSupport;
import com.valsanor.standin.git.InMemoryGit;

/**
 * Stand-in for Azure DevOps: the REST APIs that AzdoConnectorImpl calls on its base URLs (organisation host
 * azdo.api.url, profile and accounts host visualstudio.api.url, identity host vssps.api.url, extension management
 * extmgmt.api.url, all served by this one server), the Entra sign-in of the OAuth integrations
 * ({@code /entra/oauth2/v2.0/authorize} and {@code /entra/oauth2/v2.0/token}, authority {@code <base>/entra}), and git
 * smart HTTP (JGit's GitServlet) for the clone and push of ScmService.initializeEmptyRepo.
 * <p>
 * In-memory state: users and their personal access tokens, organisations (collections) with their members, projects
 * (each on one of the organisation's processes), git repositories (JGit in-memory repositories: files, commits,
 * branches), commit statuses, pull requests and their statuses, commit discussion threads, work items and their
 * comments, service hook subscriptions, project settings entries, installed extensions; the Entra client, the
 * authorization codes, refresh tokens and JWT-shaped access tokens it issued. The REST routes are in
 * {@link AzureDevOpsApi}; the clone URL of a repository is {@code <base>/git/<org>/<project>/_git/<repo>}.
 * <p>
 * Auth: every REST call must carry {@code Basic base64(":" + PAT)} or {@code Bearer <access token>} of a known user;
 * calls on an organisation need a member of it. Git HTTP takes basic auth whose password is such a PAT or token.
 * <p>
 * Tests seed state with addUser, addPat, addOrganization, addProject, addRepository, putFile, createBranch,
 * addPullRequest, installExtension, setEntraClient, signIn, issueAccessToken and issueRefreshToken, and read what was
 * received with subscriptions, commitStatuses, pullRequestStatuses, threads, workItems, readFile, settingsEntries,
 * tokenRequests and requests.
 */
public class AzureDevOpsStandIn {

    static final String ZERO_GUID = "00000000-0000-0000-0000-000000000000";
    static final String ZERO_SHA = ObjectId.zeroId().name();

    static final class User {
        String id;
        String displayName;
        String email;
    }

    static final class Pat {
        String token;
        String userId;
        String authorizationId = UUID.randomUUID().toString();
        String displayName;
        Set<String> orgIds = new LinkedHashSet<>();
        Instant validFrom = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        Instant validTo;
    }

    static final class AccessToken {
        String userId;
        Instant expiresAt;
    }

    static final class Process {
        String typeId = UUID.randomUUID().toString();
        String name;
        /** work item type name -> its states as {name, category} */
        Map<String, List<String[]>> types = new LinkedHashMap<>();
    }

    static final class Org {
        String id;
        String name;
        Set<String> members = new LinkedHashSet<>();
        Map<String, Process> processes = new LinkedHashMap<>(); // key: process name
        Map<String, Project> projects = new LinkedHashMap<>(); // key: lower-case name
        Map<String, JsonObject> subscriptions = new LinkedHashMap<>();
        Map<String, JsonObject> threads = new LinkedHashMap<>();
        Set<String> extensions = new LinkedHashSet<>(); // "publisher.extension"
    }

    static final class Project {
        String id;
        String name;
        Org org;
        Process process;
        Map<String, Repo> repos = new LinkedHashMap<>(); // key: lower-case name
        JsonObject settings = new JsonObject();
    }

    static final class Repo {
        String id;
        String name;
        Project project;
        InMemoryRepository git;
        String defaultBranch;
        Map<String, List<JsonObject>> statuses = new LinkedHashMap<>(); // key: commit sha
        Map<Integer, PullRequest> pulls = new LinkedHashMap<>();
    }

    static final class PullRequest {
        int id;
        String title;
        String description;
        String sourceRefName;
        String targetRefName;
        String status = "active";
        String createdBy;
        List<String> iterations = new ArrayList<>(); // source commit of each iteration
        List<JsonObject> statuses = new ArrayList<>();
    }

    static final class WorkItem {
        int id;
        int rev = 1;
        Project project;
        JsonObject fields = new JsonObject();
        List<JsonObject> comments = new ArrayList<>();
    }

    static final class AuthCode {
        String userId;
        String redirectUri;
        String codeChallenge;
        String scope;
    }

    final AtomicInteger numbers = new AtomicInteger(1);
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Pat> pats = new LinkedHashMap<>();
    final Map<String, AccessToken> accessTokens = new LinkedHashMap<>();
    final Map<String, Org> orgs = new LinkedHashMap<>(); // key: lower-case name
    final Map<Integer, WorkItem> workItems = new LinkedHashMap<>();
    final Map<String, AuthCode> authCodes = new LinkedHashMap<>();
    final Map<String, String> refreshTokens = new LinkedHashMap<>(); // refresh token -> user id
    final List<JsonObject> tokenRequests = new ArrayList<>();
    final List<String> requests = new ArrayList<>();
    String entraClientId;
    String entraClientSecret;
    String signedInUserId;

    private Server server;
    private int port;

    // ---------------------------------------------------------------- lifecycle

    public synchronized void start(int port) throws Exception {
        // artifact URIs arrive double-encoded, and work item type segments start with '$'
        server = ApiSupport.startServer(port, new HttpConfiguration(), context -> {
            InMemoryGit.serve(context, "/git/*", "Azure DevOps stand-in", req -> gitUser(req) != null, this::gitRepository,
                    (req, db) -> gitUser(req) != null, this::pushed);
            context.addServlet(new ServletHolder(new AzureDevOpsApi(this)), "/*");
        });
        this.port = ApiSupport.localPort(server);
    }

    public synchronized void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public String baseUrl() {
        return "http://localhost:" + port;
    }

    /**
     * A manual run: starts the stand-in and seeds one organisation (a user with a PAT, project "shop" with repository
     * "api", default branch main) and the Entra client, and prints the PAT; put it into the Key Vault under the hex
     * SHA-1 of the scanning-service organisation token before registering that organisation.
     * <p>
     * Usage: AzureDevOpsStandIn [port [organisation [entraClientId entraClientSecret]]] (defaults 9214, local-org and
     * the client of config/azure-devops).
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9214;
        String org = args.length > 1 ? args[1] : "local-org";
        AzureDevOpsStandIn az = new AzureDevOpsStandIn();
        az.setEntraClient(args.length > 3 ? args[2] : "security-local-azdo", args.length > 3 ? args[3] : "local-entra-client-secret");
        String userId = az.addUser("Local Admin", "admin@" + org + ".example");
        az.addOrganization(org, userId);
        az.addProject(org, "shop");
        az.addRepository(org, "shop", "api", "main");
        az.signIn(userId);
        String pat = az.addPat(userId);
        az.start(port);
        System.out.println("Azure DevOps stand-in on " + az.baseUrl() + ": organisation " + org + ", user " + userId
                + ", PAT " + pat);
    }

    // ---------------------------------------------------------------- seeding

    /** A user (identity); returns its id. */
    public synchronized String addUser(String displayName, String email) {
        User u = new User();
        u.id = UUID.randomUUID().toString();
        u.displayName = displayName;
        u.email = email;
        users.put(u.id, u);
        return u.id;
    }

    /** A personal access token of the user, valid for the given organisations (all of his when none named). */
    public synchronized String addPat(String userId, String... orgNames) {
        Pat p = new Pat();
        p.token = "pat" + UUID.randomUUID().toString().replace("-", "");
        p.userId = user(userId).id;
        p.displayName = "token " + pats.size();
        p.validTo = p.validFrom.plus(90, ChronoUnit.DAYS);
        for (String name : orgNames) {
            p.orgIds.add(org(name).id);
        }
        pats.put(p.token, p);
        return p.token;
    }

    /** An organisation (collection) with its members and the four system processes; returns its id. */
    public synchronized String addOrganization(String name, String... memberIds) {
        Org o = new Org();
        o.id = UUID.randomUUID().toString();
        o.name = name;
        for (String member : memberIds) {
            o.members.add(user(member).id);
        }
        o.processes.put("Agile", process("Agile", "Issue", new String[][] {{"Active", "InProgress"}, {"Closed", "Completed"}}));
        o.processes.put("Scrum", process("Scrum", "Impediment", new String[][] {{"Open", "InProgress"}, {"Closed", "Completed"}}));
        o.processes.put("Basic", process("Basic", "Issue", new String[][] {{"To Do", "Proposed"}, {"Doing", "InProgress"}, {"Done", "Completed"}}));
        o.processes.put("CMMI", process("CMMI", "Issue", new String[][] {{"Active", "InProgress"}, {"Resolved", "Resolved"}, {"Closed", "Completed"}}));
        orgs.put(name.toLowerCase(), o);
        return o.id;
    }

    /** A project on the Agile process; returns its id. */
    public synchronized String addProject(String orgName, String name) {
        return addProject(orgName, name, "Agile");
    }

    /** A project on one of the organisation's processes (Agile, Scrum, Basic, CMMI); returns its id. */
    public synchronized String addProject(String orgName, String name, String processName) {
        Org o = org(orgName);
        Project p = new Project();
        p.id = UUID.randomUUID().toString();
        p.name = name;
        p.org = o;
        p.process = o.processes.get(processName);
        if (p.process == null) {
            throw new IllegalArgumentException("no process " + processName);
        }
        o.projects.put(name.toLowerCase(), p);
        return p.id;
    }

    /** An empty git repository; its default branch is born by the first putFile or push to it. Returns its id. */
    public synchronized String addRepository(String orgName, String projectName, String name, String defaultBranch) {
        Project p = project(orgName, projectName);
        Repo r = new Repo();
        r.id = UUID.randomUUID().toString();
        r.name = name;
        r.project = p;
        r.defaultBranch = defaultBranch;
        r.git = InMemoryGit.create(orgName + "/" + projectName + "/" + name, defaultBranch);
        p.repos.put(name.toLowerCase(), r);
        return r.id;
    }

    /** Commits one file on a branch (created from nothing when the repository is empty); returns the commit sha. */
    public synchronized String putFile(String orgName, String projectName, String repoName, String branch, String path,
                                       String content) throws IOException {
        PersonIdent seed = new PersonIdent("seed", "seed@mail.example");
        return commitFile(repo(orgName, projectName, repoName), branch, null, path,
                content.getBytes(StandardCharsets.UTF_8), "Add " + path, seed).name();
    }

    /** Creates a branch at the commit a ref (branch or sha) names; returns the sha. */
    public synchronized String createBranch(String orgName, String projectName, String repoName, String branch, String fromRef)
            throws IOException {
        return InMemoryGit.createBranch(repo(orgName, projectName, repoName).git, branch, fromRef);
    }

    /** An active pull request from one branch into another, its first iteration at the source's head; returns its id. */
    public synchronized int addPullRequest(String orgName, String projectName, String repoName, String sourceBranch,
                                           String targetBranch, String title, String createdByUserId) throws IOException {
        Repo r = repo(orgName, projectName, repoName);
        PullRequest pr = new PullRequest();
        pr.id = numbers.getAndIncrement();
        pr.title = title;
        pr.description = "";
        pr.sourceRefName = Constants.R_HEADS + sourceBranch;
        pr.targetRefName = Constants.R_HEADS + targetBranch;
        pr.createdBy = createdByUserId;
        r.pulls.put(pr.id, pr);
        iterations(r, pr);
        return pr.id;
    }

    /** Installs an extension (publisher and extension id) in the organisation. */
    public synchronized void installExtension(String orgName, String publisherId, String extensionId) {
        org(orgName).extensions.add(publisherId + "." + extensionId);
    }

    /** The Entra application (client id and secret) whose token requests the sign-in accepts. */
    public synchronized void setEntraClient(String clientId, String clientSecret) {
        this.entraClientId = clientId;
        this.entraClientSecret = clientSecret;
    }

    /** The user signed in at the Entra authorize page (who consents when the program sends a browser there). */
    public synchronized void signIn(String userId) {
        this.signedInUserId = user(userId).id;
    }

    /** A JWT-shaped access token of the user, as Entra issues them (e.g. the one the extension sends). */
    public synchronized String issueAccessToken(String userId) {
        return newAccessToken(user(userId).id, 3600);
    }

    /** A refresh token of the user, as the Entra sign-in issued it at an earlier consent. */
    public synchronized String issueRefreshToken(String userId) {
        String refresh = "rt" + UUID.randomUUID().toString().replace("-", "");
        refreshTokens.put(refresh, user(userId).id);
        return refresh;
    }

    // ---------------------------------------------------------------- reading what was received

    /** The service hook subscriptions of the organisation, as GET /_apis/hooks/subscriptions shows them. */
    public synchronized List<JsonObject> subscriptions(String orgName) {
        return copies(org(orgName).subscriptions.values());
    }

    /** The statuses posted on a commit, oldest first. */
    public synchronized List<JsonObject> commitStatuses(String orgName, String projectName, String repoName, String sha) {
        return copies(repo(orgName, projectName, repoName).statuses.getOrDefault(sha, List.of()));
    }

    /** The statuses of a pull request, oldest first. */
    public synchronized List<JsonObject> pullRequestStatuses(String orgName, String projectName, String repoName, int prId) {
        return copies(pull(repo(orgName, projectName, repoName), prId).statuses);
    }

    /** The discussion threads on a commit (each with its comments). */
    public synchronized List<JsonObject> threads(String orgName, String projectName, String repoName, String sha) {
        Repo r = repo(orgName, projectName, repoName);
        String artifact = artifactUri(r, sha);
        return copies(r.project.org.threads.values().stream().filter(t -> artifact.equals(t.get("artifactUri").getAsString())).toList());
    }

    /** The work items of a project as the work items batch shows them (fields by reference name). */
    public synchronized List<JsonObject> workItems(String orgName, String projectName) {
        Project p = project(orgName, projectName);
        List<JsonObject> out = new ArrayList<>();
        workItems.values().stream().filter(w -> w.project == p).forEach(w -> out.add(AzureDevOpsApi.workItemJson(this, w)));
        return out;
    }

    /** The project settings entries written (e.g. the default repository of the project overview). */
    public synchronized JsonObject settingsEntries(String orgName, String projectName) {
        return project(orgName, projectName).settings.deepCopy();
    }

    /** A file's text at a ref (branch or sha), or null. */
    public synchronized String readFile(String orgName, String projectName, String repoName, String ref, String path) throws IOException {
        return InMemoryGit.readFile(repo(orgName, projectName, repoName).git, ref, path.replaceFirst("^/+", ""));
    }

    /** The requests to the Entra token endpoint (grant_type, client_id, scope...; secrets, codes and tokens left out). */
    public synchronized List<JsonObject> tokenRequests() {
        return copies(tokenRequests);
    }

    /** Every REST request received, as "METHOD /path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---------------------------------------------------------------- shared helpers

    private static Process process(String name, String issueType, String[][] issueStates) {
        Process p = new Process();
        p.name = name;
        p.types.put(issueType, List.of(issueStates));
        p.types.put("Bug", List.of(new String[] {"New", "Proposed"}, new String[] {"Active", "InProgress"},
                new String[] {"Closed", "Completed"}));
        p.types.put("Task", List.of(new String[] {"New", "Proposed"}, new String[] {"Active", "InProgress"},
                new String[] {"Closed", "Completed"}));
        return p;
    }

    User user(String id) {
        User u = users.get(id);
        if (u == null) {
            throw new IllegalArgumentException("no user " + id);
        }
        return u;
    }

    Org org(String name) {
        Org o = orgs.get(name.toLowerCase());
        if (o == null) {
            throw new IllegalArgumentException("no organization " + name);
        }
        return o;
    }

    Project project(String orgName, String projectName) {
        Project p = org(orgName).projects.get(projectName.toLowerCase());
        if (p == null) {
            throw new IllegalArgumentException("no project " + projectName);
        }
        return p;
    }

    Repo repo(String orgName, String projectName, String repoName) {
        Repo r = project(orgName, projectName).repos.get(repoName.toLowerCase());
        if (r == null) {
            throw new IllegalArgumentException("no repository " + repoName);
        }
        return r;
    }

    static PullRequest pull(Repo repo, int id) {
        PullRequest pr = repo.pulls.get(id);
        if (pr == null) {
            throw new IllegalArgumentException("TF401180: The requested pull request was not found.");
        }
        return pr;
    }

    String cloneUrl(Repo r) {
        return baseUrl() + "/git/" + r.project.org.name + "/" + r.project.name + "/_git/" + r.name;
    }

    static String artifactUri(Repo r, String sha) {
        return "vstfs:///Git/Commit/" + r.project.id + "%2F" + r.id + "%2F" + sha;
    }

    /** The iterations of a pull request: a new one each time its source branch has moved since the last. */
    static List<String> iterations(Repo r, PullRequest pr) throws IOException {
        // Iterations are recorded only when this method runs, by comparing the source head with
        // the last recorded sha. Several pushes between two calls therefore yield a single
        // iteration. Azure DevOps adds one iteration for each push that updates the source branch.
        // A force-push back to an earlier sha also adds nothing here while it is still the last
        // entry.
        Ref source = r.git.exactRef(pr.sourceRefName);
        if (source != null && (pr.iterations.isEmpty()
                || !pr.iterations.get(pr.iterations.size() - 1).equals(source.getObjectId().name()))) {
            pr.iterations.add(source.getObjectId().name());
        }
        return pr.iterations;
    }

    /** The user a credential (PAT or issued access token) belongs to, or null. */
    synchronized User userOf(String pat, String accessToken) {
        if (pat != null) {
            Pat p = pats.get(pat);
            if (p != null && p.validTo.isAfter(Instant.now())) {
                return users.get(p.userId);
            }
        }
        if (accessToken != null) {
            AccessToken t = accessTokens.get(accessToken);
            if (t != null && t.expiresAt.isAfter(Instant.now())) {
                return users.get(t.userId);
            }
        }
        return null;
    }

    /** A new JWT-shaped access token (header.claims.signature, with sub, exp and the scopes) of the user. */
    String newAccessToken(String userId, int lifetimeSeconds) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        Instant exp = Instant.now().plusSeconds(lifetimeSeconds).truncatedTo(ChronoUnit.SECONDS);
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", userId);
        claims.addProperty("jti", UUID.randomUUID().toString());
        claims.addProperty("exp", exp.getEpochSecond());
        // The third segment is the bytes of a random UUID, not an RS256 signature as Entra signs
        // its access tokens. The claims carry only sub, jti and exp, with no aud, iss or scp. A
        // client that verifies the signature, or reads audience, issuer or scopes from the token,
        // will not find them here. The token is accepted only by looking it up in accessTokens.
        String token = b64.encodeToString("{\"typ\":\"JWT\",\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        AccessToken t = new AccessToken();
        t.userId = userId;
        t.expiresAt = exp;
        accessTokens.put(token, t);
        return token;
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /**
     * Writes (content non-null) or deletes (content null) one file on a branch in a new commit and moves the branch.
     * A missing branch starts from {@code base} (a commit) when given, else it is created only in an empty repository.
     */
    ObjectId commitFile(Repo repo, String branch, ObjectId base, String path, byte[] content, String message,
                        PersonIdent who) throws IOException {
        ObjectId id = InMemoryGit.commitFile(repo.git, branch, base, path.replaceFirst("^/+", ""), content, message, who,
                "TF401175: The version descriptor <Branch: " + branch + "> could not be resolved");
        repo.defaultBranch = repo.git.getBranch();
        return id;
    }

    private static List<JsonObject> copies(Iterable<JsonObject> items) {
        List<JsonObject> out = new ArrayList<>();
        items.forEach(i -> out.add(i.deepCopy()));
        return out;
    }

    static JsonArray array(Iterable<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    // ---------------------------------------------------------------- git smart HTTP

    /** The user whose PAT or access token is the password (or the user name) of a basic-auth header, or null. */
    private User gitUser(HttpServletRequest req) {
        String[] credentials = InMemoryGit.basicAuth(req);
        if (credentials == null) {
            return null;
        }
        User u = userOf(credentials[1], credentials[1]);
        return u != null ? u : userOf(credentials[0], credentials[0]);
    }

    /** The repository of a path {org}/{project}/_git/{repo}, when the request's user is a member of the organisation. */
    private synchronized Repository gitRepository(HttpServletRequest req, String name) {
        String[] parts = name.split("/");
        User u = gitUser(req);
        Org o = parts.length == 4 && "_git".equals(parts[2]) ? orgs.get(parts[0].toLowerCase()) : null;
        Project p = o == null ? null : o.projects.get(parts[1].toLowerCase());
        Repo r = p == null ? null : p.repos.get(parts[3].toLowerCase());
        return r == null || u == null || !o.members.contains(u.id) ? null : r.git;
    }

    /** After a push: the default branch HEAD names (as on the host, a first branch pushed to an empty repository). */
    private synchronized void pushed(Repository db, String defaultBranch) {
        for (Org o : orgs.values()) {
            for (Project p : o.projects.values()) {
                p.repos.values().stream().filter(r -> r.git == db).forEach(r -> r.defaultBranch = defaultBranch);
            }
        }
    }
}
