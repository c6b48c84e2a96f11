/*
 * Static helpers shared by the publishing tests, each taking the deployment from deployment() and
 * an Installation. Setup steps write to GitHub as the installation (a settings file or an
 * in-progress check run) or register a scan request with the scanning service. Read steps query
 * the deployment's GitHub server, and completedCheckRun polls through GithubDeployment.await.
 * string is the null-tolerant field reader the other helpers rely on.
 */
package com.valsanor.bolt.jobs.publishing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.bolt.start.GithubDeployment.Installation;
import com.valsanor.common.module.BaseModule;

import java.util.List;

/**
 * Shared steps of the publishing job tests: starting a module of the deployment's context once per
 * JVM (init() then start(), as AppRunner does), seeding a repository with its settings file, an
 * in-progress check run on GitHub and a scan request the scanning service holds, and reading what
 * the GitHub stand-in holds.
 */
final class Publishing {

    private Publishing() {
    }

    /** The deployment (config/github and the stand-ins). */
    static GithubDeployment deployment() throws Exception {
        return GithubDeployment.get();
    }

    /**
     * Starts the module bean of the deployment's context (once per JVM), as AppRunner does. Tests put
     * their message on the queue first: the first poll then finds it without waiting.
     */
    static <T extends BaseModule> T start(GithubDeployment deployment, String name, Class<T> type) {
        return deployment.startModule(name, type);
    }

    /** Puts the repository settings file (.lorlerix) on the default branch; returns the new head commit. */
    static String settings(GithubDeployment deployment, Installation inst, String repo, String json) throws Exception {
        return deployment.gitHub().putFile(inst.account(), repo, "main", ".lorlerix", json);
    }

    /** Creates an in-progress check run with the given name on the commit, as the installation; returns its id. */
    static String inProgressCheckRun(GithubDeployment deployment, Installation inst, String repo, String sha, String name)
            throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("head_sha", sha);
        body.addProperty("status", "in_progress");
        JsonObject output = new JsonObject();
        output.addProperty("title", name);
        output.addProperty("summary", "scanning");
        body.add("output", output);
        // The id is returned as text, the form later compared with string(run, "id").
        return deployment.gitHubAs(inst.id(), "POST", "/repos/" + inst.account() + "/" + repo + "/check-runs", body)
                .getAsJsonObject().get("id").getAsString();
    }

    /** The check run of that name on the commit, or null. */
    static JsonObject checkRun(GithubDeployment deployment, Installation inst, String repo, String sha, String name) {
        // reduce keeps the last run that matches both name and commit, so with several matches the
        // one listed last wins; no match gives null.
        return deployment.gitHub().checkRuns(inst.account(), repo).stream()
                .filter(run -> name.equals(string(run, "name")) && sha.equals(string(run, "head_sha")))
                .reduce((first, second) -> second).orElse(null);
    }

    /** Waits until the check run of that name on the commit is completed; returns it. */
    static JsonObject completedCheckRun(GithubDeployment deployment, Installation inst, String repo, String sha, String name) {
        return GithubDeployment.await("completed check run '" + name + "' on " + sha, () -> {
            JsonObject run = checkRun(deployment, inst, repo, sha, name);
            // null while the run is missing or not yet completed keeps await polling.
            return run != null && "completed".equals(string(run, "status")) ? run : null;
        });
    }

    static List<JsonObject> issues(GithubDeployment deployment, Installation inst, String repo) {
        // GitHub lists pull requests among issues, marked by a pull_request field; those are
        // dropped.
        return deployment.gitHub().issues(inst.account(), repo).stream()
                .filter(issue -> !issue.has("pull_request"))
                .toList();
    }

    static List<String> labels(JsonObject issue) {
        // A label may be an object with a name or a plain string; both give the name, for example
        // {"name":"bug"} and "bug" both give bug.
        return issue.getAsJsonArray("labels").asList().stream()
                .map(label -> label.isJsonObject() ? string(label.getAsJsonObject(), "name") : label.getAsString())
                .toList();
    }

    /**
     * A scan request as the scanning service holds it after the program asked for one (the request
     * token the results message names), in the given state.
     */
    static String scanRequest(GithubDeployment deployment, Installation inst, String productToken, String projectToken,
                              String state) throws Exception {
        // The body is built from the installation's user key, organisation token and environment
        // id plus the given product and project tokens.
        JsonObject body = new JsonObject();
        body.addProperty("requestType", "sourceControlScanRequest");
        body.addProperty("userKey", inst.userKey());
        body.addProperty("orgToken", inst.orgToken());
        body.addProperty("productToken", productToken);
        body.addProperty("projectToken", projectToken);
        body.addProperty("environmentIdentifier", inst.envId());
        // Sent to the scanning service API; the requestToken of its reply is the token a results
        // message would name.
        String token = Deployment.wsApi("/v1.1", body).get("requestToken").getAsString();
        // The held request is then forced into the given state, so a test can start from any
        // stage.
        deployment.scanning().setScanRequestState(token, state);
        return token;
    }

    static JsonObject json(String text) {
        // Throws if the text is not a JSON object.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    static String string(JsonObject o, String key) {
        // A missing key and JSON null both give null; other values are read as strings, so a
        // numeric 42 gives "42".
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
