/*
 * End-to-end tests of the Bitbucket Cloud app's lifecycle endpoints, all sharing one Bbc that is
 * obtained once before the tests. Each test installs its own workspace under a distinct name, so
 * rows, files and scan requests of one test never match another's filters. Calls are authenticated
 * by a JWT built from the installation's client key and shared secret. Signing with any other
 * secret is expected to be refused. Effects that happen later, through queued events, are polled
 * with await, which retries its supplier until it gives a non-null or true value and then returns
 * that value.
 */
package com.valsanor.bolt.jobs.bitbucketcloud;

import com.google.gson.JsonObject;
import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.bolt.model.th.BitbucketAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.standin.bitbucketcloud.BitbucketCloudStandIn.Installation;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The app lifecycle on 4567 (/bb-app) and the registration on the operation API (8087): Bitbucket Cloud's installed
 * call stores the installation (its secret in the Key Vault, its row awaiting registration); the registration makes
 * it active and queues the install event, which onboards the workspace: the configuration repository gets its
 * settings files, a repository with settings is scanned, one without gets the onboarding pull request. The
 * registration page's licence key path stays refused, and so do registrations with a foreign JWT or a second time.
 * The uninstalled call queues the uninstall event, which marks the installation removed.
 */
class LifecycleJobsTest {

    /**
     * Written to the api repository so that it counts as a repository with settings. It is
     * therefore scanned rather than given the onboarding pull request. Its failBuilds flag is
     * true.
     */
    private static final String SETTINGS = "{\"scanSettings\": {\"baseBranches\": []}, \"buildSettings\": {\"failBuilds\": true}}";

    private static Bbc bbc;

    @BeforeAll
    static void start() throws Exception {
        bbc = Bbc.get();
    }

    @Test
    void installedAndRegisteredWorkspaceIsOnboarded() throws Exception {
        // The descriptor must carry the key configured as bb.app.key, so the served descriptor
        // reflects the deployment's configuration.
        HttpResponse<String> descriptor = Bbc.httpGet(Deployment.INTAKE_URL + "/bb-app/descriptor");
        assertEquals(200, descriptor.statusCode());
        assertEquals(bbc.deployment.config().getString("bb.app.key"), Bbc.json(descriptor.body()).get("key").getAsString());

        // Installs with three repositories: api, web and the configuration repository that
        // receives the settings files.
        Installation app = bbc.install("life", "api", "web", Bbc.CONFIG_REPO);
        String ws = app.workspaceSlug();
        // Order matters: the settings file goes in first, then pom.xml, whose commit hash is kept
        // because the scan request and the build status are later looked up by that hash.
        bbc.bitbucket.putFile(ws, "api", "main", ".lorlerix", SETTINGS);
        String apiHead = bbc.bitbucket.putFile(ws, "api", "main", "pom.xml", "<project><artifactId>api</artifactId></project>");
        // web gets only package.json and no settings file, which is why it is the repository
        // expected to get the onboarding pull request.
        bbc.bitbucket.putFile(ws, "web", "main", "package.json", "{\"name\": \"web\"}");

        // Before registration the row waits in REGISTRATION and is keyed by the workspace UUID,
        // not its slug.
        BitbucketAppInstallationProperties row = bbc.row(app);
        assertEquals(RegistrationStatus.REGISTRATION, row.getRegistrationStatus());
        assertEquals(app.workspaceUuid(), row.getBbAccountId());
        // the name comes from GET /workspaces/{uuid} with a token the stand-in issued for the secret in the vault
        assertEquals(ws, row.getBbAccountName());
        String jwt = Bbc.jwt(app.clientKey(), app.sharedSecret());
        // The post-install page must embed the very JWT it was opened with.
        HttpResponse<String> page = Bbc.httpGet(Deployment.INTAKE_URL + "/bb-app/postInstall?jwt=" + jwt);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains(jwt), page.body());

        // Registration is what moves the row to SUCCESS and stores the org token that the scan
        // request below must carry.
        Bbc.Registered registered = bbc.register(app);

        row = bbc.row(app);
        assertEquals(RegistrationStatus.SUCCESS, row.getRegistrationStatus());
        assertEquals(registered.orgToken(), row.getWsOrgToken());
        String globalConfig = await("global-config.json in " + Bbc.CONFIG_REPO,
                () -> bbc.bitbucket.readFile(ws, Bbc.CONFIG_REPO, "main", "global-config.json"));
        assertTrue(globalConfig.contains("repoConfigMode"), globalConfig);
        // findFirst().orElse(null) makes await keep polling until web has at least one pull
        // request.
        JsonObject onboarding = await("the onboarding pull request of web", () -> bbc.bitbucket.pullRequests(ws, "web")
                .stream().findFirst().orElse(null));
        assertEquals("lorlerix/configure", onboarding.getAsJsonObject("source").getAsJsonObject("branch").get("name").getAsString());
        assertNotNull(bbc.bitbucket.readFile(ws, "web", "lorlerix/configure", ".lorlerix"));
        // Matching both the head hash and the org token ties the scan request to this
        // installation's commit rather than to any other test's scan.
        await("the scan of api at " + apiHead, () -> bbc.deployment.scanning().getScanRequests().stream()
                .anyMatch(r -> r.getBody().toString().contains(apiHead) && registered.orgToken().equals(r.getOrgToken())));
        JsonObject status = await("the build status of api at " + apiHead,
                () -> bbc.bitbucket.buildStatuses(ws, "api", apiHead).stream().findFirst().orElse(null));
        // INPROGRESS shows that the scan was requested but no result has been published yet.
        assertEquals("INPROGRESS", status.get("state").getAsString());
    }

    @Test
    void registrationRefusesLicenceKeysForeignJwtsAndASecondRegistration() throws Exception {
        Installation app = bbc.install("refuse");
        String jwt = Bbc.jwt(app.clientKey(), app.sharedSecret());

        // the registration page's path takes a licence key: a made-up one is refused and nothing is registered
        HttpResponse<String> page = Bbc.httpGet(Deployment.INTAKE_URL + "/bb-app/register?jwt=" + jwt + "&licenseKey="
                + URLEncoder.encode("made-up-" + Deployment.RUN_ID, StandardCharsets.UTF_8));
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("License key timed out") || page.body().contains("Invalid license key"), page.body());
        assertEquals(RegistrationStatus.REGISTRATION, bbc.row(app).getRegistrationStatus());
        // A JWT signed with a secret other than the installation's is rejected with 401 on the
        // same path.
        assertEquals(401, Bbc.httpGet(Deployment.INTAKE_URL + "/bb-app/register?licenseKey=x&jwt="
                + Bbc.jwt(app.clientKey(), "another-secret-of-32-characters-at-least")).statusCode());

        Bbc.Registered registered = bbc.register(app);
        // After a successful registration, repeating it with the valid JWT yields an error field
        // rather than a second registration. A foreign JWT yields a different error.
        assertEquals("Installation already registered",
                bbc.registration(registered, jwt).get("error").getAsString());
        assertEquals("Invalid JWT",
                bbc.registration(registered, Bbc.jwt(app.clientKey(), "another-secret-of-32-characters-at-least"))
                        .get("error").getAsString());
    }

    @Test
    void uninstalledMarksTheInstallationRemoved() throws Exception {
        // registered both installs and registers, so the installation starts active.
        Bbc.Registered registered = bbc.registered("gone");
        Installation app = registered.app();
        // The body is built once so the two posts below differ only in the Authorization header.
        String body = bbc.lifecycle(app, "uninstalled").toString();

        // The foreign signature must be refused and leave the removal date unset.
        assertEquals(401, Bbc.post(Deployment.INTAKE_URL + "/bb-app/uninstalled", body,
                Map.of("Authorization", "JWT " + Bbc.jwt(app.clientKey(), "another-secret-of-32-characters-at-least")))
                .statusCode());
        assertNull(bbc.row(app).getRemovedDate());

        HttpResponse<String> response = Bbc.post(Deployment.INTAKE_URL + "/bb-app/uninstalled", body,
                Map.of("Authorization", "JWT " + Bbc.jwt(app.clientKey(), app.sharedSecret())));
        // The 200 answer comes before the removal itself, which the queued uninstall event
        // performs; hence the await.
        assertEquals(200, response.statusCode(), response.body());
        await("the installation marked removed", () -> bbc.row(app).getRemovedDate() != null);
        // After removal, the lookup by client key must return no installation.
        List<BitbucketAppInstallationProperties> active = bbc.deployment.bean(com.valsanor.bolt.dal.db.DataService.BoltDataService.class)
                .getBitbucketAppInstallationByClientId(app.clientKey());
        assertTrue(active.isEmpty(), active.toString());
    }
}
