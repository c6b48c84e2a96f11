package com.valsanor.bolt.jobs.gitlab;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Push Hook to a group's lorlerix-config project: deleting global-config.json makes the program write it back;
 * adding scan.json triggers the manual scans it lists (scan request, scan.json removed); adding migration.json
 * opens the migration merge request in the group's onboarded projects.
 */
@Execution(ExecutionMode.CONCURRENT)
class ConfigRepoPushJobsTest {

    private static GitLab gl;

    @BeforeAll
    static void start() throws Exception {
        gl = GitLab.get();
    }

    private static String configRepo(String prefix) throws Exception {
        String config = gl.project(prefix, "lorlerix-config");
        gl.gitLab.putFile(config, "main", "repo-config.json", GitLab.settings(""));
        gl.gitLab.putFile(config, "main", "global-config.json", "{\"repoConfigMode\":\"createOnboardingPR\"}");
        return config;
    }

    @Test
    void deletingGlobalConfigMakesTheProgramWriteItBack() throws Exception {
        String config = configRepo("conf");
        String sha = gl.gitLab.deleteFile(config, "main", "global-config.json");

        assertEquals(200, gl.send("Push Hook", gl.push(config, "main", sha, new String[0], new String[0], new String[] {"global-config.json"})));

        String restored = await("global-config.json written back", () -> read(config, "global-config.json"));
        assertTrue(restored.contains("repoConfigMode"), restored);
    }

    @Test
    void addingScanJsonTriggersTheManualScansItLists() throws Exception {
        String config = configRepo("manual");
        String project = GitLab.group(config) + "/app";
        gl.gitLab.addProject(GitLab.group(config), "app", "main");
        gl.gitLab.addProjectMember(project, gl.serviceUserId, 40);
        String head = gl.scannable(project, "")[1];
        String sha = gl.gitLab.putFile(config, "main", "scan.json",
                "{\"repositories\":[{\"fullName\":\"" + project + "\",\"branchName\":\"main\"}]}");

        assertEquals(200, gl.send("Push Hook", gl.push(config, "main", sha, new String[] {"scan.json"}, new String[0], new String[0])));

        await("scan request for " + head, () -> gl.deployment.scanning().getScanRequests().stream()
                .anyMatch(r -> r.getBody().toString().contains(head)));
        await("scan.json removed", () -> read(config, "scan.json") == null);
    }

    @Test
    void addingMigrationJsonOpensMigrationMergeRequests() throws Exception {
        String config = configRepo("migrate");
        String project = GitLab.group(config) + "/app";
        gl.gitLab.addProject(GitLab.group(config), "app", "main");
        gl.gitLab.addProjectMember(project, gl.serviceUserId, 40);
        gl.scannable(project, "");
        String sha = gl.gitLab.putFile(config, "main", "migration.json", "{}");

        assertEquals(200, gl.send("Push Hook", gl.push(config, "main", sha, new String[] {"migration.json"}, new String[0], new String[0])));

        JsonObject mr = await("migration merge request", () -> gl.gitLab.mergeRequests(project).stream().findFirst().orElse(null));
        assertEquals("lorlerix/migrate-configuration", mr.get("source_branch").getAsString());
        assertTrue(gl.gitLab.readFile(project, "lorlerix/migrate-configuration", ".lorlerix").contains("lorlerix-config"));
        await("migration.json removed", () -> read(config, "migration.json") == null);
        assertNull(read(config, "migration.json"));
    }

    private static String read(String project, String path) {
        try {
            return gl.gitLab.readFile(project, "main", path);
        } catch (Exception e) {
            return null;
        }
    }
}
