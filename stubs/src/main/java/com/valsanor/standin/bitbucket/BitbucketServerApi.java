// Stand-in for the Bitbucket Server REST API and the scanning-service plugin's servlets (the HTTP routes of
// BitbucketServerStandIn): only the endpoints the program calls.
package com.valsanor.standin.bitbucket;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.valsanor.standin.ApiSupport;
import com.valsanor.standin.ApiSupport.ApiError;
import com.valsanor.standin.bitbucket.BitbucketServerStandIn.Project;
import com.valsanor.standin.bitbucket.BitbucketServerStandIn.Repo;
import com.valsanor.standin.git.InMemoryGit;

import static com.valsanor.standin.ApiSupport.str;

/**
 * The HTTP half of {@link BitbucketServerStandIn} (replaces the Bitbucket Server REST API and the plugin's servlets for
 * BbConnector): only the endpoints that the Bitbucket Server jobs and result publishers call, answered from the
 * stand-in's state. Commit and change lists are paged with start/limit (isLastPage, nextPageStart).
 */
final class BitbucketServerApi extends HttpServlet {

    private static final String API = "/rest/api/1.0";
    private static final String PLUGIN = "/plugins/servlet/lorlerix";

    private final BitbucketServerStandIn bb;

    BitbucketServerApi(BitbucketServerStandIn bb) {
        this.bb = bb;
    }

    private static final class Call {
        String method;
        String path;
        List<String> segs = new ArrayList<>();
        Map<String, String> query = new LinkedHashMap<>();
        String contentType;
        String text;

        String q(String name) {
            return query.get(name);
        }

        JsonObject json() {
            JsonObject o = ApiSupport.jsonObject(text);
            if (o == null) {
                throw new ApiError(400, "expected a JSON object");
            }
            return o;
        }
    }

    /** What a route answers: a status and a JSON value or plain text (or nothing). */
    private record Reply(int status, JsonElement json, String text) {
    }

    // ---------------------------------------------------------------- servlet

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Call c = new Call();
        c.method = req.getMethod();
        c.path = req.getRequestURI();
        c.segs.addAll(ApiSupport.segments(c.path));
        String rawQuery = req.getQueryString();
        c.query.putAll(ApiSupport.form(rawQuery));
        c.contentType = req.getContentType();
        c.text = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String auth = req.getHeader("Authorization");
        Reply reply;
        synchronized (bb) {
            String scheme = auth == null ? "none" : auth.substring(0, Math.max(0, auth.indexOf(' ')));
            bb.requests.add(c.method + " " + c.path + (rawQuery == null ? "" : "?" + rawQuery) + " [" + scheme + "]");
            try {
                if (!(c.path.equals(API + "/application-properties") && c.method.equals("GET")) && !bb.credentialsValid(auth)) {
                    throw new ApiError(401, "Authentication failed. Please check your credentials and try again.");
                }
                reply = route(c);
            } catch (ApiError e) {
                reply = error(e.status, e.getMessage());
            } catch (IllegalArgumentException e) {
                reply = error(404, e.getMessage());
            } catch (com.google.gson.JsonParseException e) {
                reply = error(400, "Invalid JSON");
            }
        }
        resp.setStatus(reply.status());
        if (reply.text() != null) {
            resp.setContentType("text/plain; charset=utf-8");
            resp.getOutputStream().write(reply.text().getBytes(StandardCharsets.UTF_8));
        } else if (reply.json() != null) {
            resp.setContentType("application/json; charset=utf-8");
            resp.getOutputStream().write(reply.json().toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- routing

    private Reply route(Call c) throws IOException {
        List<String> s = c.segs;
        if (c.path.equals(API + "/application-properties")) {
            JsonObject o = new JsonObject();
            // This stub answers application-properties with only version and displayName, while
            // Bitbucket Server also returns buildNumber and buildDate.
            o.addProperty("version", bb.version);
            o.addProperty("displayName", "Bitbucket");
            return ok(o);
        }
        if (c.path.startsWith(API + "/projects")) {
            if (s.size() == 4 && is(c, "GET")) {
                JsonArray values = new JsonArray();
                bb.projects.values().stream().filter(p -> c.q("name") == null || p.name.toLowerCase().contains(c.q("name").toLowerCase()))
                        .forEach(p -> values.add(projectJson(p)));
                // The project list ignores start and limit and always answers every match as one
                // last page, whereas Bitbucket Server pages this list (25 entries by default).
                return ok(page(values, 0, values.size()));
            }
            if (s.size() >= 7 && s.get(5).equals("repos")) {
                return repoCall(c, bb.repo(s.get(4), s.get(6)), s.subList(7, s.size()));
            }
        }
        if (c.path.startsWith("/rest/branch-utils/1.0/projects/") && s.size() == 8 && s.get(7).equals("branches") && is(c, "DELETE")) {
            Repo repo = bb.repo(s.get(4), s.get(6));
            String name = str(c.json(), "name");
            if (name == null || repo.git.exactRef(name.startsWith(Constants.R_HEADS) ? name : Constants.R_HEADS + name) == null) {
                throw new ApiError(404, "Branch " + name + " does not exist.");
            }
            InMemoryGit.setRef(repo.git, name.startsWith(Constants.R_HEADS) ? name : Constants.R_HEADS + name, null);
            return new Reply(204, null, null);
        }
        if (c.path.startsWith("/rest/default-reviewers/1.0/projects/") && s.size() == 8 && s.get(7).equals("reviewers") && is(c, "GET")) {
            Repo repo = bb.repo(s.get(4), s.get(6));
            // Bitbucket Server evaluates the repository's default-reviewer conditions against
            // sourceRefId and targetRefId and allows a fork as the source repository. This stub
            // instead insists that both repository ids name this repository, ignores any ref ids
            // and returns the fixed defaultReviewers list.
            if (!Integer.toString(repo.id).equals(c.q("sourceRepoId")) || !Integer.toString(repo.id).equals(c.q("targetRepoId"))) {
                throw new ApiError(400, "sourceRepoId and targetRepoId must name the repository");
            }
            JsonArray out = new JsonArray();
            repo.defaultReviewers.forEach(r -> out.add(r.deepCopy()));
            return ok(out);
        }
        if (c.path.startsWith("/rest/build-status/1.0/commits/") && s.size() == 5) {
            return buildStatusCall(c, s.get(4));
        }
        if (c.path.startsWith("/rest/insights/1.0/projects/") && s.size() >= 11 && s.get(7).equals("commits") && s.get(9).equals("reports")) {
            return insightsCall(c, bb.repo(s.get(4), s.get(6)), s.get(8), s.get(10), s.subList(11, s.size()));
        }
        if (c.path.startsWith(PLUGIN + "/") && is(c, "POST")) {
            return pluginCall(c, s.subList(3, s.size()));
        }
        throw new ApiError(404, "No route for " + c.method + " " + c.path);
    }

    private Reply repoCall(Call c, Repo repo, List<String> s) throws IOException {
        String first = s.isEmpty() ? "" : s.get(0);
        if (s.isEmpty() && is(c, "GET")) {
            return ok(repositoryJson(repo, true));
        }
        if (first.equals("branches")) {
            if (s.size() == 2 && s.get(1).equals("default") && is(c, "GET")) {
                Ref ref = repo.git.exactRef(Constants.R_HEADS + repo.defaultBranch);
                if (ref == null) {
                    throw new ApiError(404, "The repository has no default branch yet.");
                }
                return ok(branchJson(repo, ref));
            }
            if (s.size() == 1 && is(c, "GET")) {
                JsonArray values = new JsonArray();
                for (Ref ref : repo.git.getRefDatabase().getRefsByPrefix(Constants.R_HEADS)) {
                    String name = ref.getName().substring(Constants.R_HEADS.length());
                    if (c.q("filterText") == null || name.contains(c.q("filterText"))) {
                        values.add(branchJson(repo, ref));
                    }
                }
                // Branches come back as a single last page whatever start and limit say, unlike
                // the paged Bitbucket Server endpoint.
                return ok(page(values, 0, values.size()));
            }
            if (s.size() == 1 && is(c, "POST")) {
                JsonObject body = c.json();
                String name = str(body, "name");
                ObjectId start = bb.resolve(repo, str(body, "startPoint"));
                if (name == null || start == null) {
                    throw new ApiError(400, "name and an existing startPoint are required");
                }
                if (!InMemoryGit.setRef(repo.git, Constants.R_HEADS + name, start)) {
                    throw new ApiError(409, "Branch " + name + " already exists.");
                }
                return ok(branchJson(repo, repo.git.exactRef(Constants.R_HEADS + name)));
            }
        }
        if (first.equals("commits") && is(c, "GET")) {
            if (s.size() == 1) {
                return ok(commitList(c, repo));
            }
            ObjectId id = bb.resolve(repo, s.get(1));
            if (id == null) {
                throw new ApiError(404, "Commit '" + s.get(1) + "' does not exist in repository '" + repo.slug + "'.");
            }
            try (RevWalk rw = new RevWalk(repo.git)) {
                RevCommit commit = rw.parseCommit(id);
                if (s.size() == 2) {
                    return ok(commitJson(commit));
                }
                if (s.size() == 3 && s.get(2).equals("changes")) {
                    RevCommit since = null;
                    if (c.q("since") != null) {
                        ObjectId sinceId = bb.resolve(repo, c.q("since"));
                        if (sinceId == null) {
                            throw new ApiError(404, "Commit '" + c.q("since") + "' does not exist in repository '" + repo.slug + "'.");
                        }
                        since = rw.parseCommit(sinceId);
                    } else if (commit.getParentCount() > 0) {
                        since = rw.parseCommit(commit.getParent(0));
                    }
                    JsonObject changes = changes(c, repo, since, commit);
                    changes.addProperty("fromHash", since == null ? null : since.name());
                    changes.addProperty("toHash", commit.name());
                    return ok(changes);
                }
            }
        }
        if (first.equals("compare") && s.size() == 2 && s.get(1).equals("changes") && is(c, "GET")) {
            ObjectId from = bb.resolve(repo, c.q("from"));
            ObjectId to = bb.resolve(repo, c.q("to"));
            if (from == null || to == null) {
                throw new ApiError(404, "from and to must name existing refs or commits");
            }
            try (RevWalk rw = new RevWalk(repo.git)) {
                JsonObject changes = changes(c, repo, rw.parseCommit(to), rw.parseCommit(from));
                changes.addProperty("fromHash", from.name());
                changes.addProperty("toHash", to.name());
                return ok(changes);
            }
        }
        if (first.equals("raw") && s.size() > 1 && is(c, "GET")) {
            String path = String.join("/", s.subList(1, s.size()));
            byte[] content = bb.fileAt(repo, c.q("at"), path);
            if (content == null) {
                throw new ApiError(404, "The path \"" + path + "\" does not exist at revision \"" + c.q("at") + "\"");
            }
            // The file is decoded as UTF-8 and sent back as text, so binary or non-UTF-8 content
            // comes back altered, whereas Bitbucket Server serves the stored bytes unchanged.
            return new Reply(200, null, new String(content, StandardCharsets.UTF_8));
        }
        if (first.equals("browse") && s.size() > 1 && is(c, "PUT")) {
            return writeFile(c, repo, String.join("/", s.subList(1, s.size())));
        }
        if (first.equals("pull-requests")) {
            return pullRequestCall(c, repo, s);
        }
        throw new ApiError(404, "No route for " + c.method + " " + c.path);
    }

    /** GET commits/?until=&limit=[&start=] (history of a ref, newest first) or commits/?path= (commits that changed a file). */
    private JsonObject commitList(Call c, Repo repo) throws IOException {
        int start = intParam(c, "start", 0);
        int limit = intParam(c, "limit", 25);
        JsonArray all = new JsonArray();
        ObjectId until = bb.resolve(repo, c.q("until"));
        if (until == null) {
            if (c.q("until") != null && !c.q("until").isEmpty()) {
                throw new ApiError(404, "Commit '" + c.q("until") + "' does not exist in repository '" + repo.slug + "'.");
            }
            return page(all, start, limit);
        }
        try (RevWalk rw = new RevWalk(repo.git)) {
            rw.markStart(rw.parseCommit(until));
            if (c.q("path") != null) {
                rw.setTreeFilter(AndTreeFilter.create(PathFilter.create(c.q("path")), TreeFilter.ANY_DIFF));
            }
            for (RevCommit commit : rw) {
                all.add(commitJson(commit));
            }
        }
        return page(all, start, limit);
    }

    /** The file changes from one commit (or nothing) to another, paged. */
    private JsonObject changes(Call c, Repo repo, RevCommit from, RevCommit to) throws IOException {
        JsonArray values = new JsonArray();
        try (TreeWalk tw = new TreeWalk(repo.git)) {
            tw.setRecursive(true);
            if (from == null) {
                tw.addTree(new EmptyTreeIterator());
            } else {
                tw.addTree(from.getTree());
            }
            tw.addTree(to.getTree());
            for (DiffEntry diff : DiffEntry.scan(tw)) {
                String path = diff.getChangeType() == DiffEntry.ChangeType.DELETE ? diff.getOldPath() : diff.getNewPath();
                JsonObject change = new JsonObject();
                change.addProperty("contentId", diff.getNewId().name());
                change.addProperty("type", diff.getChangeType() == DiffEntry.ChangeType.DELETE ? "DELETE"
                        : diff.getChangeType() == DiffEntry.ChangeType.ADD ? "ADD" : "MODIFY");
                change.addProperty("nodeType", "FILE");
                change.add("path", pathJson(path));
                values.add(change);
            }
        }
        return page(values, intParam(c, "start", 0), intParam(c, "limit", 25));
    }

    /** PUT browse/{path}: multipart message, content, branch and (for an update) sourceCommitId. */
    private Reply writeFile(Call c, Repo repo, String path) throws IOException {
        Map<String, String> form = multipart(c);
        String branch = form.get("branch");
        String content = form.get("content");
        if (branch == null || content == null) {
            throw new ApiError(400, "branch and content are required");
        }
        byte[] existing = repo.git.exactRef(Constants.R_HEADS + branch) == null ? null : bb.fileAt(repo, branch, path);
        String sourceCommitId = form.get("sourceCommitId");
        if (existing != null && sourceCommitId == null) {
            throw new ApiError(409, "The file '" + path + "' already exists; an update needs sourceCommitId.");
        }
        if (sourceCommitId != null) {
            String last = lastCommitOf(repo, branch, path);
            if (existing == null || !sourceCommitId.equals(last)) {
                throw new ApiError(409, "The file '" + path + "' has changed since " + sourceCommitId + ".");
            }
        }
        PersonIdent who = new PersonIdent(bb.user, bb.user + "@localhost");
        ObjectId id = bb.commitFile(repo, branch, path, content.getBytes(StandardCharsets.UTF_8),
                form.getOrDefault("message", "Edit " + path), who);
        try (RevWalk rw = new RevWalk(repo.git)) {
            return ok(commitJson(rw.parseCommit(id)));
        }
    }

    private String lastCommitOf(Repo repo, String branch, String path) throws IOException {
        try (RevWalk rw = new RevWalk(repo.git)) {
            rw.markStart(rw.parseCommit(repo.git.exactRef(Constants.R_HEADS + branch).getObjectId()));
            rw.setTreeFilter(AndTreeFilter.create(PathFilter.create(path), TreeFilter.ANY_DIFF));
            RevCommit last = rw.next();
            return last == null ? null : last.name();
        }
    }

    private Reply pullRequestCall(Call c, Repo repo, List<String> s) throws IOException {
        if (s.size() == 1 && is(c, "GET")) {
            String state = c.q("state") == null ? "OPEN" : c.q("state").toUpperCase();
            String at = c.q("at");
            String direction = c.q("direction") == null ? "INCOMING" : c.q("direction").toUpperCase();
            JsonArray values = new JsonArray();
            List<JsonObject> newestFirst = new ArrayList<>(repo.pullRequests.values());
            java.util.Collections.reverse(newestFirst);
            for (JsonObject pr : newestFirst) {
                String ref = (direction.equals("OUTGOING") ? pr.getAsJsonObject("fromRef") : pr.getAsJsonObject("toRef")).get("id").getAsString();
                if ((state.equals("ALL") || state.equals(pr.get("state").getAsString())) && (at == null || at.equals(ref))) {
                    values.add(pr.deepCopy());
                }
            }
            // The pull-request list also ignores start and limit and answers everything that
            // matches in one page.
            return ok(page(values, 0, values.size()));
        }
        if (s.size() == 1 && is(c, "POST")) {
            JsonObject body = c.json();
            String from = refId(body, "fromRef");
            String to = refId(body, "toRef");
            if (from == null || to == null || repo.git.exactRef(from) == null || repo.git.exactRef(to) == null) {
                throw new ApiError(400, "fromRef and toRef must name existing branches");
            }
            for (JsonObject pr : repo.pullRequests.values()) {
                if ("OPEN".equals(pr.get("state").getAsString()) && from.equals(refId(pr, "fromRef")) && to.equals(refId(pr, "toRef"))) {
                    throw new ApiError(409, "Only one pull request may be open for a given source and target branch");
                }
            }
            int id = repo.nextPullRequestId++;
            // Bitbucket Server gives createdDate and updatedDate as epoch milliseconds, but this
            // stub stores formatted date-time strings.
            String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date());
            JsonObject pr = new JsonObject();
            pr.addProperty("id", id);
            pr.addProperty("version", 0);
            pr.addProperty("title", str(body, "title"));
            pr.addProperty("description", str(body, "description"));
            pr.addProperty("state", "OPEN");
            pr.addProperty("createdDate", now);
            pr.addProperty("updatedDate", now);
            pr.add("fromRef", refJson(repo, from));
            pr.add("toRef", refJson(repo, to));
            JsonArray reviewers = new JsonArray();
            if (body.has("reviewers") && body.get("reviewers").isJsonArray()) {
                for (JsonElement r : body.getAsJsonArray("reviewers")) {
                    String name = str(r.getAsJsonObject().getAsJsonObject("user"), "name");
                    // Only users in the repository's defaultReviewers list are accepted as
                    // reviewers here, while Bitbucket Server accepts any user who can access the
                    // repository.
                    JsonObject user = repo.defaultReviewers.stream().filter(u -> u.get("name").getAsString().equals(name))
                            .findFirst().orElseThrow(() -> new ApiError(400, "No such user " + name));
                    JsonObject reviewer = new JsonObject();
                    reviewer.add("user", user.deepCopy());
                    reviewer.addProperty("role", "REVIEWER");
                    reviewers.add(reviewer);
                }
            }
            pr.add("reviewers", reviewers);
            JsonObject links = new JsonObject();
            JsonArray self = new JsonArray();
            JsonObject href = new JsonObject();
            href.addProperty("href", bb.baseUrl() + "/projects/" + repo.project.key + "/repos/" + repo.slug + "/pull-requests/" + id);
            self.add(href);
            links.add("self", self);
            pr.add("links", links);
            repo.pullRequests.put(id, pr);
            return new Reply(201, pr.deepCopy(), null);
        }
        if (s.size() == 2 && is(c, "DELETE")) {
            JsonObject pr = repo.pullRequests.get(Integer.parseInt(s.get(1)));
            if (pr == null) {
                throw new ApiError(404, "Pull request " + s.get(1) + " does not exist in " + repo.fullName() + ".");
            }
            JsonObject body = c.json();
            if (!body.has("version") || body.get("version").getAsInt() != pr.get("version").getAsInt()) {
                throw new ApiError(409, "You are attempting to modify a pull request based on out-of-date information.");
            }
            repo.pullRequests.remove(pr.get("id").getAsInt());
            return new Reply(204, null, null);
        }
        throw new ApiError(404, "No route for " + c.method + " " + c.path);
    }

    private Reply buildStatusCall(Call c, String commitId) {
        if (is(c, "GET")) {
            JsonArray values = new JsonArray();
            bb.buildStatuses.getOrDefault(commitId, Map.of()).values().forEach(v -> values.add(v.deepCopy()));
            // Build statuses for a commit are returned in one page that ignores start and limit,
            // unlike the paged Bitbucket Server endpoint.
            return ok(page(values, 0, values.size()));
        }
        if (is(c, "POST")) {
            JsonObject status = c.json();
            for (String required : new String[] {"state", "key", "url"}) {
                if (str(status, required) == null) {
                    throw new ApiError(400, required + " is required");
                }
            }
            if (!List.of("INPROGRESS", "SUCCESSFUL", "FAILED").contains(str(status, "state"))) {
                throw new ApiError(400, "state must be INPROGRESS, SUCCESSFUL or FAILED");
            }
            status.addProperty("dateAdded", System.currentTimeMillis());
            bb.buildStatuses.computeIfAbsent(commitId, k -> new LinkedHashMap<>()).put(str(status, "key"), status);
            return new Reply(204, null, null);
        }
        throw new ApiError(405, "Method not allowed");
    }

    private Reply insightsCall(Call c, Repo repo, String commitId, String reportKey, List<String> rest) {
        String key = commitId + "/" + reportKey;
        if (rest.isEmpty() && is(c, "PUT")) {
            JsonObject report = c.json();
            if (str(report, "title") == null) {
                throw new ApiError(400, "title is required");
            }
            report.addProperty("key", reportKey);
            repo.reports.put(key, report);
            return ok(report.deepCopy());
        }
        if (rest.size() == 1 && rest.get(0).equals("annotations") && is(c, "POST")) {
            if (!repo.reports.containsKey(key)) {
                throw new ApiError(404, "Report " + reportKey + " does not exist.");
            }
            JsonObject body = c.json();
            List<JsonObject> list = repo.annotations.computeIfAbsent(key, k -> new ArrayList<>());
            for (JsonElement a : body.getAsJsonArray("annotations")) {
                JsonObject annotation = a.getAsJsonObject();
                if (str(annotation, "message") == null || str(annotation, "severity") == null) {
                    throw new ApiError(400, "message and severity are required");
                }
                list.add(annotation.deepCopy());
            }
            return new Reply(204, null, null);
        }
        throw new ApiError(404, "No route for " + c.method + " " + c.path);
    }

    // ---------------------------------------------------------------- plugin servlets

    private Reply pluginCall(Call c, List<String> s) throws IOException {
        String first = s.isEmpty() ? "" : s.get(0);
        if (first.equals("commit") && (s.size() == 4 || s.size() == 5)) {
            Repo repo = bb.repo(s.get(1), s.get(2));
            String commitAndType = String.join("/", s.subList(3, s.size()));
            JsonObject body = c.json();
            if ("getBuildStatusSummary".equals(str(body, "requestType"))) {
                JsonObject sent = repo.summaries.get(commitAndType);
                JsonObject o = new JsonObject();
                o.addProperty("summary", sent == null ? null : str(sent, "summary"));
                return ok(o);
            }
            if (bb.resolve(repo, s.get(3)) == null) {
                throw new ApiError(404, "Commit " + s.get(3) + " does not exist in " + repo.fullName());
            }
            repo.summaries.put(commitAndType, body);
            return ok(new JsonObject());
        }
        if (first.equals("repository") && s.size() >= 3) {
            Repo repo = bb.repo(s.get(1), s.get(2));
            if (s.size() == 5 && s.get(3).equals("deleteSelectedIssues")) {
                if (repo.issues.remove(Integer.parseInt(s.get(4))) == null) {
                    throw new ApiError(404, "Issue " + s.get(4) + " does not exist.");
                }
                return ok(new JsonObject());
            }
            if (s.size() == 3) {
                JsonObject body = c.json();
                String type = str(body, "requestType");
                if ("getIssues".equals(type)) {
                    JsonArray out = new JsonArray();
                    repo.issues.values().forEach(i -> out.add(i.deepCopy()));
                    return ok(out);
                }
                if ("createIssue".equals(type)) {
                    if (str(body, "title") == null || str(body, "body") == null) {
                        throw new ApiError(400, "title and body are required");
                    }
                    JsonObject issue = body.deepCopy();
                    issue.remove("requestType");
                    issue.addProperty("id", repo.nextIssueId++);
                    repo.issues.put(issue.get("id").getAsInt(), issue);
                    return ok(issue.deepCopy());
                }
                throw new ApiError(400, "Unknown requestType " + type);
            }
        }
        if (first.equals("repositories") && s.size() == 1) {
            JsonObject body = c.json();
            String type = str(body, "requestType");
            JsonArray out = new JsonArray();
            if ("getProjects".equals(type)) {
                bb.repos.values().stream().filter(r -> r.integrated).map(r -> r.project).distinct().forEach(p -> out.add(projectJson(p)));
                return ok(out);
            }
            if ("getProjectRepositories".equals(type) && str(body, "projectKey") != null) {
                for (Repo r : bb.repos.values()) {
                    if (r.integrated && r.project.key.equalsIgnoreCase(str(body, "projectKey"))) {
                        out.add(repositoryJson(r, false));
                    }
                }
                return ok(out);
            }
            throw new ApiError(400, "Unknown requestType " + type);
        }
        throw new ApiError(404, "No route for " + c.method + " " + c.path);
    }

    // ---------------------------------------------------------------- JSON views

    private static JsonObject projectJson(Project p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("key", p.key);
        o.addProperty("name", p.name);
        return o;
    }

    /**
     * A repository: the REST view carries its links (clone, self); the plugin's view carries fullName and its default
     * branch instead.
     */
    private JsonObject repositoryJson(Repo r, boolean rest) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("slug", r.slug);
        o.addProperty("name", r.name);
        o.addProperty("state", "AVAILABLE");
        o.add("project", projectJson(r.project));
        if (rest) {
            JsonObject links = new JsonObject();
            JsonArray clone = new JsonArray();
            JsonObject http = new JsonObject();
            http.addProperty("href", bb.cloneUrl(r));
            http.addProperty("name", "http");
            clone.add(http);
            links.add("clone", clone);
            JsonArray self = new JsonArray();
            JsonObject selfLink = new JsonObject();
            selfLink.addProperty("href", bb.baseUrl() + "/projects/" + r.project.key + "/repos/" + r.slug + "/browse");
            self.add(selfLink);
            links.add("self", self);
            o.add("links", links);
        } else {
            o.addProperty("fullName", r.fullName());
            JsonObject branch = new JsonObject();
            branch.addProperty("id", Constants.R_HEADS + r.defaultBranch);
            branch.addProperty("displayId", r.defaultBranch);
            o.add("defaultBranch", branch);
        }
        return o;
    }

    private static JsonObject branchJson(Repo repo, Ref ref) {
        String name = ref.getName().substring(Constants.R_HEADS.length());
        JsonObject o = new JsonObject();
        o.addProperty("id", ref.getName());
        o.addProperty("displayId", name);
        o.addProperty("type", "BRANCH");
        o.addProperty("latestCommit", ref.getObjectId().name());
        o.addProperty("isDefault", name.equals(repo.defaultBranch));
        return o;
    }

    private JsonObject refJson(Repo repo, String refId) {
        JsonObject o = new JsonObject();
        o.addProperty("id", refId);
        o.addProperty("displayId", refId.substring(Constants.R_HEADS.length()));
        JsonObject r = new JsonObject();
        r.addProperty("id", repo.id);
        r.addProperty("slug", repo.slug);
        r.add("project", projectJson(repo.project));
        o.add("repository", r);
        return o;
    }

    private static JsonObject commitJson(RevCommit commit) {
        JsonObject o = new JsonObject();
        o.addProperty("id", commit.name());
        o.addProperty("displayId", commit.name().substring(0, 11));
        o.addProperty("message", commit.getFullMessage());
        o.add("author", personJson(commit.getAuthorIdent()));
        o.addProperty("authorTimestamp", commit.getAuthorIdent().getWhen().getTime());
        o.add("committer", personJson(commit.getCommitterIdent()));
        o.addProperty("committerTimestamp", commit.getCommitterIdent().getWhen().getTime());
        JsonArray parents = new JsonArray();
        for (RevCommit parent : commit.getParents()) {
            JsonObject p = new JsonObject();
            p.addProperty("id", parent.name());
            parents.add(p);
        }
        o.add("parents", parents);
        return o;
    }

    private static JsonObject personJson(PersonIdent who) {
        JsonObject o = new JsonObject();
        o.addProperty("name", who.getName());
        o.addProperty("emailAddress", who.getEmailAddress());
        return o;
    }

    private static JsonObject pathJson(String path) {
        JsonObject o = new JsonObject();
        int slash = path.lastIndexOf('/');
        JsonArray components = new JsonArray();
        for (String part : path.split("/")) {
            components.add(part);
        }
        o.add("components", components);
        o.addProperty("parent", slash < 0 ? "" : path.substring(0, slash));
        o.addProperty("name", path.substring(slash + 1));
        o.addProperty("toString", path);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject page(JsonArray all, int start, int limit) {
        JsonArray values = new JsonArray();
        for (int i = start; i < Math.min(all.size(), start + limit); i++) {
            values.add(all.get(i));
        }
        boolean last = start + limit >= all.size();
        JsonObject o = new JsonObject();
        o.addProperty("size", values.size());
        o.addProperty("limit", limit);
        o.addProperty("start", start);
        o.addProperty("isLastPage", last);
        if (!last) {
            o.addProperty("nextPageStart", start + limit);
        }
        o.add("values", values);
        return o;
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, String> multipart(Call c) {
        int at = c.contentType == null ? -1 : c.contentType.indexOf("boundary=");
        if (at < 0) {
            throw new ApiError(415, "multipart/form-data expected");
        }
        String boundary = "--" + c.contentType.substring(at + "boundary=".length()).trim();
        Map<String, String> form = new LinkedHashMap<>();
        for (String part : c.text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4);
            form.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return form;
    }

    private static String refId(JsonObject o, String member) {
        return o.has(member) && o.get(member).isJsonObject() ? str(o.getAsJsonObject(member), "id") : null;
    }

    private static int intParam(Call c, String name, int fallback) {
        try {
            return c.q(name) == null ? fallback : Integer.parseInt(c.q(name));
        } catch (NumberFormatException e) {
            throw new ApiError(400, name + " must be a number");
        }
    }

    private static boolean is(Call c, String method) {
        return c.method.equals(method);
    }

    private static Reply ok(JsonElement json) {
        return new Reply(200, json, null);
    }

    /**
     * Each error entry here carries only a message, while Bitbucket Server's error entries also
     * include context and exceptionName.
     */
    private static Reply error(int status, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(e);
        JsonObject o = new JsonObject();
        o.add("errors", errors);
        return new Reply(status, o, null);
    }
}
