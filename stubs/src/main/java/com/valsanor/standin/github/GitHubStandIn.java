// Stand-in for GitHub (replaces the GitHub REST API and git smart HTTP that the program calls): a Jetty server with
// in-memory state, serving only the calls the program makes.
package com.valsanor.standin.github;

import com.google.gson.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import com.valsanor.standin.ApiSupport;
import com.valsanor.standin.git.InMemoryGit;

/**
 * Stand-in for GitHub (GitHub.com or a GitHub Enterprise host): the REST API that GhConnectorImpl calls at
 * github.api.url, and git smart HTTP (JGit's GitServlet) for the clone and push of ScmService.initializeEmptyRepo.
 * <p>
 * One Jetty server with in-memory state: the app, installations and their tokens, users, and repositories. Each
 * repository is a JGit in-memory git repository (files, commits, branches and refs all live in it), plus the issues,
 * pull requests, labels, comments, check runs and branch protections sent to it (SARIF uploads are checked and
 * acknowledged, not kept). The REST routes are in {@link GitHubApi}; the clone URL of a repository is
 * {@code <base>/git/<owner>/<repo>.git}.
 * <p>
 * Auth: POST /app/installations/{id}/access_tokens (app JWT as Bearer) issues an installation token; every other call
 * must carry a token it issued ("token t" or "Bearer t"), except the app-level ones (JWT) and GET /users/{u}. The JWT
 * check is only that it is a JWT whose iss is the app id and whose exp has not passed (no signature check). Git HTTP
 * takes basic auth whose password is an issued token.
 * <p>
 * Tests seed state with setApp, addInstallation, addUser, addRepository, putFile, createBranch, setCustomProperty and
 * authorizeOAuth (a user's code for the App's OAuth web flow),
 * and read what was received with checkRuns, issues, issueComments, reviewComments, readFile, branchSha and requests.
 */
public class GitHubStandIn {

    static final class Installation {
        long id;
        String account;
        String accountType;
        long accountId;
        Set<String> repos; // null: all repositories of the account
        String createdAt;
        String suspendedAt; // null: not suspended
    }

    static final class Token {
        String value;
        long installationId;
        Instant expiresAt;
    }

    static final class Repo {
        long id;
        String owner;
        String name;
        InMemoryRepository git;
        String defaultBranch;
        JsonObject customProperties = new JsonObject();
        int nextNumber = 1;
        final Map<Integer, JsonObject> issues = new LinkedHashMap<>();
        final Map<Integer, JsonObject> pulls = new LinkedHashMap<>();
        final Map<String, JsonObject> labels = new LinkedHashMap<>(); // key: lower-case name
        final Map<Long, JsonObject> issueComments = new LinkedHashMap<>();
        final Map<Long, JsonObject> reviewComments = new LinkedHashMap<>();
        final Map<Long, JsonObject> checkRuns = new LinkedHashMap<>();
        final Map<String, JsonObject> protections = new LinkedHashMap<>();

        String fullName() {
            return owner + "/" + name;
        }
    }

    final AtomicLong ids = new AtomicLong(1000);
    long appId = 1;
    String appSlug = "standin-app";
    final Map<Long, Installation> installations = new LinkedHashMap<>();
    final Map<String, Token> tokens = new LinkedHashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>(); // key: lower-case login
    final Map<String, Repo> repos = new LinkedHashMap<>(); // key: lower-case owner/name
    final List<String> requests = new ArrayList<>();
    final Map<String, List<Instant>> tokenUse = new LinkedHashMap<>();
    final Map<String, String> oauthClients = new LinkedHashMap<>(); // client id -> client secret
    final Map<String, String[]> oauthCodes = new LinkedHashMap<>(); // code -> {client id, login}
    final Map<String, String> oauthTokens = new LinkedHashMap<>(); // user access token -> login

    private Server server;
    private int port;

    // ---------------------------------------------------------------- lifecycle

    public synchronized void start(int port) throws Exception {
        // label names and paths arrive percent-encoded in single segments, and search queries carry quotes
        server = ApiSupport.startServer(port, new HttpConfiguration(), context -> {
            InMemoryGit.serve(context, "/git/*", "GitHub stand-in", req -> gitUserToken(req) != null, this::gitRepository,
                    (req, db) -> gitUserToken(req) != null, this::pushed);
            context.addServlet(new ServletHolder(new GitHubApi(this)), "/*");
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

    String cloneUrl(String owner, String repo) {
        return baseUrl() + "/git/" + owner + "/" + repo + ".git";
    }

    // ---------------------------------------------------------------- seeding

    /** The app whose JWTs are accepted (iss must equal appId) and what GET /app returns. */
    public synchronized void setApp(long appId, String slug) {
        this.appId = appId;
        this.appSlug = slug;
    }

    /** An installation on an account (accountType "Organization" or "User"); no repo names: all its repositories. */
    public synchronized void addInstallation(long installationId, String account, String accountType, String... repoNames) {
        Installation inst = new Installation();
        inst.id = installationId;
        inst.account = account;
        inst.accountType = accountType;
        inst.accountId = ids.incrementAndGet();
        inst.repos = repoNames.length == 0 ? null : new LinkedHashSet<>(List.of(repoNames));
        inst.createdAt = now();
        installations.put(installationId, inst);
    }

    /** A user known to the host (GET /users/{login}; may be an issue assignee; matched to commits by e-mail). */
    public synchronized void addUser(String login, String name, String email) {
        JsonObject user = new JsonObject();
        user.addProperty("login", login);
        user.addProperty("id", ids.incrementAndGet());
        user.addProperty("type", "User");
        user.addProperty("name", name);
        user.addProperty("email", email);
        users.put(login.toLowerCase(), user);
    }

    /** An empty repository; its default branch is born by the first putFile or push to it. */
    public synchronized void addRepository(String owner, String name, String defaultBranch) throws IOException {
        Repo repo = new Repo();
        repo.id = ids.incrementAndGet();
        repo.owner = owner;
        repo.name = name;
        repo.defaultBranch = defaultBranch;
        repo.git = InMemoryGit.create(owner + "/" + name, defaultBranch);
        repos.put((owner + "/" + name).toLowerCase(), repo);
    }

    /** Commits one file on a branch (created from nothing when the repository is empty); returns the commit sha. */
    public synchronized String putFile(String owner, String repo, String branch, String path, String content) throws IOException {
        PersonIdent seed = new PersonIdent("seed", "seed@localhost");
        return commitFile(repo(owner, repo), branch, path, content.getBytes(StandardCharsets.UTF_8), "Add " + path, seed).name();
    }

    /** Commits one file on a branch as a user added with addUser (author and committer); returns the commit sha. */
    public synchronized String putFile(String owner, String repo, String branch, String path, String content, String authorLogin)
            throws IOException {
        JsonObject user = users.get(authorLogin.toLowerCase());
        if (user == null) {
            throw new IllegalArgumentException("no user " + authorLogin);
        }
        PersonIdent author = new PersonIdent(user.get("name").getAsString(), user.get("email").getAsString());
        return commitFile(repo(owner, repo), branch, path, content.getBytes(StandardCharsets.UTF_8), "Add " + path, author).name();
    }

    /** Creates a branch at the commit a ref (branch or sha) names; returns the sha. */
    public synchronized String createBranch(String owner, String repo, String branch, String fromRef) throws IOException {
        return InMemoryGit.createBranch(repo(owner, repo).git, branch, fromRef);
    }

    public synchronized void setCustomProperty(String owner, String repo, String name, String value) {
        // Every value is stored as a string here, whereas on GitHub a multi-select custom property
        // has an array of strings as its value.
        repo(owner, repo).customProperties.addProperty(name, value);
    }

    /**
     * A user (added with addUser) authorizes the App's OAuth client (client id and secret): returns the code the
     * host redirects with, which POST /login/oauth/access_token exchanges once for a user access token.
     */
    public synchronized String authorizeOAuth(String clientId, String clientSecret, String login) {
        if (!users.containsKey(login.toLowerCase())) {
            throw new IllegalArgumentException("no user " + login);
        }
        oauthClients.put(clientId, clientSecret);
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        oauthCodes.put(code, new String[] {clientId, login});
        return code;
    }

    // ---------------------------------------------------------------- reading what was received

    public synchronized List<JsonObject> checkRuns(String owner, String repo) {
        return copies(repo(owner, repo).checkRuns.values());
    }

    /** Issues as GET /issues/{n} shows them (pull requests excluded). */
    public synchronized List<JsonObject> issues(String owner, String repo) {
        Repo r = repo(owner, repo);
        List<JsonObject> out = new ArrayList<>();
        r.issues.values().forEach(i -> out.add(GitHubApi.issueJson(this, r, i)));
        return out;
    }

    /** Issue and pull request conversation comments; each carries "issue_number". */
    public synchronized List<JsonObject> issueComments(String owner, String repo) {
        return copies(repo(owner, repo).issueComments.values());
    }

    /** Pull request review comments; each carries "pull_number". */
    public synchronized List<JsonObject> reviewComments(String owner, String repo) {
        return copies(repo(owner, repo).reviewComments.values());
    }

    /** A file's text at a ref (branch or sha), or null. */
    public synchronized String readFile(String owner, String repo, String ref, String path) throws IOException {
        return InMemoryGit.readFile(repo(owner, repo).git, ref, path);
    }

    public synchronized String branchSha(String owner, String repo, String branch) throws IOException {
        return InMemoryGit.branchSha(repo(owner, repo).git, branch);
    }

    /** Every REST request received, as "METHOD /path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---------------------------------------------------------------- shared helpers

    Repo repo(String owner, String name) {
        Repo r = repos.get((owner + "/" + name).toLowerCase());
        if (r == null) {
            throw new IllegalArgumentException("no repository " + owner + "/" + name);
        }
        return r;
    }

    synchronized Token issueToken(long installationId) {
        Token t = new Token();
        t.value = "ghs_" + UUID.randomUUID().toString().replace("-", "");
        t.installationId = installationId;
        t.expiresAt = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
        tokens.put(t.value, t);
        return t;
    }

    synchronized Installation installationOfToken(String token) {
        Token t = token == null ? null : tokens.get(token);
        // This method checks only the token's expiry and never looks at the installation's
        // suspendedAt, whereas GitHub rejects calls made with a token of a suspended installation.
        if (t == null || t.expiresAt.isBefore(Instant.now())) {
            return null;
        }
        return installations.get(t.installationId);
    }

    static boolean covers(Installation inst, Repo repo) {
        // The repository-name match against inst.repos is case-sensitive here, unlike GitHub,
        // where repository names are case-insensitive; only the account comparison ignores case.
        return inst.account.equalsIgnoreCase(repo.owner) && (inst.repos == null || inst.repos.contains(repo.name));
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    PersonIdent botIdent() {
        return new PersonIdent(appSlug + "[bot]", appId + "+" + appSlug + "[bot]@users.noreply.localhost");
    }

    /**
     * Writes (content non-null) or deletes (content null) one file on a branch in a new commit and moves the branch.
     * A missing branch is created only when the repository has no commits yet.
     */
    ObjectId commitFile(Repo repo, String branch, String path, byte[] content, String message, PersonIdent who) throws IOException {
        ObjectId id = InMemoryGit.commitFile(repo.git, branch, null, path, content, message, who, "Branch " + branch + " not found");
        repo.defaultBranch = repo.git.getBranch();
        return id;
    }

    private static List<JsonObject> copies(Iterable<JsonObject> items) {
        List<JsonObject> out = new ArrayList<>();
        items.forEach(i -> out.add(i.deepCopy()));
        return out;
    }

    // ---------------------------------------------------------------- git smart HTTP

    /** The issued token in a basic-auth header (as password, or as user name), or null. */
    private String gitUserToken(HttpServletRequest req) {
        String[] credentials = InMemoryGit.basicAuth(req);
        if (credentials == null) {
            return null;
        }
        if (installationOfToken(credentials[1]) != null) {
            return credentials[1];
        }
        return installationOfToken(credentials[0]) != null ? credentials[0] : null;
    }

    private synchronized Repository gitRepository(HttpServletRequest req, String name) {
        Repo repo = repos.get(name.toLowerCase());
        Installation inst = installationOfToken(gitUserToken(req));
        return repo == null || inst == null || !covers(inst, repo) ? null : repo.git;
    }

    /** After a push: the default branch HEAD names (as on the host, a first branch pushed to an empty repository). */
    private synchronized void pushed(Repository db, String defaultBranch) {
        repos.values().stream().filter(r -> r.git == db).forEach(r -> r.defaultBranch = defaultBranch);
    }
}
