/*
 * Tests that a push deleting global-config.json from the configuration repository makes the
 * program set it up again. The test seeds the project and repository, writes repo-config.json and
 * global-config.json on main, and deletes the latter with deleteFile through the Azure DevOps
 * pushes API. It then sends the matching git.push hook. Afterwards it waits for the file to be
 * written back and for the project overview's default repository setting to name the repository.
 * The commit that added global-config.json is used both as the push's expected tip and as the
 * hook's old commit.
 */
package com.valsanor.bolt.jobs.azdo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valsanor.bolt.jobs.azdo.AzdoJobs.Integration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * git.push to the configuration repository (lorlerix-config of project lorlerix-config): a push that deletes
 * global-config.json makes the program initialise the repository again; the file is written back, and the
 * repository becomes the default repository of the project's overview.
 */
class ConfigRepoPushJobsTest {

    @Test
    void pushDeletingGlobalConfigInitialisesTheConfigurationRepositoryAgain() throws Exception {
        Integration integration = AzdoJobs.seed("conf", "lorlerix-config/lorlerix-config");
        String org = integration.org();
        // repo-config.json is written first, with AzdoHooks.settings(""), so that
        // global-config.json is the only file the deletion removes.
        AzdoJobs.devOps().putFile(org, "lorlerix-config", "lorlerix-config", "main", "repo-config.json", AzdoHooks.settings(""));
        // The commit adding global-config.json becomes the branch tip the deletion expects and the
        // old commit reported by the hook.
        String before = AzdoJobs.devOps().putFile(org, "lorlerix-config", "lorlerix-config", "main", "global-config.json",
                "{\"repoConfigMode\":\"createOnboardingPR\"}");
        String sha = deleteFile(integration, before, "/global-config.json");
        // A precondition: the file must really be gone on main before the hook is sent.
        assertNull(AzdoJobs.devOps().readFile(org, "lorlerix-config", "lorlerix-config", "main", "global-config.json"));

        assertEquals(200, AzdoJobs.projectHook(AzdoHooks.push(integration, "lorlerix-config", "lorlerix-config", "main", before, sha),
                integration.projectId("lorlerix-config")));

        // await returns the file text once readFile gives non-null, which is taken as the file
        // being written back.
        String restored = AzdoJobs.await("global-config.json written back", () -> {
            try {
                return AzdoJobs.devOps().readFile(org, "lorlerix-config", "lorlerix-config", "main", "global-config.json");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(restored.contains("repoConfigMode"), restored);
        String repoId = AzdoHooks.repository(integration, "lorlerix-config", "lorlerix-config").get("id").getAsString();
        JsonObject entries = AzdoJobs.await("the project overview's repository", () -> {
            try {
                JsonObject e = AzdoJobs.devOps().settingsEntries(org, "lorlerix-config");
                // An empty settings object means the project overview has not been set yet, so
                // null keeps polling.
                return e.size() == 0 ? null : e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The default repository of the project overview must be the configuration repository's
        // id.
        assertEquals(repoId, entries.get("VersionControl/ProjectOverview/DefaultRepository").getAsString());
    }

    /** A user's push deleting a file from main; returns the new commit. */
    private static String deleteFile(Integration integration, String oldObjectId, String path) throws Exception {
        // oldObjectId is the tip the push expects on refs/heads/main; the caller passes the commit
        // that added the file.
        JsonObject refUpdate = new JsonObject();
        refUpdate.addProperty("name", "refs/heads/main");
        refUpdate.addProperty("oldObjectId", oldObjectId);
        JsonObject item = new JsonObject();
        item.addProperty("path", path);
        JsonObject change = new JsonObject();
        // A single delete change on the given path, in one commit, makes the push remove only that
        // file.
        change.addProperty("changeType", "delete");
        change.add("item", item);
        JsonArray changes = new JsonArray();
        changes.add(change);
        JsonObject commit = new JsonObject();
        commit.addProperty("comment", "remove the global configuration");
        commit.add("changes", changes);
        JsonObject push = new JsonObject();
        push.add("refUpdates", one(refUpdate));
        push.add("commits", one(commit));
        // Posted through AzdoHooks.devOpsPost to the pushes endpoint of repository lorlerix-config
        // in project lorlerix-config; the new commit id is read from the first returned commit.
        JsonObject pushed = AzdoHooks.devOpsPost(integration, "/" + integration.org()
                + "/lorlerix-config/_apis/git/repositories/lorlerix-config/pushes?api-version=6.0", push);
        return pushed.getAsJsonArray("commits").get(0).getAsJsonObject().get("commitId").getAsString();
    }

    /**
     * Wraps one object in a JSON array, as refUpdates and commits both take arrays.
     */
    private static JsonArray one(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }
}
