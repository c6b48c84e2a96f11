/*
 * Two tests. The first sends installation created with the installation object the App API returns
 * for a newly added installation, then waits for the database row and checks its fields. The
 * second sends deleted for an installation registered through the deployment. Both poll
 * installationRow by id, which gives null while no row exists.
 */
package com.valsanor.bolt.jobs.github;

import com.google.gson.JsonObject;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.RegistrationType;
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
 * installation created / deleted, sent to the intake on 4567: created goes through the instwebhook
 * queue and stores the installation (registration pending) with the installing user's e-mail that
 * GitHub gives; deleted removes the installation's organisation in the scanning service and its DB row.
 */
@Execution(ExecutionMode.CONCURRENT)
class InstallationJobsTest {

    private static GithubDeployment deployment;

    @BeforeAll
    static void start() throws Exception {
        deployment = GithubDeployment.get();
        deployment.startIntake();
    }

    @Test
    void createdStoresTheInstallationWithTheInstallersEmail() throws Exception {
        // A fresh id, so no row exists yet and the await below waits for the job's insert.
        long id = GithubDeployment.nextId();
        String account = "newco-" + id;
        deployment.gitHub().addRepository(account, "api", "main");
        deployment.gitHub().addInstallation(id, account, "Organization");
        // The installing user; the sender below has the same login, and the e-mail stored in the
        // row must be this one.
        deployment.gitHub().addUser("octo-" + id, "Octo Cat", "octo-" + id + "@mail.example");
        // Read from the App API, so the payload's installation object, account id included, is the
        // one GitHub gives for this id.
        JsonObject installation = deployment.gitHubApp("GET", "/app/installations/" + id).getAsJsonObject();
        JsonObject repo = new JsonObject();
        repo.addProperty("id", 77);
        repo.addProperty("name", "api");
        repo.addProperty("full_name", account + "/api");
        repo.addProperty("private", true);
        JsonObject payload = new JsonObject();
        payload.addProperty("action", "created");
        payload.add("installation", installation);
        payload.add("repositories", Hooks.array(repo));
        // Only the login links the sender to the user added above; the numeric id 9 is not that
        // user's.
        payload.add("sender", Hooks.user("octo-" + id, 9));

        assertEquals(200, deployment.sendWebhook("installation", payload));

        GitHubAppInstallationProperties row = await("installation row " + id,
                () -> deployment.installationRow(Long.toString(id)));
        // REGISTRATION is the status a created event leaves: the row is stored but registration is
        // not yet complete.
        assertEquals(RegistrationStatus.REGISTRATION, row.getRegistrationStatus());
        assertEquals("octo-" + id + "@mail.example", row.getInstallationUserEmail());
        assertEquals(GithubDeployment.APP_ID, row.getGitHubAppId());
        // The stored account id is compared as a string with the account id in the App's
        // installation object.
        assertEquals(installation.getAsJsonObject("account").get("id").getAsString(), row.getScmAccountId());
    }

    @Test
    void deletedRemovesTheOrganizationAndTheInstallation() throws Exception {
        Installation inst = deployment.register("gone", RegistrationType.UNKNOWN_WS_ORG, "api");
        // The envelope's installation has no account, so the next lines replace it with one that
        // has.
        JsonObject payload = Hooks.event("deleted", inst, null, Hooks.user("octo", 9));
        JsonObject installation = Hooks.installation(inst);
        installation.add("account", Hooks.account(inst));
        payload.add("installation", installation);

        assertEquals(200, deployment.sendWebhook("installation", payload));

        // Waits for the row to go, then requires a deleteOrganization recording that names this
        // installation's org token.
        await("installation row removed", () -> deployment.installationRow(inst.id()) == null);
        assertTrue(deployment.scanning().getReceived("deleteOrganization").stream()
                .anyMatch(b -> b.toString().contains(inst.orgToken())), "organisation deleted in the scanning service");
    }
}
