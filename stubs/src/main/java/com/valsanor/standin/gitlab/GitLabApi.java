// Stand-in for the GitLab REST API (the REST routes of GitLabStandIn): only the endpoints the program calls.
package com.valsanor.standin.gitlab;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.valsanor.standin.ApiSupport;
import com.valsanor.standin.ApiSupport.ApiError;
import com.valsanor.standin.ApiSupport.Reply;
import com.valsanor.standin.git.InMemoryGit;
import com.valsanor.standin.gitlab.GitLabStandIn.Group;
import com.valsanor.standin.gitlab.GitLabStandIn.Project;

import static com.valsanor.standin.ApiSupport.noContent;
import static com.valsanor.standin.ApiSupport.ok;
import static com.valsanor.standin.ApiSupport.parseLong;
import static com.valsanor.standin.ApiSupport.raw;
import static com.valsanor.standin.ApiSupport.str;

/**
 * The REST half of {@link GitLabStandIn} (replaces the GitLab REST API for GlsConnector): only the endpoints that
 * the GitLab webhook jobs, result publishers, scheduled jobs and REST routes call, answered from the stand-in's
 * state. A project or group is named by its id or its url-encoded path, a file or branch by its url-encoded path.
 * Lists are paged with per_page/page and a Link rel="next" header, as the connector follows.
 */
final class GitLabApi extends HttpServlet {

    private final GitLabStandIn gl;

    GitLabApi(GitLabStandIn gl) {
        this.gl = gl;
    }

    private static final class Call {
        String method;
        List<String> segs = new ArrayList<>();
        String rawPath;
        String rawQuery;
        Map<String, List<String>> query = new LinkedHashMap<>();
        JsonObject body = new JsonObject();
        String origin;
        long user;

        String q(String name) {
            List<String> values = query.get(name);
            return values == null ? null : values.get(0);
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
        if (c.rawQuery != null) {
            for (String kv : c.rawQuery.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq);
                c.query.computeIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), x -> new ArrayList<>())
                        .add(eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        String text = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        c.origin = req.getScheme() + "://" + req.getHeader("Host");
        Reply reply;
        synchronized (gl) {
            gl.requests.add(c.method + " " + c.rawPath + (c.rawQuery == null ? "" : "?" + c.rawQuery));
            try {
                // The token is read only from the PRIVATE-TOKEN header in this stub, while GitLab
                // also accepts it as an Authorization: Bearer header or as a private_token query
                // parameter.
                Long user = gl.tokens.get(req.getHeader("PRIVATE-TOKEN"));
                if (user == null) {
                    throw new ApiError(401, "401 Unauthorized");
                }
                c.user = user;
                c.body = ApiSupport.jsonObject(text);
                if (c.body == null) {
                    throw new ApiError(400, "400 Bad request");
                }
                reply = route(c);
            } catch (ApiError e) {
                reply = errorReply(e);
            } catch (com.google.gson.JsonParseException e) {
                reply = errorReply(new ApiError(400, "400 Bad request"));
            } catch (IllegalArgumentException | MissingObjectException e) {
                reply = errorReply(new ApiError(404, "404 Not Found"));
            }
        }
        reply.write(resp, "text/plain; charset=utf-8", "application/json");
    }

    // ---------------------------------------------------------------- routing

    private Reply route(Call c) throws IOException {
        List<String> s = c.segs;
        String first = s.isEmpty() ? "" : s.get(0);
        if (first.equals("user") && s.size() == 1 && get(c)) {
            return ok(userJson(gl.users.get(c.user)));
        }
        if (first.equals("projects") && s.size() == 1 && get(c)) {
            String search = c.q("search");
            JsonArray all = new JsonArray();
            // Without membership=true this stub lists every project, even ones the caller has no
            // access to, while GitLab lists only projects the caller can see. order_by and sort
            // are also ignored here, while GitLab defaults to newest created first.
            gl.projects.values().stream()
                    .filter(p -> !"true".equals(c.q("membership")) || gl.projectAccess(p, c.user) > 0)
                    .filter(p -> search == null || p.path.toLowerCase().contains(search.toLowerCase()))
                    .forEach(p -> all.add(projectJson(gl, p)));
            return paged(c, all);
        }
        if (first.equals("projects") && s.size() >= 2) {
            String key = s.get(1);
            Project p = key.matches("\\d+") ? gl.projects.get(Long.parseLong(key)) : gl.projectByPath(key);
            if (p == null || gl.projectAccess(p, c.user) == 0) {
                throw new ApiError(404, "404 Project Not Found");
            }
            return projectCall(c, p, s.subList(2, s.size()));
        }
        if (first.equals("groups") && s.size() >= 3 && get(c)) {
            String key = s.get(1);
            Group g = key.matches("\\d+") ? gl.groups.values().stream().filter(x -> x.id == Long.parseLong(key)).findFirst().orElse(null)
                    : gl.groups.get(key.toLowerCase());
            // as on the host: a private group is seen by its members and by the members of a project in it
            if (g == null || (gl.groupAccess(g.fullPath, c.user, true) == 0 && gl.projects.values().stream()
                    .noneMatch(p -> inGroup(p, g, true) && gl.projectAccess(p, c.user) > 0))) {
                throw new ApiError(404, "404 Group Not Found");
            }
            if (s.size() == 3 && s.get(2).equals("projects")) {
                boolean subgroups = "true".equals(c.q("include_subgroups"));
                JsonArray all = new JsonArray();
                gl.projects.values().stream()
                        .filter(p -> inGroup(p, g, subgroups) && gl.projectAccess(p, c.user) > 0)
                        .forEach(p -> all.add(projectJson(gl, p)));
                return paged(c, all);
            }
            if (s.get(2).equals("members") && (s.size() == 4 || (s.size() == 5 && s.get(3).equals("all")))) {
                long userId = parseLong(s.get(s.size() - 1));
                int level = gl.groupAccess(g.fullPath, userId, s.size() == 5);
                return ok(memberJson(userId, level));
            }
        }
        throw notFound();
    }

    private Reply projectCall(Call c, Project p, List<String> r) throws IOException {
        String r0 = r.isEmpty() ? "" : r.get(0);
        int n = r.size();
        switch (r0) {
            case "":
                if (get(c)) {
                    return ok(projectJson(gl, p));
                }
                break;
            case "members":
                if (n == 2 && get(c)) {
                    long userId = parseLong(r.get(1));
                    return ok(memberJson(userId, p.members.getOrDefault(userId, 0)));
                }
                break;
            case "repository":
                return repositoryCall(c, p, r.subList(1, n));
            case "statuses":
                if (n == 2 && c.method.equals("POST")) {
                    return createStatus(c, p, r.get(1));
                }
                break;
            case "merge_requests":
                return mergeRequests(c, p, r);
            case "issues":
                return issues(c, p, r);
            case "labels":
                return labels(c, p, r);
            case "hooks":
                return hooks(c, p, r);
            case "pipelines":
                if (n == 1 && get(c)) {
                    JsonArray all = new JsonArray();
                    // order_by and sort are not applied to pipelines here, while GitLab lists them
                    // by id, newest first.
                    p.pipelines.values().stream()
                            .filter(pl -> c.q("sha") == null || c.q("sha").equals(str(pl, "sha")))
                            .filter(pl -> c.q("ref") == null || c.q("ref").equals(str(pl, "ref")))
                            .forEach(pl -> all.add(visible(pl, "jobs")));
                    return paged(c, all);
                }
                if (n == 3 && r.get(2).equals("jobs") && get(c)) {
                    JsonObject pipeline = p.pipelines.get(parseLong(r.get(1)));
                    if (pipeline == null) {
                        throw new ApiError(404, "404 Not found");
                    }
                    JsonArray all = new JsonArray();
                    pipeline.getAsJsonArray("jobs").forEach(j -> {
                        // Only a single plain scope parameter is honoured here. GitLab also takes
                        // several statuses through repeated scope[] parameters, which this stub
                        // ignores.
                        if (c.q("scope") == null || c.q("scope").equals(str(j.getAsJsonObject(), "status"))) {
                            all.add(jobJson(pipeline, j.getAsJsonObject()));
                        }
                    });
                    return paged(c, all);
                }
                break;
            case "jobs":
                if (n == 3 && r.get(2).equals("play") && c.method.equals("POST")) {
                    long jobId = parseLong(r.get(1));
                    for (JsonObject pipeline : p.pipelines.values()) {
                        for (JsonElement j : pipeline.getAsJsonArray("jobs")) {
                            JsonObject job = j.getAsJsonObject();
                            if (job.get("id").getAsLong() == jobId) {
                                if (!"manual".equals(str(job, "status"))) {
                                    throw new ApiError(400, "400 Unplayable Job");
                                }
                                job.addProperty("status", "pending");
                                job.addProperty("_played_by", c.user);
                                return ok(jobJson(pipeline, job));
                            }
                        }
                    }
                    throw new ApiError(404, "404 Not found");
                }
                break;
            default:
                break;
        }
        throw notFound();
    }

    // ---------------------------------------------------------------- repository: files, tree, branches, commits

    private Reply repositoryCall(Call c, Project p, List<String> r) throws IOException {
        String r0 = r.isEmpty() ? "" : r.get(0);
        int n = r.size();
        if (r0.equals("files") && n == 3 && r.get(2).equals("raw") && get(c)) {
            // A missing ref gives a 404 in this stub, while GitLab's raw-file endpoint falls back
            // to the project's HEAD when ref is left out.
            ObjectId commit = resolve(p, c.q("ref"), "404 File Not Found");
            byte[] content = fileBytes(p, commit, r.get(1));
            if (content == null) {
                throw new ApiError(404, "404 File Not Found");
            }
            return raw(content);
        }
        if (r0.equals("files") && n == 2 && List.of("POST", "PUT", "DELETE").contains(c.method)) {
            return writeFile(c, p, r.get(1));
        }
        if (r0.equals("tree") && n == 1 && get(c)) {
            // The path parameter is ignored, so the listing always starts at the repository root,
            // while GitLab lists the folder that path names.
            ObjectId commit = resolve(p, c.q("ref") == null ? p.defaultBranch : c.q("ref"), "404 Tree Not Found");
            JsonArray all = new JsonArray();
            try (RevWalk rw = new RevWalk(p.git); TreeWalk tw = new TreeWalk(p.git)) {
                tw.addTree(rw.parseCommit(commit).getTree());
                boolean recursive = "1".equals(c.q("recursive")) || "true".equals(c.q("recursive"));
                while (tw.next()) {
                    boolean tree = tw.isSubtree();
                    JsonObject item = new JsonObject();
                    item.addProperty("id", tw.getObjectId(0).name());
                    item.addProperty("name", tw.getNameString());
                    item.addProperty("type", tree ? "tree" : "blob");
                    item.addProperty("path", tw.getPathString());
                    item.addProperty("mode", tw.getFileMode(0).toString());
                    all.add(item);
                    if (tree && recursive) {
                        tw.enterSubtree();
                    }
                }
            }
            return paged(c, all);
        }
        if (r0.equals("branches")) {
            if (n == 1 && c.method.equals("POST")) {
                // branch and ref are read only from the query string here, while GitLab also takes
                // them from a JSON body.
                String branch = c.q("branch");
                ObjectId id = c.q("ref") == null ? null : p.git.resolve(c.q("ref") + "^{commit}");
                if (id == null) {
                    throw new ApiError(400, "Invalid reference name: " + c.q("ref"));
                }
                if (branch == null || !InMemoryGit.setRef(p.git, Constants.R_HEADS + branch, id)) {
                    throw new ApiError(400, "Branch already exists");
                }
                Reply reply = ok(branchJson(p, branch));
                reply.status = 201;
                return reply;
            }
            if (n == 2) {
                Ref ref = p.git.exactRef(Constants.R_HEADS + r.get(1));
                if (ref == null) {
                    throw new ApiError(404, "404 Branch Not Found");
                }
                if (get(c)) {
                    return ok(branchJson(p, r.get(1)));
                }
                if (c.method.equals("DELETE")) {
                    if (r.get(1).equals(p.defaultBranch)) {
                        throw new ApiError(400, "The default branch of a project cannot be deleted.");
                    }
                    InMemoryGit.setRef(p.git, Constants.R_HEADS + r.get(1), null);
                    return noContent();
                }
            }
        }
        if (r0.equals("commits")) {
            if (n == 1 && get(c)) {
                // since, until, path and all are ignored, so the whole history reachable from the
                // ref is listed, while GitLab filters by them.
                ObjectId tip = resolve(p, c.q("ref_name") == null ? p.defaultBranch : c.q("ref_name"), "404 Reference Not Found");
                JsonArray all = new JsonArray();
                try (RevWalk rw = new RevWalk(p.git)) {
                    rw.markStart(rw.parseCommit(tip));
                    for (RevCommit commit : rw) {
                        all.add(commitJson(p, commit));
                    }
                }
                return paged(c, all);
            }
            if (n >= 2) {
                ObjectId sha = resolve(p, r.get(1), "404 Commit Not Found");
                String sub = n == 3 ? r.get(2) : "";
                if (n == 2 && get(c)) {
                    try (RevWalk rw = new RevWalk(p.git)) {
                        return ok(commitJson(p, rw.parseCommit(sha)));
                    }
                }
                if (sub.equals("diff") && get(c)) {
                    return paged(c, diff(p, sha));
                }
                if (sub.equals("statuses") && get(c)) {
                    JsonArray all = new JsonArray();
                    p.statuses.stream().filter(st -> sha.name().equals(str(st, "sha"))).forEach(st -> all.add(visible(st)));
                    return paged(c, all);
                }
                if (sub.equals("discussions") && get(c)) {
                    JsonArray all = new JsonArray();
                    p.discussions.values().stream().filter(d -> sha.name().equals(str(d, "_commit"))).forEach(d -> all.add(visible(d)));
                    return paged(c, all);
                }
                if (sub.equals("comments") && c.method.equals("POST")) {
                    // The comment always applies to the whole commit here. path, line and
                    // line_type, which GitLab uses to place a comment on a diff line, are ignored.
                    String text = str(c.body, "note");
                    if (text == null || text.isEmpty()) {
                        throw new ApiError(400, "note is missing");
                    }
                    JsonObject note = newNote(c, text, "Commit");
                    JsonObject discussion = new JsonObject();
                    discussion.addProperty("id", HexFormat.of().formatHex(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)).substring(0, 40));
                    discussion.addProperty("individual_note", true);
                    JsonArray notes = new JsonArray();
                    notes.add(note);
                    discussion.add("notes", notes);
                    discussion.addProperty("_commit", sha.name());
                    p.discussions.put(discussion.get("id").getAsString(), discussion);
                    JsonObject comment = new JsonObject();
                    comment.addProperty("note", text);
                    comment.add("author", note.get("author"));
                    comment.addProperty("created_at", str(note, "created_at"));
                    Reply reply = ok(comment);
                    reply.status = 201;
                    return reply;
                }
                if (n == 6 && r.get(2).equals("discussions") && r.get(4).equals("notes") && c.method.equals("PUT")) {
                    JsonObject discussion = p.discussions.get(r.get(3));
                    if (discussion == null || !sha.name().equals(str(discussion, "_commit"))) {
                        throw new ApiError(404, "404 Discussion Not Found");
                    }
                    for (JsonElement e : discussion.getAsJsonArray("notes")) {
                        JsonObject note = e.getAsJsonObject();
                        if (note.get("id").getAsLong() == parseLong(r.get(5))) {
                            if (str(c.body, "body") == null) {
                                throw new ApiError(400, "body is missing");
                            }
                            note.addProperty("body", str(c.body, "body"));
                            note.addProperty("updated_at", GitLabStandIn.now());
                            return ok(note);
                        }
                    }
                    throw new ApiError(404, "404 Note Not Found");
                }
            }
        }
        if (r0.equals("merge_base") && n == 1 && get(c)) {
            List<String> refs = c.query.get("refs[]");
            if (refs == null || refs.size() < 2) {
                throw new ApiError(400, "Provide at least 2 refs");
            }
            try (RevWalk rw = new RevWalk(p.git)) {
                rw.setRevFilter(RevFilter.MERGE_BASE);
                for (String ref : refs) {
                    rw.markStart(rw.parseCommit(resolve(p, ref, "404 Commit Not Found")));
                }
                RevCommit base = rw.next();
                if (base == null) {
                    throw new ApiError(404, "404 Merge Base Not Found");
                }
                try (RevWalk fresh = new RevWalk(p.git)) {
                    return ok(commitJson(p, fresh.parseCommit(base)));
                }
            }
        }
        throw notFound();
    }

    private Reply writeFile(Call c, Project p, String path) throws IOException {
        String branch = str(c.body, "branch");
        if (branch == null) {
            throw new ApiError(400, "branch is missing");
        }
        Ref ref = p.git.exactRef(Constants.R_HEADS + branch);
        boolean exists = ref != null && fileBytes(p, ref.getObjectId(), path) != null;
        String message = str(c.body, "commit_message");
        if (message == null) {
            throw new ApiError(400, "commit_message is missing");
        }
        byte[] content = null;
        if (c.method.equals("POST") || c.method.equals("PUT")) {
            String text = str(c.body, "content");
            if (text == null) {
                throw new ApiError(400, "content is missing");
            }
            // Content is committed as given because this stub ignores encoding, so base64 content
            // that GitLab would decode is stored as its base64 text.
            content = text.getBytes(StandardCharsets.UTF_8);
        }
        if (c.method.equals("POST") && exists) {
            throw new ApiError(400, "A file with this name already exists");
        }
        if (!c.method.equals("POST") && !exists) {
            throw new ApiError(400, "A file with this name doesn't exist");
        }
        if (gl.projectAccess(p, c.user) < 30) {
            throw new ApiError(403, "403 Forbidden");
        }
        gl.commitFile(p, branch, path, content, message, gl.ident(c.user));
        if (c.method.equals("DELETE")) {
            return noContent();
        }
        JsonObject o = new JsonObject();
        o.addProperty("file_path", path);
        o.addProperty("branch", branch);
        Reply reply = ok(o);
        reply.status = c.method.equals("POST") ? 201 : 200;
        return reply;
    }

    // ---------------------------------------------------------------- commit statuses

    private Reply createStatus(Call c, Project p, String shaText) throws IOException {
        ObjectId sha = resolve(p, shaText, "404 Commit Not Found");
        String state = str(c.body, "state");
        if (!List.of("pending", "running", "success", "failed", "canceled", "skipped").contains(state)) {
            throw new ApiError(400, "state does not have a valid value");
        }
        String name = str(c.body, "name") == null ? "default" : str(c.body, "name");
        long pipelineId;
        if (c.body.has("pipeline_id") && !c.body.get("pipeline_id").isJsonNull()) {
            pipelineId = c.body.get("pipeline_id").getAsLong();
        } else {
            // as on the host: statuses sent without a pipeline go to the commit's external pipeline
            pipelineId = p.pipelines.values().stream()
                    .filter(pl -> sha.name().equals(str(pl, "sha")) && "external".equals(str(pl, "source")))
                    .map(pl -> pl.get("id").getAsLong()).findFirst()
                    .orElseGet(() -> {
                        long id = gl.addPipeline(p.fullPath(), sha.name(), str(c.body, "ref"));
                        p.pipelines.get(id).addProperty("source", "external");
                        return id;
                    });
        }
        JsonObject status = p.statuses.stream()
                .filter(st -> sha.name().equals(str(st, "sha")) && name.equals(str(st, "name"))
                        && st.get("pipeline_id").getAsLong() == pipelineId)
                .findFirst().orElse(null);
        boolean created = status == null;
        if (created) {
            status = new JsonObject();
            status.addProperty("id", gl.ids.incrementAndGet());
            status.addProperty("sha", sha.name());
            status.addProperty("name", name);
            status.addProperty("pipeline_id", pipelineId);
            status.addProperty("created_at", GitLabStandIn.now());
            status.add("author", userJson(gl.users.get(c.user)));
            p.statuses.add(status);
        }
        status.addProperty("ref", str(c.body, "ref"));
        // Any valid state overwrites the previous one here, while GitLab rejects some transitions,
        // such as sending the same state twice, with a 400 "Cannot transition status" error.
        status.addProperty("status", state);
        status.addProperty("target_url", str(c.body, "target_url"));
        status.addProperty("description", str(c.body, "description"));
        status.addProperty("allow_failure", false);
        Reply reply = ok(visible(status));
        reply.status = created ? 201 : 200;
        return reply;
    }

    // ---------------------------------------------------------------- merge requests

    private Reply mergeRequests(Call c, Project p, List<String> r) throws IOException {
        int n = r.size();
        if (n == 1 && get(c)) {
            String state = c.q("state") == null ? "all" : c.q("state");
            List<JsonObject> matches = new ArrayList<>(p.mergeRequests.values());
            matches.removeIf(mr -> !("all".equals(state) || state.equals(str(mr, "state")))
                    || (c.q("source_branch") != null && !c.q("source_branch").equals(str(mr, "source_branch"))));
            JsonArray all = new JsonArray();
            // newest first (order_by=created_at&sort=desc, the host's default too)
            for (int i = matches.size() - 1; i >= 0; i--) {
                all.add(mergeRequestJson(p, matches.get(i)));
            }
            return paged(c, all);
        }
        if (n == 1 && c.method.equals("POST")) {
            String source = str(c.body, "source_branch");
            String target = str(c.body, "target_branch");
            String title = str(c.body, "title");
            if (source == null || target == null || title == null) {
                throw new ApiError(400, "source_branch, target_branch and title are required");
            }
            if (p.git.exactRef(Constants.R_HEADS + source) == null || p.git.exactRef(Constants.R_HEADS + target) == null) {
                throw new ApiError(400, "Invalid source or target branch");
            }
            boolean duplicate = p.mergeRequests.values().stream().anyMatch(mr -> "opened".equals(str(mr, "state"))
                    && source.equals(str(mr, "source_branch")) && target.equals(str(mr, "target_branch")));
            if (duplicate) {
                throw new ApiError(409, "Another open merge request already exists for this source branch");
            }
            JsonObject mr = new JsonObject();
            int iid = p.nextMergeRequestIid++;
            mr.addProperty("id", gl.ids.incrementAndGet());
            mr.addProperty("iid", iid);
            mr.addProperty("project_id", p.id);
            mr.addProperty("title", title);
            mr.addProperty("description", str(c.body, "description"));
            mr.addProperty("state", "opened");
            mr.addProperty("source_branch", source);
            mr.addProperty("target_branch", target);
            mr.addProperty("created_at", GitLabStandIn.now());
            mr.addProperty("updated_at", GitLabStandIn.now());
            mr.add("closed_at", JsonNull.INSTANCE);
            mr.add("merged_at", JsonNull.INSTANCE);
            mr.add("author", userJson(gl.users.get(c.user)));
            p.mergeRequests.put(iid, mr);
            Reply reply = ok(mergeRequestJson(p, mr));
            reply.status = 201;
            return reply;
        }
        if (n >= 2) {
            JsonObject mr = p.mergeRequests.get((int) parseLong(r.get(1)));
            if (mr == null) {
                throw new ApiError(404, "404 Not found");
            }
            if (n == 2 && c.method.equals("PUT")) {
                // Only title, description and state_event are applied here. Other fields GitLab
                // accepts, such as target_branch, labels or assignee_id, are ignored.
                for (String field : List.of("title", "description")) {
                    if (str(c.body, field) != null) {
                        mr.addProperty(field, str(c.body, field));
                    }
                }
                String event = str(c.body, "state_event");
                if ("close".equals(event) && "opened".equals(str(mr, "state"))) {
                    mr.addProperty("state", "closed");
                    mr.addProperty("closed_at", GitLabStandIn.now());
                } else if ("reopen".equals(event) && "closed".equals(str(mr, "state"))) {
                    mr.addProperty("state", "opened");
                    mr.add("closed_at", JsonNull.INSTANCE);
                }
                mr.addProperty("updated_at", GitLabStandIn.now());
                return ok(mergeRequestJson(p, mr));
            }
            if (n == 3 && r.get(2).equals("commits") && get(c)) {
                JsonArray all = new JsonArray();
                Ref source = p.git.exactRef(Constants.R_HEADS + str(mr, "source_branch"));
                Ref target = p.git.exactRef(Constants.R_HEADS + str(mr, "target_branch"));
                if (source != null) {
                    try (RevWalk rw = new RevWalk(p.git)) {
                        rw.markStart(rw.parseCommit(source.getObjectId()));
                        if (target != null) {
                            rw.markUninteresting(rw.parseCommit(target.getObjectId()));
                        }
                        for (RevCommit commit : rw) {
                            all.add(commitJson(p, commit));
                        }
                    }
                }
                return paged(c, all);
            }
        }
        throw notFound();
    }

    private JsonObject mergeRequestJson(Project p, JsonObject mr) {
        JsonObject o = visible(mr);
        o.addProperty("web_url", gl.webUrl(p) + "/-/merge_requests/" + mr.get("iid").getAsInt());
        try {
            Ref source = p.git.exactRef(Constants.R_HEADS + str(mr, "source_branch"));
            o.addProperty("sha", source == null ? null : source.getObjectId().name());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    // ---------------------------------------------------------------- issues, notes, labels, hooks

    private Reply issues(Call c, Project p, List<String> r) {
        int n = r.size();
        if (n == 1 && get(c)) {
            List<String> wanted = new ArrayList<>();
            if (c.q("labels") != null && !c.q("labels").isBlank()) {
                for (String name : c.q("labels").split(",")) {
                    wanted.add(name.trim());
                }
            }
            String search = c.q("search");
            String state = c.q("state") == null ? "all" : c.q("state");
            JsonArray all = new JsonArray();
            List<JsonObject> matches = new ArrayList<>(p.issues.values());
            // newest first, as the host lists issues by default
            for (int i = matches.size() - 1; i >= 0; i--) {
                JsonObject issue = matches.get(i);
                List<String> labels = names(issue.getAsJsonArray("labels"));
                // Labels are matched by name only, so GitLab's special filter values None and Any
                // are treated here as ordinary label names.
                boolean hasLabels = wanted.stream().allMatch(w -> labels.stream().anyMatch(l -> l.equalsIgnoreCase(w)));
                boolean found = search == null || str(issue, "title").toLowerCase().contains(search.toLowerCase())
                        || (!"title".equals(c.q("in")) && String.valueOf(str(issue, "description")).toLowerCase().contains(search.toLowerCase()));
                if (hasLabels && found && ("all".equals(state) || state.equals(str(issue, "state")))) {
                    all.add(issue.deepCopy());
                }
            }
            return paged(c, all);
        }
        if (n == 1 && c.method.equals("POST")) {
            if (str(c.body, "title") == null) {
                throw new ApiError(400, "title is missing");
            }
            int iid = p.nextIssueIid++;
            JsonObject issue = new JsonObject();
            issue.addProperty("id", gl.ids.incrementAndGet());
            issue.addProperty("iid", iid);
            issue.addProperty("project_id", p.id);
            issue.addProperty("title", str(c.body, "title"));
            issue.addProperty("description", str(c.body, "description"));
            issue.addProperty("state", "opened");
            issue.addProperty("confidential", c.body.has("confidential") && c.body.get("confidential").getAsBoolean());
            issue.add("labels", labelNames(p, c.body.get("labels")));
            issue.addProperty("web_url", gl.webUrl(p) + "/-/issues/" + iid);
            issue.addProperty("created_at", GitLabStandIn.now());
            issue.addProperty("updated_at", GitLabStandIn.now());
            issue.add("closed_at", JsonNull.INSTANCE);
            issue.add("author", userJson(gl.users.get(c.user)));
            p.issues.put(iid, issue);
            Reply reply = ok(issue.deepCopy());
            reply.status = 201;
            return reply;
        }
        if (n >= 2) {
            JsonObject issue = p.issues.get((int) parseLong(r.get(1)));
            if (issue == null) {
                throw new ApiError(404, "404 Not found");
            }
            if (n == 2 && c.method.equals("PUT")) {
                for (String field : List.of("title", "description")) {
                    if (str(c.body, field) != null) {
                        issue.addProperty(field, str(c.body, field));
                    }
                }
                if (c.body.has("labels")) {
                    issue.add("labels", labelNames(p, c.body.get("labels")));
                }
                String event = str(c.body, "state_event");
                if ("close".equals(event) && "opened".equals(str(issue, "state"))) {
                    issue.addProperty("state", "closed");
                    issue.addProperty("closed_at", GitLabStandIn.now());
                } else if ("reopen".equals(event) && "closed".equals(str(issue, "state"))) {
                    issue.addProperty("state", "opened");
                    issue.add("closed_at", JsonNull.INSTANCE);
                }
                issue.addProperty("updated_at", GitLabStandIn.now());
                return ok(issue.deepCopy());
            }
            if (n == 3 && r.get(2).equals("notes") && c.method.equals("POST")) {
                String body = c.q("body") != null ? c.q("body") : str(c.body, "body");
                if (body == null || body.isEmpty()) {
                    throw new ApiError(400, "body is missing");
                }
                JsonObject note = newNote(c, body, "Issue");
                note.addProperty("noteable_iid", issue.get("iid").getAsInt());
                p.issueNotes.add(note);
                Reply reply = ok(note.deepCopy());
                reply.status = 201;
                return reply;
            }
        }
        throw notFound();
    }

    private Reply labels(Call c, Project p, List<String> r) {
        int n = r.size();
        if (n == 1 && get(c)) {
            JsonArray all = new JsonArray();
            p.labels.values().forEach(l -> all.add(l.deepCopy()));
            return paged(c, all);
        }
        if (n == 1 && c.method.equals("POST")) {
            String name = str(c.body, "name");
            String color = str(c.body, "color");
            if (name == null || color == null) {
                throw new ApiError(400, "name and color are required");
            }
            if (label(p, name) != null) {
                throw new ApiError(409, "Label already exists");
            }
            Reply reply = ok(newLabel(p, name, color, str(c.body, "description")).deepCopy());
            reply.status = 201;
            return reply;
        }
        if (n == 2 && c.method.equals("PUT")) {
            // The label is looked up by numeric id only, while GitLab also accepts the label's
            // name in this place.
            JsonObject label = p.labels.get(parseLong(r.get(1)));
            if (label == null) {
                throw new ApiError(404, "404 Label Not Found");
            }
            // Only new_name is applied. Changes to color and description, which GitLab accepts,
            // are ignored.
            String newName = str(c.body, "new_name");
            if (newName != null) {
                String old = str(label, "name");
                label.addProperty("name", newName);
                p.issues.values().forEach(i -> {
                    JsonArray renamed = new JsonArray();
                    names(i.getAsJsonArray("labels")).forEach(l -> renamed.add(l.equals(old) ? newName : l));
                    i.add("labels", renamed);
                });
            }
            return ok(label.deepCopy());
        }
        throw notFound();
    }

    private Reply hooks(Call c, Project p, List<String> r) {
        // Any project member may list hooks here, while GitLab requires the Maintainer role, which
        // this stub checks only when a hook is created.
        if (r.size() == 1 && get(c)) {
            JsonArray all = new JsonArray();
            p.hooks.forEach(h -> all.add(visible(h)));
            return paged(c, all);
        }
        if (r.size() == 1 && c.method.equals("POST")) {
            if (str(c.body, "url") == null) {
                throw new ApiError(400, "url is missing");
            }
            if (gl.projectAccess(p, c.user) < 40) {
                throw new ApiError(403, "403 Forbidden");
            }
            JsonObject hook = new JsonObject();
            hook.addProperty("id", gl.ids.incrementAndGet());
            hook.addProperty("project_id", p.id);
            for (Map.Entry<String, JsonElement> e : c.body.entrySet()) {
                if (!e.getKey().equals("token") && !e.getKey().equals("id")) {
                    hook.add(e.getKey(), e.getValue().deepCopy());
                }
            }
            // the secret is kept, never shown (as on the host)
            hook.addProperty("_token", str(c.body, "token"));
            hook.addProperty("created_at", GitLabStandIn.now());
            p.hooks.add(hook);
            Reply reply = ok(visible(hook));
            reply.status = 201;
            return reply;
        }
        throw notFound();
    }

    private JsonObject newNote(Call c, String body, String noteableType) {
        JsonObject note = new JsonObject();
        note.addProperty("id", gl.ids.incrementAndGet());
        note.add("type", JsonNull.INSTANCE);
        note.addProperty("body", body);
        note.add("author", userJson(gl.users.get(c.user)));
        note.addProperty("created_at", GitLabStandIn.now());
        note.addProperty("updated_at", GitLabStandIn.now());
        note.addProperty("system", false);
        note.addProperty("noteable_type", noteableType);
        return note;
    }

    private static JsonObject label(Project p, String name) {
        return p.labels.values().stream().filter(l -> name.equalsIgnoreCase(str(l, "name"))).findFirst().orElse(null);
    }

    private JsonObject newLabel(Project p, String name, String color, String description) {
        long id = gl.ids.incrementAndGet();
        JsonObject label = new JsonObject();
        label.addProperty("id", id);
        label.addProperty("name", name);
        label.addProperty("color", color);
        // text_color is always white here, while GitLab derives it from the background color so
        // that the text stays readable.
        label.addProperty("text_color", "#FFFFFF");
        label.addProperty("description", description);
        p.labels.put(id, label);
        return label;
    }

    /** Label names (a JSON array or a comma-separated string); as on the host, unknown names become new labels. */
    private JsonArray labelNames(Project p, JsonElement given) {
        List<String> names = new ArrayList<>();
        if (given != null && given.isJsonArray()) {
            given.getAsJsonArray().forEach(e -> names.add(e.getAsString()));
        } else if (given != null && given.isJsonPrimitive() && !given.getAsString().isBlank()) {
            for (String name : given.getAsString().split(",")) {
                names.add(name.trim());
            }
        }
        JsonArray out = new JsonArray();
        for (String name : names) {
            JsonObject label = label(p, name);
            if (label == null) {
                label = newLabel(p, name, "#6699cc", null);
            }
            out.add(str(label, "name"));
        }
        return out;
    }

    // ---------------------------------------------------------------- JSON views

    static JsonObject projectJson(GitLabStandIn gl, Project p) {
        Group g = gl.groups.get(p.namespace.toLowerCase());
        JsonObject namespace = new JsonObject();
        namespace.addProperty("id", g.id);
        namespace.addProperty("name", g.fullPath.substring(g.fullPath.lastIndexOf('/') + 1));
        namespace.addProperty("path", g.fullPath.substring(g.fullPath.lastIndexOf('/') + 1));
        namespace.addProperty("kind", "group");
        namespace.addProperty("full_path", g.fullPath);
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", p.path);
        o.addProperty("name_with_namespace", p.namespace.replace("/", " / ") + " / " + p.path);
        o.addProperty("path", p.path);
        o.addProperty("path_with_namespace", p.fullPath());
        o.addProperty("default_branch", p.defaultBranch);
        o.addProperty("http_url_to_repo", gl.cloneUrl(p));
        o.addProperty("web_url", gl.webUrl(p));
        // archived, issues_enabled and visibility are fixed values here, while GitLab reports each
        // project's real settings.
        o.addProperty("archived", false);
        o.addProperty("issues_enabled", true);
        o.addProperty("visibility", "private");
        o.add("namespace", namespace);
        JsonArray topics = new JsonArray();
        p.topics.forEach(topics::add);
        o.add("topics", topics);
        o.add("tag_list", topics.deepCopy());
        return o;
    }

    private static JsonObject userJson(JsonObject user) {
        return user.deepCopy();
    }

    private JsonObject memberJson(long userId, int level) {
        JsonObject user = gl.users.get(userId);
        if (user == null || level == 0) {
            throw new ApiError(404, "404 Member Not Found");
        }
        JsonObject o = user.deepCopy();
        o.remove("email");
        o.addProperty("access_level", level);
        return o;
    }

    private JsonObject branchJson(Project p, String branch) throws IOException {
        Ref ref = p.git.exactRef(Constants.R_HEADS + branch);
        JsonObject o = new JsonObject();
        o.addProperty("name", branch);
        try (RevWalk rw = new RevWalk(p.git)) {
            o.add("commit", commitJson(p, rw.parseCommit(ref.getObjectId())));
        }
        // merged and protected are always false here, while GitLab reports whether the branch is
        // merged into the default branch and whether it is protected.
        o.addProperty("merged", false);
        o.addProperty("protected", false);
        o.addProperty("default", branch.equals(p.defaultBranch));
        o.addProperty("developers_can_push", true);
        o.addProperty("developers_can_merge", true);
        o.addProperty("can_push", true);
        o.addProperty("web_url", gl.webUrl(p) + "/-/tree/" + branch);
        return o;
    }

    private JsonObject commitJson(Project p, RevCommit commit) {
        String message = commit.getFullMessage();
        JsonObject o = new JsonObject();
        o.addProperty("id", commit.name());
        o.addProperty("short_id", commit.name().substring(0, 8));
        o.addProperty("title", message.lines().findFirst().orElse(""));
        o.addProperty("message", message);
        o.addProperty("author_name", commit.getAuthorIdent().getName());
        o.addProperty("author_email", commit.getAuthorIdent().getEmailAddress());
        o.addProperty("authored_date", GitLabStandIn.TIME.format(commit.getAuthorIdent().getWhenAsInstant()));
        o.addProperty("committer_name", commit.getCommitterIdent().getName());
        o.addProperty("committer_email", commit.getCommitterIdent().getEmailAddress());
        o.addProperty("committed_date", GitLabStandIn.TIME.format(commit.getCommitterIdent().getWhenAsInstant()));
        o.addProperty("created_at", GitLabStandIn.TIME.format(commit.getCommitterIdent().getWhenAsInstant()));
        JsonArray parents = new JsonArray();
        for (RevCommit parent : commit.getParents()) {
            parents.add(parent.name());
        }
        o.add("parent_ids", parents);
        o.addProperty("web_url", gl.webUrl(p) + "/-/commit/" + commit.name());
        return o;
    }

    private JsonArray diff(Project p, ObjectId sha) throws IOException {
        JsonArray out = new JsonArray();
        try (RevWalk rw = new RevWalk(p.git); TreeWalk tw = new TreeWalk(p.git)) {
            RevCommit commit = rw.parseCommit(sha);
            tw.setRecursive(true);
            if (commit.getParentCount() > 0) {
                tw.addTree(rw.parseCommit(commit.getParent(0)).getTree());
            } else {
                tw.addTree(new EmptyTreeIterator());
            }
            tw.addTree(commit.getTree());
            for (DiffEntry entry : DiffEntry.scan(tw)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try (DiffFormatter formatter = new DiffFormatter(text)) {
                    formatter.setRepository(p.git);
                    formatter.format(entry);
                }
                JsonObject d = new JsonObject();
                d.addProperty("old_path", entry.getOldPath().equals(DiffEntry.DEV_NULL) ? entry.getNewPath() : entry.getOldPath());
                d.addProperty("new_path", entry.getNewPath().equals(DiffEntry.DEV_NULL) ? entry.getOldPath() : entry.getNewPath());
                d.addProperty("a_mode", mode(entry.getOldMode()));
                d.addProperty("b_mode", mode(entry.getNewMode()));
                d.addProperty("new_file", entry.getChangeType() == DiffEntry.ChangeType.ADD);
                // DiffEntry.scan runs here without rename detection, so renamed_file is always
                // false and a rename shows as a delete plus an add, while GitLab reports renames.
                d.addProperty("renamed_file", entry.getChangeType() == DiffEntry.ChangeType.RENAME);
                d.addProperty("deleted_file", entry.getChangeType() == DiffEntry.ChangeType.DELETE);
                String patch = text.toString(StandardCharsets.UTF_8);
                int hunk = patch.indexOf("@@");
                d.addProperty("diff", hunk < 0 ? "" : patch.substring(hunk));
                out.add(d);
            }
        }
        return out;
    }

    private static String mode(FileMode mode) {
        return mode == FileMode.MISSING ? "0" : Integer.toOctalString(mode.getBits());
    }

    private static JsonObject jobJson(JsonObject pipeline, JsonObject job) {
        JsonObject o = visible(job);
        JsonObject pl = new JsonObject();
        pl.add("id", pipeline.get("id"));
        pl.add("sha", pipeline.get("sha"));
        pl.add("ref", pipeline.get("ref"));
        o.add("pipeline", pl);
        return o;
    }

    /** A copy without the stand-in's own members (names starting with "_") and the named ones. */
    private static JsonObject visible(JsonObject item, String... leaveOut) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : item.entrySet()) {
            if (!e.getKey().startsWith("_") && !List.of(leaveOut).contains(e.getKey())) {
                o.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return o;
    }

    // ---------------------------------------------------------------- small helpers

    private static boolean inGroup(Project p, Group g, boolean subgroups) {
        return p.namespace.equalsIgnoreCase(g.fullPath)
                || (subgroups && p.namespace.toLowerCase().startsWith(g.fullPath.toLowerCase() + "/"));
    }

    private static byte[] fileBytes(Project p, ObjectId commit, String path) throws IOException {
        try (RevWalk rw = new RevWalk(p.git); TreeWalk tw = TreeWalk.forPath(p.git, path, rw.parseCommit(commit).getTree())) {
            return tw == null || tw.isSubtree() ? null : p.git.open(tw.getObjectId(0)).getBytes();
        }
    }

    /** The commit a ref (branch, tag or sha) names, or the given 404. */
    private static ObjectId resolve(Project p, String ref, String missing) throws IOException {
        ObjectId id;
        try {
            id = ref == null ? null : p.git.resolve(ref + "^{commit}");
        } catch (RuntimeException | IOException e) {
            id = null;
        }
        if (id == null) {
            throw new ApiError(404, missing);
        }
        return id;
    }

    private static List<String> names(JsonArray array) {
        List<String> out = new ArrayList<>();
        array.forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private Reply paged(Call c, JsonArray all) {
        return ApiSupport.paged(all, 20, c.q("per_page"), c.q("page"), c.origin + c.rawPath, c.rawQuery);
    }

    private static Reply errorReply(ApiError e) {
        JsonObject o = new JsonObject();
        // Every error carries its text under message here, while GitLab reports missing or invalid
        // parameters under an error key instead.
        o.addProperty("message", e.getMessage());
        Reply reply = new Reply();
        reply.status = e.status;
        reply.json = o;
        return reply;
    }

    private static ApiError notFound() {
        return new ApiError(404, "404 Not Found");
    }

    private static boolean get(Call c) {
        return c.method.equals("GET");
    }
}
