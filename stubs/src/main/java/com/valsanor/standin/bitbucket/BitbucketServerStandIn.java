// Stand-in for Bitbucket Server (replaces the Bitbucket Server REST API, the scanning-service plugin's servlets and git
// smart HTTP that the program calls): a Jetty server with in-memory state, serving only the calls the program makes.
package com.valsanor.standin.bitbucket;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
        server = new Server();
        HttpConfiguration http = new HttpConfiguration();
        // branch names with slashes arrive unencoded in queries and paths
        http.setUriCompliance(UriCompliance.LEGACY);
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(http));
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.getServletHandler().setDecodeAmbiguousURIs(true);
        context.addServlet(new ServletHolder(gitServlet()), "/scm/*");
        context.addFilter(new FilterHolder((Filter) (req, res, chain) -> {
            if (!gitCredentialsValid((HttpServletRequest) req)) {
                HttpServletResponse response = (HttpServletResponse) res;
                response.setHeader("WWW-Authenticate", "Basic realm=\"Bitbucket stand-in\"");
                response.sendError(401);
                return;
            }
            chain.doFilter(req, res);
        }), "/scm/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new BitbucketServerApi(this)), "/*");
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
        repo.git = new InMemoryRepository(new DfsRepositoryDescription(p.key + "/" + slug));
        try {
            repo.git.updateRef(Constants.HEAD).link(Constants.R_HEADS + defaultBranch);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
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
        Repo r = repo(projectKey, slug);
        ObjectId id = r.git.resolve(fromRef);
        if (id == null || !setRef(r, Constants.R_HEADS + branch, id)) {
            throw new IllegalArgumentException("cannot create " + branch + " from " + fromRef);
        }
        return id.name();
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
        List<String> messages = new ArrayList<>();
        Ref ref = r.git.exactRef(Constants.R_HEADS + branch);
        if (ref != null) {
            try (RevWalk rw = new RevWalk(r.git)) {
                rw.markStart(rw.parseCommit(ref.getObjectId()));
                rw.forEach(c -> messages.add(0, c.getFullMessage()));
            }
        }
        return messages;
    }

    public synchronized String branchSha(String projectKey, String slug, String branch) throws IOException {
        Ref ref = repo(projectKey, slug).git.exactRef(Constants.R_HEADS + branch);
        return ref == null ? null : ref.getObjectId().name();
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
        if (commit == null) {
            return null;
        }
        try (RevWalk rw = new RevWalk(repo.git); TreeWalk tw = TreeWalk.forPath(repo.git, path, rw.parseCommit(commit).getTree())) {
            return tw == null ? null : repo.git.open(tw.getObjectId(0)).getBytes();
        }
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
        try (ObjectInserter ins = repo.git.newObjectInserter(); ObjectReader reader = repo.git.newObjectReader();
             RevWalk rw = new RevWalk(reader)) {
            Ref ref = repo.git.exactRef(Constants.R_HEADS + branch);
            if (ref == null && !repo.git.getRefDatabase().getRefsByPrefix(Constants.R_HEADS).isEmpty()) {
                throw new IllegalArgumentException("Branch " + branch + " does not exist.");
            }
            RevCommit parent = ref == null ? null : rw.parseCommit(ref.getObjectId());
            DirCache index = DirCache.newInCore();
            DirCacheBuilder builder = index.builder();
            if (parent != null) {
                builder.addTree(new byte[0], DirCacheEntry.STAGE_0, reader, parent.getTree());
            }
            builder.finish();
            DirCacheEditor editor = index.editor();
            ObjectId blob = ins.insert(Constants.OBJ_BLOB, content);
            editor.add(new DirCacheEditor.PathEdit(path) {
                @Override
                public void apply(DirCacheEntry entry) {
                    entry.setFileMode(FileMode.REGULAR_FILE);
                    entry.setObjectId(blob);
                }
            });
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
                repo.defaultBranch = branch;
                repo.git.updateRef(Constants.HEAD).link(Constants.R_HEADS + branch);
            }
            return id;
        }
    }

    /** Creates a ref that must not exist (id non-null) or deletes one (id null). */
    boolean setRef(Repo repo, String ref, ObjectId id) throws IOException {
        RefUpdate update = repo.git.updateRef(ref);
        if (id == null) {
            update.setForceUpdate(true);
            RefUpdate.Result r = update.delete();
            return r == RefUpdate.Result.FORCED || r == RefUpdate.Result.FAST_FORWARD;
        }
        update.setExpectedOldObjectId(ObjectId.zeroId());
        update.setNewObjectId(id);
        return update.update() == RefUpdate.Result.NEW;
    }

    private static List<JsonObject> copies(Collection<JsonObject> items) {
        List<JsonObject> out = new ArrayList<>();
        items.forEach(i -> out.add(i.deepCopy()));
        return out;
    }

    // ---------------------------------------------------------------- git smart HTTP

    private synchronized boolean gitCredentialsValid(HttpServletRequest req) {
        String auth = req.getHeader("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6) || token == null) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon >= 0 && token.equals(pair.substring(colon + 1));
    }

    private GitServlet gitServlet() {
        GitServlet servlet = new GitServlet();
        servlet.setRepositoryResolver((HttpServletRequest req, String name) -> {
            synchronized (this) {
                String path = name.endsWith(".git") ? name.substring(0, name.length() - 4) : name;
                int slash = path.indexOf('/');
                Repo repo = slash < 0 ? null : repos.get(key(path.substring(0, slash), path.substring(slash + 1)));
                if (repo == null) {
                    throw new RepositoryNotFoundException(name);
                }
                repo.git.incrementOpen(); // GitServlet closes the repository after each request
                return repo.git;
            }
        });
        servlet.setUploadPackFactory((HttpServletRequest req, org.eclipse.jgit.lib.Repository db) -> new UploadPack(db));
        servlet.setReceivePackFactory((HttpServletRequest req, org.eclipse.jgit.lib.Repository db) -> {
            if (!gitCredentialsValid(req)) {
                throw new ServiceNotAuthorizedException();
            }
            ReceivePack receive = new ReceivePack(db);
            receive.setPostReceiveHook((rp, commands) -> pushed(db, commands));
            return receive;
        });
        return servlet;
    }

    /** The first branch pushed to an empty repository becomes its default branch. */
    private synchronized void pushed(org.eclipse.jgit.lib.Repository db, Collection<ReceiveCommand> commands) {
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
