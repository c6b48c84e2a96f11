/*
 * Registers an installation with repositories api and web and makes web scannable. It sends
 * installation_repositories added with web's short listing and waits for the onboarding scan of
 * web's head commit. It then looks up web's product, sends removed with the same listing and waits
 * for a deleteProduct recording with that product's token. The removal check needs the product
 * found after the add, so the two steps must run in this order.
 */
package com.valsanor.bolt.jobs.github;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.ws.connector.WsConnector;
import com.valsanor.common.logger.LogContext;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.bolt.start.GithubDeployment.Installation;
import com.valsanor.standin.ws.ScanningServiceStandIn.ScanRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.start.GithubDeployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * installation_repositories: a repository added to a registered installation is onboarded and scanned
 * (check run on its head commit, SCA scan request); removing it again deletes its product in the
 * scanning service.
 */
@Execution(ExecutionMode.CONCURRENT)
class InstallationRepositoriesJobsTest {

    private static GithubDeployment deployment;

    @BeforeAll
    static void start() throws Exception {
        deployment = GithubDeployment.get();
        deployment.startIntake();
    }

    @Test
    void addedRepositoryIsScannedAndRemovedRepositoryLosesItsProduct() throws Exception {
        Installation inst = deployment.register("repos", RegistrationType.UNKNOWN_WS_ORG, "api", "web");
        // Only the head sha is kept; the scan and the check run are both matched on it.
        String head = Hooks.scannableRepo(deployment, inst, "web", "")[1];
        JsonObject repository = Hooks.repository(deployment, inst, "web");
        JsonObject listed = new JsonObject();
        // Copies only these members from the full repository view, so the listing's id, node_id
        // and name agree with the repository the deployment knows.
        for (String key : new String[] {"id", "node_id", "name", "full_name", "private"}) {
            listed.add(key, repository.get(key));
        }

        assertEquals(200, deployment.sendWebhook("installation_repositories", event(inst, "added", listed, new JsonArray())));

        ScanRequest scan = await("onboarding scan of web", () -> deployment.scanning().getScanRequests().stream()
                .filter(r -> r.getBody().toString().contains(head)).findFirst().orElse(null));
        // The scan must be filed under this installation's organisation.
        assertEquals(inst.orgToken(), scan.getOrgToken());
        assertTrue(deployment.gitHub().checkRuns(inst.account(), "web").stream()
                .anyMatch(r -> head.equals(r.get("head_sha").getAsString())), "check run on " + head);

        // Picks the product whose name ends with web; orElseThrow fails the test at once if the
        // add created none.
        Product product = deployment.bean(WsConnector.class).getAllProducts(new LogContext(), GithubDeployment.WSS_URL,
                inst.userKey(), inst.orgToken()).stream().filter(p -> p.getName().endsWith("web")).findFirst().orElseThrow();

        JsonArray removed = new JsonArray();
        removed.add(listed);
        // The removed list holds the same listing that was added.
        assertEquals(200, deployment.sendWebhook("installation_repositories", event(inst, "removed", null, removed)));

        await("product of web deleted", () -> deployment.scanning().getReceived("deleteProduct").stream()
                .anyMatch(b -> b.toString().contains(product.getToken())));
    }

    /**
     * A null added gives an empty repositories_added array, while removed is sent as given;
     * repository_selection and sender are the same for every call.
     */
    private static JsonObject event(Installation inst, String action, JsonObject added, JsonArray removed) {
        JsonObject o = new JsonObject();
        o.addProperty("action", action);
        o.add("installation", Hooks.installationWithAccount(inst));
        o.addProperty("repository_selection", "selected");
        o.add("repositories_added", added == null ? new JsonArray() : Hooks.array(added));
        o.add("repositories_removed", removed);
        o.add("sender", Hooks.user("owner", 3));
        return o;
    }
}
