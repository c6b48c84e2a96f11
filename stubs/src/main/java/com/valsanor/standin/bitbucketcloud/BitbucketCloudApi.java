// Stand-in for the Bitbucket Cloud REST API (the routes of BitbucketCloudStandIn): only the endpoints the program calls.
package com.valsanor.standin.bitbucketcloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.valsanor.standin.ApiSupport;
import com.valsanor.standin.ApiSupport.ApiError;
import com.valsanor.standin.bitbucketcloud.BitbucketCloudStandIn.Commit;
import com.valsanor.standin.bitbucketcloud.BitbucketCloudStandIn.Installation;
import com.valsanor.standin.bitbucketcloud.BitbucketCloudStandIn.Repo;
import com.valsanor.standin.bitbucketcloud.BitbucketCloudStandIn.Token;
import com.valsanor.standin.bitbucketcloud.BitbucketCloudStandIn.Workspace;

import static com.valsanor.standin.ApiSupport.str;

/**
 * The routes of {@link BitbucketCloudStandIn} (replaces the Bitbucket Cloud REST API for BbcConnector): only the
 * endpoints the Bitbucket Cloud jobs and result publishers call, answered from the stand-in's state. Path segments
 * arrive percent-encoded (a {uuid} workspace, a file path with %2F) and are decoded one by one. Lists are paged with
 * pagelen/page and a full "next" URL in the body, as the connector follows.
 */
final class BitbucketCloudApi implements HttpHandler {

    private static final String GRANT_TYPE = "urn:bitbucket:oauth2:jwt";
    private static final int DEFAULT_PAGE_LENGTH = 10;
    private static final Set<String> BUILD_STATES = Set.of("INPROGRESS", "SUCCESSFUL", "FAILED", "STOPPED");
    private static final Set<String> ISSUE_STATES = Set.of("new", "open", "submitted", "on hold", "resolved",
            "duplicate", "invalid", "wontfix", "closed");
    private static final Pattern BBQL_TERM = Pattern.compile("([\\w.]+)\\s*=\\s*\"([^\"]*)\"");
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx");

    private final BitbucketCloudStandIn bb;

    BitbucketCloudApi(BitbucketCloudStandIn bb) {
        this.bb = bb;
    }

    private static final class Reply {
        int status = 200;
        JsonElement json;
        String text;

        static Reply json(int status, JsonElement json) {
            Reply r = new Reply();
            r.status = status;
            r.json = json;
            return r;
        }
    }

    private static final class Call {
        String method;
        String rawPath;
        String rawQuery;
        final List<String> segs = new ArrayList<>();
        final Map<String, String> query = new LinkedHashMap<>();
        String body;
        String authorization;
        Installation installation;

        String seg(int i) {
            return i < segs.size() ? segs.get(i) : null;
        }

        JsonElement json() {
            if (body == null || body.isBlank()) {
                throw new ApiError(400, "a JSON body is required");
            }
            try {
                return JsonParser.parseString(body);
            } catch (RuntimeException e) {
                throw new ApiError(400, "malformed JSON: " + e.getMessage());
            }
        }

        JsonObject object() {
            JsonElement e = json();
            if (!e.isJsonObject()) {
                throw new ApiError(400, "a JSON object is required");
            }
            return e.getAsJsonObject();
        }
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Call c = new Call();
        c.method = exchange.getRequestMethod();
        c.rawPath = exchange.getRequestURI().getRawPath();
        c.rawQuery = exchange.getRequestURI().getRawQuery();
        c.segs.addAll(ApiSupport.segments(c.rawPath));
        c.query.putAll(ApiSupport.form(c.rawQuery));
        c.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        c.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Reply reply;
        synchronized (bb) {
            bb.requests.add(c.method + " " + c.rawPath + (c.rawQuery == null ? "" : "?" + c.rawQuery));
            try {
                reply = route(c);
            } catch (ApiError e) {
                JsonObject error = new JsonObject();
                error.addProperty("message", e.getMessage());
                JsonObject o = new JsonObject();
                o.addProperty("type", "error");
                o.add("error", error);
                reply = Reply.json(e.status, o);
            } catch (RuntimeException e) {
                JsonObject o = new JsonObject();
                o.addProperty("type", "error");
                o.addProperty("message", String.valueOf(e));
                reply = Reply.json(500, o);
            }
        }
        byte[] bytes;
        if (reply.json != null) {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            bytes = reply.json.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            bytes = reply.text == null ? new byte[0] : reply.text.getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    // ---------------------------------------------------------------- routing

    private Reply route(Call c) {
        if (c.segs.size() == 3 && "site".equals(c.seg(0)) && "oauth2".equals(c.seg(1)) && "access_token".equals(c.seg(2))
                && "POST".equals(c.method)) {
            return accessToken(c);
        }
        authenticate(c);
        if (c.segs.size() == 2 && "workspaces".equals(c.seg(0)) && "GET".equals(c.method)) {
            return Reply.json(200, workspaceJson(bb, workspace(c, c.seg(1))));
        }
        if (c.segs.isEmpty() || !"repositories".equals(c.seg(0)) || c.segs.size() < 2) {
            throw new ApiError(404, "no route " + c.method + " " + c.rawPath);
        }
        if (c.segs.size() == 2 && "GET".equals(c.method)) {
            Workspace ws = workspace(c, c.seg(1));
            List<JsonObject> values = new ArrayList<>();
            bb.repos.values().stream().filter(r -> r.workspace == ws).forEach(r -> values.add(repositoryJson(bb, r)));
            return page(c, values);
        }
        workspace(c, c.seg(1));
        Repo repo = bb.findRepo(c.seg(1), c.seg(2));
        if (repo == null) {
            throw new ApiError(404, "Repository " + c.seg(1) + "/" + c.seg(2) + " not found");
        }
        if (c.segs.size() == 3 && "GET".equals(c.method)) {
            return Reply.json(200, repositoryJson(bb, repo));
        }
        String resource = c.seg(3);
        int n = c.segs.size();
        switch (resource) {
            case "commit":
                return commitRoutes(c, repo);
            case "diffstat":
                if (n == 5 && "GET".equals(c.method)) {
                    return diffstat(c, repo);
                }
                break;
            case "merge-base":
                if (n == 5 && "GET".equals(c.method)) {
                    Commit[] pair = range(repo, c.seg(4));
                    Commit base = mergeBase(pair[0], pair[1]);
                    if (base == null) {
                        throw new ApiError(404, "no common ancestor of " + c.seg(4));
                    }
                    return Reply.json(200, commitJson(bb, repo, base));
                }
                break;
            case "src":
                if (n >= 6 && "GET".equals(c.method)) {
                    return readSource(c, repo);
                }
                if (n == 4 && "POST".equals(c.method)) {
                    return writeSource(c, repo);
                }
                break;
            case "issues":
                return issueRoutes(c, repo);
            case "refs":
                if (n >= 5 && "branches".equals(c.seg(4))) {
                    return branchRoutes(c, repo);
                }
                break;
            case "pullrequests":
                return pullRequestRoutes(c, repo);
            default:
                break;
        }
        throw new ApiError(404, "no route " + c.method + " " + c.rawPath);
    }

    // ---------------------------------------------------------------- auth

    /** POST /site/oauth2/access_token: the app's JWT (iss app key, sub client key, signed with its secret). */
    private Reply accessToken(Call c) {
        if (!GRANT_TYPE.equals(ApiSupport.form(c.body).get("grant_type"))) {
            throw new ApiError(400, "unsupported grant_type");
        }
        if (c.authorization == null || !c.authorization.startsWith("JWT ")) {
            throw new ApiError(401, "a JWT is required");
        }
        Installation installation;
        try {
            SignedJWT jwt = SignedJWT.parse(c.authorization.substring(4).trim());
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            if (!bb.appKey.equals(claims.getIssuer())) {
                throw new ApiError(401, "JWT issuer is not the app key");
            }
            installation = bb.installations.get(claims.getSubject());
            if (installation == null) {
                throw new ApiError(401, "no installation for client key " + claims.getSubject());
            }
            if (!jwt.verify(new MACVerifier(installation.sharedSecret().getBytes(StandardCharsets.UTF_8)))) {
                throw new ApiError(401, "JWT signature does not verify");
            }
            if (claims.getExpirationTime() == null || claims.getExpirationTime().toInstant().isBefore(Instant.now())) {
                throw new ApiError(401, "JWT expired");
            }
        } catch (java.text.ParseException | com.nimbusds.jose.JOSEException e) {
            throw new ApiError(401, "invalid JWT: " + e.getMessage());
        }
        Token token = bb.issueToken(installation);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token.value);
        // The scopes are a fixed string whatever the app holds, where Bitbucket Cloud reports the
        // scopes actually granted.
        o.addProperty("scopes", "account repository:write pullrequest:write issue:write");
        o.addProperty("expires_in", 7200);
        o.addProperty("token_type", "bearer");
        return Reply.json(200, o);
    }

    private void authenticate(Call c) {
        Token token = null;
        if (c.authorization != null && c.authorization.startsWith("Bearer ")) {
            token = bb.tokens.get(c.authorization.substring(7).trim());
        }
        if (token == null || token.expiresAt.isBefore(Instant.now())) {
            throw new ApiError(401, "a valid access token is required");
        }
        c.installation = token.installation;
    }

    /** The workspace of a path; the token reaches only its installation's workspace. */
    private Workspace workspace(Call c, String slugOrUuid) {
        Workspace ws = bb.findWorkspace(slugOrUuid);
        if (ws == null) {
            throw new ApiError(404, "Workspace " + slugOrUuid + " not found");
        }
        if (!ws.uuid.equals(c.installation.workspaceUuid())) {
            throw new ApiError(403, "the token has no access to workspace " + slugOrUuid);
        }
        return ws;
    }

    // ---------------------------------------------------------------- commits, statuses, comments, reports

    private Reply commitRoutes(Call c, Repo repo) {
        int n = c.segs.size();
        Commit commit = BitbucketCloudStandIn.resolve(repo, c.seg(4));
        if (commit == null) {
            throw new ApiError(404, "Commit " + c.seg(4) + " not found");
        }
        if (n == 5 && "GET".equals(c.method)) {
            return Reply.json(200, commitJson(bb, repo, commit));
        }
        String sub = c.seg(5);
        if ("comments".equals(sub)) {
            List<JsonObject> comments = repo.commitComments.computeIfAbsent(commit.hash, h -> new ArrayList<>());
            if (n == 6 && "GET".equals(c.method)) {
                return page(c, comments);
            }
            if (n == 6 && "POST".equals(c.method)) {
                JsonObject comment = new JsonObject();
                comment.addProperty("type", "commit_comment");
                comment.addProperty("id", bb.ids.incrementAndGet());
                comment.add("content", content(c.object()));
                JsonObject on = new JsonObject();
                on.addProperty("hash", commit.hash);
                comment.add("commit", on);
                comments.add(comment);
                return Reply.json(201, comment);
            }
            if (n == 7 && "PUT".equals(c.method)) {
                JsonObject comment = comments.stream().filter(o -> o.get("id").getAsString().equals(c.seg(6)))
                        .findFirst().orElseThrow(() -> new ApiError(404, "Comment " + c.seg(6) + " not found"));
                comment.add("content", content(c.object()));
                return Reply.json(200, comment);
            }
        }
        if ("statuses".equals(sub) && "build".equals(c.seg(6))) {
            Map<String, JsonObject> statuses = repo.statuses.computeIfAbsent(commit.hash, h -> new LinkedHashMap<>());
            if (n == 7 && "POST".equals(c.method)) {
                JsonObject body = c.object();
                String key = str(body, "key");
                if (key == null || key.isBlank()) {
                    throw new ApiError(400, "key is required");
                }
                JsonObject status = statuses.computeIfAbsent(key, k -> new JsonObject());
                status.addProperty("type", "build");
                status.addProperty("key", key);
                updateStatus(status, body);
                return Reply.json(201, status);
            }
            if (n == 8) {
                JsonObject status = statuses.get(c.seg(7));
                if (status == null) {
                    throw new ApiError(404, "Build status " + c.seg(7) + " not found");
                }
                if ("GET".equals(c.method)) {
                    return Reply.json(200, status);
                }
                if ("PUT".equals(c.method)) {
                    updateStatus(status, c.object());
                    return Reply.json(200, status);
                }
            }
        }
        if ("reports".equals(sub) && n >= 7) {
            String reportId = commit.hash + "/" + c.seg(6);
            if (n == 7 && "PUT".equals(c.method)) {
                JsonObject report = c.object();
                for (String required : List.of("title", "details", "report_type")) {
                    if (str(report, required) == null) {
                        throw new ApiError(400, required + " is required");
                    }
                }
                report.addProperty("type", "report");
                report.addProperty("uuid", bb.uuid());
                report.addProperty("external_id", c.seg(6));
                repo.reports.put(reportId, report);
                repo.annotations.remove(reportId);
                return Reply.json(200, report);
            }
            if (n == 8 && "annotations".equals(c.seg(7)) && "POST".equals(c.method)) {
                if (!repo.reports.containsKey(reportId)) {
                    throw new ApiError(404, "Report " + c.seg(6) + " not found");
                }
                JsonElement body = c.json();
                if (!body.isJsonArray()) {
                    throw new ApiError(400, "a list of annotations is required");
                }
                Map<String, JsonObject> annotations = repo.annotations.computeIfAbsent(reportId, k -> new LinkedHashMap<>());
                JsonArray out = new JsonArray();
                // No cap is put on the number of annotations, while Bitbucket Cloud accepts at
                // most 100 per request and 1000 per report.
                for (JsonElement e : body.getAsJsonArray()) {
                    JsonObject annotation = e.getAsJsonObject();
                    String externalId = str(annotation, "external_id");
                    if (externalId == null || str(annotation, "summary") == null) {
                        throw new ApiError(400, "external_id and summary are required");
                    }
                    annotation.addProperty("type", "report_annotation");
                    annotation.addProperty("uuid", bb.uuid());
                    annotations.put(externalId, annotation);
                    out.add(annotation);
                }
                return Reply.json(200, out);
            }
        }
        throw new ApiError(404, "no route " + c.method + " " + c.rawPath);
    }

    private static void updateStatus(JsonObject status, JsonObject body) {
        String state = str(body, "state");
        if (state == null || !BUILD_STATES.contains(state)) {
            throw new ApiError(400, "state must be one of " + BUILD_STATES);
        }
        status.addProperty("state", state);
        for (String field : List.of("description", "url", "refname", "name")) {
            if (body.has(field) && !body.get(field).isJsonNull()) {
                status.add(field, body.get(field));
            }
        }
    }

    /** GET diffstat/{new}..{old}: the files that differ from the old commit to the new one. */
    private Reply diffstat(Call c, Repo repo) {
        Commit[] pair = range(repo, c.seg(4));
        Commit newer = pair[0];
        Commit older = pair[1];
        List<JsonObject> values = new ArrayList<>();
        Set<String> paths = new HashSet<>(older.files.keySet());
        paths.addAll(newer.files.keySet());
        paths.stream().sorted().forEach(path -> {
            String before = older.files.get(path);
            String after = newer.files.get(path);
            // Each entry carries only a status and the old and new paths, with no lines_added or
            // lines_removed counts; a moved file shows as one removed and one added entry, never
            // as renamed, as Bitbucket Cloud can report it.
            String status = before == null ? "added" : after == null ? "removed" : before.equals(after) ? null : "modified";
            if (status != null) {
                JsonObject entry = new JsonObject();
                entry.addProperty("type", "diffstat");
                entry.addProperty("status", status);
                entry.add("old", before == null ? null : file(path));
                entry.add("new", after == null ? null : file(path));
                values.add(entry);
            }
        });
        return page(c, values);
    }

    private static JsonObject file(String path) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "commit_file");
        o.addProperty("path", path);
        return o;
    }

    /** "{a}..{b}" of two refs. */
    private static Commit[] range(Repo repo, String spec) {
        int dots = spec.indexOf("..");
        if (dots < 0) {
            throw new ApiError(400, "a range a..b is required");
        }
        Commit a = BitbucketCloudStandIn.resolve(repo, spec.substring(0, dots));
        Commit b = BitbucketCloudStandIn.resolve(repo, spec.substring(dots + 2));
        if (a == null || b == null) {
            throw new ApiError(404, "Commit not found: " + spec);
        }
        return new Commit[] {a, b};
    }

    private static Commit mergeBase(Commit a, Commit b) {
        Set<String> ancestorsOfB = new HashSet<>();
        for (Commit x = b; x != null; x = x.parent) {
            ancestorsOfB.add(x.hash);
        }
        for (Commit x = a; x != null; x = x.parent) {
            if (ancestorsOfB.contains(x.hash)) {
                return x;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- source

    /** GET src/{ref}/{path}: the file's raw text. */
    private Reply readSource(Call c, Repo repo) {
        Commit commit = BitbucketCloudStandIn.resolve(repo, c.seg(4));
        if (commit == null) {
            throw new ApiError(404, "Commit " + c.seg(4) + " not found");
        }
        String path = String.join("/", c.segs.subList(5, c.segs.size()));
        // A path that names a directory gives 404 here, whereas Bitbucket Cloud answers a
        // directory with a paged listing of its entries; the route also needs at least one path
        // segment after the ref, so src/{ref}/ alone finds no route in this stub.
        String text = commit.files.get(path);
        if (text == null) {
            throw new ApiError(404, "No such file or directory: " + path);
        }
        Reply reply = new Reply();
        reply.text = text;
        return reply;
    }

    /** POST src (form): message, branch, and each other field a file path with its new content. */
    private Reply writeSource(Call c, Repo repo) {
        Map<String, String> fields = ApiSupport.form(c.body);
        String message = fields.remove("message");
        String branch = fields.remove("branch");
        // The author field is read and dropped, so the commit records no author given by the
        // caller, unlike Bitbucket Cloud, which uses it; a parents field is not removed either and
        // ends up among the files as a path named parents, where Bitbucket Cloud takes it as the
        // parent commit.
        fields.remove("author");
        if (branch == null || branch.isBlank()) {
            branch = repo.mainBranch;
        }
        if (fields.isEmpty()) {
            throw new ApiError(400, "no files were given");
        }
        bb.commit(repo, branch, message == null ? "Edited online" : message, fields, List.of());
        return Reply.json(201, new JsonObject());
    }

    // ---------------------------------------------------------------- issues

    private Reply issueRoutes(Call c, Repo repo) {
        int n = c.segs.size();
        if (n == 4 && "GET".equals(c.method)) {
            Map<String, String> filter = bbql(c.query.get("q"));
            List<JsonObject> values = new ArrayList<>();
            for (JsonObject issue : repo.issues.values()) {
                String reporter = issue.getAsJsonObject("reporter").get("uuid").getAsString();
                // Only a reporter.uuid term of q filters the issue list; every other field is
                // ignored here, while Bitbucket Cloud filters on all fields of the query.
                if (filter.containsKey("reporter.uuid") && !filter.get("reporter.uuid").equals(reporter)) {
                    continue;
                }
                values.add(issue);
            }
            return page(c, values);
        }
        if (n == 4 && "POST".equals(c.method)) {
            JsonObject body = c.object();
            if (str(body, "title") == null) {
                throw new ApiError(400, "title is required");
            }
            int id = repo.nextIssue++;
            JsonObject issue = new JsonObject();
            issue.addProperty("type", "issue");
            issue.addProperty("id", id);
            issue.addProperty("title", str(body, "title"));
            issue.add("content", content(body));
            issue.addProperty("kind", body.has("kind") ? str(body, "kind") : "bug");
            issue.addProperty("priority", body.has("priority") ? str(body, "priority") : "major");
            issue.addProperty("state", "new");
            // the app acts for the workspace it is installed on
            JsonObject reporter = new JsonObject();
            reporter.addProperty("uuid", c.installation.workspaceUuid());
            issue.add("reporter", reporter);
            String self = bb.baseUrl() + "/repositories/" + repo.fullName() + "/issues/" + id;
            issue.add("links", links(self, bb.baseUrl() + "/" + repo.fullName() + "/issues/" + id));
            repo.issues.put(id, issue);
            return Reply.json(201, issue);
        }
        JsonObject issue = n >= 5 ? repo.issues.get(parseInt(c.seg(4))) : null;
        if (issue == null) {
            throw new ApiError(404, "Issue " + c.seg(4) + " not found");
        }
        if (n == 5 && "PUT".equals(c.method)) {
            JsonObject body = c.object();
            if (body.has("title") && !body.get("title").isJsonNull()) {
                issue.addProperty("title", str(body, "title"));
            }
            if (body.has("content")) {
                issue.add("content", content(body));
            }
            if (body.has("state")) {
                String state = str(body, "state");
                if (!ISSUE_STATES.contains(state)) {
                    throw new ApiError(400, "unknown state " + state);
                }
                issue.addProperty("state", state);
            }
            for (String field : List.of("priority", "kind")) {
                if (body.has(field)) {
                    issue.addProperty(field, str(body, field));
                }
            }
            return Reply.json(200, issue);
        }
        if (n == 6 && "comments".equals(c.seg(5)) && "POST".equals(c.method)) {
            JsonObject comment = new JsonObject();
            comment.addProperty("type", "issue_comment");
            comment.addProperty("id", bb.ids.incrementAndGet());
            comment.add("content", content(c.object()));
            repo.issueComments.computeIfAbsent(issue.get("id").getAsInt(), k -> new ArrayList<>()).add(comment);
            return Reply.json(201, comment);
        }
        throw new ApiError(404, "no route " + c.method + " " + c.rawPath);
    }

    // ---------------------------------------------------------------- branches and pull requests

    private Reply branchRoutes(Call c, Repo repo) {
        int n = c.segs.size();
        if (n == 5 && "POST".equals(c.method)) {
            JsonObject body = c.object();
            String name = str(body, "name");
            JsonObject target = body.has("target") ? body.getAsJsonObject("target") : null;
            Commit commit = BitbucketCloudStandIn.resolve(repo, target == null ? null : str(target, "hash"));
            if (name == null || commit == null) {
                throw new ApiError(400, "name and an existing target hash are required");
            }
            if (repo.branches.containsKey(name)) {
                throw new ApiError(400, "Branch " + name + " already exists");
            }
            repo.branches.put(name, commit.hash);
            return Reply.json(201, branchJson(repo, name));
        }
        if (n >= 6 && "DELETE".equals(c.method)) {
            String name = String.join("/", c.segs.subList(5, n));
            if (name.equals(repo.mainBranch) || repo.branches.remove(name) == null) {
                throw new ApiError(name.equals(repo.mainBranch) ? 400 : 404, "cannot delete branch " + name);
            }
            Reply reply = new Reply();
            reply.status = 204;
            return reply;
        }
        throw new ApiError(404, "no route " + c.method + " " + c.rawPath);
    }

    private JsonObject branchJson(Repo repo, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "branch");
        o.addProperty("name", name);
        o.add("target", commitJson(bb, repo, repo.commits.get(repo.branches.get(name))));
        return o;
    }

    private Reply pullRequestRoutes(Call c, Repo repo) {
        int n = c.segs.size();
        if (n == 4 && "GET".equals(c.method)) {
            Map<String, String> filter = bbql(c.query.get("q"));
            // the "state" parameter may be repeated and is OPEN when absent; a state term of q decides alone
            List<String> states = filter.containsKey("state") ? List.of(filter.get("state")) : queryValues(c, "state");
            if (states.isEmpty()) {
                states = List.of("OPEN");
            }
            List<JsonObject> values = new ArrayList<>();
            for (JsonObject pr : repo.pullRequests.values()) {
                String source = pr.getAsJsonObject("source").getAsJsonObject("branch").get("name").getAsString();
                // Besides the states, only a source.branch.name term of q filters pull requests in
                // this stub; Bitbucket Cloud applies every field of the query.
                if (states.contains(str(pr, "state"))
                        && (!filter.containsKey("source.branch.name") || filter.get("source.branch.name").equals(source))) {
                    values.add(pr);
                }
            }
            String sort = c.query.get("sort");
            if (sort != null) {
                // Only created_on, optionally with a leading minus, is accepted and any other
                // field gets 400, whereas Bitbucket Cloud sorts pull requests by other fields as
                // well.
                if (!sort.matches("-?created_on")) {
                    throw new ApiError(400, "sorting by " + sort + " is not served here");
                }
                Comparator<JsonObject> byCreation = Comparator.comparing(pr -> str(pr, "created_on"));
                values.sort(sort.startsWith("-") ? byCreation.reversed() : byCreation);
            }
            return page(c, values);
        }
        if (n == 4 && "POST".equals(c.method)) {
            JsonObject body = c.object();
            String source = branchName(body, "source");
            String destination = body.has("destination") ? branchName(body, "destination") : repo.mainBranch;
            if (str(body, "title") == null || source == null || !repo.branches.containsKey(source)
                    || !repo.branches.containsKey(destination)) {
                throw new ApiError(400, "a title and existing source and destination branches are required");
            }
            int id = repo.nextPullRequest++;
            JsonObject pr = new JsonObject();
            pr.addProperty("type", "pullrequest");
            pr.addProperty("id", id);
            pr.addProperty("title", str(body, "title"));
            pr.addProperty("description", str(body, "description"));
            pr.addProperty("state", "OPEN");
            pr.addProperty("created_on", OffsetDateTime.now(ZoneOffset.UTC).format(TIMESTAMP));
            pr.add("source", prBranch(source));
            pr.add("destination", prBranch(destination));
            pr.add("links", links(bb.baseUrl() + "/repositories/" + repo.fullName() + "/pullrequests/" + id,
                    bb.baseUrl() + "/" + repo.fullName() + "/pull-requests/" + id));
            repo.pullRequests.put(id, pr);
            return Reply.json(201, pr);
        }
        JsonObject pr = n >= 5 ? repo.pullRequests.get(parseInt(c.seg(4))) : null;
        if (pr == null) {
            throw new ApiError(404, "Pull request " + c.seg(4) + " not found");
        }
        if (n == 5 && "PUT".equals(c.method)) {
            JsonObject body = c.object();
            // Only title and description are taken from the body; other fields a PUT may send,
            // such as destination or reviewers, are ignored here, unlike Bitbucket Cloud.
            for (String field : List.of("title", "description")) {
                if (body.has(field) && !body.get(field).isJsonNull()) {
                    pr.addProperty(field, str(body, field));
                }
            }
            return Reply.json(200, pr);
        }
        if (n == 6 && "decline".equals(c.seg(5)) && "POST".equals(c.method)) {
            if (!"OPEN".equals(str(pr, "state"))) {
                throw new ApiError(400, "only an open pull request can be declined");
            }
            pr.addProperty("state", "DECLINED");
            return Reply.json(200, pr);
        }
        throw new ApiError(404, "no route " + c.method + " " + c.rawPath);
    }

    private static String branchName(JsonObject body, String side) {
        JsonObject o = body.has(side) && body.get(side).isJsonObject() ? body.getAsJsonObject(side) : null;
        JsonObject branch = o != null && o.has("branch") && o.get("branch").isJsonObject() ? o.getAsJsonObject("branch") : null;
        return branch == null ? null : str(branch, "name");
    }

    private static JsonObject prBranch(String name) {
        JsonObject branch = new JsonObject();
        branch.addProperty("name", name);
        JsonObject o = new JsonObject();
        o.add("branch", branch);
        return o;
    }

    // ---------------------------------------------------------------- JSON views

    static JsonObject workspaceJson(BitbucketCloudStandIn bb, Workspace ws) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "workspace");
        o.addProperty("uuid", ws.uuid);
        o.addProperty("slug", ws.slug);
        o.addProperty("name", ws.name);
        o.add("links", links(bb.baseUrl() + "/workspaces/" + ws.slug, bb.baseUrl() + "/" + ws.slug + "/"));
        return o;
    }

    static JsonObject repositoryJson(BitbucketCloudStandIn bb, Repo repo) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "repository");
        o.addProperty("uuid", repo.uuid);
        o.addProperty("name", repo.slug);
        o.addProperty("slug", repo.slug);
        o.addProperty("full_name", repo.fullName());
        // is_private, has_issues, the project key PROJ and the localhost ssh clone host are fixed
        // values, where Bitbucket Cloud reports each repository's own settings, project and host.
        o.addProperty("is_private", true);
        o.addProperty("has_issues", true);
        Commit head = BitbucketCloudStandIn.resolve(repo, repo.mainBranch);
        // The size is the summed character count of the files on the main branch, not the stored
        // repository size in bytes that Bitbucket Cloud reports.
        o.addProperty("size", head == null ? 0 : head.files.values().stream().mapToLong(String::length).sum());
        JsonObject main = new JsonObject();
        main.addProperty("type", "branch");
        main.addProperty("name", repo.mainBranch);
        o.add("mainbranch", main);
        o.add("workspace", workspaceJson(bb, repo.workspace));
        JsonObject project = new JsonObject();
        project.addProperty("type", "project");
        project.addProperty("uuid", repo.workspace.projectUuid);
        project.addProperty("key", "PROJ");
        project.addProperty("name", "Project of " + repo.workspace.slug);
        project.add("links", links(bb.baseUrl() + "/workspaces/" + repo.workspace.slug + "/projects/PROJ",
                bb.baseUrl() + "/" + repo.workspace.slug + "/workspace/projects/PROJ"));
        o.add("project", project);
        JsonObject links = links(bb.baseUrl() + "/repositories/" + repo.fullName(), bb.baseUrl() + "/" + repo.fullName());
        JsonArray clone = new JsonArray();
        JsonObject https = new JsonObject();
        https.addProperty("name", "https");
        https.addProperty("href", bb.baseUrl() + "/" + repo.fullName() + ".git");
        clone.add(https);
        JsonObject ssh = new JsonObject();
        ssh.addProperty("name", "ssh");
        ssh.addProperty("href", "git@localhost:" + repo.fullName() + ".git");
        clone.add(ssh);
        links.add("clone", clone);
        o.add("links", links);
        return o;
    }

    static JsonObject commitJson(BitbucketCloudStandIn bb, Repo repo, Commit commit) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "commit");
        o.addProperty("hash", commit.hash);
        o.addProperty("date", commit.date);
        o.addProperty("message", commit.message);
        JsonArray parents = new JsonArray();
        if (commit.parent != null) {
            JsonObject parent = new JsonObject();
            parent.addProperty("hash", commit.parent.hash);
            parents.add(parent);
        }
        o.add("parents", parents);
        o.add("links", links(bb.baseUrl() + "/repositories/" + repo.fullName() + "/commit/" + commit.hash,
                bb.baseUrl() + "/" + repo.fullName() + "/commits/" + commit.hash));
        return o;
    }

    private static JsonObject links(String self, String html) {
        JsonObject links = new JsonObject();
        JsonObject s = new JsonObject();
        s.addProperty("href", self);
        links.add("self", s);
        JsonObject h = new JsonObject();
        h.addProperty("href", html);
        links.add("html", h);
        return links;
    }

    /** The content of an issue or comment: raw markup as sent. */
    private static JsonObject content(JsonObject body) {
        JsonObject sent = body.has("content") && body.get("content").isJsonObject() ? body.getAsJsonObject("content") : null;
        String raw = sent == null ? null : str(sent, "raw");
        if (raw == null) {
            throw new ApiError(400, "content.raw is required");
        }
        JsonObject o = new JsonObject();
        o.addProperty("raw", raw);
        o.addProperty("markup", "markdown");
        return o;
    }

    // ---------------------------------------------------------------- paging and parsing

    /** One page of the values (pagelen, page) with the full URL of the next page, if any. */
    private Reply page(Call c, List<JsonObject> all) {
        int length = c.query.containsKey("pagelen") ? Math.max(1, Math.min(100, parseInt(c.query.get("pagelen"))))
                : DEFAULT_PAGE_LENGTH;
        int page = c.query.containsKey("page") ? Math.max(1, parseInt(c.query.get("page"))) : 1;
        int from = Math.min(all.size(), (page - 1) * length);
        int to = Math.min(all.size(), from + length);
        JsonObject o = new JsonObject();
        o.addProperty("pagelen", length);
        o.addProperty("size", all.size());
        o.addProperty("page", page);
        JsonArray values = new JsonArray();
        all.subList(from, to).forEach(values::add);
        o.add("values", values);
        if (to < all.size()) {
            StringBuilder query = new StringBuilder();
            c.query.keySet().forEach(k -> {
                if (!"page".equals(k)) {
                    queryValues(c, k).forEach(v -> query.append(encode(k)).append('=').append(encode(v)).append('&'));
                }
            });
            o.addProperty("next", bb.baseUrl() + c.rawPath + "?" + query + "page=" + (page + 1));
        }
        return Reply.json(200, o);
    }

    /** The "field = \"value\"" terms of a BBQL query joined by AND. */
    private static Map<String, String> bbql(String q) {
        Map<String, String> terms = new LinkedHashMap<>();
        if (q != null) {
            Matcher m = BBQL_TERM.matcher(q);
            // Each field = "value" term is kept as an equality and all are joined as AND, so an OR
            // between terms acts as AND, terms with other operators such as != or ~ are skipped,
            // and a repeated field keeps its last value; Bitbucket Cloud's query language
            // evaluates all of these.
            while (m.find()) {
                terms.put(m.group(1), m.group(2));
            }
        }
        return terms;
    }

    /** Every value of a query parameter, which may be repeated (c.query keeps its last value only). */
    private static List<String> queryValues(Call c, String name) {
        List<String> values = new ArrayList<>();
        for (String kv : c.rawQuery == null ? new String[0] : c.rawQuery.split("&")) {
            int eq = kv.indexOf('=');
            if (name.equals(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8))) {
                values.add(eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String encode(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "not a number: " + s);
        }
    }

}
