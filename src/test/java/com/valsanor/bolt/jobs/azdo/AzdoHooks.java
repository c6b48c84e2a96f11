package com.valsanor.bolt.jobs.azdo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsanor.bolt.jobs.azdo.AzdoJobs.Integration;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Azure DevOps service hook payloads for the job tests, in the shape Azure DevOps sends them: the repository,
 * commits, pull requests and work items are the ones the Azure DevOps stand-in shows the integration's user (read
 * through its REST API with his PAT), wrapped in the event envelope with its resource containers.
 */
final class AzdoHooks {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private AzdoHooks() {
    }

    /** A GET on the Azure DevOps stand-in as the integration's user (Basic ":" + PAT). */
    static JsonObject devOps(Integration integration, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(AzdoJobs.devOps().baseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((":" + integration.pat())
                        .getBytes(StandardCharsets.UTF_8)))
                .GET().build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IllegalStateException("GET " + path + " -> " + response.statusCode() + " " + response.body());
        }
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /** A POST of a JSON body on the Azure DevOps stand-in as the integration's user. */
    static JsonObject devOpsPost(Integration integration, String path, JsonElement body) throws Exception {
        return devOpsCall(integration, "POST", path, body);
    }

    /** A call with a JSON body (json-patch for work items) on the Azure DevOps stand-in as the integration's user. */
    static JsonObject devOpsCall(Integration integration, String method, String path, JsonElement body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(AzdoJobs.devOps().baseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((":" + integration.pat())
                        .getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", body.isJsonArray() ? "application/json-patch+json" : "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 300) {
            throw new IllegalStateException(method + " " + path + " -> " + response.statusCode() + " " + response.body());
        }
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /** A json-patch "add" of a work item field. */
    static JsonObject addField(String field, String value) {
        JsonObject op = new JsonObject();
        op.addProperty("op", "add");
        op.addProperty("path", "/fields/" + field);
        op.addProperty("value", value);
        return op;
    }

    /**
     * A service hook subscription of the project's event to the webhook intake, with the basic password the program
     * gives its subscriptions, as one made by an earlier onboarding.
     */
    static void subscription(Integration integration, String project, String eventType) throws Exception {
        JsonObject publisherInputs = new JsonObject();
        publisherInputs.addProperty("projectId", integration.projectId(project));
        JsonObject consumerInputs = new JsonObject();
        consumerInputs.addProperty("url", "http://localhost:4567/payload");
        consumerInputs.addProperty("basicAuthPassword",
                com.valsanor.common.utils.ChecksumCalculator.calculateSha1(integration.projectId(project)));
        JsonObject body = new JsonObject();
        body.addProperty("eventType", eventType);
        body.addProperty("publisherId", "tfs");
        body.addProperty("consumerId", "webHooks");
        body.addProperty("consumerActionId", "httpRequest");
        body.add("publisherInputs", publisherInputs);
        body.add("consumerInputs", consumerInputs);
        devOpsPost(integration, "/" + integration.org() + "/_apis/hooks/subscriptions?api-version=6.1-preview.1", body);
    }

    /**
     * A completed security check run on a commit as the program leaves it there (the Security status of genre Mend
     * and the check-run comment with its hidden state), posted through the REST API like a publisher.
     */
    static void securityCheckRun(Integration integration, String project, String repo, String sha, String state) throws Exception {
        String repoPath = "/" + integration.org() + "/" + project + "/_apis/git/repositories/" + repo;
        JsonObject context = new JsonObject();
        context.addProperty("genre", "Mend");
        context.addProperty("name", "Security");
        JsonObject status = new JsonObject();
        status.addProperty("state", state);
        status.addProperty("description", "Mend Security Check");
        status.add("context", context);
        devOpsPost(integration, repoPath + "/commits/" + sha + "/statuses?api-version=7.0", status);
        JsonObject repository = repository(integration, project, repo);
        JsonObject comment = new JsonObject();
        comment.addProperty("content", "Security Check " + state
                + "<!-- <MEND-VULNERABILITY>pullRequestCheckStatus=" + state + "</MEND-VULNERABILITY> -->");
        JsonArray comments = new JsonArray();
        comments.add(comment);
        JsonObject thread = new JsonObject();
        thread.addProperty("id", -1);
        thread.addProperty("artifactUri", "vstfs:///Git/Commit/" + repository.getAsJsonObject("project").get("id").getAsString()
                + "%2F" + repository.get("id").getAsString() + "%2F" + sha);
        thread.add("comments", comments);
        devOpsPost(integration, "/" + integration.org() + "/_apis/discussion/Threads?api-version=6.0-preview", thread);
    }

    static JsonObject repository(Integration integration, String project, String repo) throws Exception {
        return devOps(integration, "/" + integration.org() + "/" + project + "/_apis/git/repositories/" + repo);
    }

    static JsonObject commit(Integration integration, String project, String repo, String sha) throws Exception {
        return devOps(integration, "/" + integration.org() + "/" + project + "/_apis/git/repositories/" + repo + "/commits/" + sha);
    }

    /** The user as service hooks name him (pushedBy, createdBy). */
    static JsonObject user(Integration integration) {
        JsonObject o = new JsonObject();
        o.addProperty("id", integration.userId());
        o.addProperty("displayName", "Admin of " + integration.org());
        o.addProperty("uniqueName", "admin@" + integration.org() + ".example");
        return o;
    }

    /** The envelope: event type, the resource and the resource containers (collection, account, project). */
    static JsonObject event(Integration integration, String eventType, String projectId, JsonObject resource) {
        JsonObject containers = new JsonObject();
        containers.add("collection", container(integration.orgId()));
        containers.add("account", container(integration.orgId()));
        containers.add("project", container(projectId));
        JsonObject o = new JsonObject();
        o.addProperty("subscriptionId", java.util.UUID.randomUUID().toString());
        o.addProperty("notificationId", 1);
        o.addProperty("id", java.util.UUID.randomUUID().toString());
        o.addProperty("eventType", eventType);
        o.addProperty("publisherId", "tfs");
        o.add("resource", resource);
        o.addProperty("resourceVersion", "1.0");
        o.add("resourceContainers", containers);
        return o;
    }

    private static JsonObject container(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return o;
    }

    /** git.push of the commits (oldest first) that moved a branch from before to the last of them. */
    static JsonObject push(Integration integration, String project, String repo, String branch, String before,
                           String... shas) throws Exception {
        JsonObject repository = repository(integration, project, repo);
        JsonArray commits = new JsonArray();
        for (int i = shas.length - 1; i >= 0; i--) {
            JsonObject commit = commit(integration, project, repo, shas[i]);
            commit.remove("parents");
            commits.add(commit);
        }
        JsonObject refUpdate = new JsonObject();
        refUpdate.addProperty("name", "refs/heads/" + branch);
        refUpdate.addProperty("oldObjectId", before);
        refUpdate.addProperty("newObjectId", shas[shas.length - 1]);
        JsonArray refUpdates = new JsonArray();
        refUpdates.add(refUpdate);
        JsonObject resource = new JsonObject();
        resource.add("commits", commits);
        resource.add("refUpdates", refUpdates);
        resource.add("repository", repository);
        resource.add("pushedBy", user(integration));
        resource.addProperty("pushId", 1);
        resource.addProperty("date", java.time.Instant.now().toString());
        return event(integration, "git.push", integration.projectId(project), resource);
    }

    /** git.pullrequest.created or .updated of a pull request as the stand-in shows it. */
    static JsonObject pullRequest(Integration integration, String eventType, String project, String repo, int prId)
            throws Exception {
        JsonObject pr = devOps(integration, "/" + integration.org() + "/" + project + "/_apis/git/repositories/" + repo
                + "/pullrequests/" + prId);
        return event(integration, eventType, integration.projectId(project), pr);
    }

    /** workitem.updated: the changed fields (old and new values) and the work item's revision after the change. */
    static JsonObject workItemUpdated(Integration integration, String project, int workItemId, JsonObject changedFields)
            throws Exception {
        JsonObject revision = null;
        for (JsonElement w : AzdoJobs.devOps().workItems(integration.org(), project)) {
            if (w.getAsJsonObject().get("id").getAsInt() == workItemId) {
                revision = w.getAsJsonObject();
            }
        }
        JsonObject resource = new JsonObject();
        resource.addProperty("id", 1);
        resource.addProperty("workItemId", workItemId);
        resource.add("fields", changedFields);
        resource.add("revision", revision);
        return event(integration, "workitem.updated", integration.projectId(project), resource);
    }

    static JsonObject change(String oldValue, String newValue) {
        JsonObject o = new JsonObject();
        o.addProperty("oldValue", oldValue);
        o.addProperty("newValue", newValue);
        return o;
    }

    /** Repository settings (.lorlerix) that scan the default branch; extra members of scanSettings may be added. */
    static String settings(String scanSettingsExtra) {
        return "{\"scanSettings\":{\"baseBranches\":[]" + scanSettingsExtra + "},"
                + "\"checkRunSettings\":{\"vulnerableCheckRunConclusionLevel\":\"failure\"},"
                + "\"issueSettings\":{\"minSeverityLevel\":\"LOW\"}}";
    }

    /**
     * Puts .lorlerix and a manifest on main; returns {first sha, head sha}. The manifest names the organisation, so
     * the head commit is unique to the test.
     */
    static String[] scannableRepo(Integration integration, String project, String repo, String scanSettingsExtra)
            throws Exception {
        String first = AzdoJobs.devOps().putFile(integration.org(), project, repo, "main", ".lorlerix", settings(scanSettingsExtra));
        String head = AzdoJobs.devOps().putFile(integration.org(), project, repo, "main", "pom.xml",
                "<project><groupId>" + integration.org() + "</groupId><artifactId>" + repo + "</artifactId></project>");
        return new String[] {first, head};
    }
}
