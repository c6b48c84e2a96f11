// Stand-in for the Azure DevOps REST APIs and the Entra sign-in (the REST routes of AzureDevOpsStandIn): only the
// endpoints the program calls.
package com.valsanor.standin.azdo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.valsanor.standin.ApiSupport;
import com.valsanor.standin.ApiSupport.ApiError;
import com.valsanor.standin.ApiSupport.Reply;
import com.valsanor.standin.azdo.AzureDevOpsStandIn.AuthCode;
import com.valsanor.standin.azdo.AzureDevOpsStandIn.Org;
import com.valsanor.standin.azdo.AzureDevOpsStandIn.Pat;
import com.valsanor.standin.azdo.AzureDevOpsStandIn.Process;
import com.valsanor.standin.azdo.AzureDevOpsStandIn.Project;
import com.valsanor.standin.azdo.AzureDevOpsStandIn.PullRequest;
import com.valsanor.standin.azdo.AzureDevOpsStandIn.Repo;
import com.valsanor.standin.azdo.AzureDevOpsStandIn.User;
import com.valsanor.standin.azdo.AzureDevOpsStandIn.WorkItem;

import static com.valsanor.standin.ApiSupport.created;
import static com.valsanor.standin.ApiSupport.noContent;
import static com.valsanor.standin.ApiSupport.ok;
import static com.valsanor.standin.ApiSupport.raw;
import static com.valsanor.standin.ApiSupport.str;

/**
 * The REST half of {@link AzureDevOpsStandIn} (replaces the Azure DevOps REST APIs and the Entra sign-in for
 * AzdoConnectorImpl): the calls of the registration, sync, service hook, scheduled job and publishing jobs, answered
 * from the stand-in's state. Lists come whole, in one page (no continuation token).
 */
final class AzureDevOpsApi extends HttpServlet {

    private static final Pattern WIQL_CLAUSE = Pattern.compile("\\[System\\.(\\w+)]\\s*(=|CONTAINS)\\s*'((?:[^']|'')*)'");

    private final AzureDevOpsStandIn az;

    AzureDevOpsApi(AzureDevOpsStandIn az) {
        this.az = az;
    }

    private static final class Call {
        String method;
        List<String> segs = new ArrayList<>();
        String rawPath;
        String rawQuery;
        Map<String, String> query = new LinkedHashMap<>();
        String body;
        String contentType;
        String pat;
        String bearer;
        User user;

        String q(String name) {
            return query.get(name);
        }

        JsonObject json() {
            return body == null || body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }

        JsonArray jsonArray() {
            return JsonParser.parseString(body).getAsJsonArray();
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
        c.body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        c.contentType = req.getContentType();
        String auth = req.getHeader("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            c.pat = pair.substring(pair.indexOf(':') + 1);
        } else if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            c.bearer = auth.substring(7).trim();
        }
        Reply reply;
        synchronized (az) {
            az.requests.add(c.method + " " + c.rawPath + (c.rawQuery == null ? "" : "?" + c.rawQuery));
            try {
                reply = route(c);
            } catch (ApiError e) {
                reply = error(e.status, e.getMessage());
            } catch (com.google.gson.JsonParseException | IllegalStateException e) {
                reply = error(400, "The request body could not be read: " + e.getMessage());
            } catch (IllegalArgumentException | MissingObjectException e) {
                reply = error(404, e.getMessage() == null ? "Not Found" : e.getMessage());
            }
        }
        reply.write(resp, "text/plain; charset=utf-8", "application/json; charset=utf-8");
    }

    // ---------------------------------------------------------------- routing

    private Reply route(Call c) throws IOException {
        // Every route here ignores the api-version parameter, while Azure DevOps rejects most REST
        // calls that name no api-version in the query or the Accept header with a 400 error.
        List<String> s = c.segs;
        if (s.size() == 4 && s.get(0).equals("entra") && s.get(1).equals("oauth2")) {
            if (s.get(3).equals("authorize") && get(c)) {
                return authorize(c);
            }
            if (s.get(3).equals("token") && post(c)) {
                return token(c);
            }
            throw notFound();
        }
        c.user = az.userOf(c.pat, c.bearer);
        if (c.user == null) {
            throw new ApiError(401, "TF400813: The user is not authorized to access this resource.");
        }
        if (s.size() >= 2 && s.get(0).equals("_apis")) {
            return identity(c, s.subList(1, s.size()));
        }
        if (s.size() < 2) {
            throw notFound();
        }
        Org org = az.orgs.get(s.get(0).toLowerCase());
        if (org == null || !org.members.contains(c.user.id) || !patCovers(c, org)) {
            throw new ApiError(401, "TF400813: The user is not authorized to access this resource.");
        }
        if (s.get(1).equals("_apis")) {
            return orgCall(c, org, s.subList(2, s.size()));
        }
        if (s.size() >= 3 && s.get(2).equals("_apis")) {
            Project project = project(org, s.get(1));
            return projectCall(c, project, s.subList(3, s.size()));
        }
        throw notFound();
    }

    /** A PAT made for some organisations works only there. */
    private boolean patCovers(Call c, Org org) {
        Pat p = c.pat == null ? null : az.pats.get(c.pat);
        return p == null || p.orgIds.isEmpty() || p.orgIds.contains(org.id);
    }

    /** /_apis/profile/profiles/me and /_apis/accounts (the profile and accounts host). */
    private Reply identity(Call c, List<String> r) {
        if (r.equals(List.of("profile", "profiles", "me")) && get(c)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", c.user.id);
            o.addProperty("displayName", c.user.displayName);
            o.addProperty("publicAlias", c.user.id);
            o.addProperty("emailAddress", c.user.email);
            return ok(o);
        }
        if (r.equals(List.of("accounts")) && get(c)) {
            String member = c.q("memberId");
            if (member == null || !member.equals(c.user.id)) {
                throw new ApiError(401, "The member id is not the caller's.");
            }
            List<JsonObject> accounts = new ArrayList<>();
            for (Org o : az.orgs.values()) {
                if (o.members.contains(member) && patCovers(c, o)) {
                    JsonObject a = new JsonObject();
                    a.addProperty("accountId", o.id);
                    a.addProperty("accountName", o.name);
                    a.addProperty("accountUri", az.baseUrl() + "/" + o.name + "/");
                    accounts.add(a);
                }
            }
            return list(accounts);
        }
        throw notFound();
    }

    private Reply orgCall(Call c, Org org, List<String> r) throws IOException {
        String r0 = r.isEmpty() ? "" : r.get(0);
        int n = r.size();
        switch (r0) {
            case "connectionData":
                if (n == 1 && get(c)) {
                    JsonObject user = new JsonObject();
                    user.addProperty("id", c.user.id);
                    user.addProperty("providerDisplayName", c.user.displayName);
                    JsonObject o = new JsonObject();
                    o.add("authenticatedUser", user);
                    o.add("authorizedUser", user.deepCopy());
                    o.addProperty("instanceId", org.id);
                    o.addProperty("deploymentId", org.id);
                    return ok(o);
                }
                break;
            case "projects":
                if (n == 1 && get(c)) {
                    List<JsonObject> all = new ArrayList<>();
                    org.projects.values().forEach(p -> all.add(projectJson(p)));
                    return list(all);
                }
                if (n == 2 && get(c)) {
                    return ok(projectJson(project(org, r.get(1))));
                }
                if (n == 3 && r.get(2).equals("properties") && get(c)) {
                    Project p = project(org, r.get(1));
                    List<JsonObject> props = new ArrayList<>();
                    // Both properties carry the same process id here, while in Azure DevOps
                    // System.ProcessTemplateType holds the system process that an inherited
                    // process derives from, so for inherited processes the two differ there.
                    props.add(nameValue("System.CurrentProcessTemplateId", p.process.typeId));
                    props.add(nameValue("System.ProcessTemplateType", p.process.typeId));
                    props.add(nameValue("System.SourceControlGitEnabled", "True"));
                    return list(props);
                }
                break;
            case "work":
                if (n >= 2 && r.get(1).equals("processes") && get(c)) {
                    if (n == 2) {
                        List<JsonObject> all = new ArrayList<>();
                        for (Process p : org.processes.values()) {
                            JsonObject o = new JsonObject();
                            o.addProperty("typeId", p.typeId);
                            o.addProperty("name", p.name);
                            o.addProperty("referenceName", "Microsoft.VSTS.Process." + p.name);
                            o.addProperty("parentProcessTypeId", AzureDevOpsStandIn.ZERO_GUID);
                            o.addProperty("isEnabled", true);
                            all.add(o);
                        }
                        return list(all);
                    }
                    if (n == 4 && r.get(3).equals("workitemtypes")) {
                        Process p = org.processes.values().stream().filter(x -> x.typeId.equals(r.get(2))).findFirst()
                                .orElseThrow(this::notFound);
                        List<JsonObject> all = new ArrayList<>();
                        p.types.keySet().forEach(t -> all.add(workItemType(p, t)));
                        return list(all);
                    }
                }
                break;
            case "git":
                // At organisation level only a single repository, looked up by id, is answered
                // here, while Azure DevOps also lists all the organisation's repositories at this
                // path without an id.
                if (n == 3 && r.get(1).equals("repositories") && get(c)) {
                    for (Project p : org.projects.values()) {
                        for (Repo repo : p.repos.values()) {
                            if (repo.id.equalsIgnoreCase(r.get(2))) {
                                return ok(repoJson(repo));
                            }
                        }
                    }
                    throw notFound("TF401019: The Git repository with name or identifier " + r.get(2) + " does not exist");
                }
                break;
            case "Token":
                if (n == 2 && r.get(1).equals("SessionTokens") && get(c)) {
                    List<JsonObject> all = new ArrayList<>();
                    for (Pat p : az.pats.values()) {
                        if (p.userId.equals(c.user.id) && (p.orgIds.isEmpty() || p.orgIds.contains(org.id))) {
                            all.add(sessionToken(p, org));
                        }
                    }
                    return list(all);
                }
                break;
            case "extensionmanagement":
                if (n == 2 && r.get(1).equals("installedextensions") && get(c)) {
                    List<JsonObject> all = new ArrayList<>();
                    for (String e : org.extensions) {
                        JsonObject o = new JsonObject();
                        o.addProperty("publisherId", e.substring(0, e.indexOf('.')));
                        o.addProperty("extensionId", e.substring(e.indexOf('.') + 1));
                        all.add(o);
                    }
                    return list(all);
                }
                break;
            case "hooks":
                if (n >= 2 && r.get(1).equals("subscriptions")) {
                    return subscriptions(c, org, r);
                }
                break;
            case "discussion":
                if (n >= 2 && r.get(1).equalsIgnoreCase("threads")) {
                    return threads(c, org, r);
                }
                break;
            case "Settings":
                if (n == 5 && r.get(1).equals("project") && r.get(3).equals("Entries") && c.method.equals("PATCH")) {
                    Project p = project(org, r.get(2));
                    JsonObject entries = c.json();
                    entries.entrySet().forEach(e -> p.settings.add(e.getKey(), e.getValue()));
                    return noContent();
                }
                break;
            case "wit":
                if (n == 2 && r.get(1).equals("wiql") && post(c)) {
                    return wiql(c, org);
                }
                if (n == 2 && r.get(1).equals("workitemsbatch") && post(c)) {
                    List<JsonObject> items = new ArrayList<>();
                    for (JsonElement id : c.json().getAsJsonArray("ids")) {
                        // Ids that name no work item of this organisation are skipped silently,
                        // and the body's fields and errorPolicy options are ignored, while Azure
                        // DevOps by default (errorPolicy Fail) fails the whole batch on an unknown
                        // id.
                        WorkItem w = az.workItems.get(id.getAsInt());
                        if (w != null && w.project.org == org) {
                            items.add(workItemJson(az, w));
                        }
                    }
                    return list(items);
                }
                break;
            default:
                break;
        }
        throw notFound();
    }

    private Reply projectCall(Call c, Project project, List<String> r) throws IOException {
        int n = r.size();
        if (n >= 2 && r.get(0).equals("git") && r.get(1).equals("repositories")) {
            if (n == 2 && get(c)) {
                List<JsonObject> all = new ArrayList<>();
                project.repos.values().forEach(repo -> all.add(repoJson(repo)));
                return list(all);
            }
            Repo repo = repo(project, r.get(2));
            return repoCall(c, repo, r.subList(3, n));
        }
        if (n >= 3 && r.get(0).equals("wit")) {
            String kind = r.get(1).toLowerCase(Locale.ROOT);
            if (kind.equals("workitems") && n == 3 && r.get(2).startsWith("$") && post(c)) {
                return createWorkItem(c, project, r.get(2).substring(1));
            }
            if (kind.equals("workitems") && n == 3 && c.method.equals("PATCH")) {
                return updateWorkItem(c, project, workItem(project, r.get(2)));
            }
            if (kind.equals("workitems") && n == 4 && r.get(3).equals("comments") && post(c)) {
                WorkItem w = workItem(project, r.get(2));
                JsonObject comment = new JsonObject();
                comment.addProperty("id", az.numbers.getAndIncrement());
                comment.addProperty("workItemId", w.id);
                comment.addProperty("text", c.json().get("text").getAsString());
                comment.add("createdBy", identityRef(c.user));
                comment.addProperty("createdDate", AzureDevOpsStandIn.now());
                w.comments.add(comment);
                w.fields.addProperty("System.CommentCount", w.comments.size());
                return ok(comment);
            }
            if (kind.equals("workitemtypes") && n == 4 && get(c)) {
                String type = typeName(project.process, r.get(2));
                if (r.get(3).equals("fields")) {
                    List<JsonObject> fields = new ArrayList<>();
                    // Every work item type gets the same six fields, with only Title required,
                    // while Azure DevOps lists all the fields defined for the type.
                    for (String[] f : new String[][] {{"Title", "System.Title"}, {"Description", "System.Description"},
                            {"State", "System.State"}, {"Tags", "System.Tags"}, {"Area Path", "System.AreaPath"},
                            {"Assigned To", "System.AssignedTo"}}) {
                        JsonObject o = new JsonObject();
                        o.addProperty("name", f[0]);
                        o.addProperty("referenceName", f[1]);
                        o.addProperty("alwaysRequired", f[1].equals("System.Title"));
                        fields.add(o);
                    }
                    return list(fields);
                }
                if (r.get(3).equals("states")) {
                    List<JsonObject> states = new ArrayList<>();
                    for (String[] st : project.process.types.get(type)) {
                        JsonObject o = new JsonObject();
                        o.addProperty("name", st[0]);
                        o.addProperty("category", st[1]);
                        // Every state gets the same colour here, while Azure DevOps returns the
                        // colour set for each state.
                        o.addProperty("color", "007acc");
                        states.add(o);
                    }
                    return list(states);
                }
            }
        }
        throw notFound();
    }

    private Reply repoCall(Call c, Repo repo, List<String> r) throws IOException {
        String r0 = r.isEmpty() ? "" : r.get(0).toLowerCase(Locale.ROOT);
        int n = r.size();
        switch (r0) {
            case "":
                if (get(c)) {
                    return ok(repoJson(repo));
                }
                break;
            case "items":
                if (n == 1 && get(c)) {
                    return item(c, repo);
                }
                break;
            case "pushes":
                if (n == 1 && post(c)) {
                    return push(c, repo);
                }
                break;
            case "refs":
                if (n == 1 && get(c)) {
                    String filter = c.q("filter") == null ? "" : c.q("filter");
                    List<JsonObject> all = new ArrayList<>();
                    for (Ref ref : repo.git.getRefDatabase().getRefsByPrefix(Constants.R_REFS + filter)) {
                        all.add(refJson(ref.getName(), ref.getObjectId().name()));
                    }
                    return list(all);
                }
                if (n == 1 && post(c)) {
                    return updateRefs(c, repo);
                }
                break;
            case "commits":
                if (n == 1 && get(c)) {
                    return commits(c, repo);
                }
                if (n >= 2 && get(c)) {
                    RevCommit commit = commit(repo, r.get(1));
                    if (n == 2) {
                        return ok(commitJson(repo, commit));
                    }
                    if (n == 3 && r.get(2).equals("changes")) {
                        JsonObject o = new JsonObject();
                        o.add("changes", changes(repo, commit.getParentCount() == 0 ? null : commit.getParent(0), commit));
                        return ok(o);
                    }
                    if (n == 3 && r.get(2).equals("statuses")) {
                        List<JsonObject> statuses = new ArrayList<>(repo.statuses.getOrDefault(commit.name(), List.of()));
                        java.util.Collections.reverse(statuses);
                        return list(statuses);
                    }
                }
                if (n == 3 && r.get(2).equals("statuses") && post(c)) {
                    RevCommit commit = commit(repo, r.get(1));
                    JsonObject status = c.json();
                    status.addProperty("id", repo.statuses.values().stream().mapToInt(List::size).sum() + 1);
                    status.addProperty("creationDate", AzureDevOpsStandIn.now());
                    status.addProperty("updatedDate", AzureDevOpsStandIn.now());
                    status.add("createdBy", identityRef(c.user));
                    repo.statuses.computeIfAbsent(commit.name(), k -> new ArrayList<>()).add(status);
                    return created(status);
                }
                break;
            case "diffs":
                if (n == 2 && r.get(1).equals("commits") && get(c)) {
                    return diff(c, repo);
                }
                break;
            case "pullrequests":
                return pullRequests(c, repo, r);
            default:
                break;
        }
        throw notFound();
    }

    // ---------------------------------------------------------------- git content

    private Reply item(Call c, Repo repo) throws IOException {
        String path = c.q("path");
        ObjectId version = version(repo, c.q("versionDescriptor.versionType"), c.q("versionDescriptor.version"));
        try (RevWalk rw = new RevWalk(repo.git);
             TreeWalk tw = TreeWalk.forPath(repo.git, path.replaceFirst("^/+", ""), rw.parseCommit(version).getTree())) {
            // A folder path gives 404 here, while Azure DevOps answers a folder path with the
            // folder's item metadata.
            if (tw == null || tw.isSubtree()) {
                throw notFound("TF401174: The item '" + path + "' could not be found in the repository '" + repo.name + "'");
            }
            // The file's bytes come back as they are, whatever the Accept header, includeContent
            // or $format ask for, while Azure DevOps answers with GitItem JSON metadata when JSON
            // is asked for.
            return raw(repo.git.open(tw.getObjectId(0)).getBytes());
        }
    }

    /** The commit a version descriptor names: a branch (default: the default branch), a commit or a tag. */
    private static ObjectId version(Repo repo, String type, String version) throws IOException {
        String kind = type == null ? "branch" : type.toLowerCase(Locale.ROOT);
        ObjectId id;
        if (kind.equals("commit")) {
            id = version == null ? null : repo.git.resolve(version + "^{commit}");
        } else if (kind.equals("tag")) {
            id = version == null ? null : repo.git.resolve(Constants.R_TAGS + version + "^{commit}");
        } else {
            String branch = version == null || version.isEmpty() ? repo.defaultBranch : version.replaceFirst("^refs/heads/", "");
            Ref ref = repo.git.exactRef(Constants.R_HEADS + branch);
            id = ref == null ? null : ref.getObjectId();
        }
        if (id == null) {
            throw notFound("TF401175: The version descriptor <" + kind + ": " + version + "> could not be resolved to a version"
                    + " in the repository " + repo.name);
        }
        return id;
    }

    private static RevCommit commit(Repo repo, String sha) throws IOException {
        ObjectId id;
        try {
            id = ObjectId.fromString(sha);
        } catch (IllegalArgumentException e) {
            throw notFound("TF401175: " + sha + " is not a commit id");
        }
        try (RevWalk rw = new RevWalk(repo.git)) {
            return rw.parseCommit(id);
        } catch (MissingObjectException e) {
            throw notFound("TF401175: The commit " + sha + " could not be found in the repository " + repo.name);
        }
    }

    private Reply push(Call c, Repo repo) throws IOException {
        JsonObject body = c.json();
        JsonObject refUpdate = body.getAsJsonArray("refUpdates").get(0).getAsJsonObject();
        String refName = refUpdate.get("name").getAsString();
        String oldObjectId = refUpdate.has("oldObjectId") && !refUpdate.get("oldObjectId").isJsonNull()
                ? refUpdate.get("oldObjectId").getAsString() : AzureDevOpsStandIn.ZERO_SHA;
        String branch = refName.replaceFirst("^refs/heads/", "");
        Ref current = repo.git.exactRef(Constants.R_HEADS + branch);
        ObjectId base = null;
        if (current != null) {
            if (!current.getObjectId().name().equals(oldObjectId)) {
                throw new ApiError(409, "TF401028: The reference '" + refName + "' has already been updated by another client");
            }
        } else if (!AzureDevOpsStandIn.ZERO_SHA.equals(oldObjectId)) {
            base = commit(repo, oldObjectId);
        }
        PersonIdent who = new PersonIdent(c.user.displayName, c.user.email);
        JsonArray commits = new JsonArray();
        for (JsonElement commitEl : body.getAsJsonArray("commits")) {
            JsonObject commit = commitEl.getAsJsonObject();
            String message = commit.has("comment") ? commit.get("comment").getAsString() : "";
            ObjectId id = null;
            for (JsonElement changeEl : commit.getAsJsonArray("changes")) {
                JsonObject change = changeEl.getAsJsonObject();
                String type = change.get("changeType").getAsString().toLowerCase(Locale.ROOT);
                String path = change.getAsJsonObject("item").get("path").getAsString();
                boolean exists = fileExists(repo, branch, base, path);
                if (type.equals("add") == exists && !type.equals("delete")) {
                    throw new ApiError(400, type.equals("add") ? "TF402455: The path '" + path + "' already exists"
                            : "TF401174: The item '" + path + "' could not be found");
                }
                byte[] content = null;
                // Every change type but delete is read here as newContent written at item.path,
                // while Azure DevOps takes a rename as a move from sourceServerItem that carries
                // no new content.
                if (!type.equals("delete")) {
                    JsonObject newContent = change.getAsJsonObject("newContent");
                    String text = newContent.get("content").getAsString();
                    String contentType = newContent.has("contentType") ? newContent.get("contentType").getAsString() : "rawtext";
                    content = contentType.equalsIgnoreCase("base64encoded") ? Base64.getDecoder().decode(text)
                            : text.getBytes(StandardCharsets.UTF_8);
                } else if (!exists) {
                    throw new ApiError(400, "TF401174: The item '" + path + "' could not be found");
                }
                id = az.commitFile(repo, branch, base, path, content, message, who);
                base = null;
            }
            JsonObject made = new JsonObject();
            made.addProperty("commitId", id == null ? null : id.name());
            made.addProperty("comment", message);
            commits.add(made);
        }
        Ref moved = repo.git.exactRef(Constants.R_HEADS + branch);
        JsonObject out = new JsonObject();
        out.addProperty("pushId", az.numbers.getAndIncrement());
        out.addProperty("date", AzureDevOpsStandIn.now());
        out.add("pushedBy", identityRef(c.user));
        out.add("commits", commits);
        JsonArray refUpdates = new JsonArray();
        JsonObject ru = refJson(Constants.R_HEADS + branch, moved.getObjectId().name());
        ru.addProperty("oldObjectId", oldObjectId);
        ru.addProperty("newObjectId", moved.getObjectId().name());
        refUpdates.add(ru);
        out.add("refUpdates", refUpdates);
        return created(out);
    }

    private static boolean fileExists(Repo repo, String branch, ObjectId base, String path) throws IOException {
        Ref ref = repo.git.exactRef(Constants.R_HEADS + branch);
        ObjectId at = ref != null ? ref.getObjectId() : base;
        if (at == null) {
            return false;
        }
        try (RevWalk rw = new RevWalk(repo.git);
             TreeWalk tw = TreeWalk.forPath(repo.git, path.replaceFirst("^/+", ""), rw.parseCommit(at).getTree())) {
            return tw != null;
        }
    }

    /** POST refs: creates, moves or (new object id all zeros) deletes refs when their old object id still holds. */
    private Reply updateRefs(Call c, Repo repo) throws IOException {
        List<JsonObject> results = new ArrayList<>();
        for (JsonElement el : c.jsonArray()) {
            JsonObject u = el.getAsJsonObject();
            String name = u.get("name").getAsString();
            String oldId = u.get("oldObjectId").getAsString();
            String newId = u.get("newObjectId").getAsString();
            Ref current = repo.git.exactRef(name);
            String currentId = current == null ? AzureDevOpsStandIn.ZERO_SHA : current.getObjectId().name();
            boolean success = currentId.equals(oldId);
            if (success) {
                org.eclipse.jgit.lib.RefUpdate update = repo.git.updateRef(name);
                update.setForceUpdate(true);
                if (AzureDevOpsStandIn.ZERO_SHA.equals(newId)) {
                    update.delete();
                } else {
                    update.setNewObjectId(commit(repo, newId));
                    update.update();
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("name", name);
            result.addProperty("oldObjectId", oldId);
            result.addProperty("newObjectId", newId);
            result.addProperty("success", success);
            result.addProperty("updateStatus", success ? "succeeded" : "staleOldObjectId");
            results.add(result);
        }
        return list(results);
    }

    /** GET commits: from the version named (default branch when none), newest first, at most searchCriteria.$top. */
    private Reply commits(Call c, Repo repo) throws IOException {
        ObjectId start = version(repo, c.q("searchCriteria.itemVersion.versionType"), c.q("searchCriteria.itemVersion.version"));
        // Only the item version and $top are read from the criteria, while Azure DevOps also
        // applies itemPath, author, the date range, $skip and its other searchCriteria.
        int top = c.q("searchCriteria.$top") == null ? 100 : Integer.parseInt(c.q("searchCriteria.$top"));
        List<JsonObject> out = new ArrayList<>();
        try (RevWalk rw = new RevWalk(repo.git)) {
            rw.markStart(rw.parseCommit(start));
            for (RevCommit commit : rw) {
                if (out.size() >= top) {
                    break;
                }
                out.add(commitJson(repo, commit));
            }
        }
        return list(out);
    }

    /** GET diffs/commits: the common commit of base and target, how far target is ahead and behind, its changes. */
    private Reply diff(Call c, Repo repo) throws IOException {
        ObjectId base = version(repo, c.q("baseVersionType"), c.q("baseVersion"));
        ObjectId target = version(repo, c.q("targetVersionType"), c.q("targetVersion"));
        JsonObject o = new JsonObject();
        try (RevWalk rw = new RevWalk(repo.git)) {
            RevCommit baseCommit = rw.parseCommit(base);
            RevCommit targetCommit = rw.parseCommit(target);
            rw.setRevFilter(RevFilter.MERGE_BASE);
            rw.markStart(baseCommit);
            rw.markStart(targetCommit);
            RevCommit common = rw.next();
            rw.reset();
            rw.setRevFilter(RevFilter.ALL);
            o.addProperty("commonCommit", common == null ? null : common.name());
            o.addProperty("aheadCount", count(rw, targetCommit, baseCommit));
            o.addProperty("behindCount", count(rw, baseCommit, targetCommit));
            // This is always true here because the change list is never cut short, while Azure
            // DevOps pages large diffs with $top and $skip and sets it false when changes were
            // left out.
            o.addProperty("allChangesIncluded", true);
            o.add("changes", changes(repo, common == null ? null : rw.parseCommit(common), targetCommit));
        }
        return ok(o);
    }

    private static int count(RevWalk rw, RevCommit from, RevCommit notIn) throws IOException {
        rw.reset();
        rw.markStart(rw.parseCommit(from));
        rw.markUninteresting(rw.parseCommit(notIn));
        int n = 0;
        while (rw.next() != null) {
            n++;
        }
        rw.reset();
        return n;
    }

    private static JsonArray changes(Repo repo, RevCommit from, RevCommit to) throws IOException {
        JsonArray out = new JsonArray();
        try (RevWalk rw = new RevWalk(repo.git); TreeWalk tw = new TreeWalk(repo.git)) {
            tw.setRecursive(true);
            if (from == null) {
                tw.addTree(new EmptyTreeIterator());
            } else {
                tw.addTree(rw.parseCommit(from).getTree());
            }
            tw.addTree(rw.parseCommit(to).getTree());
            for (DiffEntry d : DiffEntry.scan(tw)) {
                String type = switch (d.getChangeType()) {
                    case ADD, COPY -> "add";
                    case DELETE -> "delete";
                    case RENAME -> "rename";
                    default -> "edit";
                };
                JsonObject item = new JsonObject();
                item.addProperty("path", "/" + (d.getChangeType() == DiffEntry.ChangeType.DELETE ? d.getOldPath() : d.getNewPath()));
                item.addProperty("gitObjectType", "blob");
                JsonObject change = new JsonObject();
                change.add("item", item);
                change.addProperty("changeType", type);
                out.add(change);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- pull requests

    private Reply pullRequests(Call c, Repo repo, List<String> r) throws IOException {
        int n = r.size();
        if (n == 1 && get(c)) {
            String status = c.q("searchCriteria.status") == null ? "active" : c.q("searchCriteria.status");
            List<JsonObject> all = new ArrayList<>();
            for (PullRequest pr : repo.pulls.values()) {
                // Only status and the source and target branch filter the list here, while Azure
                // DevOps also honours creatorId, reviewerId, $top and $skip.
                if ((status.equals("all") || status.equalsIgnoreCase(pr.status))
                        && (c.q("searchCriteria.targetRefName") == null || c.q("searchCriteria.targetRefName").equals(pr.targetRefName))
                        && (c.q("searchCriteria.sourceRefName") == null || c.q("searchCriteria.sourceRefName").equals(pr.sourceRefName))) {
                    all.add(pullJson(repo, pr));
                }
            }
            return list(all);
        }
        if (n == 1 && post(c)) {
            JsonObject body = c.json();
            PullRequest pr = new PullRequest();
            pr.id = az.numbers.getAndIncrement();
            pr.title = body.get("title").getAsString();
            pr.description = body.has("description") && !body.get("description").isJsonNull() ? body.get("description").getAsString() : "";
            pr.sourceRefName = body.get("sourceRefName").getAsString();
            pr.targetRefName = body.get("targetRefName").getAsString();
            pr.createdBy = c.user.id;
            if (repo.git.exactRef(pr.sourceRefName) == null || repo.git.exactRef(pr.targetRefName) == null) {
                throw notFound("TF401398: The pull request cannot be activated because the source and/or the target branch no longer exists");
            }
            // A second active pull request for the same source and target branch is accepted here,
            // while Azure DevOps refuses one with TF401179.
            repo.pulls.put(pr.id, pr);
            AzureDevOpsStandIn.iterations(repo, pr);
            return created(pullJson(repo, pr));
        }
        PullRequest pr = AzureDevOpsStandIn.pull(repo, Integer.parseInt(r.get(1)));
        if (n == 2 && get(c)) {
            return ok(pullJson(repo, pr));
        }
        if (n == 2 && c.method.equals("PATCH")) {
            JsonObject body = c.json();
            if (body.has("title") && !body.get("title").isJsonNull()) {
                pr.title = body.get("title").getAsString();
            }
            if (body.has("description") && !body.get("description").isJsonNull()) {
                pr.description = body.get("description").getAsString();
            }
            if (body.has("status") && !body.get("status").isJsonNull()) {
                // A new status is only recorded, so completing a pull request merges nothing into
                // the target branch here, while Azure DevOps merges the source branch on
                // completion.
                pr.status = body.get("status").getAsString();
            }
            return ok(pullJson(repo, pr));
        }
        String sub = r.get(2).toLowerCase(Locale.ROOT);
        if (n == 3 && sub.equals("commits") && get(c)) {
            int top = c.q("$top") == null ? 100 : Integer.parseInt(c.q("$top"));
            List<JsonObject> out = new ArrayList<>();
            Ref source = repo.git.exactRef(pr.sourceRefName);
            Ref target = repo.git.exactRef(pr.targetRefName);
            if (source != null) {
                try (RevWalk rw = new RevWalk(repo.git)) {
                    rw.markStart(rw.parseCommit(source.getObjectId()));
                    if (target != null) {
                        rw.markUninteresting(rw.parseCommit(target.getObjectId()));
                    }
                    for (RevCommit commit : rw) {
                        if (out.size() >= top) {
                            break;
                        }
                        out.add(commitJson(repo, commit));
                    }
                }
            }
            return list(out);
        }
        if (n == 3 && sub.equals("iterations") && get(c)) {
            List<JsonObject> out = new ArrayList<>();
            List<String> iterations = AzureDevOpsStandIn.iterations(repo, pr);
            for (int i = 0; i < iterations.size(); i++) {
                JsonObject it = new JsonObject();
                it.addProperty("id", i + 1);
                JsonObject sourceCommit = new JsonObject();
                sourceCommit.addProperty("commitId", iterations.get(i));
                it.add("sourceRefCommit", sourceCommit);
                out.add(it);
            }
            return list(out);
        }
        if (n == 3 && sub.equals("statuses")) {
            if (get(c)) {
                return list(pr.statuses);
            }
            if (post(c)) {
                JsonObject status = c.json();
                status.addProperty("id", pr.statuses.stream().mapToLong(x -> x.get("id").getAsLong()).max().orElse(0) + 1);
                if (!status.has("iterationId") || status.get("iterationId").isJsonNull()) {
                    status.addProperty("iterationId", AzureDevOpsStandIn.iterations(repo, pr).size());
                }
                status.addProperty("creationDate", AzureDevOpsStandIn.now());
                status.addProperty("updatedDate", AzureDevOpsStandIn.now());
                status.add("createdBy", identityRef(c.user));
                pr.statuses.add(status);
                return ok(status);
            }
            if (c.method.equals("PATCH")) {
                for (JsonElement el : c.jsonArray()) {
                    JsonObject op = el.getAsJsonObject();
                    if (!"remove".equals(op.get("op").getAsString())) {
                        throw new ApiError(400, "Only remove operations are supported on pull request statuses");
                    }
                    long id = Long.parseLong(op.get("path").getAsString().replaceFirst("^/", ""));
                    pr.statuses.removeIf(st -> st.get("id").getAsLong() == id);
                }
                return noContent();
            }
        }
        throw notFound();
    }

    private JsonObject pullJson(Repo repo, PullRequest pr) throws IOException {
        // No mergeStatus, lastMergeCommit, creationDate or reviewers appear here, all of which
        // Azure DevOps includes, and the last-merge source and target commits are simply the
        // current heads of the two branches.
        JsonObject o = new JsonObject();
        o.addProperty("pullRequestId", pr.id);
        o.addProperty("codeReviewId", pr.id);
        o.addProperty("status", pr.status);
        o.addProperty("title", pr.title);
        o.addProperty("description", pr.description);
        o.addProperty("sourceRefName", pr.sourceRefName);
        o.addProperty("targetRefName", pr.targetRefName);
        o.addProperty("url", apiRepoUrl(repo) + "/pullRequests/" + pr.id);
        o.add("repository", repoJson(repo));
        if (pr.createdBy != null && az.users.containsKey(pr.createdBy)) {
            o.add("createdBy", identityRef(az.users.get(pr.createdBy)));
        }
        Ref source = repo.git.exactRef(pr.sourceRefName);
        Ref target = repo.git.exactRef(pr.targetRefName);
        if (source != null) {
            JsonObject c = new JsonObject();
            c.addProperty("commitId", source.getObjectId().name());
            o.add("lastMergeSourceCommit", c);
        }
        if (target != null) {
            JsonObject c = new JsonObject();
            c.addProperty("commitId", target.getObjectId().name());
            o.add("lastMergeTargetCommit", c);
        }
        return o;
    }

    // ---------------------------------------------------------------- service hooks, discussion threads

    private Reply subscriptions(Call c, Org org, List<String> r) {
        if (r.size() == 2 && get(c)) {
            List<JsonObject> all = new ArrayList<>();
            for (JsonObject sub : org.subscriptions.values()) {
                // Only consumerId and publisherId filter the list here, while Azure DevOps also
                // filters on eventType and consumerActionId.
                if ((c.q("consumerId") == null || c.q("consumerId").equals(str(sub, "consumerId")))
                        && (c.q("publisherId") == null || c.q("publisherId").equals(str(sub, "publisherId")))) {
                    all.add(sub);
                }
            }
            return list(all);
        }
        if (r.size() == 2 && post(c)) {
            JsonObject sub = c.json();
            JsonObject inputs = sub.getAsJsonObject("publisherInputs");
            // Only the projectId input is checked here, while Azure DevOps also rejects unknown
            // publishers, event types, consumers and consumer actions.
            if (inputs == null || !inputs.has("projectId") || org.projects.values().stream()
                    .noneMatch(p -> p.id.equals(inputs.get("projectId").getAsString()))) {
                throw new ApiError(400, "The publisher input projectId does not name a project of this organization");
            }
            sub.addProperty("id", UUID.randomUUID().toString());
            if (!sub.has("status")) {
                sub.addProperty("status", "enabled");
            }
            sub.add("createdBy", identityRef(c.user));
            sub.addProperty("createdDate", AzureDevOpsStandIn.now());
            sub.addProperty("url", az.baseUrl() + "/" + org.name + "/_apis/hooks/subscriptions/" + sub.get("id").getAsString());
            org.subscriptions.put(sub.get("id").getAsString(), sub);
            return ok(sub);
        }
        if (r.size() == 3 && c.method.equals("DELETE")) {
            if (org.subscriptions.remove(r.get(2)) == null) {
                throw notFound("Subscription " + r.get(2) + " not found");
            }
            return noContent();
        }
        throw notFound();
    }

    private Reply threads(Call c, Org org, List<String> r) {
        if (r.size() == 2 && get(c)) {
            String artifact = c.q("artifactUri");
            List<JsonObject> all = new ArrayList<>();
            org.threads.values().stream().filter(t -> artifact == null || artifact.equals(str(t, "artifactUri"))).forEach(all::add);
            return list(all);
        }
        if (r.size() == 2 && post(c)) {
            JsonObject body = c.json();
            String id = Integer.toString(az.numbers.getAndIncrement());
            JsonObject thread = new JsonObject();
            thread.addProperty("id", id);
            thread.addProperty("artifactUri", body.get("artifactUri").getAsString());
            JsonArray comments = new JsonArray();
            int commentId = 1;
            for (JsonElement el : body.getAsJsonArray("comments")) {
                JsonObject comment = new JsonObject();
                comment.addProperty("id", Integer.toString(commentId++));
                comment.addProperty("threadId", id);
                comment.addProperty("content", el.getAsJsonObject().get("content").getAsString());
                comment.add("author", identityRef(c.user));
                comments.add(comment);
            }
            thread.add("comments", comments);
            thread.addProperty("publishedDate", AzureDevOpsStandIn.now());
            org.threads.put(id, thread);
            return ok(thread);
        }
        if (r.size() == 5 && r.get(3).equalsIgnoreCase("comments") && c.method.equals("PATCH")) {
            JsonObject thread = org.threads.get(r.get(2));
            if (thread == null) {
                throw notFound("Thread " + r.get(2) + " not found");
            }
            for (JsonElement el : thread.getAsJsonArray("comments")) {
                JsonObject comment = el.getAsJsonObject();
                if (r.get(4).equals(str(comment, "id"))) {
                    comment.addProperty("content", c.json().get("content").getAsString());
                    comment.addProperty("lastUpdatedDate", AzureDevOpsStandIn.now());
                    return ok(comment);
                }
            }
            throw notFound("Comment " + r.get(4) + " not found");
        }
        throw notFound();
    }

    // ---------------------------------------------------------------- work items

    private Reply createWorkItem(Call c, Project project, String typeSegment) {
        String type = typeName(project.process, typeSegment);
        WorkItem w = new WorkItem();
        w.id = az.numbers.getAndIncrement();
        w.project = project;
        w.fields.addProperty("System.AreaPath", project.name);
        w.fields.addProperty("System.TeamProject", project.name);
        w.fields.addProperty("System.IterationPath", project.name);
        w.fields.addProperty("System.WorkItemType", type);
        w.fields.addProperty("System.State", project.process.types.get(type).get(0)[0]);
        w.fields.addProperty("System.Reason", "New");
        w.fields.addProperty("System.CreatedDate", AzureDevOpsStandIn.now());
        w.fields.add("System.CreatedBy", identityRef(c.user));
        w.fields.addProperty("System.CommentCount", 0);
        applyPatch(c, w);
        if (!w.fields.has("System.Title") || w.fields.get("System.Title").getAsString().isBlank()) {
            throw new ApiError(400, "TF401320: Rule Error for field Title. Error code: Required, HasValues, LimitedToValues.");
        }
        az.workItems.put(w.id, w);
        return ok(workItemJson(az, w));
    }

    private Reply updateWorkItem(Call c, Project project, WorkItem w) {
        String before = w.fields.get("System.State").getAsString();
        applyPatch(c, w);
        String state = w.fields.get("System.State").getAsString();
        if (project.process.types.get(w.fields.get("System.WorkItemType").getAsString()).stream().noneMatch(s -> s[0].equals(state))) {
            w.fields.addProperty("System.State", before);
            throw new ApiError(400, "TF401320: Rule Error for field State. Error code: Required, InvalidListValue.");
        }
        w.rev++;
        return ok(workItemJson(az, w));
    }

    private void applyPatch(Call c, WorkItem w) {
        for (JsonElement el : c.jsonArray()) {
            JsonObject op = el.getAsJsonObject();
            String path = op.get("path").getAsString();
            // Only /fields/ paths are taken here, while Azure DevOps also accepts /relations/- for
            // links and attachments, and /id or /rev in test operations.
            if (!path.startsWith("/fields/")) {
                throw new ApiError(400, "Unsupported patch path " + path);
            }
            String field = path.substring("/fields/".length());
            // Every op but remove acts as add here, so test never compares a value and copy or
            // move ignore their from path, unlike the JSON Patch rules Azure DevOps applies.
            String kind = op.get("op").getAsString();
            if (kind.equals("remove")) {
                w.fields.remove(field);
            } else if (field.equals("System.History")) {
                JsonObject comment = new JsonObject();
                comment.addProperty("id", az.numbers.getAndIncrement());
                comment.addProperty("text", op.get("value").getAsString());
                w.comments.add(comment);
            } else {
                w.fields.add(field, op.get("value"));
            }
        }
        w.fields.addProperty("System.ChangedDate", AzureDevOpsStandIn.now());
        w.fields.add("System.ChangedBy", identityRef(c.user));
    }

    /** POST wiql: the ids of the work items matching the query's [System.X] = '...' and CONTAINS '...' clauses. */
    private Reply wiql(Call c, Org org) {
        String query = c.json().get("query").getAsString();
        Matcher m = WIQL_CLAUSE.matcher(query);
        List<String[]> clauses = new ArrayList<>();
        // Only [System.X] = '...' and CONTAINS '...' clauses are picked out here, and they are all
        // ANDed, while Azure DevOps evaluates the whole query; so "[System.State] = 'New' OR
        // [System.State] = 'Active'" matches no item here, and ORDER BY, macros, other operators
        // and non-System fields are ignored.
        while (m.find()) {
            clauses.add(new String[] {m.group(1), m.group(2), m.group(3).replace("''", "'")});
        }
        JsonArray ids = new JsonArray();
        for (WorkItem w : az.workItems.values()) {
            if (w.project.org != org) {
                continue;
            }
            boolean match = true;
            for (String[] clause : clauses) {
                String value = w.fields.has("System." + clause[0]) ? w.fields.get("System." + clause[0]).getAsString() : "";
                if (clause[1].equals("=")) {
                    match &= value.equalsIgnoreCase(clause[2]);
                } else {
                    // CONTAINS splits the value on ';' and needs one whole part to equal the text,
                    // while Azure DevOps makes CONTAINS a substring match on string fields, so
                    // 'Sec' finds a title holding 'Security' there but not here.
                    match &= List.of(value.split(";")).stream().map(String::trim).anyMatch(t -> t.equalsIgnoreCase(clause[2]));
                }
            }
            if (match) {
                JsonObject ref = new JsonObject();
                ref.addProperty("id", w.id);
                ref.addProperty("url", workItemUrl(az, w));
                ids.add(ref);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("queryType", "flat");
        o.addProperty("asOf", AzureDevOpsStandIn.now());
        o.add("workItems", ids);
        return ok(o);
    }

    private WorkItem workItem(Project project, String id) {
        WorkItem w = az.workItems.get(Integer.parseInt(id));
        if (w == null || w.project.org != project.org) {
            throw notFound("TF401232: Work item " + id + " does not exist, or you do not have permissions to read it.");
        }
        return w;
    }

    static JsonObject workItemJson(AzureDevOpsStandIn az, WorkItem w) {
        JsonObject o = new JsonObject();
        o.addProperty("id", w.id);
        o.addProperty("rev", w.rev);
        o.add("fields", w.fields.deepCopy());
        o.addProperty("url", workItemUrl(az, w));
        return o;
    }

    private static String workItemUrl(AzureDevOpsStandIn az, WorkItem w) {
        return az.baseUrl() + "/" + w.project.org.name + "/" + w.project.id + "/_apis/wit/workItems/" + w.id;
    }

    /** The work item type of the process a path segment names (any case, spaces encoded). */
    private static String typeName(Process process, String segment) {
        return process.types.keySet().stream().filter(t -> t.equalsIgnoreCase(segment)).findFirst()
                .orElseThrow(() -> notFound("TF401326: Invalid work item type name " + segment));
    }

    private static JsonObject workItemType(Process p, String type) {
        JsonObject o = new JsonObject();
        o.addProperty("name", type);
        o.addProperty("referenceName", "Microsoft.VSTS.WorkItemTypes." + type.replace(" ", ""));
        o.addProperty("isDisabled", false);
        return o;
    }

    // ---------------------------------------------------------------- Entra sign-in

    /**
     * The authorize page: the signed-in user consents at once and the browser is sent back to the redirect URI with a
     * code (or with error=access_denied when nobody is signed in or the client is unknown).
     */
    private Reply authorize(Call c) {
        String redirect = c.q("redirect_uri");
        if (redirect == null || az.entraClientId == null || !az.entraClientId.equals(c.q("client_id"))) {
            throw new ApiError(400, "AADSTS700016: Application with identifier '" + c.q("client_id") + "' was not found");
        }
        // An S256 code challenge is required here, while Entra ID also accepts the plain method
        // and treats PKCE as optional for confidential web clients.
        if (!"code".equals(c.q("response_type")) || !"S256".equals(c.q("code_challenge_method")) || c.q("code_challenge") == null) {
            throw new ApiError(400, "AADSTS900144: The request body must contain a code challenge with method S256");
        }
        String target;
        if (az.signedInUserId == null) {
            target = redirect + "?error=access_denied&state=" + URLEncoder.encode(c.q("state"), StandardCharsets.UTF_8);
        } else {
            AuthCode code = new AuthCode();
            code.userId = az.signedInUserId;
            code.redirectUri = redirect;
            code.codeChallenge = c.q("code_challenge");
            code.scope = c.q("scope");
            String value = "code" + UUID.randomUUID().toString().replace("-", "");
            az.authCodes.put(value, code);
            target = redirect + "?code=" + value + "&state=" + URLEncoder.encode(c.q("state"), StandardCharsets.UTF_8);
        }
        Reply reply = raw(new byte[0]);
        reply.status = 302;
        reply.location = target;
        return reply;
    }

    /** The token endpoint: authorization_code (with PKCE) and refresh_token grants of the registered client. */
    private Reply token(Call c) {
        Map<String, String> form = ApiSupport.form(c.body);
        JsonObject seen = new JsonObject();
        seen.addProperty("grant_type", form.get("grant_type"));
        seen.addProperty("client_id", form.get("client_id"));
        seen.addProperty("scope", form.get("scope"));
        seen.addProperty("redirect_uri", form.get("redirect_uri"));
        az.tokenRequests.add(seen);
        // Only client_secret can authenticate the client here, while Entra ID also accepts a
        // certificate-signed client_assertion in its place.
        if (az.entraClientId == null || !az.entraClientId.equals(form.get("client_id"))
                || !az.entraClientSecret.equals(form.get("client_secret"))) {
            return oauthError(401, "invalid_client", "AADSTS7000215: Invalid client secret provided.");
        }
        String userId;
        String scope;
        if ("authorization_code".equals(form.get("grant_type"))) {
            AuthCode code = az.authCodes.remove(form.getOrDefault("code", ""));
            if (code == null) {
                return oauthError(400, "invalid_grant", "AADSTS70008: The provided authorization code is expired or was already used.");
            }
            if (!code.redirectUri.equals(form.get("redirect_uri"))) {
                return oauthError(400, "invalid_grant", "AADSTS50011: The redirect URI does not match the one of the authorization.");
            }
            if (form.get("code_verifier") == null || !code.codeChallenge.equals(s256(form.get("code_verifier")))) {
                return oauthError(400, "invalid_grant", "AADSTS501481: The code verifier does not match the code challenge.");
            }
            userId = code.userId;
            scope = code.scope;
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            userId = az.refreshTokens.remove(form.getOrDefault("refresh_token", ""));
            if (userId == null) {
                return oauthError(400, "invalid_grant", "AADSTS70000: The refresh token is invalid or was revoked.");
            }
            // The refresh grant answers with whatever scope the form names, or null when it names
            // none, while Entra ID grants only scopes the user consented to.
            scope = form.get("scope");
        } else {
            return oauthError(400, "unsupported_grant_type", "AADSTS70003: The grant type is not supported.");
        }
        String refresh = az.issueRefreshToken(userId);
        // No id_token is issued here even when the scope includes openid, while Entra ID adds one
        // then.
        JsonObject o = new JsonObject();
        o.addProperty("token_type", "Bearer");
        o.addProperty("scope", scope);
        // Lifetimes are fixed at 3600 seconds here, while Entra ID by default gives access tokens
        // a lifetime that varies between 60 and 90 minutes.
        o.addProperty("expires_in", 3600);
        o.addProperty("ext_expires_in", 3600);
        o.addProperty("access_token", az.newAccessToken(userId, 3600));
        o.addProperty("refresh_token", refresh);
        return ok(o);
    }

    private static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply oauthError(int status, String error, String description) {
        // Only error and error_description are sent here, while Entra ID error bodies also carry
        // error_codes, timestamp, trace_id and correlation_id.
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        Reply reply = ok(o);
        reply.status = status;
        return reply;
    }

    // ---------------------------------------------------------------- JSON views

    private JsonObject projectJson(Project p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", p.name);
        o.addProperty("description", "");
        o.addProperty("url", az.baseUrl() + "/" + p.org.name + "/_apis/projects/" + p.id);
        o.addProperty("state", "wellFormed");
        o.addProperty("visibility", "private");
        return o;
    }

    private JsonObject repoJson(Repo r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("name", r.name);
        o.addProperty("url", apiRepoUrl(r));
        o.add("project", projectJson(r.project));
        try {
            if (r.git.exactRef(Constants.R_HEADS + r.defaultBranch) != null) {
                o.addProperty("defaultBranch", Constants.R_HEADS + r.defaultBranch);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        o.addProperty("remoteUrl", az.cloneUrl(r));
        o.addProperty("webUrl", az.baseUrl() + "/" + r.project.org.name + "/" + r.project.name + "/_git/" + r.name);
        return o;
    }

    private String apiRepoUrl(Repo r) {
        return az.baseUrl() + "/" + r.project.org.name + "/" + r.project.id + "/_apis/git/repositories/" + r.id;
    }

    private JsonObject commitJson(Repo repo, RevCommit commit) {
        JsonObject o = new JsonObject();
        o.addProperty("commitId", commit.name());
        // The full message is always sent here, while Azure DevOps shortens long comments in
        // commit lists and marks them with commentTruncated.
        o.addProperty("comment", commit.getFullMessage());
        o.add("author", person(commit.getAuthorIdent()));
        o.add("committer", person(commit.getCommitterIdent()));
        JsonArray parents = new JsonArray();
        for (RevCommit parent : commit.getParents()) {
            parents.add(parent.name());
        }
        o.add("parents", parents);
        o.addProperty("url", apiRepoUrl(repo) + "/commits/" + commit.name());
        o.addProperty("remoteUrl", az.baseUrl() + "/" + repo.project.org.name + "/" + repo.project.name + "/_git/" + repo.name
                + "/commit/" + commit.name());
        return o;
    }

    private static JsonObject person(PersonIdent who) {
        JsonObject o = new JsonObject();
        o.addProperty("name", who.getName());
        o.addProperty("email", who.getEmailAddress());
        o.addProperty("date", who.getWhenAsInstant().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString());
        return o;
    }

    private static JsonObject refJson(String name, String objectId) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("objectId", objectId);
        return o;
    }

    private JsonObject identityRef(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("displayName", u.displayName);
        o.addProperty("uniqueName", u.email);
        o.addProperty("url", az.baseUrl() + "/_apis/Identities/" + u.id);
        return o;
    }

    private static JsonObject sessionToken(Pat p, Org org) {
        JsonObject o = new JsonObject();
        o.addProperty("clientId", AzureDevOpsStandIn.ZERO_GUID);
        o.addProperty("accessId", AzureDevOpsStandIn.ZERO_GUID);
        o.addProperty("authorizationId", p.authorizationId);
        o.addProperty("hostAuthorizationId", AzureDevOpsStandIn.ZERO_GUID);
        o.addProperty("userId", p.userId);
        o.addProperty("validFrom", p.validFrom.toString());
        o.addProperty("validTo", p.validTo.toString());
        o.addProperty("displayName", p.displayName);
        o.addProperty("scope", "app_token");
        JsonArray targets = new JsonArray();
        if (p.orgIds.isEmpty()) {
            targets.add(org.id);
        } else {
            p.orgIds.forEach(targets::add);
        }
        o.add("targetAccounts", targets);
        o.addProperty("isValid", true);
        o.addProperty("isPublic", false);
        return o;
    }

    private static JsonObject nameValue(String name, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("value", value);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    private static Project project(Org org, String nameOrId) {
        Project p = org.projects.get(nameOrId.toLowerCase());
        if (p == null) {
            p = org.projects.values().stream().filter(x -> x.id.equalsIgnoreCase(nameOrId)).findFirst().orElse(null);
        }
        if (p == null) {
            throw notFound("TF200016: The following project does not exist: " + nameOrId);
        }
        return p;
    }

    private static Repo repo(Project project, String nameOrId) {
        Repo r = project.repos.get(nameOrId.toLowerCase());
        if (r == null) {
            r = project.repos.values().stream().filter(x -> x.id.equalsIgnoreCase(nameOrId)).findFirst().orElse(null);
        }
        if (r == null) {
            throw notFound("TF401019: The Git repository with name or identifier " + nameOrId + " does not exist");
        }
        return r;
    }

    private static boolean get(Call c) {
        return c.method.equals("GET");
    }

    private static boolean post(Call c) {
        return c.method.equals("POST");
    }

    /** The list envelope {"count": n, "value": [...]}. */
    private static Reply list(List<JsonObject> items) {
        JsonObject o = new JsonObject();
        o.addProperty("count", items.size());
        o.add("value", AzureDevOpsStandIn.array(items));
        return ok(o);
    }

    private static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("$id", "1");
        o.add("innerException", null);
        o.addProperty("message", message);
        o.addProperty("typeName", "Microsoft.VisualStudio.Services.WebApi.VssServiceException");
        Reply r = ok(o);
        r.status = status;
        return r;
    }

    private ApiError notFound() {
        return new ApiError(404, "The resource cannot be found.");
    }

    private static ApiError notFound(String message) {
        return new ApiError(404, message);
    }
}
