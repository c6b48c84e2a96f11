// Stand-in for Bitbucket Server (replaces the Bitbucket Server REST API, the scanning-service plugin's servlets and git
// smart HTTP that the program calls): a Jetty server with in-memory state, serving only the calls the program makes.
package com.valsanor.standin.bitbucket;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.valsanor.standin.ApiSupport;
import com.valsanor.standin.git.InMemoryGit;

/**
 * Stand-in for Bitbucket Server (Data Center) with the scanning-service plugin: the REST API that BbConnector calls at
 * scm.server.url (/rest/api/1.0, build status, Code Insights, default reviewers, branch utilities), the plugin's
 * servlets under /plugins/servlet/lorlerix/ (build status summaries, the repository's issues, the integrated
 * projects and repositories), and git smart HTTP (JGit's GitServlet) for the clone and push of
 * ScmService.initializeEmptyRepo.
 * <p>
 * One Jetty server with in-memory state: projects and their repositories. Each repository is a JGit in-memory git
 * repository (files, commits and branches live in it), plus the pull requests, build statuses, summaries, Code
 * Insights reports and annotations, and plugin issues sent to it. The REST and servlet routes are in
 * {@link BitbucketServerApi}; the clone URL of a repository is {@code <base>/scm/<project key lower-cased>/<slug>.git}.
 * <p>
 * Auth: every call but GET /rest/api/1.0/application-properties must carry the access token set with
 * {@link #setCredentials}: as "Bearer token", or, when the version the server reports starts with 9, as Basic
 * user:token. Git HTTP takes Basic auth whose password is the token.
 * <p>
 * Tests seed state with setCredentials, setVersion, addProject, addRepository, putFile, createBranch, setIntegrated
 * and addDefaultReviewer, and read what was received with buildStatuses, summary, reports, annotations, issues,
 * pullRequests, readFile, commitMessages, branchSha and requests.
 */
public class BitbucketServerStandIn {

    static final class Project {
        int id;
        String key;
        String name;
    }

    static final class Repo {
        int id;
        String slug;
        String name;
        Project project;
        InMemoryRepository git;
        String defaultBranch;
        boolean integrated;
        int nextPullRequestId = 1;
        int nextIssueId = 1;
        final Map<Integer, JsonObject> pullRequests = new LinkedHashMap<>();
        final Map<String, JsonObject> summaries = new LinkedHashMap<>(); // "commit" or "commit/type" -> status sent
        final Map<String, JsonObject> reports = new LinkedHashMap<>(); // "commit/key" -> report
        final Map<String, List<JsonObject>> annotations = new LinkedHashMap<>(); // "commit/key" -> annotations
        final Map<Integer, JsonObject> issues = new LinkedHashMap<>();
        final List<JsonObject> defaultReviewers = new ArrayList<>();

        String fullName() {
            return project.key + "/" + slug;
        }
    }

    int nextId = 100;
    String user = "admin";
    String token;
    String version = "8.19.1";
    final Map<String, Project> projects = new LinkedHashMap<>(); // key: upper-case project key
    final Map<String, Repo> repos = new LinkedHashMap<>(); // key: upper-case project key / lower-case slug
    final Map<String, Map<String, JsonObject>> buildStatuses = new LinkedHashMap<>(); // commit -> key -> status
    final List<String> requests = new ArrayList<>();

    private Server server;
    private int port;

    // ---------------------------------------------------------------- lifecycle

    public synchronized void start(int port) throws Exception {
        // branch names with slashes arrive unencoded in queries and paths
        server = ApiSupport.startServer(port, new HttpConfiguration(), context -> {
            InMemoryGit.serve(context, "/scm/*", "Bitbucket stand-in", this::gitCredentialsValid, this::gitRepository,
                    (req, db) -> gitCredentialsValid(req), this::pushed);
            context.addServlet(new ServletHolder(new BitbucketServerApi(this)), "/*");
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

    String cloneUrl(Repo repo) {
        return baseUrl() + "/scm/" + repo.project.key.toLowerCase() + "/" + repo.slug + ".git";
    }

    // ---------------------------------------------------------------- seeding

    /** The user and access token every call must carry (scm.user.name, scm.access.token). */
    public synchronized void setCredentials(String user, String token) {
        this.user = user;
        this.token = token;
    }

    /** The version GET /rest/api/1.0/application-properties reports; one starting with 9 takes Basic auth. */
    public synchronized void setVersion(String version) {
        this.version = version;
    }

    public synchronized void addProject(String key, String name) {
        Project p = new Project();
        p.id = nextId++;
        p.key = key;
        p.name = name;
        projects.put(key.toUpperCase(), p);
    }

    /** An empty repository of a project (added first); its default branch is born by the first commit or push. */
    public synchronized void addRepository(String projectKey, String slug, String defaultBranch) {
        Project p = projects.get(projectKey.toUpperCase());
        if (p == null) {
            throw new IllegalArgumentException("no project " + projectKey);
        }
        Repo repo = new Repo();
        repo.id = nextId++;
        repo.slug = slug;
        repo.name = slug;
        repo.project = p;
        repo.defaultBranch = defaultBranch;
        repo.git = InMemoryGit.create(p.key + "/" + slug, defaultBranch);
        repos.put(key(p.key, slug), repo);
    }

    /** Marks a repository as one the plugin integrates (listed by the plugin's repositories servlet). */
    public synchronized void setIntegrated(String projectKey, String slug, boolean integrated) {
        repo(projectKey, slug).integrated = integrated;
    }

    /** A default reviewer of the repository's pull requests. */
    public synchronized void addDefaultReviewer(String projectKey, String slug, String name, String email) {
        JsonObject reviewer = new JsonObject();
        reviewer.addProperty("name", name);
        reviewer.addProperty("id", nextId++);
        reviewer.addProperty("emailAddress", email);
        repo(projectKey, slug).defaultReviewers.add(reviewer);
    }

    /** Commits one file on a branch (created from nothing when the repository is empty); returns the commit id. */
    public synchronized String putFile(String projectKey, String slug, String branch, String path, String content) throws IOException {
        PersonIdent seed = new PersonIdent("seed", "seed@localhost");
        return commitFile(repo(projectKey, slug), branch, path, content.getBytes(StandardCharsets.UTF_8), "Add " + path, seed).name();
    }

    /** Creates a branch at the commit a ref (branch or commit id) names; returns the commit id. */
    public synchronized String createBranch(String projectKey, String slug, String branch, String fromRef) throws IOException {
        return InMemoryGit.createBranch(repo(projectKey, slug).git, branch, fromRef);
    }

    // ---------------------------------------------------------------- reading what was received

    /** The build statuses of a commit (POST /rest/build-status/1.0/commits/{id}), one per key, as last sent. */
    public synchronized List<JsonObject> buildStatuses(String commitId) {
        return copies(buildStatuses.getOrDefault(commitId, Map.of()).values());
    }

    /** The status the plugin's commit servlet holds for a commit ("id" or "id/type"), or null. */
    public synchronized JsonObject summary(String projectKey, String slug, String commitAndType) {
        JsonObject s = repo(projectKey, slug).summaries.get(commitAndType);
        return s == null ? null : s.deepCopy();
    }

    /** The Code Insights reports of a commit, each with its "key". */
    public synchronized List<JsonObject> reports(String projectKey, String slug, String commitId) {
        List<JsonObject> out = new ArrayList<>();
        repo(projectKey, slug).reports.forEach((k, v) -> {
            if (k.startsWith(commitId + "/")) {
                out.add(v.deepCopy());
            }
        });
        return out;
    }

    /** The annotations of a Code Insights report of a commit. */
    public synchronized List<JsonObject> annotations(String projectKey, String slug, String commitId, String reportKey) {
        return copies(repo(projectKey, slug).annotations.getOrDefault(commitId + "/" + reportKey, List.of()));
    }

    /** The issues the plugin holds for the repository (created and not deleted). */
    public synchronized List<JsonObject> issues(String projectKey, String slug) {
        return copies(repo(projectKey, slug).issues.values());
    }

    /** Pull requests (open and deleted ones are not kept: DELETE removes them). */
    public synchronized List<JsonObject> pullRequests(String projectKey, String slug) {
        return copies(repo(projectKey, slug).pullRequests.values());
    }

    /** A file's text at a ref (branch or commit id), or null. */
    public synchronized String readFile(String projectKey, String slug, String ref, String path) throws IOException {
        byte[] bytes = fileAt(repo(projectKey, slug), ref, path);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** The messages of a branch's commits, oldest first. */
    public synchronized List<String> commitMessages(String projectKey, String slug, String branch) throws IOException {
        Repo r = repo(projectKey, slug);
        Ref ref = r.git.exactRef(Constants.R_HEADS + branch);
        List<String> messages = ref == null ? new ArrayList<>() : InMemoryGit.log(r.git, ref.getObjectId());
        Collections.reverse(messages);
        return messages;
    }

    public synchronized String branchSha(String projectKey, String slug, String branch) throws IOException {
        return InMemoryGit.branchSha(repo(projectKey, slug).git, branch);
    }

    public synchronized String defaultBranch(String projectKey, String slug) {
        return repo(projectKey, slug).defaultBranch;
    }

    /** Every REST and servlet request received, as "METHOD /path?query [scheme]" (scheme: Bearer, Basic or none). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---------------------------------------------------------------- shared helpers

    static String key(String projectKey, String slug) {
        return projectKey.toUpperCase() + "/" + slug.toLowerCase();
    }

    Repo repo(String projectKey, String slug) {
        Repo r = repos.get(key(projectKey, slug));
        if (r == null) {
            throw new IllegalArgumentException("Repository " + projectKey + "/" + slug + " does not exist.");
        }
        return r;
    }

    /** Whether an Authorization header carries the access token in the form this server's version takes. */
    boolean credentialsValid(String authorization) {
        if (authorization == null || token == null) {
            return false;
        }
        // Only one header form passes per version here: a version starting with 9 accepts only
        // Basic user:token and any other version only Bearer token. Bitbucket Data Center takes an
        // HTTP access token on every version, either as a Bearer token or as the password of Basic
        // auth.
        if (version.startsWith("9")) {
            return authorization.equals("Basic " + basic(user, token));
        }
        return authorization.equals("Bearer " + token);
    }

    static String basic(String user, String password) {
        return Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    byte[] fileAt(Repo repo, String ref, String path) throws IOException {
        ObjectId commit = resolve(repo, ref);
        return commit == null ? null : InMemoryGit.fileAt(repo.git, commit, path);
    }

    /** A branch name, refs/heads/ name or commit id; null when it names nothing. */
    ObjectId resolve(Repo repo, String ref) throws IOException {
        if (ref == null || ref.isEmpty()) {
            ref = Constants.R_HEADS + repo.defaultBranch;
        }
        Ref branch = repo.git.exactRef(ref.startsWith(Constants.R_HEADS) ? ref : Constants.R_HEADS + ref);
        if (branch != null) {
            return branch.getObjectId();
        }
        if (ObjectId.isId(ref)) {
            ObjectId id = ObjectId.fromString(ref);
            return repo.git.getObjectDatabase().has(id) ? id : null;
        }
        return null;
    }

    /**
     * Writes one file on a branch in a new commit and moves the branch. A missing branch is created only when the
     * repository has no commits yet.
     */
    ObjectId commitFile(Repo repo, String branch, String path, byte[] content, String message, PersonIdent who) throws IOException {
        ObjectId id = InMemoryGit.commitFile(repo.git, branch, null, path, content, message, who, "Branch " + branch + " does not exist.");
        repo.defaultBranch = repo.git.getBranch();
        return id;
    }

    private static List<JsonObject> copies(Collection<JsonObject> items) {
        List<JsonObject> out = new ArrayList<>();
        items.forEach(i -> out.add(i.deepCopy()));
        return out;
    }

    // ---------------------------------------------------------------- git smart HTTP

    private synchronized boolean gitCredentialsValid(HttpServletRequest req) {
        String[] credentials = InMemoryGit.basicAuth(req);
        // Only the password is compared with the token, so any user name in the Basic header
        // passes git HTTP auth here. Bitbucket Server authenticates the named user together with
        // the password.
        return credentials != null && token != null && token.equals(credentials[1]);
    }

    /** The repository of a path {project key}/{slug}, or null. */
    private synchronized Repository gitRepository(HttpServletRequest req, String path) {
        int slash = path.indexOf('/');
        Repo repo = slash < 0 ? null : repos.get(key(path.substring(0, slash), path.substring(slash + 1)));
        return repo == null ? null : repo.git;
    }

    /** After a push: the default branch HEAD names (a first branch pushed to an empty repository). */
    private synchronized void pushed(Repository db, String defaultBranch) {
        repos.values().stream().filter(r -> r.git == db).forEach(r -> r.defaultBranch = defaultBranch);
    }
}
