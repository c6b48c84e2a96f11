// Stand-in for a GitLab server (replaces the GitLab REST API and git smart HTTP that the program calls): a Jetty server
// with in-memory state, serving only the calls the program makes.
package com.valsanor.standin.gitlab;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import com.valsanor.standin.ApiSupport;
import com.valsanor.standin.git.InMemoryGit;

/**
 * Stand-in for a GitLab server: the REST API (v4 routes at the root of the base URL, as GlsConnector appends
 * /projects..., /groups..., /user to scm.server.url) and git smart HTTP (JGit's GitServlet) for the clone and push of
 * ScmService.initializeEmptyRepo. The clone URL of a project is {@code <base>/git/<namespace>/<path>.git}.
 * <p>
 * One Jetty server with in-memory state: users and their access tokens, groups and projects with their members
 * (access levels), and for each project a JGit in-memory repository (files, commits, branches) plus the commit
 * statuses, commit discussions, merge requests, issues and their notes, labels, project hooks and CI pipelines
 * sent to it or seeded. The REST routes are in {@link GitLabApi}.
 * <p>
 * Auth: every REST call must carry a token of a known user in the PRIVATE-TOKEN header (else 401); a project or
 * group is seen only by its members, directly or through an enclosing group (else 404). Git HTTP takes basic auth
 * whose password is such a token.
 * <p>
 * Tests seed state with addUser, addGroup, addProject, addProjectMember, addGroupMember, putFile, deleteFile,
 * createBranch, addPipeline and setTopics, and read what was received with statuses, notes, issues, issueNotes,
 * mergeRequests, labels, hooks, jobs, readFile, branchSha and requests.
 */
public class GitLabStandIn {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);

    static final class Group {
        long id;
        String fullPath;
        final Map<Long, Integer> members = new LinkedHashMap<>();
    }

    static final class Project {
        long id;
        String namespace;
        String path;
        InMemoryRepository git;
        String defaultBranch;
        final List<String> topics = new ArrayList<>();
        final Map<Long, Integer> members = new LinkedHashMap<>();
        int nextIssueIid = 1;
        int nextMergeRequestIid = 1;
        final Map<Integer, JsonObject> issues = new LinkedHashMap<>();
        final List<JsonObject> issueNotes = new ArrayList<>(); // each carries "issue_iid"
        final Map<Integer, JsonObject> mergeRequests = new LinkedHashMap<>();
        final Map<Long, JsonObject> labels = new LinkedHashMap<>();
        final List<JsonObject> statuses = new ArrayList<>();
        final Map<String, JsonObject> discussions = new LinkedHashMap<>(); // each carries "commit_id"
        final List<JsonObject> hooks = new ArrayList<>();
        final Map<Long, JsonObject> pipelines = new LinkedHashMap<>(); // each carries its "jobs"

        String fullPath() {
            return namespace + "/" + path;
        }
    }

    /**
     * Users, groups, projects, pipelines and jobs all draw their ids from this one counter, so the
     * first id handed out is 1001 and no two of them ever share an id in this stub, unlike GitLab,
     * which numbers each kind separately.
     */
    final AtomicLong ids = new AtomicLong(1000);
    final Map<Long, JsonObject> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>(); // key: lower-case full path
    final Map<Long, Project> projects = new LinkedHashMap<>();
    final List<String> requests = new ArrayList<>();

    private Server server;
    private int port;

    // ---------------------------------------------------------------- lifecycle

    public synchronized void start(int port) throws Exception {
        HttpConfiguration http = new HttpConfiguration();
        // issue notes travel in the query string (POST .../notes?body=...)
        http.setRequestHeaderSize(1 << 20);
        // projects, file paths and branches arrive percent-encoded (%2F) in single path segments
        server = ApiSupport.startServer(port, http, context -> {
            InMemoryGit.serve(context, "/git/*", "GitLab stand-in", req -> gitUser(req) != null, this::gitRepository,
                    this::mayPush, this::pushed);
            context.addServlet(new ServletHolder(new GitLabApi(this)), "/*");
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

    String cloneUrl(Project p) {
        // The /git/ segment before the project path belongs only to this stub's layout; on GitLab
        // the clone URL is the project's web URL followed by .git, with no such segment.
        return baseUrl() + "/git/" + p.fullPath() + ".git";
    }

    String webUrl(Project p) {
        return baseUrl() + "/" + p.fullPath();
    }

    // ---------------------------------------------------------------- seeding

    /** A user; returns its id. */
    public synchronized long addUser(String username, String name, String email) {
        long id = ids.incrementAndGet();
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("username", username);
        user.addProperty("name", name);
        user.addProperty("email", email);
        user.addProperty("state", "active");
        users.put(id, user);
        return id;
    }

    /** A new personal access token of the user. */
    public synchronized String addToken(long userId) {
        return addToken(userId, "glpat-" + UUID.randomUUID().toString().replace("-", "").substring(0, 20));
    }

    /** A given personal access token of the user (a manual run's launcher seeds the one it configures). */
    public synchronized String addToken(long userId, String token) {
        tokens.put(token, userId);
        return token;
    }

    /** A group (full path "a" or "a/b"; enclosing groups are made as needed); returns its id. */
    public synchronized long addGroup(String fullPath) {
        Group g = groups.get(fullPath.toLowerCase());
        if (g == null) {
            if (fullPath.contains("/")) {
                addGroup(fullPath.substring(0, fullPath.lastIndexOf('/')));
            }
            g = new Group();
            g.id = ids.incrementAndGet();
            g.fullPath = fullPath;
            groups.put(fullPath.toLowerCase(), g);
        }
        return g.id;
    }

    /** An empty project in a group (made as needed); its default branch is born by the first putFile or push. */
    public synchronized long addProject(String namespace, String path, String defaultBranch) {
        addGroup(namespace);
        // There is no check that the namespace already holds a project with this path. A second
        // project is added beside the first, and lookups by path find only the earlier one,
        // whereas GitLab refuses a path that is already taken.
        Project p = new Project();
        p.id = ids.incrementAndGet();
        p.namespace = namespace;
        p.path = path;
        p.defaultBranch = defaultBranch;
        p.git = InMemoryGit.create(namespace + "/" + path, defaultBranch);
        projects.put(p.id, p);
        return p.id;
    }

    /** Access levels: 10 guest, 20 reporter, 30 developer, 40 maintainer, 50 owner. */
    public synchronized void addProjectMember(String fullPath, long userId, int accessLevel) {
        project(fullPath).members.put(userId, accessLevel);
    }

    public synchronized void removeProjectMember(String fullPath, long userId) {
        project(fullPath).members.remove(userId);
    }

    public synchronized void addGroupMember(String groupPath, long userId, int accessLevel) {
        group(groupPath).members.put(userId, accessLevel);
    }

    /** Moves a project to another path and/or group (made as needed), as a rename or transfer on the host does. */
    public synchronized void moveProject(String fullPath, String newNamespace, String newPath) {
        // The old path stops resolving at once, for REST and for git, unlike GitLab, which keeps
        // redirecting a renamed or transferred project's old path. There is also no check here
        // that the new path is free, which GitLab does check.
        Project p = project(fullPath);
        addGroup(newNamespace);
        p.namespace = newNamespace;
        p.path = newPath;
    }

    public synchronized void setTopics(String fullPath, String... topics) {
        Project p = project(fullPath);
        p.topics.clear();
        p.topics.addAll(List.of(topics));
    }

    /** Commits one file on a branch (created from nothing when the repository is empty); returns the commit sha. */
    public synchronized String putFile(String fullPath, String branch, String path, String content) throws IOException {
        return commitFile(project(fullPath), branch, path, content.getBytes(StandardCharsets.UTF_8), "Add " + path, seedIdent()).name();
    }

    /** Removes one file from a branch in a new commit; returns the commit sha. */
    public synchronized String deleteFile(String fullPath, String branch, String path) throws IOException {
        return commitFile(project(fullPath), branch, path, null, "Remove " + path, seedIdent()).name();
    }

    /** Creates a branch at the commit a ref (branch or sha) names; returns the sha. */
    public synchronized String createBranch(String fullPath, String branch, String fromRef) throws IOException {
        return InMemoryGit.createBranch(project(fullPath).git, branch, fromRef);
    }

    /** A CI pipeline for a commit on a ref, with manual jobs of the given names; returns the pipeline id. */
    public synchronized long addPipeline(String fullPath, String sha, String ref, String... manualJobs) {
        Project p = project(fullPath);
        long id = ids.incrementAndGet();
        JsonObject pipeline = new JsonObject();
        pipeline.addProperty("id", id);
        pipeline.addProperty("project_id", p.id);
        pipeline.addProperty("sha", sha);
        pipeline.addProperty("ref", ref);
        pipeline.addProperty("status", "manual");
        pipeline.addProperty("web_url", webUrl(p) + "/-/pipelines/" + id);
        JsonArray jobs = new JsonArray();
        for (String name : manualJobs) {
            JsonObject job = new JsonObject();
            job.addProperty("id", ids.incrementAndGet());
            job.addProperty("name", name);
            job.addProperty("stage", "test");
            job.addProperty("status", "manual");
            job.addProperty("ref", ref);
            jobs.add(job);
        }
        pipeline.add("jobs", jobs);
        p.pipelines.put(id, pipeline);
        return id;
    }

    // ---------------------------------------------------------------- reading what was received

    public synchronized long projectId(String fullPath) {
        return project(fullPath).id;
    }

    public synchronized long groupId(String fullPath) {
        return group(fullPath).id;
    }

    /** The project as GET /projects/{id} shows it (for webhook payloads). */
    public synchronized JsonObject projectJson(String fullPath) {
        return GitLabApi.projectJson(this, project(fullPath));
    }

    /** Commit statuses of a commit, oldest first. */
    public synchronized List<JsonObject> statuses(String fullPath, String sha) {
        List<JsonObject> out = new ArrayList<>();
        project(fullPath).statuses.stream().filter(s -> sha.equals(s.get("sha").getAsString())).forEach(s -> out.add(s.deepCopy()));
        return out;
    }

    /** The notes of the commit discussions on a commit, oldest first. */
    public synchronized List<JsonObject> notes(String fullPath, String sha) {
        List<JsonObject> out = new ArrayList<>();
        project(fullPath).discussions.values().stream().filter(d -> sha.equals(d.get("_commit").getAsString()))
                .forEach(d -> d.getAsJsonArray("notes").forEach(n -> out.add(n.getAsJsonObject().deepCopy())));
        return out;
    }

    public synchronized List<JsonObject> issues(String fullPath) {
        return copies(project(fullPath).issues.values());
    }

    /** Notes on issues; each carries "issue_iid". */
    public synchronized List<JsonObject> issueNotes(String fullPath) {
        return copies(project(fullPath).issueNotes);
    }

    public synchronized List<JsonObject> mergeRequests(String fullPath) {
        return copies(project(fullPath).mergeRequests.values());
    }

    public synchronized List<JsonObject> labels(String fullPath) {
        return copies(project(fullPath).labels.values());
    }

    public synchronized List<JsonObject> hooks(String fullPath) {
        return copies(project(fullPath).hooks);
    }

    /** The jobs of a pipeline (status "pending" once played). */
    public synchronized List<JsonObject> jobs(String fullPath, long pipelineId) {
        List<JsonObject> out = new ArrayList<>();
        project(fullPath).pipelines.get(pipelineId).getAsJsonArray("jobs").forEach(j -> out.add(j.getAsJsonObject().deepCopy()));
        return out;
    }

    /** A file's text at a ref (branch or sha), or null. */
    public synchronized String readFile(String fullPath, String ref, String path) throws IOException {
        return InMemoryGit.readFile(project(fullPath).git, ref, path);
    }

    public synchronized String branchSha(String fullPath, String branch) throws IOException {
        return InMemoryGit.branchSha(project(fullPath).git, branch);
    }

    /** The messages of the commits reachable from a ref, newest first. */
    public synchronized List<String> log(String fullPath, String ref) throws IOException {
        Project p = project(fullPath);
        return InMemoryGit.log(p.git, p.git.resolve(ref));
    }

    /** The first parent of a commit, or the zero sha for a first commit. */
    public synchronized String parentSha(String fullPath, String sha) throws IOException {
        Project p = project(fullPath);
        try (RevWalk rw = new RevWalk(p.git)) {
            RevCommit commit = rw.parseCommit(ObjectId.fromString(sha));
            return commit.getParentCount() == 0 ? ObjectId.zeroId().name() : commit.getParent(0).name();
        }
    }

    /** Every REST request received, as "METHOD /path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---------------------------------------------------------------- shared helpers

    Project project(String fullPath) {
        Project p = projectByPath(fullPath);
        if (p == null) {
            throw new IllegalArgumentException("no project " + fullPath);
        }
        return p;
    }

    Project projectByPath(String fullPath) {
        return projects.values().stream().filter(p -> p.fullPath().equalsIgnoreCase(fullPath)).findFirst().orElse(null);
    }

    Group group(String fullPath) {
        Group g = groups.get(fullPath.toLowerCase());
        if (g == null) {
            throw new IllegalArgumentException("no group " + fullPath);
        }
        return g;
    }

    /** The user's access level in a group, directly or (inherited) through the groups enclosing it; 0 for none. */
    int groupAccess(String groupPath, long userId, boolean inherited) {
        int level = 0;
        for (String path = groupPath; path != null; path = inherited && path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : null) {
            Group g = groups.get(path.toLowerCase());
            if (g != null) {
                level = Math.max(level, g.members.getOrDefault(userId, 0));
            }
        }
        return level;
    }

    /** The user's access level in a project: as a member of it or of its groups; 0 for none. */
    int projectAccess(Project p, long userId) {
        return Math.max(p.members.getOrDefault(userId, 0), groupAccess(p.namespace, userId, true));
    }

    static String now() {
        return TIME.format(Instant.now());
    }

    private PersonIdent seedIdent() {
        return new PersonIdent("seed", "seed@localhost");
    }

    PersonIdent ident(long userId) {
        JsonObject user = users.get(userId);
        return new PersonIdent(user.get("name").getAsString(), user.get("email").getAsString());
    }

    /**
     * Writes (content non-null) or deletes (content null) one file on a branch in a new commit and moves the branch.
     * A missing branch is created only when the repository has no commits yet.
     */
    ObjectId commitFile(Project p, String branch, String path, byte[] content, String message, PersonIdent who) throws IOException {
        ObjectId id = InMemoryGit.commitFile(p.git, branch, null, path, content, message, who,
                "You can only create or edit files when you are on a branch");
        p.defaultBranch = p.git.getBranch();
        return id;
    }

    private static List<JsonObject> copies(Iterable<JsonObject> items) {
        List<JsonObject> out = new ArrayList<>();
        items.forEach(i -> out.add(i.deepCopy()));
        return out;
    }

    // ---------------------------------------------------------------- git smart HTTP

    /** The user whose token is the password (or the user name) of a basic-auth header, or null. */
    private synchronized Long gitUser(HttpServletRequest req) {
        String[] credentials = InMemoryGit.basicAuth(req);
        if (credentials == null) {
            return null;
        }
        Long id = tokens.get(credentials[1]);
        return id != null ? id : tokens.get(credentials[0]);
    }

    private synchronized Repository gitRepository(HttpServletRequest req, String name) {
        Project p = projectByPath(name);
        Long user = gitUser(req);
        return p == null || user == null || projectAccess(p, user) == 0 ? null : p.git;
    }

    /** Pushing takes developer access. */
    private synchronized boolean mayPush(HttpServletRequest req, Repository db) {
        Long user = gitUser(req);
        Project p = projectOf(db);
        return user != null && p != null && projectAccess(p, user) >= 30;
    }

    private synchronized Project projectOf(Repository db) {
        return projects.values().stream().filter(p -> p.git == db).findFirst().orElse(null);
    }

    /** After a push: the default branch HEAD names (as on the host, a first branch pushed to an empty repository). */
    private synchronized void pushed(Repository db, String defaultBranch) {
        Project p = projectOf(db);
        if (p != null) {
            p.defaultBranch = defaultBranch;
        }
    }
}
