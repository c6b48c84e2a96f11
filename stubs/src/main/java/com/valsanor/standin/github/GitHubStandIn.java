// Stand-in for GitHub (replaces the GitHub REST API and git smart HTTP that the program calls): a Jetty server with
// in-memory state, serving only the calls the program makes.
package com.valsanor.standin.github;

import com.google.gson.JsonObject;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.internal.storage.dfs.DfsRepositoryDescription;
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.ReceivePack;
import org.eclipse.jgit.transport.UploadPack;
import org.eclipse.jgit.transport.resolver.ServiceNotAuthorizedException;
import org.eclipse.jgit.treewalk.TreeWalk;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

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
        server = new Server();
        HttpConfiguration http = new HttpConfiguration();
        // label names and paths arrive percent-encoded in single segments, and search queries carry quotes
        http.setUriCompliance(UriCompliance.LEGACY);
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(http));
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.getServletHandler().setDecodeAmbiguousURIs(true);
        context.addServlet(new ServletHolder(gitServlet()), "/git/*");
        context.addFilter(new FilterHolder((Filter) (req, res, chain) -> {
            if (gitUserToken((HttpServletRequest) req) == null) {
                HttpServletResponse response = (HttpServletResponse) res;
                response.setHeader("WWW-Authenticate", "Basic realm=\"GitHub stand-in\"");
                response.sendError(401);
                return;
            }
            chain.doFilter(req, res);
        }), "/git/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new GitHubApi(this)), "/*");
        server.setHandler(context);
        server.start();
        this.port = connector.getLocalPort();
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
        repo.git = new InMemoryRepository(new DfsRepositoryDescription(owner + "/" + name));
        RefUpdate head = repo.git.updateRef(Constants.HEAD);
        head.link(Constants.R_HEADS + defaultBranch);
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
        Repo r = repo(owner, repo);
        ObjectId id = r.git.resolve(fromRef);
        if (id == null || !setRef(r, Constants.R_HEADS + branch, id, true)) {
            throw new IllegalArgumentException("cannot create " + branch + " from " + fromRef);
        }
        return id.name();
    }

    public synchronized void setCustomProperty(String owner, String repo, String name, String value) {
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
        Repo r = repo(owner, repo);
        ObjectId commit = r.git.resolve(ref);
        if (commit == null) {
            return null;
        }
        try (RevWalk rw = new RevWalk(r.git); TreeWalk tw = TreeWalk.forPath(r.git, path, rw.parseCommit(commit).getTree())) {
            return tw == null ? null : new String(r.git.open(tw.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
        }
    }

    public synchronized String branchSha(String owner, String repo, String branch) throws IOException {
        Ref ref = repo(owner, repo).git.exactRef(Constants.R_HEADS + branch);
        return ref == null ? null : ref.getObjectId().name();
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
        if (t == null || t.expiresAt.isBefore(Instant.now())) {
            return null;
        }
        return installations.get(t.installationId);
    }

    static boolean covers(Installation inst, Repo repo) {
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
        try (ObjectInserter ins = repo.git.newObjectInserter(); ObjectReader reader = repo.git.newObjectReader();
             RevWalk rw = new RevWalk(reader)) {
            Ref ref = repo.git.exactRef(Constants.R_HEADS + branch);
            if (ref == null && !repo.git.getRefDatabase().getRefsByPrefix(Constants.R_HEADS).isEmpty()) {
                throw new IllegalArgumentException("Branch " + branch + " not found");
            }
            RevCommit parent = ref == null ? null : rw.parseCommit(ref.getObjectId());
            DirCache index = DirCache.newInCore();
            DirCacheBuilder builder = index.builder();
            if (parent != null) {
                builder.addTree(new byte[0], DirCacheEntry.STAGE_0, reader, parent.getTree());
            }
            builder.finish();
            DirCacheEditor editor = index.editor();
            if (content == null) {
                editor.add(new DirCacheEditor.DeletePath(path));
            } else {
                ObjectId blob = ins.insert(Constants.OBJ_BLOB, content);
                editor.add(new DirCacheEditor.PathEdit(path) {
                    @Override
                    public void apply(DirCacheEntry entry) {
                        entry.setFileMode(FileMode.REGULAR_FILE);
                        entry.setObjectId(blob);
                    }
                });
            }
            editor.finish();
            CommitBuilder commit = new CommitBuilder();
            commit.setTreeId(index.writeTree(ins));
            if (parent != null) {
                commit.setParentId(parent);
            }
            commit.setAuthor(who);
            commit.setCommitter(who);
            commit.setMessage(message);
            ObjectId id = ins.insert(commit);
            ins.flush();
            RefUpdate update = repo.git.updateRef(Constants.R_HEADS + branch);
            update.setExpectedOldObjectId(parent == null ? ObjectId.zeroId() : parent);
            update.setNewObjectId(id);
            RefUpdate.Result result = update.update(rw);
            if (result != RefUpdate.Result.NEW && result != RefUpdate.Result.FAST_FORWARD) {
                throw new IOException("branch " + branch + " not moved: " + result);
            }
            if (parent == null && !branch.equals(repo.defaultBranch)) {
                // as on the host: the first branch of an empty repository becomes its default branch
                repo.defaultBranch = branch;
                repo.git.updateRef(Constants.HEAD).link(Constants.R_HEADS + branch);
            }
            return id;
        }
    }

    /** Creates (create=true, must not exist) or deletes (id null) a ref. */
    boolean setRef(Repo repo, String ref, ObjectId id, boolean create) throws IOException {
        RefUpdate update = repo.git.updateRef(ref);
        if (id == null) {
            update.setForceUpdate(true);
            RefUpdate.Result r = update.delete();
            return r == RefUpdate.Result.FORCED || r == RefUpdate.Result.FAST_FORWARD || r == RefUpdate.Result.NO_CHANGE;
        }
        if (create) {
            update.setExpectedOldObjectId(ObjectId.zeroId());
        }
        update.setNewObjectId(id);
        return update.update() == RefUpdate.Result.NEW;
    }

    private static List<JsonObject> copies(Iterable<JsonObject> items) {
        List<JsonObject> out = new ArrayList<>();
        items.forEach(i -> out.add(i.deepCopy()));
        return out;
    }

    // ---------------------------------------------------------------- git smart HTTP

    /** The issued token in a basic-auth header (as password, or as user name), or null. */
    private String gitUserToken(HttpServletRequest req) {
        String auth = req.getHeader("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        String user = colon < 0 ? pair : pair.substring(0, colon);
        String password = colon < 0 ? "" : pair.substring(colon + 1);
        if (installationOfToken(password) != null) {
            return password;
        }
        return installationOfToken(user) != null ? user : null;
    }

    private GitServlet gitServlet() {
        GitServlet servlet = new GitServlet();
        servlet.setRepositoryResolver((HttpServletRequest req, String name) -> {
            synchronized (this) {
                String key = name.endsWith(".git") ? name.substring(0, name.length() - 4) : name;
                Repo repo = repos.get(key.toLowerCase());
                Installation inst = installationOfToken(gitUserToken(req));
                if (repo == null || inst == null || !covers(inst, repo)) {
                    throw new RepositoryNotFoundException(name);
                }
                repo.git.incrementOpen(); // GitServlet closes the repository after each request
                return repo.git;
            }
        });
        servlet.setUploadPackFactory((HttpServletRequest req, org.eclipse.jgit.lib.Repository db) -> new UploadPack(db));
        servlet.setReceivePackFactory((HttpServletRequest req, org.eclipse.jgit.lib.Repository db) -> {
            if (gitUserToken(req) == null) {
                throw new ServiceNotAuthorizedException();
            }
            ReceivePack receive = new ReceivePack(db);
            receive.setPostReceiveHook((rp, commands) -> pushed(db, commands));
            return receive;
        });
        return servlet;
    }

    /** As on the host: the first branch pushed to an empty repository becomes its default branch. */
    private synchronized void pushed(org.eclipse.jgit.lib.Repository db, java.util.Collection<ReceiveCommand> commands) {
        Repo repo = repos.values().stream().filter(r -> r.git == db).findFirst().orElse(null);
        try {
            for (ReceiveCommand c : commands) {
                if (repo != null && c.getResult() == ReceiveCommand.Result.OK && c.getRefName().startsWith(Constants.R_HEADS)
                        && repo.git.exactRef(Constants.R_HEADS + repo.defaultBranch) == null) {
                    repo.defaultBranch = c.getRefName().substring(Constants.R_HEADS.length());
                    repo.git.updateRef(Constants.HEAD).link(c.getRefName());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
