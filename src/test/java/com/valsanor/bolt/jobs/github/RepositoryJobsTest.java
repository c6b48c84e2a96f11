/*
 * Sends three repository events in sequence for one registered repository: renamed, edited with a
 * topics change, then archived. After the rename, it polls the scanning service's createProject
 * calls for a body naming api but not old-api. It also polls GitHub for a completed check run,
 * under the older configuration-change name, on the default branch's head. After the edit and the
 * archive, it waits for an addProjectTag call with repoArchived. It then counts createProject
 * bodies equal to the first one, which must be exactly one.
 */
package com.valsanor.bolt.jobs.github;

import com.google.gson.JsonObject;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.bolt.start.GithubDeployment.Installation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.start.GithubDeployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * repository renamed / edited / archived: a renamed repository gets its project in the scanning
 * service (created under the new name) and the configuration check run on the head commit of its default
 * branch; editing its topics keeps that project; archiving it tags the project as archived.
 */
@Execution(ExecutionMode.CONCURRENT)
class RepositoryJobsTest {

    private static GithubDeployment deployment;

    @BeforeAll
    static void start() throws Exception {
        deployment = GithubDeployment.get();
        deployment.startIntake();
    }

    @Test
    void renamedRepositoryGetsItsProjectAndArchivingTagsIt() throws Exception {
        Installation inst = deployment.register("ren", RegistrationType.UNKNOWN_WS_ORG, "api");
        // Index 1 is the head of the default branch, where the configuration check run is
        // expected.
        String head = Hooks.scannableRepo(deployment, inst, "api", "")[1];
        JsonObject repository = Hooks.repository(deployment, inst, "api");
        JsonObject renamed = Hooks.event("renamed", inst, repository, Hooks.user("owner", 3));
        // changes.repository.name.from carries the previous name, as GitHub sends it for a rename;
        // the event's repository already has the new name api.
        renamed.add("changes", Hooks.json("{\"repository\":{\"name\":{\"from\":\"old-api\"}}}"));

        assertEquals(200, deployment.sendWebhook("repository", renamed));

        JsonObject project = await("project created for the renamed repository", () -> deployment.scanning()
                .getReceived("createProject").stream()
                .filter(b -> b.toString().contains("api") && !b.toString().contains("old-api"))
                .findFirst().orElse(null));
        JsonObject checkRun = await("configuration check run on the default branch's head", () -> deployment.gitHub()
                .checkRuns(inst.account(), "api").stream()
                .filter(run -> head.equals(run.get("head_sha").getAsString())).findFirst().orElse(null));
        // The check run must carry the older configuration-change name constant.
        assertEquals(ScmService.CONFIGURATION_CHANGE_CHECK_RUN_NAME_OLD, checkRun.get("name").getAsString());
        assertEquals("completed", checkRun.get("status").getAsString());

        JsonObject edited = Hooks.event("edited", inst, repository, Hooks.user("owner", 3));
        // An empty previous topics list makes this event a topics edit rather than a rename.
        edited.add("changes", Hooks.json("{\"topics\":{\"from\":[]}}"));
        assertEquals(200, deployment.sendWebhook("repository", edited));
        assertEquals(200, deployment.sendWebhook("repository", Hooks.event("archived", inst, repository, Hooks.user("owner", 3))));

        JsonObject tag = await("project tagged archived", () -> deployment.scanning().getReceived("addProjectTag").stream()
                .filter(b -> b.toString().contains("repoArchived")).findFirst().orElse(null));
        assertTrue(tag.toString().contains("true"), tag.toString());
        // Any second createProject with the same body as the first would raise the count above
        // one.
        long projects = deployment.scanning().getReceived("createProject").stream()
                .filter(b -> b.toString().equals(project.toString())).count();
        assertEquals(1, projects, "the topics edit reused the project");
    }
}
