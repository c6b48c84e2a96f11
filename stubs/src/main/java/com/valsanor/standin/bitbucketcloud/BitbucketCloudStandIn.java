// Stand-in for Bitbucket Cloud (replaces the Bitbucket Cloud REST API and its app token exchange that the program
// calls): a plain HTTP server with in-memory state, serving only the calls the program makes.
package com.valsanor.standin.bitbucketcloud;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for Bitbucket Cloud: the REST API that BbcConnector calls at bb.api.url and the token exchange of app
 * installations (bb.access.token.url, {@code POST /site/oauth2/access_token}). One JDK HTTP server with in-memory
 * state: workspaces, the app's installations on them (client key and shared secret), the access tokens issued, and
 * repositories. A repository holds its commits (each a full snapshot of the files, with its parent), branches, and
 * what was sent to it: issues and their comments, commit comments, build statuses, code insight reports and their
 * annotations, pull requests. The routes are in {@link BitbucketCloudApi}.
 * <p>
 * Auth: the token exchange takes {@code Authorization: JWT <jwt>} with grant_type urn:bitbucket:oauth2:jwt, where the
 * JWT's iss is the app key ({@link #setAppKey}), its sub the client key of an installation, and it is signed (HS256)
 * with that installation's shared secret and not expired; it answers an access token for the installation's
 * workspace. Every other call must carry {@code Bearer <access token>} and may only reach that workspace.
 * <p>
 * Tests seed state with setAppKey, install, addRepository, putFile and deleteFile, and read what was received with
 * buildStatuses, commitComments, issues, report, annotations, pullRequests, branchHash, readFile and
 * requests. {@link #repositoryJson} and {@link #commitJson} give the objects as the API shows them, for webhook
 * payloads.
 */
public class BitbucketCloudStandIn {

    /** An installation of the app on a workspace, as the app's installed lifecycle event carries it. */
    public record Installation(String clientKey, String sharedSecret, String workspaceUuid, String workspaceSlug) {
    }

    static final class Workspace {
        String uuid;
        String slug;
        String name;
        String projectUuid;
    }

    static final class Token {
        String value;
        Installation installation;
        Instant expiresAt;
    }

    static final class Commit {
        String hash;
        Commit parent;
        String date;
        String message;
        Map<String, String> files = new LinkedHashMap<>();
    }

    static final class Repo {
        String uuid;
        Workspace workspace;
        String slug;
        String mainBranch;
        final Map<String, Commit> commits = new LinkedHashMap<>();
        final Map<String, String> branches = new LinkedHashMap<>();
        final Map<Integer, JsonObject> issues = new LinkedHashMap<>();
        final Map<Integer, List<JsonObject>> issueComments = new LinkedHashMap<>();
        final Map<String, List<JsonObject>> commitComments = new LinkedHashMap<>(); // key: commit hash
        final Map<String, Map<String, JsonObject>> statuses = new LinkedHashMap<>(); // hash -> key -> status
        final Map<String, JsonObject> reports = new LinkedHashMap<>(); // hash + "/" + report key
        final Map<String, Map<String, JsonObject>> annotations = new LinkedHashMap<>(); // hash/key -> external id
        final Map<Integer, JsonObject> pullRequests = new LinkedHashMap<>();
        int nextIssue = 1;
        int nextPullRequest = 1;

        String fullName() {
            return workspace.slug + "/" + slug;
        }
    }

    final AtomicLong ids = new AtomicLong(1000);
    String appKey = "standin-app";
    final Map<String, Workspace> workspaces = new LinkedHashMap<>(); // key: uuid
    final Map<String, Installation> installations = new LinkedHashMap<>(); // key: client key
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Repo> repos = new LinkedHashMap<>(); // key: lower-case workspace slug/repo slug
    final List<String> requests = new ArrayList<>();
    private Instant clock = Instant.now().truncatedTo(ChronoUnit.SECONDS);

    private HttpServer server;
    private int port;

    // ---------------------------------------------------------------- lifecycle

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new BitbucketCloudApi(this));
        server.start();
        this.port = server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String baseUrl() {
        return "http://localhost:" + port;
    }

    /**
     * For a manual run: BitbucketCloudStandIn port appKey [workspace | workspace/repository]... (config/bitbucket-cloud:
     * 9213 and bb.app.key) starts the stand-in, installs the app on each workspace named, printing the client key and
     * shared secret that the installed lifecycle call (POST /bb-app/installed) carries, and adds each repository named
     * (empty, main branch main).
     */
    public static void main(String[] args) throws Exception {
        BitbucketCloudStandIn bb = new BitbucketCloudStandIn();
        bb.setAppKey(args[1]);
        bb.start(Integer.parseInt(args[0]));
        System.out.println("Bitbucket Cloud stand-in on " + bb.baseUrl() + " (app " + args[1] + ")");
        for (int i = 2; i < args.length; i++) {
            String[] names = args[i].split("/", 2);
            if (bb.findWorkspace(names[0]) == null) {
                Installation installation = bb.install(names[0]);
                System.out.println("workspace " + installation.workspaceSlug() + " " + installation.workspaceUuid()
                        + ": clientKey " + installation.clientKey() + ", sharedSecret " + installation.sharedSecret());
            }
            if (names.length == 2) {
                bb.addRepository(names[0], names[1], "main");
            }
        }
    }

    // ---------------------------------------------------------------- seeding

    /** The key of the app (bb.app.key) that issues the JWTs the token exchange accepts. */
    public synchronized void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Installs the app on a workspace (made if it is new, with one project): a new client key and shared secret.
     */
    public synchronized Installation install(String workspaceSlug) {
        Workspace ws = workspaces.values().stream().filter(w -> w.slug.equalsIgnoreCase(workspaceSlug)).findFirst()
                .orElse(null);
        if (ws == null) {
            ws = new Workspace();
            ws.uuid = uuid();
            ws.slug = workspaceSlug;
            ws.name = workspaceSlug;
            ws.projectUuid = uuid();
            workspaces.put(ws.uuid, ws);
        }
        Installation installation = new Installation("ari:cloud:bitbucket::app/" + ws.uuid + "/" + appKey,
                UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", ""),
                ws.uuid, ws.slug);
        installations.put(installation.clientKey(), installation);
        return installation;
    }

    /** An empty repository of the workspace; its main branch is born by the first putFile to it. */
    public synchronized void addRepository(String workspaceSlug, String slug, String mainBranch) {
        Workspace ws = workspaces.values().stream().filter(w -> w.slug.equalsIgnoreCase(workspaceSlug)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no workspace " + workspaceSlug));
        Repo repo = new Repo();
        repo.uuid = uuid();
        repo.workspace = ws;
        repo.slug = slug;
        repo.mainBranch = mainBranch;
        repos.put(key(ws.slug, slug), repo);
    }

    /** Commits one file on a branch (made from the main branch's head when new); returns the commit hash. */
    public synchronized String putFile(String workspace, String repo, String branch, String path, String content) {
        return commit(repo(workspace, repo), branch, "Add " + path, Map.of(path, content), List.of()).hash;
    }

    /** Commits the removal of a file from a branch; returns the commit hash. */
    public synchronized String deleteFile(String workspace, String repo, String branch, String path) {
        return commit(repo(workspace, repo), branch, "Remove " + path, Map.of(), List.of(path)).hash;
    }

    // ---------------------------------------------------------------- reading what was received

    /** The build statuses of a commit, by key. */
    public synchronized List<JsonObject> buildStatuses(String workspace, String repo, String hash) {
        return copies(repo(workspace, repo).statuses.getOrDefault(hash, Map.of()).values());
    }

    public synchronized List<JsonObject> commitComments(String workspace, String repo, String hash) {
        return copies(repo(workspace, repo).commitComments.getOrDefault(hash, List.of()));
    }

    public synchronized List<JsonObject> issues(String workspace, String repo) {
        return copies(repo(workspace, repo).issues.values());
    }

    /** The code insight report of a commit under that key, or null. */
    public synchronized JsonObject report(String workspace, String repo, String hash, String reportKey) {
        JsonObject report = repo(workspace, repo).reports.get(hash + "/" + reportKey);
        return report == null ? null : report.deepCopy();
    }

    public synchronized List<JsonObject> annotations(String workspace, String repo, String hash, String reportKey) {
        return copies(repo(workspace, repo).annotations.getOrDefault(hash + "/" + reportKey, Map.of()).values());
    }

    public synchronized List<JsonObject> pullRequests(String workspace, String repo) {
        return copies(repo(workspace, repo).pullRequests.values());
    }

    /** The head commit of a branch, or null. */
    public synchronized String branchHash(String workspace, String repo, String branch) {
        return repo(workspace, repo).branches.get(branch);
    }

    /** A file's text at a ref (branch or commit hash), or null. */
    public synchronized String readFile(String workspace, String repo, String ref, String path) {
        Commit commit = resolve(repo(workspace, repo), ref);
        return commit == null ? null : commit.files.get(path);
    }

    /** Every request received, as "METHOD /path?query" (path and query as sent). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The repository as GET /repositories/{workspace}/{slug} shows it. */
    public synchronized JsonObject repositoryJson(String workspace, String repo) {
        return BitbucketCloudApi.repositoryJson(this, repo(workspace, repo));
    }

    /** A commit as GET .../commit/{hash} shows it. */
    public synchronized JsonObject commitJson(String workspace, String repo, String ref) {
        Repo r = repo(workspace, repo);
        Commit commit = resolve(r, ref);
        if (commit == null) {
            throw new IllegalArgumentException("no commit " + ref + " in " + r.fullName());
        }
        return BitbucketCloudApi.commitJson(this, r, commit);
    }

    // ---------------------------------------------------------------- shared helpers

    Repo repo(String workspace, String slug) {
        Repo r = findRepo(workspace, slug);
        if (r == null) {
            throw new IllegalArgumentException("no repository " + workspace + "/" + slug);
        }
        return r;
    }

    /** A repository by workspace slug or {uuid} and repository slug, or null. */
    Repo findRepo(String workspace, String slug) {
        Workspace ws = findWorkspace(workspace);
        return ws == null ? null : repos.get(key(ws.slug, slug));
    }

    /** A workspace by slug or {uuid}, or null. */
    Workspace findWorkspace(String slugOrUuid) {
        Workspace ws = workspaces.get(slugOrUuid);
        if (ws != null) {
            return ws;
        }
        return workspaces.values().stream().filter(w -> w.slug.equalsIgnoreCase(slugOrUuid)).findFirst().orElse(null);
    }

    /** A ref: a branch name, or a commit hash (or its first 7 or more characters); null if unknown. */
    static Commit resolve(Repo repo, String ref) {
        if (ref == null) {
            return null;
        }
        String branchHead = repo.branches.get(ref);
        if (branchHead != null) {
            return repo.commits.get(branchHead);
        }
        Commit commit = repo.commits.get(ref);
        if (commit == null && ref.length() >= 7) {
            commit = repo.commits.values().stream().filter(c -> c.hash.startsWith(ref)).findFirst().orElse(null);
        }
        return commit;
    }

    /**
     * A new commit on the branch: the branch's head (or, for a new branch, the main branch's head) with the files
     * written and the paths removed.
     */
    Commit commit(Repo repo, String branch, String message, Map<String, String> written, Collection<String> removed) {
        String headHash = repo.branches.containsKey(branch) ? repo.branches.get(branch) : repo.branches.get(repo.mainBranch);
        Commit commit = new Commit();
        commit.parent = headHash == null ? null : repo.commits.get(headHash);
        if (commit.parent != null) {
            commit.files.putAll(commit.parent.files);
        }
        commit.files.putAll(written);
        removed.forEach(commit.files::remove);
        commit.message = message;
        // one second apart at least, so that commit dates order the history
        clock = clock.plusSeconds(1).isAfter(Instant.now()) ? clock.plusSeconds(1) : Instant.now().truncatedTo(ChronoUnit.SECONDS);
        commit.date = clock.toString();
        // The hash is the SHA-1 hex of a string built from the repository uuid, the parent hash,
        // the files, the message, the date and a counter. It has the 40-character form of a git
        // commit id, but unlike Bitbucket Cloud, whose hashes are git object ids, it is not
        // computed from a git commit object, so the same tree and message never give the same hash
        // twice.
        commit.hash = sha(repo.uuid + (commit.parent == null ? "" : commit.parent.hash) + commit.files + message + commit.date
                + ids.incrementAndGet());
        repo.commits.put(commit.hash, commit);
        repo.branches.put(branch, commit.hash);
        return commit;
    }

    Token issueToken(Installation installation) {
        Token t = new Token();
        t.value = UUID.randomUUID().toString().replace("-", "");
        t.installation = installation;
        t.expiresAt = Instant.now().plus(2, ChronoUnit.HOURS);
        tokens.put(t.value, t);
        return t;
    }

    String uuid() {
        return "{" + UUID.randomUUID() + "}";
    }

    private static String key(String workspaceSlug, String repoSlug) {
        return (workspaceSlug + "/" + repoSlug).toLowerCase();
    }

    private static String sha(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JsonObject> copies(Collection<JsonObject> values) {
        List<JsonObject> out = new ArrayList<>();
        values.forEach(v -> out.add(v.deepCopy()));
        return out;
    }
}
