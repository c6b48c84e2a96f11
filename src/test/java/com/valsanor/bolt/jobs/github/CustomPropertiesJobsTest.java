/*
 * One test in three steps against an installation registered with api and a config repository. A
 * normal push scan first creates api's project. Changing the product property and sending
 * custom_property_values then has to create the Payments product and record a
 * changeProjectAssignment call with its token. Finally a custom_property definition change has to
 * raise the number of installation repository listings. Each step waits for the one before,
 * because the move needs the project from the first scan.
 */
package com.valsanor.bolt.jobs.github;

import com.google.gson.JsonObject;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.ws.connector.WsConnector;
import com.valsanor.common.logger.LogContext;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.bolt.start.GithubDeployment.Installation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.start.GithubDeployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Custom properties, with the organisation's global settings mapping the property "product" to the
 * scanning-service product: custom_property_values updated on a scanned repository moves its project
 * to the product named by the new value; custom_property updated (the definition) makes the program
 * read the installation's repositories to drop their cached values.
 */
@Execution(ExecutionMode.CONCURRENT)
class CustomPropertiesJobsTest {

    private static GithubDeployment deployment;

    @BeforeAll
    static void start() throws Exception {
        deployment = GithubDeployment.get();
        deployment.startIntake();
    }

    @Test
    void newPropertyValueMovesTheProjectAndDefinitionChangeRereadsRepositories() throws Exception {
        Installation inst = deployment.register("prop", RegistrationType.UNKNOWN_WS_ORG, "api", "lorlerix-config");
        // global-config.json in the config repository sets customPropertyProductMapping to
        // product, the property name used below.
        deployment.gitHub().putFile(inst.account(), "lorlerix-config", "main", "global-config.json",
                "{\"repoConfigMode\":\"createOnboardingPR\",\"customPropertyProductMapping\":\"product\"}");
        String[] shas = Hooks.scannableRepo(deployment, inst, "api", "");
        // a first scan makes the repository's project (product from the property's current value)
        deployment.gitHub().setCustomProperty(inst.account(), "api", "product", "Checkout");
        // Push on main from the settings commit to the manifest commit, with pom.xml added.
        assertEquals(200, deployment.sendWebhook("push", Hooks.push(inst, Hooks.repository(deployment, inst, "api"),
                Hooks.user("dev", 5), "main", shas[0], shas[1], new String[] {"pom.xml"}, new String[0])));
        await("first scan", () -> deployment.scanning().getScanRequests().stream()
                .anyMatch(r -> r.getBody().toString().contains(shas[1])));

        // The value is changed on GitHub before the event is sent, so a job that reads the
        // property again gets the same value the payload carries.
        deployment.gitHub().setCustomProperty(inst.account(), "api", "product", "Payments");
        JsonObject values = Hooks.event("updated", inst, Hooks.repository(deployment, inst, "api"), Hooks.user("owner", 3));
        // json() only accepts objects, so each array is wrapped in a member a and taken back out
        // with get.
        values.add("new_property_values", Hooks.json("{\"a\":[{\"property_name\":\"product\",\"value\":\"Payments\"}]}").get("a"));
        values.add("old_property_values", Hooks.json("{\"a\":[{\"property_name\":\"product\",\"value\":\"Checkout\"}]}").get("a"));
        assertEquals(200, deployment.sendWebhook("custom_property_values", values));

        // await returns the Payments product once the organisation's product list contains it; its
        // token is what the reassignment call must contain.
        Product payments = await("product Payments", () -> deployment.bean(WsConnector.class).getAllProducts(new LogContext(),
                GithubDeployment.WSS_URL, inst.userKey(), inst.orgToken()).stream()
                .filter(p -> "Payments".equals(p.getName())).findFirst().orElse(null));
        await("project moved to Payments", () -> deployment.scanning().getReceived("changeProjectAssignment").stream()
                .anyMatch(b -> b.toString().contains(payments.getToken())));

        // Baseline count of repository listings, taken before the definition event so that any
        // later listing raises it.
        long before = deployment.gitHub().requests().stream().filter(r -> r.startsWith("GET /installation/repositories")).count();
        // No repository is passed, so this custom_property payload has no repository member.
        JsonObject definition = Hooks.event("updated", inst, null, Hooks.user("owner", 3));
        definition.add("definition", Hooks.json("{\"property_name\":\"product\",\"value_type\":\"string\",\"required\":false}"));
        assertEquals(200, deployment.sendWebhook("custom_property", definition));

        await("installation repositories read", () -> deployment.gitHub().requests().stream()
                .filter(r -> r.startsWith("GET /installation/repositories")).count() > before);
    }
}
