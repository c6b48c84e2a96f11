/*
 * Static builders that turn an Installation into webhook JSON. event builds the shared envelope,
 * which push and the test classes extend with members for each event type; installation and
 * account build the nested objects, and repository asks the deployment for the repository view.
 * scannableRepo commits the settings and manifest that make a repository scannable and returns the
 * commit shas that push payloads and scan filters key on. Every builder returns a new JsonObject,
 * and the commit and author objects that appear twice in a push are deep-copied.
 */
package com.valsanor.bolt.jobs.github;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.bolt.start.GithubDeployment.Installation;

/**
 * GitHub webhook payloads for the job tests, in the shape GitHub sends them: the repository object is
 * the one the GitHub stand-in shows the installation (same ids, owner and clone URL).
 */
final class Hooks {

    /**
     * Not instantiable; only the static builders are used.
     */
    private Hooks() {
    }

    static JsonObject json(String text) {
        // Throws if the text is not a JSON object, which is why callers wrap arrays in a member
        // and read it back.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    static JsonObject installation(Installation inst) {
        JsonObject o = new JsonObject();
        // Parsed to a number so the id serialises as a JSON number; a non-numeric inst.id() throws
        // NumberFormatException. node_id is the id after a fixed prefix.
        o.addProperty("id", Long.parseLong(inst.id()));
        o.addProperty("node_id", "MDIz" + inst.id());
        return o;
    }

    /** The account as installation events carry it (login, id, type, html_url on the GitHub stand-in's host). */
    static JsonObject account(Installation inst) {
        JsonObject o = new JsonObject();
        o.addProperty("login", inst.account());
        o.addProperty("id", inst.accountId());
        o.addProperty("type", "Organization");
        o.addProperty("html_url", "http://localhost:9201/" + inst.account());
        return o;
    }

    /**
     * A sender with the given login and numeric id, always of type User.
     */
    static JsonObject user(String login, long id) {
        JsonObject o = new JsonObject();
        o.addProperty("login", login);
        o.addProperty("id", id);
        o.addProperty("type", "User");
        return o;
    }

    /** The repository as GitHub puts it in webhooks (from the stand-in's GET /repos view). */
    static JsonObject repository(GithubDeployment deployment, Installation inst, String repo) throws Exception {
        return deployment.repositoryJson(inst.id(), inst.account(), repo);
    }

    /** Envelope: action (may be null), installation, repository (may be null), sender. */
    static JsonObject event(String action, Installation inst, JsonObject repository, JsonObject sender) {
        JsonObject o = new JsonObject();
        // Only non-null action and repository are written, so payloads without them lack the
        // member instead of holding JSON null.
        if (action != null) {
            o.addProperty("action", action);
        }
        if (repository != null) {
            o.add("repository", repository);
        }
        // organization and installation are always present, built from inst; a null sender is
        // stored by Gson as JSON null.
        o.add("organization", account(inst));
        o.add("installation", installation(inst));
        o.add("sender", sender);
        return o;
    }

    static JsonArray array(JsonElement... elements) {
        JsonArray a = new JsonArray();
        for (JsonElement e : elements) {
            a.add(e);
        }
        return a;
    }

    static JsonArray strings(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    /** Repository settings (.lorlerix) that scan the default branch; extra JSON members may be added. */
    static String settings(String scanSettingsExtra) {
        // scanSettingsExtra is pasted right after the empty baseBranches, so it must begin with a
        // comma: ",\"releaseBranches\":[\"release/.*\"]" adds that member, and an empty string
        // leaves only baseBranches.
        return "{\"scanSettings\":{\"baseBranches\":[]" + scanSettingsExtra + "},"
                + "\"checkRunSettings\":{\"vulnerableCheckRunConclusionLevel\":\"failure\"},"
                + "\"issueSettings\":{\"minSeverityLevel\":\"LOW\"}}";
    }

    /**
     * Puts .lorlerix and a manifest on the default branch (main); returns {first sha, head sha}. The
     * manifest names the account, so the head commit (and every later one) is unique to the test even
     * when tests running at the same second commit the same files.
     */
    static String[] scannableRepo(GithubDeployment deployment, Installation inst, String repo, String scanSettingsExtra)
            throws Exception {
        // Settings are committed before the manifest, so head is the later commit on main and
        // first the earlier one.
        String first = deployment.gitHub().putFile(inst.account(), repo, "main", ".lorlerix", settings(scanSettingsExtra));
        // Example: account acme and repo api give groupId acme and artifactId api, so two tests
        // committing at the same time still produce different content.
        String head = deployment.gitHub().putFile(inst.account(), repo, "main", "pom.xml",
                "<project><groupId>" + inst.account() + "</groupId><artifactId>" + repo + "</artifactId></project>");
        return new String[] {first, head};
    }

    /** The installation object with its account, as installation and installation_repositories events carry it. */
    static JsonObject installationWithAccount(Installation inst) {
        JsonObject installation = installation(inst);
        installation.add("account", account(inst));
        // Written as a JSON number parsed from APP_ID; a non-numeric APP_ID throws.
        installation.addProperty("app_id", Long.parseLong(GithubDeployment.APP_ID));
        return installation;
    }

    /** A push payload for one commit (sha) on a branch, with the files it added and modified. */
    static JsonObject push(Installation inst, JsonObject repository, JsonObject sender, String branch, String before,
                          String sha, String[] added, String[] modified) {
        // Same payload with an empty removed list.
        return push(inst, repository, sender, branch, before, sha, added, new String[0], modified);
    }

    /** A push payload for one commit (sha) on a branch, with the files it added, removed and modified. */
    static JsonObject push(Installation inst, JsonObject repository, JsonObject sender, String branch, String before,
                          String sha, String[] added, String[] removed, String[] modified) {
        JsonObject commit = new JsonObject();
        commit.addProperty("id", sha);
        commit.addProperty("tree_id", sha);
        commit.addProperty("distinct", true);
        // Each group is joined with commas but the groups are not separated; added {pom.xml} and
        // modified {a.txt} give "change pom.xmla.txt".
        commit.addProperty("message", "change " + String.join(",", added) + String.join(",", removed) + String.join(",", modified));
        commit.addProperty("timestamp", "2026-01-05T10:00:00Z");
        // The repository must not be null and must have html_url, or building the url throws.
        commit.addProperty("url", repository.get("html_url").getAsString() + "/commit/" + sha);
        JsonObject author = new JsonObject();
        author.addProperty("name", sender.get("login").getAsString());
        author.addProperty("email", sender.get("login").getAsString() + "@mail.example");
        author.addProperty("username", sender.get("login").getAsString());
        commit.add("author", author);
        // deepCopy keeps committer separate from author, as head_commit is kept separate from
        // commits below, so changing one copy leaves the other as it is.
        commit.add("committer", author.deepCopy());
        commit.add("added", strings(added));
        commit.add("removed", strings(removed));
        commit.add("modified", strings(modified));

        JsonObject o = event(null, inst, repository, sender);
        // Full refs/heads/ form, unlike the bare branch name of the create event.
        o.addProperty("ref", "refs/heads/" + branch);
        o.addProperty("before", before);
        o.addProperty("after", sha);
        // created, deleted and forced are always false, so every payload describes an ordinary
        // push of exactly one commit.
        o.addProperty("created", false);
        o.addProperty("deleted", false);
        o.addProperty("forced", false);
        o.addProperty("compare", repository.get("html_url").getAsString() + "/compare/" + before + "..." + sha);
        o.add("commits", array(commit));
        o.add("head_commit", commit.deepCopy());
        JsonObject pusher = new JsonObject();
        pusher.addProperty("name", sender.get("login").getAsString());
        pusher.addProperty("email", sender.get("login").getAsString() + "@mail.example");
        o.add("pusher", pusher);
        return o;
    }
}
