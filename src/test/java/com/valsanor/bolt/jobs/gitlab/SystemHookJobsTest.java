/*
 * Exercises the program's GitLab System Hook handling end to end. Each test prepares a project or
 * group through the shared GitLab helper, posts a hook built by teamHook, projectHook or
 * groupMemberHook or built by hand, and asserts the 200 reply. It then polls with await until the
 * effect shows: either a scan request held by the scanning service, or an attribute call the
 * service received. Tests run concurrently against one GitLab instance, so each uses fresh names
 * and filters what it reads by its own head commit or project token. onboarded and uninstalled
 * bundle the shared start and end, and projectOf maps a scan to the project id the attribute
 * checks compare against.
 */
package com.valsanor.bolt.jobs.gitlab;

import com.google.gson.JsonObject;
import com.valsanor.standin.ws.ScanningServiceStandIn.ScanRequest;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * System Hook: the service user added to a project onboards it (labels, project hook with the webhook secret, scan
 * of the default branch) or, for an empty lorlerix-config project, initialises it over git; added to a group, it
 * onboards the group's projects (subgroups included); removed from a project, its scanning-service project is
 * marked uninstalled, as are those of a destroyed project and, removed from a group, those of the group's projects;
 * project_rename, project_transfer and group_rename update the project attributes;
 * project_create onboards a project; a hook about another user is ignored.
 */
@Execution(ExecutionMode.CONCURRENT)
class SystemHookJobsTest {

    /**
     * Set once in start before any test runs and only read afterwards, which is what lets the
     * concurrent tests share it.
     */
    private static GitLab gl;

    @BeforeAll
    static void start() throws Exception {
        gl = GitLab.get();
    }

    /** A project of the service user with settings and a manifest, onboarded by user_add_to_team; returns its scan. */
    private static ScanRequest onboarded(String project) throws Exception {
        // Element 1 of the array scannable returns is the head commit; scan bodies are matched on
        // it, which ties a scan to this project although other tests' scans share the same list.
        String head = gl.scannable(project, "")[1];
        // The hook names the service user, so the project is onboarded; the 200 only means the
        // hook was accepted, and onboarding finishes later, hence the wait below.
        assertEquals(200, gl.send("System Hook", gl.teamHook("user_add_to_team", project, gl.serviceUserId, GitLab.SERVICE_USER)));
        // The lambda yields null until a matching request appears, which keeps await polling; the
        // first match is returned.
        return await("scan of " + head, () -> gl.deployment.scanning().getScanRequests().stream()
                .filter(r -> r.getBody().toString().contains(head)).findFirst().orElse(null));
    }

    @Test
    void serviceUserAddedToProjectOnboardsAndScansIt() throws Exception {
        String project = gl.project("team", "app");
        ScanRequest scan = onboarded(project);

        // The scan must be filed under the deployment's organisation token.
        assertEquals(gl.org.orgToken(), scan.getOrgToken());
        // Only the first hook of the project is checked, so the program's hook is expected to be
        // the only one there.
        JsonObject hook = gl.gitLab.hooks(project).get(0);
        assertEquals(GitLab.PAYLOAD_URL, hook.get("url").getAsString());
        assertEquals(GitLab.WEBHOOK_SECRET, hook.get("_token").getAsString());
        // Both event kinds must be enabled; the hook's JSON is the failure message.
        assertTrue(hook.get("issues_events").getAsBoolean() && hook.get("note_events").getAsBoolean(), hook.toString());
        assertTrue(gl.gitLab.labels(project).stream().anyMatch(l -> l.get("name").getAsString().equals("Mend: dependency security vulnerability")));
    }

    @Test
    void serviceUserAddedToEmptyConfigProjectInitialisesItOverGit() throws Exception {
        // A project named lorlerix-config takes the initialise-over-git path rather than the plain
        // onboarding path.
        String config = gl.project("empty", "lorlerix-config");

        assertEquals(200, gl.send("System Hook", gl.teamHook("user_add_to_team", config, gl.serviceUserId, GitLab.SERVICE_USER)));

        // read yields null while the file is missing, so await keeps polling until the initial
        // commit is visible on main.
        String repoConfig = await("repo-config.json", () -> read(config, "main", "repo-config.json"));
        assertTrue(repoConfig.contains("scanSettings"), repoConfig);
        // Read without waiting: if the file were not there yet, read returns null and contains
        // throws NullPointerException, failing the test.
        assertTrue(read(config, "main", "global-config.json").contains("repoConfigMode"));
        // the first commit was pushed over git (the project was empty)
        List<String> log = gl.gitLab.log(config, "main");
        // The last entry of the log is expected to be the message of the pushed initial commit.
        assertEquals("Initialize empty repository", log.get(log.size() - 1));
    }

    @Test
    void hookAboutAnotherUserIsIgnored() throws Exception {
        String project = gl.project("other", "app");
        gl.scannable(project, "");
        // A second user with a unique name; the hook below names this user instead of the service
        // user.
        long other = gl.gitLab.addUser("dev-" + GitLab.nextId(), "Dev", "dev@mail.example");

        // Even an ignored hook is answered with 200, so the reply alone cannot show it was
        // ignored.
        assertEquals(200, gl.send("System Hook", gl.teamHook("user_add_to_team", project, other, "dev")));
        // a later hook of the same project is handled: the first one left nothing
        assertEquals(200, gl.send("System Hook", gl.teamHook("user_add_to_team", gl.project("other", "app"), gl.serviceUserId, GitLab.SERVICE_USER)));

        // Waits for a hook POST on a path containing other-, which proves the later hook was
        // handled; only after that is the empty hook list of the first project meaningful.
        await("the later hook handled", () -> gl.gitLab.requests().stream().anyMatch(r -> r.contains("other-") && r.startsWith("POST") && r.contains("/hooks")));
        // The hook about the other user must not have created a project hook.
        assertTrue(gl.gitLab.hooks(project).isEmpty());
    }

    @Test
    void serviceUserRemovedFromProjectRemovesProjectAttributes() throws Exception {
        String project = gl.project("remove", "app");
        ScanRequest scan = onboarded(project);
        // The membership is removed in GitLab before the hook is sent, so GitLab already matches
        // what the hook reports.
        gl.gitLab.removeProjectMember(project, gl.serviceUserId);

        assertEquals(200, gl.send("System Hook", gl.teamHook("user_remove_from_team", project, gl.serviceUserId, GitLab.SERVICE_USER)));

        uninstalled(scan);
    }

    @Test
    void projectDestroyedRemovesProjectAttributes() throws Exception {
        String project = gl.project("destroy", "app");
        ScanRequest scan = onboarded(project);

        // project_destroy has no previous path, hence null as the last argument.
        assertEquals(200, gl.send("System Hook", gl.projectHook("project_destroy", project, gl.gitLab.projectId(project), null)));

        uninstalled(scan);
    }

    @Test
    void serviceUserRemovedFromGroupRemovesTheAttributesOfItsProjects() throws Exception {
        // A unique group name, so concurrent tests never share the group.
        String group = "ungroup-" + GitLab.nextId();
        gl.gitLab.addProject(group, "app", "main");
        String head = gl.scannable(group + "/app", "")[1];
        // The service user really joins the group before the hook reports it.
        gl.gitLab.addGroupMember(group, gl.serviceUserId, 40);
        assertEquals(200, gl.send("System Hook", gl.groupMemberHook("user_add_to_group", group, gl.serviceUserId, GitLab.SERVICE_USER)));
        // The same wait as in onboarded, repeated here because this project is onboarded through
        // the group hook rather than user_add_to_team.
        ScanRequest scan = await("scan of " + head, () -> gl.deployment.scanning().getScanRequests().stream()
                .filter(r -> r.getBody().toString().contains(head)).findFirst().orElse(null));

        assertEquals(200, gl.send("System Hook", gl.groupMemberHook("user_remove_from_group", group, gl.serviceUserId, GitLab.SERVICE_USER)));

        uninstalled(scan);
    }

    /** Waits for the scanned project's attributes to be replaced by the uninstalled marker. */
    private static void uninstalled(ScanRequest scan) {
        // Other tests add markers for their own projects, so only a key ending in
        // IsUninstalledEntity with value true on this scan's project counts.
        await("uninstalled marker on the project", () -> gl.received("addEntityAttribute", "attributeValue", "true").stream()
                .anyMatch(b -> b.get("attributeKey").getAsString().endsWith("IsUninstalledEntity") && projectOf(scan).equals(b.get("entityToken").getAsString())));
    }

    @Test
    void projectRenamedUpdatesTheRepositoryNameOfItsProject() throws Exception {
        String project = gl.project("rename", "app");
        ScanRequest scan = onboarded(project);
        // The project is moved in GitLab first; the hook then carries the new path, with the old
        // one as its last argument.
        String renamed = GitLab.group(project) + "/service";
        gl.gitLab.moveProject(project, GitLab.group(project), "service");

        assertEquals(200, gl.send("System Hook", gl.projectHook("project_rename", renamed, gl.gitLab.projectId(renamed), project)));

        // An attribute with the new name service on this scan's project shows the rename was
        // applied.
        await("repository name attribute", () -> gl.received("addEntityAttribute", "attributeValue", "service").stream()
                .anyMatch(b -> projectOf(scan).equals(b.get("entityToken").getAsString())));
    }

    @Test
    void projectTransferredToAnotherGroupUpdatesTheAccountOfItsProject() throws Exception {
        String project = gl.project("move", "app");
        ScanRequest scan = onboarded(project);
        String group = "moved-" + GitLab.nextId();
        gl.gitLab.moveProject(project, group, "app");

        // The hook names the project by its path in the new group and its old path.
        assertEquals(200, gl.send("System Hook", gl.projectHook("project_transfer", group + "/app", gl.gitLab.projectId(group + "/app"), project)));

        // The new group name as an attribute value on this project shows the account was updated.
        await("account name attribute", () -> gl.received("addEntityAttribute", "attributeValue", group).stream()
                .anyMatch(b -> projectOf(scan).equals(b.get("entityToken").getAsString())));
    }

    @Test
    void groupRenamedUpdatesTheAccountOfItsProjects() throws Exception {
        String project = gl.project("grename", "app");
        ScanRequest scan = onboarded(project);
        String group = GitLab.group(project);
        // Built by hand because no helper covers group_rename; old_path and old_full_path are an
        // invented previous name, while the group's actual path stays unchanged.
        JsonObject hook = new JsonObject();
        hook.addProperty("event_name", "group_rename");
        hook.addProperty("group_id", gl.gitLab.groupId(group));
        hook.addProperty("name", group);
        hook.addProperty("path", group);
        hook.addProperty("full_path", group);
        hook.addProperty("old_path", group + "-old");
        hook.addProperty("old_full_path", group + "-old");
        hook.addProperty("owner_name", "Owner");
        hook.addProperty("owner_email", "owner@mail.example");

        assertEquals(200, gl.send("System Hook", hook));

        // The value equals the group's unchanged name, so a write made before the hook would also
        // match; requiring more than one match discounts a single earlier write.
        await("account name attribute", () -> gl.received("addEntityAttribute", "attributeValue", group).stream()
                .filter(b -> projectOf(scan).equals(b.get("entityToken").getAsString())).count() > 1);
    }

    @Test
    void serviceUserAddedToGroupOnboardsItsProjects() throws Exception {
        String group = "group-" + GitLab.nextId();
        gl.gitLab.addProject(group, "one", "main");
        // A project in a subgroup shows that group onboarding reaches nested projects.
        gl.gitLab.addProject(group + "/sub", "two", "main");
        String one = gl.scannable(group + "/one", "")[1];
        String two = gl.scannable(group + "/sub/two", "")[1];
        gl.gitLab.addGroupMember(group, gl.serviceUserId, 40);

        assertEquals(200, gl.send("System Hook", gl.groupMemberHook("user_add_to_group", group, gl.serviceUserId, GitLab.SERVICE_USER)));

        for (String head : List.of(one, two)) {
            // Each project's scan is found by its own head commit.
            await("scan of " + head, () -> gl.deployment.scanning().getScanRequests().stream().anyMatch(r -> r.getBody().toString().contains(head)));
        }
        // The subgroup project also got its project hook.
        assertFalse(gl.gitLab.hooks(group + "/sub/two").isEmpty());
    }

    @Test
    void projectCreatedIsOnboarded() throws Exception {
        String project = gl.project("create", "app");
        String head = gl.scannable(project, "")[1];

        // project_create has no previous path, so the last argument is null.
        assertEquals(200, gl.send("System Hook", gl.projectHook("project_create", project, gl.gitLab.projectId(project), null)));

        await("scan of " + head, () -> gl.deployment.scanning().getScanRequests().stream().anyMatch(r -> r.getBody().toString().contains(head)));
    }

    /**
     * Wraps the checked exception so the method can be called inside await lambdas; a lookup
     * failure ends the test as an AssertionError.
     */
    private static String projectOf(ScanRequest scan) {
        try {
            return gl.wsProjectId(scan.getProjectToken());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Any failure, including a file that does not exist yet, yields null, which await treats as
     * not ready.
     */
    private static String read(String project, String ref, String path) {
        try {
            return gl.gitLab.readFile(project, ref, path);
        } catch (Exception e) {
            return null;
        }
    }
}
