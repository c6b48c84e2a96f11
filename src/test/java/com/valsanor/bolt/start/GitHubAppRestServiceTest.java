/*
 * Drives the deployment's operation API over HTTP, with deployment.gitHub() adding users and
 * issuing OAuth codes on the GitHub side. One scanning-service environment is stored before all
 * tests, and its environment id goes into every registration body. Tests create installation rows
 * directly through BoltDataService and call the API. They then read the row back with
 * installationRow, or query GitHub's own installation endpoint, to see the effect.
 */
package com.valsanor.bolt.start;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.GitHubAppPrivateKey;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.start.GithubDeployment.Installation;

import java.net.http.HttpResponse;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The GitHub App's operation API (GitHubAppRestService on 8085): registering an installation with a
 * scanning-service organization (once; by another user than the installer only after that user's OAuth
 * verification), the organization's installations with their state on GitHub, the App keys, and suspending and
 * unsuspending an installation on GitHub.
 */
class GitHubAppRestServiceTest {

    private static GithubDeployment deployment;
    private static BoltDataService dataService;
    /**
     * These fields are set once in start and shared by all tests; envId is what register sends as
     * uniqueEnvIdentifier.
     */
    private static String envId;

    @BeforeAll
    static void start() throws Exception {
        deployment = GithubDeployment.get();
        dataService = deployment.bean(BoltDataService.class);
        WssEnvProperties env = new WssEnvProperties();
        env.setEnvironmentId("reg-env-" + GithubDeployment.RUN_ID);
        env.setEnvironmentUrl(GithubDeployment.WSS_URL);
        env.setCreatedDate(new Date());
        // The environment id is kept rather than the database id, because the registration body
        // refers to the environment by this identifier.
        envId = dataService.add(env).getEnvironmentId();
        // Started only after the environment is stored; every test below sends its requests to
        // this API.
        deployment.startOperationApi();
    }

    @Test
    void registersOnceThenRefuses() throws Exception {
        // The registering user's e-mail equals the installer's, so registration succeeds without
        // OAuth verification.
        String installationId = installation("dev@mail.example");

        String first = register(installationId, "dev@mail.example");
        assertTrue(first.contains("\"registrationResult\":\"SUCCESS\""), first);
        // installationRow reads the stored row by GitHub installation id, so these assertions see
        // what the API persisted.
        GitHubAppInstallationProperties stored = deployment.installationRow(installationId);
        assertEquals(RegistrationStatus.SUCCESS, stored.getRegistrationStatus());
        assertEquals("org-" + installationId, stored.getWsOrgToken());
        assertNotNull(stored.getActivationTime());

        String second = register(installationId, "dev@mail.example");
        assertTrue(second.contains("\"registrationResult\":\"ALREADY_REGISTERED\""), second);
    }

    @Test
    void registrationByAnotherUserWaitsForThatUsersOAuthVerification() throws Exception {
        String installationId = installation("installer@mail.example");
        String login = "registrar-" + installationId;
        // Both users exist on GitHub, but only the registrar's e-mail matches the registration, so
        // only the registrar's OAuth code may complete it.
        deployment.gitHub().addUser(login, "Registrar", login + "@mail.example");
        deployment.gitHub().addUser("other-" + installationId, "Other", "other-" + installationId + "@mail.example");
        // The stored key supplies the client id, secret and state that the OAuth codes and the
        // verification call must carry.
        GitHubAppPrivateKey key = new GitHubAppPrivateKey();
        key.setSecretName("oauth-app-key-" + installationId);
        key.setGitHubAppId(GithubDeployment.APP_ID);
        key.setWsGitHubAppId(GithubDeployment.WS_APP_ID);
        key.setGitHubAppClientId("Iv1." + installationId);
        key.setGitHubAppClientSecret("client-secret-" + installationId);
        key.setGitHubAppOauthState("state-" + installationId);
        key.setCreatedDate(new Date());
        dataService.add(key);

        String answer = register(installationId, login + "@mail.example");
        assertTrue(answer.contains("\"registrationResult\":\"VERIFICATION_NEEDED\""), answer);
        assertEquals(RegistrationStatus.VERIFICATION_NEEDED, deployment.installationRow(installationId).getRegistrationStatus());

        // A code issued for the other user is refused with FAILED_OAUTH, and the row stays waiting
        // for verification.
        String otherCode = deployment.gitHub().authorizeOAuth(key.getGitHubAppClientId(), key.getGitHubAppClientSecret(), "other-" + installationId);
        String refused = verify(installationId, otherCode, key.getGitHubAppOauthState());
        assertTrue(refused.contains("\"registrationResult\":\"FAILED_OAUTH\""), refused);
        assertEquals(RegistrationStatus.VERIFICATION_NEEDED, deployment.installationRow(installationId).getRegistrationStatus());

        // The registrar's own code, sent with the same state, completes the registration.
        String code = deployment.gitHub().authorizeOAuth(key.getGitHubAppClientId(), key.getGitHubAppClientSecret(), login);
        String verified = verify(installationId, code, key.getGitHubAppOauthState());
        assertTrue(verified.contains("\"registrationResult\":\"SUCCESS\""), verified);
        assertEquals(RegistrationStatus.SUCCESS, deployment.installationRow(installationId).getRegistrationStatus());
    }

    @Test
    void privateKeysListTheAppsKeys() throws Exception {
        GitHubAppPrivateKey key = new GitHubAppPrivateKey();
        // The secret name gets a new id so that this key can be found among keys stored by other
        // tests.
        key.setSecretName("app-key-" + GithubDeployment.nextId());
        key.setGitHubAppId(GithubDeployment.APP_ID);
        key.setWsGitHubAppId(GithubDeployment.WS_APP_ID);
        key.setGitHubAppClientId("Iv1.keys");
        key.setCreatedDate(new Date());
        dataService.add(key);

        HttpResponse<String> response = GithubDeployment.operationApi("GET", "/gitHubApp/privateKeys", null);

        assertEquals(200, response.statusCode());
        // Searches the whole list by secret name rather than by position, and fails with the raw
        // body if the key is missing.
        JsonObject listed = JsonParser.parseString(response.body()).getAsJsonArray().asList().stream()
                .map(e -> e.getAsJsonObject())
                .filter(k -> key.getSecretName().equals(k.get("secretName").getAsString()))
                .findFirst().orElseThrow(() -> new AssertionError(response.body()));
        assertEquals(GithubDeployment.APP_ID, listed.get("gitHubAppId").getAsString());
        assertEquals("Iv1.keys", listed.get("gitHubAppClientId").getAsString());
    }

    @Test
    void installationsAreListedWithTheirStateOnGitHubWhichSuspendAndUnsuspendChange() throws Exception {
        // deployment.register yields an installation whose id, account and orgToken the assertions
        // and calls below use.
        Installation inst = deployment.register("ops", RegistrationType.EXISTING_WS_ORG, "api");

        JsonObject listed = listedInstallation(inst);
        assertEquals("ACTIVE", listed.get("ghInstallationStatus").getAsString());
        assertEquals(inst.account(), listed.get("ghAccountName").getAsString());
        assertEquals(inst.account(), listed.get("mendOrganizationName").getAsString());

        assertEquals(200, GithubDeployment.operationApi("POST", "/gitHubApp/installations/" + inst.id() + "/suspend", null).statusCode());
        // suspended_at on GitHub's own installation record holds a value after suspending and JSON
        // null after unsuspending, apart from what the program lists.
        assertTrue(gitHubInstallation(inst.id()).get("suspended_at").isJsonPrimitive());
        assertEquals("SUSPENDED", listedInstallation(inst).get("ghInstallationStatus").getAsString());

        assertEquals(200, GithubDeployment.operationApi("POST", "/gitHubApp/installations/" + inst.id() + "/unsuspend", null).statusCode());
        assertTrue(gitHubInstallation(inst.id()).get("suspended_at").isJsonNull());
        assertEquals("ACTIVE", listedInstallation(inst).get("ghInstallationStatus").getAsString());
    }

    @Test
    void suspendingAnInstallationGitHubDoesNotKnowFails() throws Exception {
        // registered in the program but gone from GitHub: the suspension is refused there
        String installationId = installation("gone@mail.example");
        GitHubAppInstallationProperties row = deployment.installationRow(installationId);
        // The row gets the App's private key secret name, so the suspend request has a key to use.
        row.setSecretName(GithubDeployment.PRIVATE_KEY_SECRET);
        dataService.update(row);

        assertEquals(500, GithubDeployment.operationApi("POST", "/gitHubApp/installations/" + installationId + "/suspend", null).statusCode());
        // Prefixing 9 gives an id the program has no row for, which the API answers with 404
        // rather than 500.
        assertEquals(404, GithubDeployment.operationApi("POST", "/gitHubApp/installations/9" + installationId + "/suspend", null).statusCode());
    }

    /**
     * Stores an installation row in REGISTRATION status with a new id, the App id and the
     * installer's e-mail, and returns the id; nothing is created on GitHub.
     */
    private static String installation(String installerEmail) {
        // The prefix 4 plus nanoTime modulo one billion keeps these ids apart from the ones other
        // test classes generate with their own prefixes.
        String installationId = "4" + System.nanoTime() % 1_000_000_000L;
        GitHubAppInstallationProperties installation = new GitHubAppInstallationProperties();
        installation.setGhInstallationId(installationId);
        installation.setScmAccountId("acct-" + installationId);
        installation.setGitHubAppId(GithubDeployment.APP_ID);
        installation.setInstallationUserEmail(installerEmail);
        installation.setRegistrationStatus(RegistrationStatus.REGISTRATION);
        installation.setCreatedDate(new Date());
        dataService.add(installation);
        return installationId;
    }

    /**
     * Builds the registration JSON by concatenation, so the values must contain no quotes; the
     * organization token is always "org-" plus the installation id.
     */
    private static String register(String installationId, String userEmail) throws Exception {
        String body = "{\"ghInstallationId\":\"" + installationId + "\",\"uniqueEnvIdentifier\":\"" + envId
                + "\",\"wsOrganizationToken\":\"org-" + installationId + "\",\"userEmail\":\"" + userEmail
                + "\",\"registrationType\":\"UNKNOWN_WS_ORG\",\"userCountry\":\"NL\","
                + "\"licenseCreationTime\":\"2026-01-01T00:00:00\"}";
        return GithubDeployment.operationApi("POST", "/gitHubApp/registration", body).body();
    }

    /**
     * Sends code and state as query parameters without URL encoding, so they must hold no reserved
     * characters.
     */
    private static String verify(String installationId, String code, String state) throws Exception {
        return GithubDeployment.operationApi("POST", "/gitHubApp/verification?installationId=" + installationId
                + "&code=" + code + "&state=" + state, null).body();
    }

    /**
     * Lists the installations for the organization token and requires exactly one, which must be
     * the given installation.
     */
    private static JsonObject listedInstallation(Installation inst) throws Exception {
        HttpResponse<String> response = GithubDeployment.operationApi("GET", "/gitHubApp/installations?orgToken=" + inst.orgToken(), null);
        assertEquals(200, response.statusCode(), response.body());
        JsonArray listed = JsonParser.parseString(response.body()).getAsJsonArray();
        assertEquals(1, listed.size(), response.body());
        assertEquals(inst.id(), listed.get(0).getAsJsonObject().get("ghInstallationId").getAsString());
        return listed.get(0).getAsJsonObject();
    }

    /**
     * Reads the installation straight from GitHub's App API, bypassing the program, to see the
     * suspension state GitHub holds.
     */
    private static JsonObject gitHubInstallation(String installationId) throws Exception {
        return deployment.gitHubApp("GET", "/app/installations/" + installationId).getAsJsonObject();
    }
}
