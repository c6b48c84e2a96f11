/*
 * Sends the plugin's installation_repositories events for added and removed repositories to the
 * intake and waits for their effects. Every test creates its own project through
 * Bitbucket.project, so the tests don't disturb each other on the single deployment and server
 * fetched in start(). Effects are found on the scanning service by commit sha or repository id. On
 * the server they are found by reading files, commit messages and build statuses.
 */
package com.valsanor.bolt.jobs.bitbucket;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.standin.bitbucket.BitbucketServerStandIn;
import com.valsanor.standin.ws.ScanningServiceStandIn.ScanRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The plugin's installation_repositories: a repository added to the integration that has settings gets an in-progress
 * build status on its last commit and an SCA scan request; an empty
 * configuration repository added is initialised (a first commit pushed over git HTTP, then the settings files); a
 * repository removed has its product and project attributes removed on the scanning service.
 */
class InstallationJobsTest {

    private static Deployment deployment;
    private static BitbucketServerStandIn bb;

    @BeforeAll
    static void start() throws Exception {
        // The first test class to call this starts the deployment; later classes reuse it.
        deployment = Bitbucket.deployment();
        bb = Bitbucket.server();
    }

    @Test
    void anAddedRepositoryWithSettingsIsScanned() throws Exception {
        String project = Bitbucket.project("inst", "shop");
        // The settings are committed first so the repository has settings; the manifest commit is
        // then the last commit, which the scan request and status must name.
        bb.putFile(project, "shop", "main", ".lorlerix", Bitbucket.settings(""));
        String sha = bb.putFile(project, "shop", "main", "pom.xml", "<project><artifactId>" + project + "</artifactId></project>");
        // Nothing is removed, so the removed list is an empty array.
        JsonObject added = Bitbucket.installation("added", Bitbucket.array(Bitbucket.repository(project, "shop")), new JsonArray());

        assertEquals(200, Bitbucket.sendWebhook("installation_repositories", added, Bitbucket.TOKEN));

        ScanRequest scan = await("scan request for " + sha, () -> deployment.scanning().getScanRequests().stream()
                .filter(r -> r.getBody().toString().contains(sha)).findFirst().orElse(null));
        // The scan request must also name the repository.
        assertTrue(scan.getBody().toString().contains("shop"), scan.getBody().toString());
        assertTrue(bb.buildStatuses(sha).stream().anyMatch(s -> "INPROGRESS".equals(s.get("state").getAsString())),
                bb.buildStatuses(sha).toString());
    }

    @Test
    void anAddedEmptyConfigurationRepositoryIsInitialised() throws Exception {
        // The configuration repository is created with no commits, so there is nothing to read
        // until the program initialises it.
        String project = Bitbucket.project("cfg", "lorlerix-config");
        JsonObject added = Bitbucket.installation("added", Bitbucket.array(Bitbucket.repository(project, "lorlerix-config")),
                new JsonArray());

        assertEquals(200, Bitbucket.sendWebhook("installation_repositories", added, Bitbucket.TOKEN));

        // read() returns null until the default branch exists and the file can be read, so the
        // await keeps polling.
        String global = await("global-config.json written", () -> read(project, "global-config.json"));
        assertTrue(global.contains("repoConfigMode"), global);
        assertNotNull(await("repo-config.json written", () -> read(project, "repo-config.json")));
        // The first commit message on main must be the initialisation commit.
        assertEquals("Initialize empty repository", bb.commitMessages(project, "lorlerix-config", "main").get(0).trim());
    }

    @Test
    void aRemovedRepositoryLosesItsAttributesOnTheScanningService() throws Exception {
        String project = Bitbucket.project("rm", "old");
        JsonObject repository = Bitbucket.repository(project, "old");
        // The scanning service knows the repository by the organisation token and the repository's
        // numeric id joined by an underscore; for example, token T and id 12 give T_12.
        String uniqueRepoId = deployment.behindTheCheck(java.util.Map.of()).orgToken() + "_" + repository.get("id").getAsString();
        JsonObject removed = Bitbucket.installation("removed", new JsonArray(), Bitbucket.array(repository));

        assertEquals(200, Bitbucket.sendWebhook("installation_repositories", removed, Bitbucket.TOKEN));

        // Counted with at least two, so a single look-up by this id does not end the wait.
        await("attribute look-ups by " + uniqueRepoId, () -> deployment.scanning().getReceived("getEntitiesByAttribute").stream()
                .filter(b -> b.toString().contains(uniqueRepoId)).count() >= 2);
    }

    private static String read(String project, String path) {
        try {
            String branch = bb.defaultBranch(project, "lorlerix-config");
            // A null branch sha means the repository has no commits yet; any read failure is also
            // treated as not yet written.
            return bb.branchSha(project, "lorlerix-config", branch) == null ? null : bb.readFile(project, "lorlerix-config", branch, path);
        } catch (Exception e) {
            return null;
        }
    }
}
