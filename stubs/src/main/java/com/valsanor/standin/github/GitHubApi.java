// Stand-in for the GitHub REST API (the REST routes of GitHubStandIn): only the endpoints the program calls.
package com.valsanor.standin.github;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import com.valsanor.standin.ApiSupport;
import com.valsanor.standin.ApiSupport.Reply;
import com.valsanor.standin.git.InMemoryGit;
import com.valsanor.standin.github.GitHubStandIn.Installation;
import com.valsanor.standin.github.GitHubStandIn.Repo;

import static com.valsanor.standin.ApiSupport.created;
import static com.valsanor.standin.ApiSupport.noContent;
import static com.valsanor.standin.ApiSupport.ok;
import static com.valsanor.standin.ApiSupport.parseLong;
import static com.valsanor.standin.ApiSupport.raw;
import static com.valsanor.standin.ApiSupport.str;

/**
 * The REST half of {@link GitHubStandIn} (replaces the GitHub REST API for GhConnectorImpl): only the endpoints that
 * the GitHub webhook jobs and result publishers call, answered from the stand-in's state. Lists are paged with
 * per_page/page and a Link rel="next" header, as the connector follows.
 */
final class GitHubApi extends HttpServlet {

    private final GitHubStandIn gh;

    GitHubApi(GitHubStandIn gh) {
        this.gh = gh;
    }

    private static final class ApiError extends RuntimeException {
        final int status;
        final JsonArray errors;

        ApiError(int status, String message, JsonArray errors) {
            super(message);
            this.status = status;
            this.errors = errors;
        }
    }

    private static final class Call {
        String method;
        List<String> segs = new ArrayList<>();
        String rawPath;
        String rawQuery;
        Map<String, String> query = new LinkedHashMap<>();
        JsonObject body = new JsonObject();
        String credential; // value after "token " or "Bearer "
        String accept;
        String origin;
        Installation inst;

        String q(String name) {
            return query.get(name);
        }
    }

    // ---------------------------------------------------------------- servlet

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Call c = new Call();
        c.method = req.getMethod();
        c.rawPath = req.getRequestURI();
        c.rawQuery = req.getQueryString();
        c.segs.addAll(ApiSupport.segments(c.rawPath));
        c.query.putAll(ApiSupport.form(c.rawQuery));
        String text = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        c.accept = req.getHeader("Accept");
        c.origin = req.getScheme() + "://" + req.getHeader("Host");
        String auth = req.getHeader("Authorization");
        if (auth != null && (auth.regionMatches(true, 0, "token ", 0, 6) || auth.regionMatches(true, 0, "Bearer ", 0, 7))) {
            c.credential = auth.substring(auth.indexOf(' ') + 1).trim();
        }
        Reply reply;
        synchronized (gh) {
            gh.requests.add(c.method + " " + c.rawPath + (c.rawQuery == null ? "" : "?" + c.rawQuery));
            try {
                c.body = ApiSupport.jsonObject(text);
                if (c.body == null) {
                    throw new ApiError(400, "Problems parsing JSON", null);
                }
                reply = route(c);
            } catch (ApiError e) {
                reply = errorReply(e);
            } catch (com.google.gson.JsonParseException e) {
                reply = errorReply(new ApiError(400, "Problems parsing JSON", null));
            } catch (IllegalArgumentException | MissingObjectException e) {
                reply = errorReply(new ApiError(404, e.getMessage() == null ? "Not Found" : e.getMessage(), null));
            }
        }
        reply.write(resp, "application/vnd.github.raw", "application/json; charset=utf-8");
    }

    // ---------------------------------------------------------------- routing

    private Reply route(Call c) throws IOException {
        List<String> s = c.segs;
        String first = s.isEmpty() ? "" : s.get(0);
        boolean installationLookup = !s.isEmpty() && s.get(s.size() - 1).equals("installation")
                && ((first.equals("repos") && s.size() == 4) || ((first.equals("orgs") || first.equals("users")) && s.size() == 3));
        if (first.equals("app") || installationLookup) {
            requireJwt(c);
            return appCall(c, s);
        }
        if (first.equals("users") && s.size() == 2 && get(c)) {
            if (c.credential != null) {
                requireToken(c);
            }
            return ok(userJson(s.get(1)));
        }
        if (first.equals("login") && s.equals(List.of("login", "oauth", "access_token")) && c.method.equals("POST")) {
            return oauthToken(c);
        }
        if (first.equals("user") && s.size() == 2 && s.get(1).equals("emails") && get(c)) {
            return ok(userEmails(c));
        }
        requireToken(c);
        if (first.equals("installation") && s.size() == 2 && s.get(1).equals("repositories") && get(c)) {
            JsonArray all = new JsonArray();
            gh.repos.values().stream().filter(r -> GitHubStandIn.covers(c.inst, r)).forEach(r -> all.add(repoJson(r)));
            return paged(c, all, page -> {
                JsonObject o = new JsonObject();
                o.addProperty("total_count", all.size());
                o.addProperty("repository_selection", c.inst.repos == null ? "all" : "selected");
                o.add("repositories", page);
                return o;
            });
        }
        if (first.equals("rate_limit") && s.size() == 1 && get(c)) {
            return ok(rateLimit(c));
        }
        if (first.equals("search") && s.size() == 2 && get(c) && s.get(1).equals("issues")) {
            return ok(searchIssues(c));
        }
        if (first.equals("search") && s.size() == 2 && get(c) && s.get(1).equals("code")) {
            return ok(searchCode(c));
        }
        if (first.equals("repos") && s.size() >= 3) {
            Repo repo = gh.repos.get((s.get(1) + "/" + s.get(2)).toLowerCase());
            if (repo == null || !GitHubStandIn.covers(c.inst, repo)) {
                throw notFound();
            }
            return repoCall(c, repo, s.subList(3, s.size()));
        }
        throw notFound();
    }

    private Reply appCall(Call c, List<String> s) {
        String first = s.get(0);
        if (first.equals("app")) {
            if (s.size() == 1 && get(c)) {
                JsonObject app = new JsonObject();
                app.addProperty("id", gh.appId);
                app.addProperty("slug", gh.appSlug);
                app.addProperty("name", gh.appSlug);
                app.addProperty("html_url", gh.baseUrl() + "/apps/" + gh.appSlug);
                // the app's registration on the stand-in grants no permissions and subscribes to no events
                app.add("permissions", new JsonObject());
                app.add("events", new JsonArray());
                return ok(app);
            }
            if (s.size() == 2 && s.get(1).equals("installations") && get(c)) {
                JsonArray all = new JsonArray();
                gh.installations.values().forEach(i -> all.add(installationJson(i)));
                return paged(c, all, null);
            }
            if (s.size() >= 3 && s.get(1).equals("installations")) {
                Installation inst = gh.installations.get(parseLong(s.get(2)));
                if (inst == null) {
                    throw notFound();
                }
                if (s.size() == 3 && get(c)) {
                    return ok(installationJson(inst));
                }
                if (s.size() == 3 && c.method.equals("DELETE")) {
                    gh.installations.remove(inst.id);
                    gh.tokens.values().removeIf(t -> t.installationId == inst.id);
                    return noContent();
                }
                if (s.size() == 4 && s.get(3).equals("suspended") && (c.method.equals("PUT") || c.method.equals("DELETE"))) {
                    inst.suspendedAt = c.method.equals("PUT") ? GitHubStandIn.now() : null;
                    return noContent();
                }
                // Any repositories, repository_ids or permissions in the body are ignored here, so
                // the token covers the whole installation; GitHub narrows the token to them.
                if (s.size() == 4 && s.get(3).equals("access_tokens") && c.method.equals("POST")) {
                    GitHubStandIn.Token t = gh.issueToken(inst.id);
                    JsonObject o = new JsonObject();
                    o.addProperty("token", t.value);
                    o.addProperty("expires_at", t.expiresAt.toString());
                    return created(o);
                }
            }
            throw notFound();
        }
        if (!get(c)) {
            throw notFound();
        }
        Predicate<Installation> match;
        if (first.equals("repos")) {
            Repo repo = gh.repos.get((s.get(1) + "/" + s.get(2)).toLowerCase());
            match = i -> repo != null && GitHubStandIn.covers(i, repo);
        } else {
            String type = first.equals("orgs") ? "Organization" : "User";
            match = i -> i.account.equalsIgnoreCase(s.get(1)) && i.accountType.equals(type);
        }
        return ok(gh.installations.values().stream().filter(match).findFirst().map(this::installationJson).orElseThrow(this::notFound));
    }

    private Reply repoCall(Call c, Repo repo, List<String> r) throws IOException {
        String r0 = r.isEmpty() ? "" : r.get(0);
        int n = r.size();
        switch (r0) {
            case "":
                if (get(c)) {
                    return ok(repoJson(repo));
                }
                break;
            case "contents":
                if (n >= 2) {
                    String path = String.join("/", r.subList(1, n));
                    if (get(c)) {
                        return getContents(c, repo, path);
                    }
                    if (c.method.equals("PUT") || c.method.equals("DELETE")) {
                        return writeContents(c, repo, path);
                    }
                }
                break;
            case "git":
                if (n == 3 && r.get(1).equals("blobs") && get(c)) {
                    // The blob's bytes are always sent raw here, whatever the Accept header;
                    // GitHub answers JSON with base64 content unless the raw media type is asked
                    // for.
                    return raw(repo.git.open(ObjectId.fromString(r.get(2)), Constants.OBJ_BLOB).getBytes());
                }
                if (n == 3 && r.get(1).equals("trees") && get(c)) {
                    return ok(tree(repo, r.get(2)));
                }
                if (n == 2 && r.get(1).equals("refs") && c.method.equals("POST")) {
                    return createRef(c, repo);
                }
                if (n > 2 && r.get(1).equals("refs")) {
                    String ref = "refs/" + String.join("/", r.subList(2, n));
                    Ref existing = repo.git.exactRef(ref);
                    if (get(c)) {
                        if (existing == null) {
                            throw notFound();
                        }
                        return ok(refJson(repo, ref, existing.getObjectId()));
                    }
                    if (c.method.equals("DELETE")) {
                        if (existing == null) {
                            throw new ApiError(422, "Reference does not exist", null);
                        }
                        InMemoryGit.setRef(repo.git, ref, null);
                        return noContent();
                    }
                }
                break;
            case "commits":
                if (n == 1 && get(c)) {
                    return commitList(c, repo);
                }
                if (n == 3 && r.get(2).equals("check-runs") && get(c)) {
                    return checkRunsForRef(c, repo, r.get(1));
                }
                if (n >= 2 && get(c)) {
                    try (RevWalk rw = new RevWalk(repo.git)) {
                        return ok(commitJson(repo, rw.parseCommit(resolveCommit(repo, String.join("/", r.subList(1, n)), 422)), true));
                    }
                }
                break;
            case "compare":
                if (n >= 2 && get(c)) {
                    return ok(compare(repo, String.join("/", r.subList(1, n))));
                }
                break;
            case "branches":
                if (n >= 3 && r.get(n - 1).equals("protection")) {
                    return protection(c, repo, String.join("/", r.subList(1, n - 1)));
                }
                break;
            case "stats":
                if (n == 2 && r.get(1).equals("contributors") && get(c)) {
                    return ok(contributors(repo));
                }
                break;
            case "properties":
                if (n == 2 && r.get(1).equals("values") && get(c)) {
                    JsonArray all = new JsonArray();
                    repo.customProperties.entrySet().forEach(e -> {
                        JsonObject p = new JsonObject();
                        p.addProperty("property_name", e.getKey());
                        p.add("value", e.getValue());
                        all.add(p);
                    });
                    return paged(c, all, null);
                }
                break;
            case "check-runs":
                return checkRun(c, repo, r);
            case "code-scanning":
                if (n == 2 && r.get(1).equals("sarifs") && c.method.equals("POST")) {
                    return sarif(c, repo);
                }
                break;
            case "issues":
                return issues(c, repo, r);
            case "labels":
                return labels(c, repo, r);
            case "pulls":
                return pulls(c, repo, r);
            default:
                break;
        }
        throw notFound();
    }

    // ---------------------------------------------------------------- auth

    /** The OAuth web flow's code exchange: a form-encoded user access token, or a form-encoded error. */
    private Reply oauthToken(Call c) {
        // The code, client_id and client_secret are read from the query string only, and the
        // answer is always form-encoded with scope user:email; GitHub also takes them in the form
        // body, answers JSON when asked with Accept: application/json, and grants the scopes that
        // were requested.
        String[] grant = c.q("code") == null ? null : gh.oauthCodes.get(c.q("code"));
        String secret = c.q("client_id") == null ? null : gh.oauthClients.get(c.q("client_id"));
        if (grant == null || !grant[0].equals(c.q("client_id")) || secret == null || !secret.equals(c.q("client_secret"))) {
            return raw("error=bad_verification_code&error_description=The+code+passed+is+incorrect+or+expired."
                    .getBytes(StandardCharsets.UTF_8));
        }
        gh.oauthCodes.remove(c.q("code"));
        String token = "gho_" + UUID.randomUUID().toString().replace("-", "");
        gh.oauthTokens.put(token, grant[1]);
        return raw(("access_token=" + token + "&scope=user%3Aemail&token_type=bearer").getBytes(StandardCharsets.UTF_8));
    }

    /** GET /user/emails with a user access token: the user's e-mail, primary and verified. */
    private JsonArray userEmails(Call c) {
        String login = c.credential == null ? null : gh.oauthTokens.get(c.credential);
        if (login == null) {
            throw new ApiError(401, "Bad credentials", null);
        }
        JsonObject email = new JsonObject();
        // Only the user's one seeded e-mail is listed, and it is always marked primary, verified
        // and public; GitHub lists every address of the user with its real flags.
        email.add("email", gh.users.get(login.toLowerCase()).get("email"));
        email.addProperty("primary", true);
        email.addProperty("verified", true);
        email.addProperty("visibility", "public");
        JsonArray all = new JsonArray();
        all.add(email);
        return all;
    }

    private void requireJwt(Call c) {
        try {
            String[] parts = c.credential.split("\\.");
            JsonObject header = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            // Only the token's shape and its iss and exp claims are checked here: the third part,
            // the signature, is never verified, unlike GitHub, which checks it against the app's
            // public key and also refuses an exp more than ten minutes ahead.
            if (parts.length == 3 && header.has("alg") && claims.has("iss") && claims.has("exp")
                    && claims.get("iss").getAsString().equals(String.valueOf(gh.appId))
                    && claims.get("exp").getAsLong() > Instant.now().getEpochSecond()) {
                return;
            }
        } catch (RuntimeException e) {
            // not a JWT
        }
        throw new ApiError(401, "A JSON web token could not be decoded", null);
    }

    private void requireToken(Call c) {
        c.inst = gh.installationOfToken(c.credential);
        if (c.inst == null) {
            throw new ApiError(401, "Bad credentials", null);
        }
        if (!c.segs.equals(List.of("rate_limit"))) {
            gh.tokenUse.computeIfAbsent(c.credential, k -> new ArrayList<>()).add(Instant.now());
        }
    }

    private JsonObject rateLimit(Call c) {
        Instant hourAgo = Instant.now().minus(1, ChronoUnit.HOURS);
        List<Instant> uses = gh.tokenUse.getOrDefault(c.credential, new ArrayList<>());
        uses.removeIf(t -> t.isBefore(hourAgo));
        Instant reset = (uses.isEmpty() ? Instant.now() : uses.get(0)).plus(1, ChronoUnit.HOURS);
        JsonObject core = new JsonObject();
        core.addProperty("limit", 5000);
        core.addProperty("used", uses.size());
        core.addProperty("remaining", 5000 - uses.size());
        core.addProperty("reset", reset.getEpochSecond());
        // Only a core bucket is reported, and every call made with a token except /rate_limit
        // counts against it, searches included; GitHub keeps search, graphql and other buckets
        // apart.
        JsonObject resources = new JsonObject();
        resources.add("core", core);
        JsonObject o = new JsonObject();
        o.add("resources", resources);
        o.add("rate", core.deepCopy());
        return o;
    }

    // ---------------------------------------------------------------- contents, blobs, trees, refs, commits

    private Reply getContents(Call c, Repo repo, String path) throws IOException {
        String ref = c.q("ref") == null || c.q("ref").isEmpty() ? repo.defaultBranch : c.q("ref");
        if (repo.git.getRefDatabase().getRefsByPrefix(Constants.R_HEADS).isEmpty()) {
            throw new ApiError(404, "This repository is empty.", null);
        }
        try (RevWalk rw = new RevWalk(repo.git)) {
            RevCommit commit = rw.parseCommit(resolveCommit(repo, ref, 404));
            try (TreeWalk tw = TreeWalk.forPath(repo.git, path, commit.getTree())) {
                // A directory, symlink or submodule path answers 404 here; GitHub lists a
                // directory as an array of entries and describes a symlink or submodule by its own
                // type.
                if (tw == null || !tw.getFileMode(0).equals(FileMode.REGULAR_FILE) && !tw.getFileMode(0).equals(FileMode.EXECUTABLE_FILE)) {
                    throw notFound();
                }
                byte[] bytes = repo.git.open(tw.getObjectId(0)).getBytes();
                if (c.accept != null && c.accept.contains("raw")) {
                    return raw(bytes);
                }
                return ok(contentJson(repo, path, tw.getObjectId(0), bytes, ref));
            }
        }
    }

    /** PUT (create or update, the existing file's sha required for an update) or DELETE of one file. */
    private Reply writeContents(Call c, Repo repo, String path) throws IOException {
        boolean delete = c.method.equals("DELETE");
        String message = str(c.body, "message");
        String branch = str(c.body, "branch") == null ? repo.defaultBranch : str(c.body, "branch");
        if (message == null || (!delete && str(c.body, "content") == null)) {
            throw new ApiError(422, "Invalid request. \"" + (message == null ? "message" : "content") + "\" wasn't supplied.", null);
        }
        ObjectId existing = null;
        Ref branchRef = repo.git.exactRef(Constants.R_HEADS + branch);
        if (branchRef != null) {
            try (RevWalk rw = new RevWalk(repo.git); TreeWalk tw = TreeWalk.forPath(repo.git, path, rw.parseCommit(branchRef.getObjectId()).getTree())) {
                existing = tw == null ? null : tw.getObjectId(0);
            }
        }
        String sha = str(c.body, "sha");
        if (delete && existing == null) {
            throw notFound();
        }
        if (existing != null && sha == null) {
            throw new ApiError(422, "Invalid request. \"sha\" wasn't supplied.", null);
        }
        if (existing != null && !existing.name().equals(sha)) {
            throw new ApiError(409, path + " does not match " + sha, null);
        }
        byte[] content = null;
        if (!delete) {
            try {
                content = Base64.getMimeDecoder().decode(str(c.body, "content"));
            } catch (IllegalArgumentException e) {
                throw new ApiError(422, "content is not valid Base64", null);
            }
        }
        // The commit is always authored and committed by the app's bot identity; any committer or
        // author in the body, which GitHub would use, is ignored.
        ObjectId commitId = gh.commitFile(repo, branch, path, content, message, gh.botIdent());
        JsonObject o = new JsonObject();
        o.add("content", delete ? JsonNull.INSTANCE : contentJson(repo, path, blobId(repo, commitId, path), content, branch));
        try (RevWalk rw = new RevWalk(repo.git)) {
            o.add("commit", commitJson(repo, rw.parseCommit(commitId), false));
        }
        Reply reply = ok(o);
        reply.status = existing == null && !delete ? 201 : 200;
        return reply;
    }

    /** The tree of a commit or tree sha, recursive (the program always asks recursive=1). */
    private JsonObject tree(Repo repo, String sha) throws IOException {
        try (RevWalk rw = new RevWalk(repo.git)) {
            ObjectId id = repo.git.resolve(sha);
            if (id == null) {
                throw notFound();
            }
            RevObject object = rw.peel(rw.parseAny(id));
            RevTree tree = object instanceof RevCommit ? ((RevCommit) object).getTree() : rw.parseTree(object);
            JsonArray items = new JsonArray();
            try (TreeWalk tw = new TreeWalk(repo.git)) {
                tw.addTree(tree);
                while (tw.next()) {
                    FileMode mode = tw.getFileMode(0);
                    String type = mode.equals(FileMode.TREE) ? "tree" : mode.equals(FileMode.GITLINK) ? "commit" : "blob";
                    JsonObject item = new JsonObject();
                    item.addProperty("path", tw.getPathString());
                    item.addProperty("mode", String.format("%06o", mode.getBits()));
                    item.addProperty("type", type);
                    item.addProperty("sha", tw.getObjectId(0).name());
                    if (type.equals("blob")) {
                        item.addProperty("size", repo.git.open(tw.getObjectId(0)).getSize());
                    }
                    item.addProperty("url", api(repo) + "/git/" + type + "s/" + tw.getObjectId(0).name());
                    items.add(item);
                    if (tw.isSubtree()) {
                        tw.enterSubtree();
                    }
                }
            }
            // No truncated field is set here, while GitHub includes one in its tree replies.
            JsonObject o = new JsonObject();
            o.addProperty("sha", tree.name());
            o.addProperty("url", api(repo) + "/git/trees/" + tree.name());
            o.add("tree", items);
            return o;
        }
    }

    private Reply createRef(Call c, Repo repo) throws IOException {
        String ref = str(c.body, "ref");
        String sha = str(c.body, "sha");
        if (ref == null || !ref.startsWith("refs/") || ref.split("/").length < 3) {
            throw new ApiError(422, "Reference name is not valid", null);
        }
        ObjectId id;
        try (RevWalk rw = new RevWalk(repo.git)) {
            id = rw.parseAny(ObjectId.fromString(sha)).getId();
        } catch (RuntimeException | MissingObjectException e) {
            throw new ApiError(422, "Object does not exist", null);
        }
        if (repo.git.exactRef(ref) != null || !InMemoryGit.setRef(repo.git, ref, id)) {
            throw new ApiError(422, "Reference already exists", null);
        }
        return created(refJson(repo, ref, id));
    }

    private Reply commitList(Call c, Repo repo) throws IOException {
        // Only the sha parameter is read here; GitHub's path, author, since and until filters are
        // ignored.
        String start = c.q("sha");
        JsonArray all = new JsonArray();
        try (RevWalk rw = new RevWalk(repo.git)) {
            rw.sort(RevSort.TOPO);
            rw.sort(RevSort.COMMIT_TIME_DESC, true);
            rw.markStart(rw.parseCommit(resolveCommit(repo, start, 404)));
            for (RevCommit commit : rw) {
                all.add(commitJson(repo, commit, false));
            }
        }
        return paged(c, all, null);
    }

    /**
     * Commit counts per author account (matched by e-mail) and week (w: the week's Sunday, 00:00 UTC, in epoch
     * seconds) on the default branch; every contributor lists the same weeks, from the first commit's to the last's.
     */
    private JsonArray contributors(Repo repo) throws IOException {
        Map<Long, JsonObject> authors = new LinkedHashMap<>();
        Map<Long, Map<Long, Integer>> counts = new LinkedHashMap<>();
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        Ref head = repo.git.exactRef(Constants.R_HEADS + repo.defaultBranch);
        if (head != null) {
            try (RevWalk rw = new RevWalk(repo.git)) {
                rw.markStart(rw.parseCommit(head.getObjectId()));
                for (RevCommit commit : rw) {
                    long time = commit.getAuthorIdent().getWhenAsInstant().getEpochSecond();
                    long week = java.time.LocalDate.ofEpochDay(Math.floorDiv(time, 86400L))
                            .with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.SUNDAY)).toEpochDay() * 86400L;
                    first = Math.min(first, week);
                    last = Math.max(last, week);
                    JsonElement account = account(commit.getAuthorIdent());
                    if (account.isJsonObject()) {
                        long id = account.getAsJsonObject().get("id").getAsLong();
                        authors.put(id, account.getAsJsonObject());
                        counts.computeIfAbsent(id, k -> new LinkedHashMap<>()).merge(week, 1, Integer::sum);
                    }
                }
            }
        }
        JsonArray all = new JsonArray();
        for (Map.Entry<Long, JsonObject> author : authors.entrySet()) {
            Map<Long, Integer> perWeek = counts.get(author.getKey());
            JsonArray weeks = new JsonArray();
            for (long week = first; week <= last; week += 7 * 86400L) {
                JsonObject w = new JsonObject();
                // Each week has only w and c; GitHub also sends a and d for the lines added and
                // deleted, and may first answer 202 while it computes the statistics.
                w.addProperty("w", week);
                w.addProperty("c", perWeek.getOrDefault(week, 0));
                weeks.add(w);
            }
            JsonObject o = new JsonObject();
            o.add("author", author.getValue());
            o.addProperty("total", perWeek.values().stream().mapToInt(Integer::intValue).sum());
            o.add("weeks", weeks);
            all.add(o);
        }
        return all;
    }

    private JsonObject compare(Repo repo, String spec) throws IOException {
        int dots = spec.indexOf("...");
        if (dots < 0) {
            throw notFound();
        }
        try (RevWalk rw = new RevWalk(repo.git)) {
            RevCommit base = rw.parseCommit(resolveCommit(repo, spec.substring(0, dots), 404));
            RevCommit head = rw.parseCommit(resolveCommit(repo, spec.substring(dots + 3), 404));
            rw.setRevFilter(RevFilter.MERGE_BASE);
            rw.markStart(base);
            rw.markStart(head);
            RevCommit mergeBase = rw.next();
            if (mergeBase == null) {
                throw new ApiError(404, "No common ancestor between " + base.name() + " and " + head.name(), null);
            }
            int ahead = countCommits(repo, head, base);
            int behind = countCommits(repo, base, head);
            // No commits or files arrays are added here, unlike GitHub's compare reply, which
            // lists both.
            JsonObject o = new JsonObject();
            o.addProperty("url", api(repo) + "/compare/" + spec);
            o.addProperty("html_url", web(repo) + "/compare/" + spec);
            o.addProperty("status", ahead == 0 && behind == 0 ? "identical" : behind == 0 ? "ahead" : ahead == 0 ? "behind" : "diverged");
            o.addProperty("ahead_by", ahead);
            o.addProperty("behind_by", behind);
            o.addProperty("total_commits", ahead);
            try (RevWalk fresh = new RevWalk(repo.git)) {
                o.add("base_commit", commitJson(repo, fresh.parseCommit(base), false));
                o.add("merge_base_commit", commitJson(repo, fresh.parseCommit(mergeBase), false));
            }
            return o;
        }
    }

    private int countCommits(Repo repo, ObjectId from, ObjectId notIn) throws IOException {
        int count = 0;
        try (RevWalk rw = new RevWalk(repo.git)) {
            rw.markStart(rw.parseCommit(from));
            rw.markUninteresting(rw.parseCommit(notIn));
            while (rw.next() != null) {
                count++;
            }
        }
        return count;
    }

    private Reply protection(Call c, Repo repo, String branch) throws IOException {
        if (repo.git.exactRef(Constants.R_HEADS + branch) == null) {
            throw new ApiError(404, "Branch not found", null);
        }
        String url = api(repo) + "/branches/" + branch + "/protection";
        if (get(c)) {
            JsonObject p = repo.protections.get(branch);
            if (p == null) {
                throw new ApiError(404, "Branch not protected", null);
            }
            return ok(p);
        }
        // Only GET and PUT are served; a DELETE, which removes the protection on GitHub, falls
        // through to 404 here.
        if (!c.method.equals("PUT")) {
            throw notFound();
        }
        for (String required : List.of("required_status_checks", "enforce_admins", "required_pull_request_reviews", "restrictions")) {
            if (!c.body.has(required)) {
                throw new ApiError(422, "Invalid request. \"" + required + "\" wasn't supplied.", null);
            }
        }
        JsonObject p = new JsonObject();
        p.addProperty("url", url);
        if (c.body.get("required_status_checks").isJsonObject()) {
            JsonObject checks = c.body.getAsJsonObject("required_status_checks").deepCopy();
            checks.addProperty("url", url + "/required_status_checks");
            if (!checks.has("contexts") || checks.get("contexts").isJsonNull()) {
                checks.add("contexts", new JsonArray());
            }
            p.add("required_status_checks", checks);
        }
        JsonObject admins = new JsonObject();
        admins.addProperty("url", url + "/enforce_admins");
        admins.addProperty("enabled", !c.body.get("enforce_admins").isJsonNull() && c.body.get("enforce_admins").getAsBoolean());
        p.add("enforce_admins", admins);
        for (String optional : List.of("required_pull_request_reviews", "restrictions")) {
            if (c.body.get(optional).isJsonObject()) {
                p.add(optional, c.body.get(optional).deepCopy());
            }
        }
        repo.protections.put(branch, p);
        return ok(p);
    }

    // ---------------------------------------------------------------- check runs, SARIF

    private Reply checkRun(Call c, Repo repo, List<String> r) throws IOException {
        if (r.size() == 1 && c.method.equals("POST")) {
            if (str(c.body, "name") == null || str(c.body, "head_sha") == null) {
                throw new ApiError(422, "Invalid request. \"name\" and \"head_sha\" are required.", null);
            }
            ObjectId sha = resolveCommit(repo, str(c.body, "head_sha"), 422);
            long id = gh.ids.incrementAndGet();
            JsonObject run = c.body.deepCopy();
            run.addProperty("id", id);
            run.addProperty("node_id", "CR_" + id);
            run.addProperty("head_sha", sha.name());
            run.addProperty("url", api(repo) + "/check-runs/" + id);
            run.addProperty("html_url", web(repo) + "/runs/" + id);
            if (str(run, "started_at") == null) {
                run.addProperty("started_at", GitHubStandIn.now());
            }
            if (str(run, "status") == null) {
                run.addProperty("status", str(run, "conclusion") == null ? "queued" : "completed");
            }
            settleCheckRun(run);
            JsonObject app = new JsonObject();
            app.addProperty("id", gh.appId);
            app.addProperty("slug", gh.appSlug);
            run.add("app", app);
            repo.checkRuns.put(id, run);
            return created(run);
        }
        if (r.size() == 2) {
            JsonObject run = repo.checkRuns.get(parseLong(r.get(1)));
            if (run == null) {
                throw notFound();
            }
            if (get(c)) {
                return ok(run);
            }
            if (c.method.equals("PATCH")) {
                for (Map.Entry<String, JsonElement> e : c.body.entrySet()) {
                    if (!List.of("id", "head_sha", "url", "html_url", "node_id", "app").contains(e.getKey())) {
                        run.add(e.getKey(), e.getValue().deepCopy());
                    }
                }
                if (c.body.has("conclusion") && !c.body.get("conclusion").isJsonNull() && !c.body.has("status")) {
                    run.addProperty("status", "completed");
                }
                settleCheckRun(run);
                return ok(run);
            }
        }
        throw notFound();
    }

    private static void settleCheckRun(JsonObject run) {
        if ("completed".equals(str(run, "status")) && str(run, "completed_at") == null) {
            run.addProperty("completed_at", GitHubStandIn.now());
        }
        if (!"completed".equals(str(run, "status"))) {
            run.add("conclusion", JsonNull.INSTANCE);
        }
    }

    /** The runs for a commit, only the newest run of each name (filter=latest, the default the program keeps). */
    private Reply checkRunsForRef(Call c, Repo repo, String ref) throws IOException {
        String sha = resolveCommit(repo, ref, 422).name();
        // Only check_name is honoured here; GitHub's status and app_id filters are ignored.
        String name = c.q("check_name");
        Map<String, JsonObject> byName = new LinkedHashMap<>();
        repo.checkRuns.values().stream()
                .filter(run -> sha.equals(str(run, "head_sha")) && (name == null || name.equals(str(run, "name"))))
                .sorted(Comparator.comparingLong((JsonObject run) -> run.get("id").getAsLong()).reversed())
                .forEach(run -> byName.putIfAbsent(str(run, "name"), run));
        JsonArray all = new JsonArray();
        byName.values().forEach(all::add);
        return paged(c, all, page -> {
            JsonObject o = new JsonObject();
            o.addProperty("total_count", all.size());
            o.add("check_runs", page);
            return o;
        });
    }

    private Reply sarif(Call c, Repo repo) throws IOException {
        String ref = str(c.body, "ref");
        String sha = str(c.body, "commit_sha");
        if (sha == null || !sha.matches("[0-9a-f]{40}") || ref == null || !ref.startsWith("refs/") || str(c.body, "sarif") == null) {
            throw new ApiError(422, "Invalid request. commit_sha, ref and sarif are required.", null);
        }
        resolveCommit(repo, sha, 422);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(str(c.body, "sarif"))))) {
            JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new ApiError(400, "Invalid sarif: not a gzip-compressed, Base64-encoded SARIF document", null);
        }
        // The upload is only validated and never stored: no route serves the returned url, while
        // GitHub reports the upload's processing status there.
        String id = UUID.randomUUID().toString();
        JsonObject upload = new JsonObject();
        upload.addProperty("id", id);
        upload.addProperty("url", api(repo) + "/code-scanning/sarifs/" + id);
        Reply reply = ok(upload);
        reply.status = 202;
        return reply;
    }

    // ---------------------------------------------------------------- issues, comments, labels

    private Reply issues(Call c, Repo repo, List<String> r) {
        int n = r.size();
        if (n == 1 && get(c)) {
            // Only state and labels are honoured here; GitHub's assignee, creator, since, sort and
            // direction parameters are ignored, and the order is always by number, newest first.
            String state = c.q("state") == null ? "open" : c.q("state");
            List<String> wanted = c.q("labels") == null || c.q("labels").isEmpty() ? List.of() : List.of(c.q("labels").split(","));
            List<JsonObject> items = new ArrayList<>();
            repo.issues.values().forEach(items::add);
            repo.pulls.values().forEach(items::add);
            items.sort(Comparator.comparingInt((JsonObject i) -> i.get("number").getAsInt()).reversed());
            JsonArray all = new JsonArray();
            items.stream().filter(i -> stateMatches(i, state) && hasLabels(repo, i, wanted))
                    .forEach(i -> all.add(repo.pulls.containsValue(i) ? pullAsIssueJson(repo, i) : issueJson(gh, repo, i)));
            return paged(c, all, null);
        }
        if (n == 1 && c.method.equals("POST")) {
            if (str(c.body, "title") == null) {
                throw new ApiError(422, "Validation Failed", errors("Issue", "title", "missing_field", null));
            }
            checkAssignees(c.body);
            long id = gh.ids.incrementAndGet();
            JsonObject issue = new JsonObject();
            issue.addProperty("id", id);
            issue.addProperty("node_id", "I_" + id);
            issue.addProperty("number", repo.nextNumber++);
            issue.addProperty("title", str(c.body, "title"));
            issue.addProperty("body", str(c.body, "body"));
            issue.addProperty("state", "open");
            issue.add("_labels", labelIds(repo, c.body.get("labels")));
            issue.add("assignees", c.body.has("assignees") ? c.body.get("assignees").deepCopy() : new JsonArray());
            issue.add("user", botUser());
            issue.addProperty("created_at", GitHubStandIn.now());
            issue.addProperty("updated_at", GitHubStandIn.now());
            issue.add("closed_at", JsonNull.INSTANCE);
            repo.issues.put(issue.get("number").getAsInt(), issue);
            return created(issueJson(gh, repo, issue));
        }
        if (n == 3 && r.get(1).equals("comments")) {
            JsonObject comment = repo.issueComments.get(parseLong(r.get(2)));
            if (comment == null) {
                throw notFound();
            }
            return editOrDelete(c, repo.issueComments, comment);
        }
        if (n >= 2) {
            int number = (int) parseLong(r.get(1));
            JsonObject item = repo.issues.containsKey(number) ? repo.issues.get(number) : repo.pulls.get(number);
            if (item == null) {
                throw notFound();
            }
            boolean isPull = repo.pulls.containsKey(number);
            if (n == 2 && get(c)) {
                return ok(isPull ? pullAsIssueJson(repo, item) : issueJson(gh, repo, item));
            }
            if (n == 2 && c.method.equals("PATCH")) {
                checkAssignees(c.body);
                for (String field : List.of("title", "body", "assignees")) {
                    if (c.body.has(field)) {
                        item.add(field, c.body.get(field).deepCopy());
                    }
                }
                if (c.body.has("labels")) {
                    item.add("_labels", labelIds(repo, c.body.get("labels")));
                }
                if (c.body.has("state")) {
                    setState(item, str(c.body, "state"));
                }
                item.addProperty("updated_at", GitHubStandIn.now());
                return ok(isPull ? pullAsIssueJson(repo, item) : issueJson(gh, repo, item));
            }
            if (n == 3 && r.get(2).equals("comments")) {
                if (get(c)) {
                    JsonArray all = new JsonArray();
                    repo.issueComments.values().stream().filter(x -> x.get("issue_number").getAsInt() == number).forEach(all::add);
                    return paged(c, all, null);
                }
                if (c.method.equals("POST")) {
                    if (str(c.body, "body") == null) {
                        throw new ApiError(422, "Validation Failed", errors("IssueComment", "body", "missing_field", null));
                    }
                    long id = gh.ids.incrementAndGet();
                    JsonObject comment = new JsonObject();
                    comment.addProperty("id", id);
                    comment.addProperty("node_id", "IC_" + id);
                    comment.addProperty("url", api(repo) + "/issues/comments/" + id);
                    comment.addProperty("html_url", web(repo) + "/issues/" + number + "#issuecomment-" + id);
                    comment.addProperty("issue_url", api(repo) + "/issues/" + number);
                    comment.addProperty("issue_number", number);
                    comment.addProperty("body", str(c.body, "body"));
                    comment.add("user", botUser());
                    comment.addProperty("created_at", GitHubStandIn.now());
                    comment.addProperty("updated_at", GitHubStandIn.now());
                    repo.issueComments.put(id, comment);
                    return created(comment);
                }
            }
            if (n == 3 && r.get(2).equals("labels") && c.method.equals("POST")) {
                JsonArray ids = item.getAsJsonArray("_labels");
                for (JsonElement id : labelIds(repo, c.body.get("labels"))) {
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }
                item.addProperty("updated_at", GitHubStandIn.now());
                return ok(labelsOf(repo, item));
            }
        }
        throw notFound();
    }

    private Reply labels(Call c, Repo repo, List<String> r) {
        if (r.size() == 1 && c.method.equals("POST")) {
            String name = str(c.body, "name");
            if (name == null) {
                throw new ApiError(422, "Validation Failed", errors("Label", "name", "missing_field", null));
            }
            if (repo.labels.containsKey(name.toLowerCase())) {
                throw new ApiError(422, "Validation Failed", errors("Label", "name", "already_exists", name));
            }
            return created(newLabel(repo, name, str(c.body, "color"), str(c.body, "description")));
        }
        if (r.size() == 2) {
            JsonObject label = repo.labels.get(r.get(1).toLowerCase());
            if (label == null) {
                throw notFound();
            }
            if (get(c)) {
                return ok(label);
            }
            if (c.method.equals("DELETE")) {
                repo.labels.remove(r.get(1).toLowerCase());
                JsonElement id = label.get("id");
                repo.issues.values().forEach(i -> i.getAsJsonArray("_labels").remove(id));
                repo.pulls.values().forEach(i -> i.getAsJsonArray("_labels").remove(id));
                return noContent();
            }
            if (c.method.equals("PATCH")) {
                // Only new_name is applied here; color and description in the body are ignored,
                // unlike GitHub, which updates them.
                String newName = str(c.body, "new_name");
                if (newName != null) {
                    JsonObject other = repo.labels.get(newName.toLowerCase());
                    if (other != null && other != label) {
                        throw new ApiError(422, "Validation Failed", errors("Label", "name", "already_exists", newName));
                    }
                    repo.labels.remove(r.get(1).toLowerCase());
                    label.addProperty("name", newName);
                    label.addProperty("url", api(repo) + "/labels/" + encode(newName));
                    repo.labels.put(newName.toLowerCase(), label);
                }
                return ok(label);
            }
        }
        throw notFound();
    }

    // ---------------------------------------------------------------- pull requests

    private Reply pulls(Call c, Repo repo, List<String> r) throws IOException {
        int n = r.size();
        if (n == 1 && get(c)) {
            String state = c.q("state") == null ? "open" : c.q("state");
            // Only state, head and base are read; sort and direction in the query are ignored.
            String head = c.q("head");
            String base = c.q("base");
            // newest first (direction=desc, the default the program keeps)
            List<JsonObject> items = new ArrayList<>(repo.pulls.values());
            items.sort(Comparator.comparingInt((JsonObject p) -> p.get("number").getAsInt()).reversed());
            JsonArray all = new JsonArray();
            items.stream().filter(p -> stateMatches(p, state)
                            && (head == null || head.equalsIgnoreCase(repo.owner + ":" + str(p, "_head")))
                            && (base == null || base.equals(str(p, "_base"))))
                    .forEach(p -> all.add(pullJson(repo, p)));
            return paged(c, all, null);
        }
        if (n == 1 && c.method.equals("POST")) {
            return createPull(c, repo);
        }
        if (n == 3 && r.get(1).equals("comments")) {
            JsonObject comment = repo.reviewComments.get(parseLong(r.get(2)));
            if (comment == null) {
                throw notFound();
            }
            return editOrDelete(c, repo.reviewComments, comment);
        }
        if (n >= 2) {
            int number = (int) parseLong(r.get(1));
            JsonObject pull = repo.pulls.get(number);
            if (pull == null) {
                throw notFound();
            }
            if (n == 2 && get(c)) {
                return ok(pullJson(repo, pull));
            }
            if (n == 2 && c.method.equals("PATCH")) {
                for (String field : List.of("title", "body")) {
                    if (c.body.has(field)) {
                        pull.add(field, c.body.get(field).deepCopy());
                    }
                }
                if (c.body.has("state")) {
                    setState(pull, str(c.body, "state"));
                }
                pull.addProperty("updated_at", GitHubStandIn.now());
                return ok(pullJson(repo, pull));
            }
            if (n == 3 && r.get(2).equals("commits") && get(c)) {
                JsonArray all = new JsonArray();
                try (RevWalk rw = new RevWalk(repo.git)) {
                    rw.sort(RevSort.TOPO);
                    rw.sort(RevSort.REVERSE, true);
                    rw.markStart(rw.parseCommit(ObjectId.fromString(tipOrSha(repo, pull, "_head"))));
                    rw.markUninteresting(rw.parseCommit(ObjectId.fromString(tipOrSha(repo, pull, "_base"))));
                    for (RevCommit commit : rw) {
                        all.add(commitJson(repo, commit, false));
                    }
                }
                return paged(c, all, null);
            }
            if (n == 3 && r.get(2).equals("comments")) {
                if (get(c)) {
                    JsonArray all = new JsonArray();
                    repo.reviewComments.values().stream().filter(x -> x.get("pull_number").getAsInt() == number).forEach(all::add);
                    return paged(c, all, null);
                }
                if (c.method.equals("POST")) {
                    return createReviewComment(c, repo, number);
                }
            }
        }
        throw notFound();
    }

    private Reply createPull(Call c, Repo repo) throws IOException {
        String head = str(c.body, "head");
        String base = str(c.body, "base");
        if (str(c.body, "title") == null) {
            throw new ApiError(422, "Validation Failed", errors("PullRequest", "title", "missing_field", null));
        }
        // A head that names another owner is treated as missing and gives 422, so a pull request
        // from a fork cannot be opened here as it can on GitHub; draft and maintainer_can_modify
        // in the body are ignored.
        if (head != null && head.contains(":")) {
            head = head.substring(0, head.indexOf(':')).equalsIgnoreCase(repo.owner) ? head.substring(head.indexOf(':') + 1) : null;
        }
        Ref headRef = head == null ? null : repo.git.exactRef(Constants.R_HEADS + head);
        Ref baseRef = base == null ? null : repo.git.exactRef(Constants.R_HEADS + base);
        if (headRef == null || baseRef == null) {
            throw new ApiError(422, "Validation Failed", errors("PullRequest", headRef == null ? "head" : "base", "invalid", null));
        }
        if (countCommits(repo, headRef.getObjectId(), baseRef.getObjectId()) == 0) {
            JsonArray errors = errors("PullRequest", null, "custom", null);
            errors.get(0).getAsJsonObject().addProperty("message", "No commits between " + base + " and " + head);
            throw new ApiError(422, "Validation Failed", errors);
        }
        String headName = head;
        if (repo.pulls.values().stream().anyMatch(p -> "open".equals(str(p, "state")) && headName.equals(str(p, "_head")) && base.equals(str(p, "_base")))) {
            JsonArray errors = errors("PullRequest", null, "custom", null);
            errors.get(0).getAsJsonObject().addProperty("message", "A pull request already exists for " + repo.owner + ":" + head + ".");
            throw new ApiError(422, "Validation Failed", errors);
        }
        long id = gh.ids.incrementAndGet();
        JsonObject pull = new JsonObject();
        pull.addProperty("id", id);
        pull.addProperty("node_id", "PR_" + id);
        pull.addProperty("number", repo.nextNumber++);
        pull.addProperty("title", str(c.body, "title"));
        pull.addProperty("body", str(c.body, "body"));
        pull.addProperty("state", "open");
        pull.addProperty("_head", head);
        pull.addProperty("_head_sha", headRef.getObjectId().name());
        pull.addProperty("_base", base);
        pull.addProperty("_base_sha", baseRef.getObjectId().name());
        pull.add("_labels", new JsonArray());
        pull.add("assignees", new JsonArray());
        pull.add("user", botUser());
        pull.addProperty("created_at", GitHubStandIn.now());
        pull.addProperty("updated_at", GitHubStandIn.now());
        pull.add("closed_at", JsonNull.INSTANCE);
        pull.add("merged_at", JsonNull.INSTANCE);
        repo.pulls.put(pull.get("number").getAsInt(), pull);
        return created(pullJson(repo, pull));
    }

    private Reply createReviewComment(Call c, Repo repo, int number) {
        if (str(c.body, "body") == null || str(c.body, "path") == null || str(c.body, "commit_id") == null) {
            throw new ApiError(422, "Validation Failed", errors("PullRequestReviewComment", "body", "missing_field", null));
        }
        try {
            resolveCommit(repo, str(c.body, "commit_id"), 422);
        } catch (IOException e) {
            throw new ApiError(422, "Validation Failed", errors("PullRequestReviewComment", "commit_id", "invalid", null));
        }
        long id = gh.ids.incrementAndGet();
        JsonObject comment = new JsonObject();
        comment.addProperty("id", id);
        comment.addProperty("node_id", "PRRC_" + id);
        comment.addProperty("url", api(repo) + "/pulls/comments/" + id);
        comment.addProperty("html_url", web(repo) + "/pull/" + number + "#discussion_r" + id);
        comment.addProperty("pull_request_url", api(repo) + "/pulls/" + number);
        comment.addProperty("pull_number", number);
        // Only these fields are kept; start_line, start_side and in_reply_to, which GitHub
        // honours, are dropped.
        for (String field : List.of("body", "commit_id", "path", "line", "side")) {
            if (c.body.has(field)) {
                comment.add(field, c.body.get(field).deepCopy());
            }
        }
        comment.add("user", botUser());
        comment.addProperty("created_at", GitHubStandIn.now());
        comment.addProperty("updated_at", GitHubStandIn.now());
        repo.reviewComments.put(id, comment);
        return created(comment);
    }

    // ---------------------------------------------------------------- search

    private static final Pattern TERM = Pattern.compile("([\\w-]+):\"([^\"]*)\"|([\\w-]+):(\\S+)|\"([^\"]*)\"|(\\S+)");

    /** GET /search/issues (any state): qualifiers repo, label, is:pull-request, in:title; free terms. */
    private JsonObject searchIssues(Call c) {
        String query = c.q("q") == null ? "" : c.q("q");
        List<String> repoNames = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<String> terms = new ArrayList<>();
        boolean pullsOnly = false;
        boolean titleOnly = false;
        Matcher m = TERM.matcher(query);
        while (m.find()) {
            String key = m.group(1) != null ? m.group(1) : m.group(3);
            String value = m.group(1) != null ? m.group(2) : m.group(4);
            if (key == null) {
                terms.add((m.group(5) != null ? m.group(5) : m.group(6)).toLowerCase());
            } else if (key.equals("repo")) {
                repoNames.add(value.toLowerCase());
            } else if (key.equals("label")) {
                labels.add(value);
            } else if (key.equals("in")) {
                titleOnly = value.equals("title");
            } else if (key.equals("is") && value.equals("pull-request")) {
                pullsOnly = true;
            } else {
                // Other qualifiers, such as is:open, is:issue or state:closed, are not filtered on
                // as on GitHub; here they are matched as literal text against the title and body.
                terms.add(m.group().toLowerCase());
            }
        }
        List<JsonObject> found = new ArrayList<>();
        for (Repo repo : gh.repos.values()) {
            if (!GitHubStandIn.covers(c.inst, repo) || (!repoNames.isEmpty() && !repoNames.contains(repo.fullName().toLowerCase()))) {
                continue;
            }
            List<JsonObject> candidates = new ArrayList<>(repo.pulls.values());
            if (!pullsOnly) {
                candidates.addAll(0, repo.issues.values());
            }
            for (JsonObject item : candidates) {
                String text = ((str(item, "title") == null ? "" : str(item, "title")) + " "
                        + (titleOnly || str(item, "body") == null ? "" : str(item, "body"))).toLowerCase();
                if (hasLabels(repo, item, labels) && terms.stream().allMatch(text::contains)) {
                    found.add(repo.pulls.containsValue(item) ? pullAsIssueJson(repo, item) : issueJson(gh, repo, item));
                }
            }
        }
        // Results are sorted by creation time, newest first, with ties broken by id; GitHub sorts
        // by best match by default, and the sort and order parameters are ignored here.
        found.sort(Comparator.comparing((JsonObject i) -> str(i, "created_at")).thenComparingLong(i -> i.get("id").getAsLong()).reversed());
        JsonArray items = new JsonArray();
        found.forEach(items::add);
        return searchResult(items);
    }

    /** GET /search/code: files of the default branch whose name is the filename: qualifier, in the repo: repositories. */
    private JsonObject searchCode(Call c) throws IOException {
        String query = c.q("q") == null ? "" : c.q("q");
        List<String> repoNames = new ArrayList<>();
        String filename = null;
        Matcher m = TERM.matcher(query);
        while (m.find()) {
            String key = m.group(1) != null ? m.group(1) : m.group(3);
            String value = m.group(1) != null ? m.group(2) : m.group(4);
            // Free terms and any other qualifiers are ignored: only repo and filename select
            // files, where GitHub also matches file content. A query with no repo qualifier finds
            // nothing.
            if ("repo".equals(key)) {
                repoNames.add(value.toLowerCase());
            } else if ("filename".equals(key)) {
                filename = value;
            }
        }
        JsonArray items = new JsonArray();
        for (Repo repo : gh.repos.values()) {
            if (!GitHubStandIn.covers(c.inst, repo) || !repoNames.contains(repo.fullName().toLowerCase())
                    || repo.git.exactRef(Constants.R_HEADS + repo.defaultBranch) == null) {
                continue;
            }
            try (RevWalk rw = new RevWalk(repo.git); TreeWalk tw = new TreeWalk(repo.git)) {
                tw.addTree(rw.parseCommit(repo.git.exactRef(Constants.R_HEADS + repo.defaultBranch).getObjectId()).getTree());
                tw.setRecursive(true);
                while (tw.next()) {
                    if (tw.getNameString().equals(filename)) {
                        JsonObject item = new JsonObject();
                        item.addProperty("name", tw.getNameString());
                        item.addProperty("path", tw.getPathString());
                        item.addProperty("sha", tw.getObjectId(0).name());
                        item.addProperty("url", api(repo) + "/contents/" + tw.getPathString() + "?ref=" + repo.defaultBranch);
                        item.addProperty("git_url", api(repo) + "/git/blobs/" + tw.getObjectId(0).name());
                        item.addProperty("html_url", web(repo) + "/blob/" + repo.defaultBranch + "/" + tw.getPathString());
                        items.add(item);
                    }
                }
            }
        }
        return searchResult(items);
    }

    /**
     * Every match is returned in one reply, with no paging and no incomplete_results field;
     * GitHub's search replies have both.
     */
    private static JsonObject searchResult(JsonArray items) {
        JsonObject o = new JsonObject();
        o.addProperty("total_count", items.size());
        o.add("items", items);
        return o;
    }

    // ---------------------------------------------------------------- JSON shapes

    private String api(Repo repo) {
        return gh.baseUrl() + "/repos/" + repo.fullName();
    }

    private String web(Repo repo) {
        return gh.baseUrl() + "/" + repo.fullName();
    }

    private JsonObject repoJson(Repo repo) {
        JsonObject owner = new JsonObject();
        owner.addProperty("login", repo.owner);
        // The owner gets an id and a type only from an installation of that account; without one
        // both are left out, whereas GitHub always sends them.
        gh.installations.values().stream().filter(i -> i.account.equalsIgnoreCase(repo.owner)).findFirst().ifPresent(i -> {
            owner.addProperty("id", i.accountId);
            owner.addProperty("type", i.accountType);
        });
        JsonObject o = new JsonObject();
        o.addProperty("id", repo.id);
        o.addProperty("node_id", "R_" + repo.id);
        o.addProperty("name", repo.name);
        o.addProperty("full_name", repo.fullName());
        o.addProperty("private", true);
        o.add("owner", owner);
        o.addProperty("html_url", web(repo));
        o.addProperty("fork", false);
        o.addProperty("url", api(repo));
        o.addProperty("clone_url", gh.cloneUrl(repo.owner, repo.name));
        o.addProperty("default_branch", repo.defaultBranch);
        // the stand-in's repositories are private, unarchived, have issues on and no forks or topics
        o.addProperty("archived", false);
        o.addProperty("has_issues", true);
        o.addProperty("forks_count", 0);
        o.add("topics", new JsonArray());
        o.add("custom_properties", repo.customProperties.deepCopy());
        return o;
    }

    private JsonObject installationJson(Installation i) {
        JsonObject account = new JsonObject();
        account.addProperty("login", i.account);
        account.addProperty("id", i.accountId);
        account.addProperty("type", i.accountType);
        JsonObject o = new JsonObject();
        o.addProperty("id", i.id);
        o.add("account", account);
        o.addProperty("repository_selection", i.repos == null ? "all" : "selected");
        o.addProperty("access_tokens_url", gh.baseUrl() + "/app/installations/" + i.id + "/access_tokens");
        o.addProperty("repositories_url", gh.baseUrl() + "/installation/repositories");
        o.addProperty("html_url", gh.baseUrl() + "/settings/installations/" + i.id);
        o.addProperty("app_id", gh.appId);
        o.addProperty("app_slug", gh.appSlug);
        o.addProperty("target_id", i.accountId);
        o.addProperty("target_type", i.accountType);
        o.addProperty("created_at", i.createdAt);
        o.addProperty("updated_at", i.createdAt);
        o.addProperty("suspended_at", i.suspendedAt);
        return o;
    }

    private JsonObject userJson(String login) {
        JsonObject user = gh.users.get(login.toLowerCase());
        if (user == null) {
            Installation inst = gh.installations.values().stream().filter(i -> i.account.equalsIgnoreCase(login)).findFirst().orElseThrow(this::notFound);
            user = new JsonObject();
            user.addProperty("login", inst.account);
            user.addProperty("id", inst.accountId);
            user.addProperty("type", inst.accountType);
        }
        JsonObject o = user.deepCopy();
        o.addProperty("node_id", "U_" + o.get("id").getAsLong());
        o.addProperty("url", gh.baseUrl() + "/users/" + o.get("login").getAsString());
        o.addProperty("html_url", gh.baseUrl() + "/" + o.get("login").getAsString());
        return o;
    }

    private JsonObject botUser() {
        JsonObject o = new JsonObject();
        o.addProperty("login", gh.appSlug + "[bot]");
        o.addProperty("id", gh.appId);
        o.addProperty("type", "Bot");
        return o;
    }

    private JsonObject refJson(Repo repo, String ref, ObjectId id) {
        JsonObject object = new JsonObject();
        object.addProperty("sha", id.name());
        // The object is always typed commit, even for a ref created at a tag or tree sha; GitHub
        // reports the object's real type.
        object.addProperty("type", "commit");
        object.addProperty("url", api(repo) + "/git/commits/" + id.name());
        JsonObject o = new JsonObject();
        o.addProperty("ref", ref);
        o.addProperty("node_id", "REF_" + ref);
        o.addProperty("url", api(repo) + "/git/" + ref);
        o.add("object", object);
        return o;
    }

    private JsonObject contentJson(Repo repo, String path, ObjectId blob, byte[] bytes, String ref) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "file");
        o.addProperty("encoding", "base64");
        o.addProperty("size", bytes.length);
        o.addProperty("name", path.substring(path.lastIndexOf('/') + 1));
        o.addProperty("path", path);
        o.addProperty("content", Base64.getEncoder().encodeToString(bytes));
        o.addProperty("sha", blob.name());
        o.addProperty("url", api(repo) + "/contents/" + path + "?ref=" + ref);
        o.addProperty("git_url", api(repo) + "/git/blobs/" + blob.name());
        o.addProperty("html_url", web(repo) + "/blob/" + ref + "/" + path);
        return o;
    }

    private JsonObject commitJson(Repo repo, RevCommit commit, boolean withFiles) throws IOException {
        JsonObject tree = new JsonObject();
        tree.addProperty("sha", commit.getTree().name());
        tree.addProperty("url", api(repo) + "/git/trees/" + commit.getTree().name());
        JsonObject detail = new JsonObject();
        detail.addProperty("message", commit.getFullMessage());
        detail.addProperty("url", api(repo) + "/git/commits/" + commit.name());
        detail.add("author", person(commit.getAuthorIdent()));
        detail.add("committer", person(commit.getCommitterIdent()));
        detail.add("tree", tree);
        JsonArray parents = new JsonArray();
        for (RevCommit parent : commit.getParents()) {
            JsonObject p = new JsonObject();
            p.addProperty("sha", parent.name());
            p.addProperty("url", api(repo) + "/commits/" + parent.name());
            parents.add(p);
        }
        JsonObject o = new JsonObject();
        o.addProperty("sha", commit.name());
        o.addProperty("node_id", "C_" + commit.name());
        o.addProperty("url", api(repo) + "/commits/" + commit.name());
        o.addProperty("html_url", web(repo) + "/commit/" + commit.name());
        o.add("commit", detail);
        o.add("author", account(commit.getAuthorIdent()));
        o.add("committer", account(commit.getCommitterIdent()));
        o.add("parents", parents);
        if (withFiles) {
            JsonArray files = new JsonArray();
            try (RevWalk rw = new RevWalk(repo.git); TreeWalk tw = new TreeWalk(repo.git)) {
                tw.setRecursive(true);
                if (commit.getParentCount() > 0) {
                    tw.addTree(rw.parseCommit(commit.getParent(0)).getTree());
                } else {
                    tw.addTree(new EmptyTreeIterator());
                }
                tw.addTree(commit.getTree());
                // Files carry only sha, filename and status. With no rename detection a moved file
                // shows as removed plus added, and the additions, deletions, changes and patch
                // fields that GitHub sends are absent.
                for (DiffEntry diff : DiffEntry.scan(tw)) {
                    JsonObject f = new JsonObject();
                    boolean removed = diff.getChangeType() == DiffEntry.ChangeType.DELETE;
                    f.addProperty("sha", (removed ? diff.getOldId() : diff.getNewId()).name());
                    f.addProperty("filename", removed ? diff.getOldPath() : diff.getNewPath());
                    f.addProperty("status", removed ? "removed" : diff.getChangeType() == DiffEntry.ChangeType.ADD ? "added" : "modified");
                    files.add(f);
                }
            }
            o.add("files", files);
        }
        return o;
    }

    private static JsonObject person(PersonIdent ident) {
        JsonObject o = new JsonObject();
        o.addProperty("name", ident.getName());
        o.addProperty("email", ident.getEmailAddress());
        o.addProperty("date", ident.getWhenAsInstant().truncatedTo(ChronoUnit.SECONDS).toString());
        return o;
    }

    /** The host account a commit identity belongs to (matched by e-mail), or null. */
    private JsonElement account(PersonIdent ident) {
        if (ident.getEmailAddress().equals(gh.botIdent().getEmailAddress())) {
            return botUser();
        }
        return gh.users.values().stream().filter(u -> u.has("email") && !u.get("email").isJsonNull()
                        && u.get("email").getAsString().equalsIgnoreCase(ident.getEmailAddress()))
                .findFirst().map(u -> {
                    JsonObject a = new JsonObject();
                    a.addProperty("login", u.get("login").getAsString());
                    a.addProperty("id", u.get("id").getAsLong());
                    a.addProperty("type", "User");
                    return (JsonElement) a;
                }).orElse(JsonNull.INSTANCE);
    }

    static JsonObject issueJson(GitHubStandIn gh, Repo repo, JsonObject issue) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : issue.entrySet()) {
            if (!e.getKey().startsWith("_") && !e.getKey().equals("assignees")) {
                o.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        String api = gh.baseUrl() + "/repos/" + repo.fullName();
        o.addProperty("url", api + "/issues/" + issue.get("number").getAsInt());
        o.addProperty("repository_url", api);
        o.addProperty("html_url", gh.baseUrl() + "/" + repo.fullName() + "/issues/" + issue.get("number").getAsInt());
        o.add("labels", labelsOf(repo, issue));
        // Each assignee is an object with only a login, and no singular assignee field is set;
        // GitHub sends full user objects and both fields.
        JsonArray assignees = new JsonArray();
        if (issue.has("assignees") && issue.get("assignees").isJsonArray()) {
            for (JsonElement login : issue.getAsJsonArray("assignees")) {
                JsonObject a = new JsonObject();
                a.add("login", login);
                assignees.add(a);
            }
        }
        o.add("assignees", assignees);
        return o;
    }

    private JsonObject pullAsIssueJson(Repo repo, JsonObject pull) {
        JsonObject o = issueJson(gh, repo, pull);
        int number = pull.get("number").getAsInt();
        o.addProperty("html_url", web(repo) + "/pull/" + number);
        o.remove("merged_at");
        JsonObject ref = new JsonObject();
        ref.addProperty("url", api(repo) + "/pulls/" + number);
        ref.addProperty("html_url", web(repo) + "/pull/" + number);
        ref.add("merged_at", pull.get("merged_at"));
        o.add("pull_request", ref);
        return o;
    }

    private JsonObject pullJson(Repo repo, JsonObject pull) {
        JsonObject o = issueJson(gh, repo, pull);
        int number = pull.get("number").getAsInt();
        o.addProperty("url", api(repo) + "/pulls/" + number);
        o.addProperty("html_url", web(repo) + "/pull/" + number);
        o.addProperty("issue_url", api(repo) + "/issues/" + number);
        o.addProperty("merged", !pull.get("merged_at").isJsonNull());
        for (String side : List.of("head", "base")) {
            String branch = pull.get("_" + side).getAsString();
            JsonObject s = new JsonObject();
            s.addProperty("label", repo.owner + ":" + branch);
            s.addProperty("ref", branch);
            s.addProperty("sha", tipOrSha(repo, pull, "_" + side));
            JsonObject r = new JsonObject();
            r.addProperty("id", repo.id);
            r.addProperty("name", repo.name);
            r.addProperty("full_name", repo.fullName());
            r.addProperty("clone_url", gh.cloneUrl(repo.owner, repo.name));
            r.addProperty("default_branch", repo.defaultBranch);
            s.add("repo", r);
            o.add(side, s);
        }
        return o;
    }

    /** The branch tip of a pull request side, or the sha it had when the branch is gone. */
    private static String tipOrSha(Repo repo, JsonObject pull, String side) {
        try {
            Ref ref = repo.git.exactRef(Constants.R_HEADS + pull.get(side).getAsString());
            return ref != null ? ref.getObjectId().name() : pull.get(side + "_sha").getAsString();
        } catch (IOException e) {
            return pull.get(side + "_sha").getAsString();
        }
    }

    private static JsonArray labelsOf(Repo repo, JsonObject item) {
        JsonArray out = new JsonArray();
        JsonArray ids = item.getAsJsonArray("_labels");
        repo.labels.values().stream().filter(l -> ids.contains(l.get("id"))).forEach(l -> out.add(l.deepCopy()));
        return out;
    }

    private JsonObject newLabel(Repo repo, String name, String color, String description) {
        long id = gh.ids.incrementAndGet();
        JsonObject label = new JsonObject();
        label.addProperty("id", id);
        label.addProperty("node_id", "LA_" + id);
        label.addProperty("url", api(repo) + "/labels/" + encode(name));
        label.addProperty("name", name);
        label.addProperty("color", color == null ? "ededed" : color.replace("#", ""));
        label.addProperty("description", description);
        repo.labels.put(name.toLowerCase(), label);
        return label;
    }

    /** Label ids for names (a JSON array of strings); as on the host, unknown names become new labels. */
    private JsonArray labelIds(Repo repo, JsonElement names) {
        JsonArray ids = new JsonArray();
        if (names != null && names.isJsonArray()) {
            for (JsonElement name : names.getAsJsonArray()) {
                JsonObject label = repo.labels.get(name.getAsString().toLowerCase());
                if (label == null) {
                    label = newLabel(repo, name.getAsString(), null, null);
                }
                if (!ids.contains(label.get("id"))) {
                    ids.add(label.get("id"));
                }
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- small helpers

    /** Assignees must be users the host knows: seeded users and user accounts that installed the app. */
    private void checkAssignees(JsonObject body) {
        if (body.has("assignees") && body.get("assignees").isJsonArray()) {
            for (JsonElement login : body.getAsJsonArray("assignees")) {
                String name = login.getAsString();
                boolean known = gh.users.containsKey(name.toLowerCase()) || gh.installations.values().stream()
                        .anyMatch(i -> i.accountType.equals("User") && i.account.equalsIgnoreCase(name));
                if (!known) {
                    throw new ApiError(422, "Validation Failed", errors("Issue", "assignees", "invalid", name));
                }
            }
        }
    }

    private static boolean stateMatches(JsonObject item, String state) {
        return "all".equals(state) || state.equals(str(item, "state"));
    }

    private static boolean hasLabels(Repo repo, JsonObject item, List<String> names) {
        JsonArray ids = item.getAsJsonArray("_labels");
        for (String name : names) {
            JsonObject label = repo.labels.get(name.trim().toLowerCase());
            if (label == null || !ids.contains(label.get("id"))) {
                return false;
            }
        }
        return true;
    }

    private static void setState(JsonObject item, String state) {
        if (!"open".equals(state) && !"closed".equals(state)) {
            throw new ApiError(422, "Validation Failed", errors("Issue", "state", "invalid", state));
        }
        if (!state.equals(str(item, "state"))) {
            item.addProperty("state", state);
            if (state.equals("closed")) {
                item.addProperty("closed_at", GitHubStandIn.now());
            } else {
                item.add("closed_at", JsonNull.INSTANCE);
            }
        }
    }

    private Reply editOrDelete(Call c, Map<Long, JsonObject> store, JsonObject comment) {
        if (c.method.equals("DELETE")) {
            store.remove(comment.get("id").getAsLong());
            return noContent();
        }
        if (c.method.equals("PATCH")) {
            if (str(c.body, "body") == null) {
                throw new ApiError(422, "Validation Failed", errors("Comment", "body", "missing_field", null));
            }
            comment.addProperty("body", str(c.body, "body"));
            comment.addProperty("updated_at", GitHubStandIn.now());
            return ok(comment);
        }
        throw notFound();
    }

    private ObjectId blobId(Repo repo, ObjectId commit, String path) throws IOException {
        try (RevWalk rw = new RevWalk(repo.git); TreeWalk tw = TreeWalk.forPath(repo.git, path, rw.parseCommit(commit).getTree())) {
            return tw.getObjectId(0);
        }
    }

    /** The commit a ref (branch, tag or sha) names; an empty repository answers 409 as on the host. */
    private ObjectId resolveCommit(Repo repo, String ref, int missingStatus) throws IOException {
        if (repo.git.getRefDatabase().getRefsByPrefix(Constants.R_HEADS).isEmpty()) {
            throw new ApiError(409, "Git Repository is empty.", null);
        }
        ObjectId id;
        try {
            id = repo.git.resolve(ref + "^{commit}");
        } catch (RuntimeException | IOException e) {
            id = null;
        }
        if (id == null) {
            throw new ApiError(missingStatus, "No commit found for SHA: " + ref, null);
        }
        return id;
    }

    private Reply paged(Call c, JsonArray all, Function<JsonArray, JsonElement> wrap) {
        Reply reply = ApiSupport.paged(all, 30, c.q("per_page"), c.q("page"), c.origin + c.rawPath, c.rawQuery);
        if (wrap != null) {
            reply.json = wrap.apply(reply.json.getAsJsonArray());
        }
        return reply;
    }

    private static JsonArray errors(String resource, String field, String code, String value) {
        JsonObject e = new JsonObject();
        e.addProperty("resource", resource);
        if (field != null) {
            e.addProperty("field", field);
        }
        e.addProperty("code", code);
        if (value != null) {
            e.addProperty("value", value);
        }
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static Reply errorReply(ApiError e) {
        JsonObject o = new JsonObject();
        o.addProperty("message", e.getMessage());
        if (e.errors != null) {
            o.add("errors", e.errors);
        }
        Reply reply = new Reply();
        reply.status = e.status;
        reply.json = o;
        return reply;
    }

    private ApiError notFound() {
        return new ApiError(404, "Not Found", null);
    }

    private static boolean get(Call c) {
        return c.method.equals("GET");
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
