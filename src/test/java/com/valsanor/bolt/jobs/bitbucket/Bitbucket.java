/*
 * Holds the shared state and steps of the Bitbucket Server job tests. deployment() must be called
 * first. It starts the server on PORT once per JVM, sets its credentials and points the
 * deployment's configuration at it. It also adds the shadow product and starts the modules, and
 * every other helper relies on the server and deployment it stores. Tests then create projects
 * with unique keys and write commits with putFile. They build webhook payloads from the server's
 * REST view of a repository, POST them to the intake, and wait for scan requests or build
 * statuses. One HttpClient serves all calls.
 */
package com.valsanor.bolt.jobs.bitbucket;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.standin.bitbucket.BitbucketServerStandIn;
import com.valsanor.standin.ws.ScanningServiceStandIn.ScanRequest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared steps of the Bitbucket Server job tests: the bitbucket deployment (config/bitbucket) started behind the
 * activation check with the Bitbucket Server stand-in on 9212 (scm.server.url), webhooks to the intake on 4567 with the
 * bearer token, and payloads in the shape the server and its plugin send them, built from the stand-in's own views of
 * the repository.
 */
final class Bitbucket {

    static final int PORT = 9212;
    static final String USER = "bolt";
    /**
     * RUN_ID makes the token differ from run to run; the intake refuses a bearer token other than
     * this one.
     */
    static final String TOKEN = "bbs-token-" + Deployment.RUN_ID;
    /**
     * A fromHash equal to this value makes push() mark the change as ADD instead of UPDATE.
     */
    static final String ZERO = "0000000000000000000000000000000000000000";

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * The counter, together with RUN_ID, keeps project keys unique within a run and across runs.
     */
    private static final AtomicInteger PROJECTS = new AtomicInteger();
    private static Deployment deployment;
    /**
     * Stays null until the first deployment() call has started the server, so it doubles as the
     * once-only guard.
     */
    private static BitbucketServerStandIn server;

    private Bitbucket() {
    }

    /** The deployment with its modules started, behind the check (once per JVM). */
    static synchronized Deployment deployment() throws Exception {
        // Deployment.get() runs on every call but the server setup only on the first; synchronized
        // keeps two test classes from starting it at the same time.
        deployment = Deployment.get();
        if (server == null) {
            BitbucketServerStandIn standIn = new BitbucketServerStandIn();
            Deployment.startStandIn("Bitbucket Server", () -> standIn.start(PORT), standIn::stop);
            standIn.setCredentials(USER, TOKEN);
            // Assigned only after start and credentials succeed, so if the start throws, server
            // stays null and the next call tries again.
            server = standIn;
            // The server URL, access token and user name are given as the program's configuration,
            // the same keys AuthenticationTest gives BbServiceImpl directly.
            Deployment.OnPremisesOrg org = deployment.behindTheCheck(Map.of("scm.server.url", standIn.baseUrl(),
                    "scm.access.token", TOKEN, "scm.user.name", USER));
            // the shadow organisation's product, which scans of other branches than the base branches go into
            deployment.scanning().addProduct(org.shadowOrgToken(), "SHADOW_" + org.shadowOrgToken());
            // Modules start only after the configuration and the shadow product are in place.
            deployment.startModules();
        }
        return deployment;
    }

    static BitbucketServerStandIn server() {
        return server;
    }

    /** A new project (unique key) with the given repositories, empty, default branch main. */
    static String project(String prefix, String... repos) {
        // For example, prefix push, counter 3 and run id x give key PUSH3X; the key is upper-cased
        // because the whole string passes through toUpperCase.
        String key = (prefix + PROJECTS.incrementAndGet() + Deployment.RUN_ID).toUpperCase();
        server.addProject(key, prefix + " project");
        for (String repo : repos) {
            server.addRepository(key, repo, "main");
        }
        return key;
    }

    /** Repository settings (.lorlerix): the default branch is the only base branch; extra scanSettings members may be added. */
    static String settings(String scanSettingsExtra) {
        // scanSettingsExtra is inserted as raw JSON right after baseBranches, so it must start
        // with a comma, as in ,"enableSCA":true; an empty string adds nothing.
        return "{\"scanSettings\":{\"baseBranches\":[]" + scanSettingsExtra + "},"
                + "\"checkRunSettings\":{\"vulnerableCheckRunConclusionLevel\":\"failure\"},"
                + "\"issueSettings\":{\"minSeverityLevel\":\"LOW\"}}";
    }

    /** A repository pushed to and scanned: its project key, the pushed commit, the scan request and the build status key. */
    record Scanned(String project, String sha, ScanRequest scan, String checkRunId) {
    }

    /**
     * Puts the settings and a manifest on the default branch of a new repository and sends the push: returns once the
     * scanning service holds the scan request and the commit its in-progress build status.
     */
    static Scanned scannedPush(String prefix, String repo, String settingsJson) throws Exception {
        String project = project(prefix, repo);
        // putFile returns the new commit: the settings commit becomes the push's fromHash and the
        // manifest commit its toHash.
        String first = server.putFile(project, repo, "main", ".lorlerix", settingsJson);
        String sha = server.putFile(project, repo, "main", "pom.xml", "<project><artifactId>" + project + "</artifactId></project>");
        // A refused push fails at once instead of running out the awaits below.
        if (sendWebhook("repo:refs_changed", push(repository(project, repo), "main", first, sha), TOKEN) != 200) {
            throw new AssertionError("push refused");
        }
        // Matched by the pushed sha in the body, because the scanning service also holds scan
        // requests from other tests.
        ScanRequest scan = Deployment.await("scan request for " + sha, () -> deployment.scanning().getScanRequests().stream()
                .filter(r -> r.getBody().toString().contains(sha)).findFirst().orElse(null));
        JsonObject status = Deployment.await("build status on " + sha, () -> server.buildStatuses(sha).stream().findFirst().orElse(null));
        // The key of the first build status on the commit is returned, so later checks can use it
        // with buildStatus.
        return new Scanned(project, sha, scan, status.get("key").getAsString());
    }

    /** The build status of that key on the commit, or null. */
    static JsonObject buildStatus(String sha, String key) {
        // Statuses with other keys on the same commit are skipped; null when none has this key.
        return server.buildStatuses(sha).stream().filter(s -> key.equals(s.get("key").getAsString())).findFirst().orElse(null);
    }

    /** POSTs a webhook to the intake with X-Event-Key and Authorization "Bearer token"; returns the status. */
    static int sendWebhook(String eventKey, JsonObject payload, String token) throws Exception {
        // Each webhook is bounded by a 30 second timeout; the token is a parameter so tests can
        // send a wrong one.
        HttpRequest request = HttpRequest.newBuilder(URI.create(Deployment.INTAKE_URL + "/payload"))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .header("X-Event-Key", eventKey)
                .header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString())).build();
        // Only the status code is returned; the response body is read and discarded.
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /**
     * The repository as the plugin's webhooks carry it: the REST API's view (id, slug, project, links) with the plugin's
     * fullName and default branch.
     */
    static JsonObject repository(String project, String repo) throws Exception {
        // Read with the access token through call(), which fails the test if the repository is
        // missing.
        JsonObject o = call("GET", "/rest/api/1.0/projects/" + project + "/repos/" + repo, null).getAsJsonObject();
        o.addProperty("fullName", project + "/" + repo);
        JsonObject defaultBranch = new JsonObject();
        // id is the full ref and displayId the bare branch name, the same form push() uses for its
        // ref.
        defaultBranch.addProperty("id", "refs/heads/" + server.defaultBranch(project, repo));
        defaultBranch.addProperty("displayId", server.defaultBranch(project, repo));
        o.add("defaultBranch", defaultBranch);
        return o;
    }

    /** Marks the repositories as ones the plugin integrates (listed by its repositories servlet, without links). */
    static void integrate(String project, String... repos) {
        for (String repo : repos) {
            server.setIntegrated(project, repo, true);
        }
    }

    /** repo:refs_changed for one branch moved from one commit to another. */
    static JsonObject push(JsonObject repository, String branch, String fromHash, String toHash) {
        JsonObject ref = new JsonObject();
        ref.addProperty("id", "refs/heads/" + branch);
        ref.addProperty("displayId", branch);
        ref.addProperty("type", "BRANCH");
        JsonObject change = new JsonObject();
        change.add("ref", ref);
        change.addProperty("refId", "refs/heads/" + branch);
        change.addProperty("fromHash", fromHash);
        change.addProperty("toHash", toHash);
        // For example, a fromHash of ZERO gives ADD and any real commit gives UPDATE.
        change.addProperty("type", ZERO.equals(fromHash) ? "ADD" : "UPDATE");
        JsonObject o = new JsonObject();
        o.addProperty("eventKey", "repo:refs_changed");
        // The same actor is used by pushes and installation events.
        o.add("actor", actor());
        o.add("repository", repository);
        JsonArray changes = new JsonArray();
        changes.add(change);
        o.add("changes", changes);
        return o;
    }

    /** The plugin's installation_repositories event: repositories added to or removed from the integration. */
    static JsonObject installation(String action, JsonArray added, JsonArray removed) {
        JsonObject o = new JsonObject();
        o.addProperty("action", action);
        // Both arrays are always present; the side with no repositories gets an empty array.
        o.add("repositories_added", added);
        o.add("repositories_removed", removed);
        o.add("sender", actor());
        return o;
    }

    /**
     * Packs the given elements into one JsonArray, used for the repository lists of installation
     * events.
     */
    static JsonArray array(JsonElement... elements) {
        JsonArray a = new JsonArray();
        for (JsonElement e : elements) {
            a.add(e);
        }
        return a;
    }

    private static JsonObject actor() {
        JsonObject actor = new JsonObject();
        actor.addProperty("name", USER);
        actor.addProperty("emailAddress", USER + "@mail.example");
        actor.addProperty("id", 1);
        return actor;
    }

    /** A call on the stand-in with the access token, as the program makes it; returns the parsed answer. */
    static JsonElement call(String method, String path, JsonObject body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(server.baseUrl() + path))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + TOKEN)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // Integer division accepts any 2xx status, for example 204 / 100 gives 2; anything else
        // fails with the method, path, status and body.
        if (response.statusCode() / 100 != 2) {
            throw new AssertionError(method + " " + path + ": " + response.statusCode() + " " + response.body());
        }
        return JsonParser.parseString(response.body());
    }
}
