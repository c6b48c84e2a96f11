package com.valsanor.bolt.start;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.operation.api.OperationApiModule;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The operation API (OperationApiModule, port 8085): registering a GitHub installation with a scanning-service
 * organization, a second registration refused, and a registration by another user waiting for
 * verification.
 */
class GitHubAppRestServiceTest {

    private static final String BASE = "http://localhost:8085/bolt4gh/operation/gitHubApp";
    private static OperationApiModule module;
    private static BoltDataService dataService;
    private static String envId;

    @BeforeAll
    static void start() throws Exception {
        GithubDeployment deployment = GithubDeployment.get();
        dataService = deployment.bean(BoltDataService.class);
        WssEnvProperties env = new WssEnvProperties();
        env.setEnvironmentId("reg-env-" + GithubDeployment.RUN_ID);
        env.setEnvironmentUrl("http://localhost:9202/api");
        env.setCreatedDate(new Date());
        envId = dataService.add(env).getEnvironmentId();
        module = deployment.bean("OperationApiModule", OperationApiModule.class);
        module.init();
        module.start();
        for (int i = 0; i < 60; i++) {
            try {
                GithubDeployment.httpGet(BASE + "/privateKeys");
                break;
            } catch (Exception notYet) {
                Thread.sleep(250);
            }
        }
    }

    @AfterAll
    static void stop() {
        module.stop();
    }

    @Test
    void registersOnceThenRefuses() throws Exception {
        String installationId = installation("dev@mail.example");

        String first = post(installationId, "dev@mail.example");
        assertTrue(first.contains("\"registrationResult\":\"SUCCESS\""), first);
        GitHubAppInstallationProperties stored = read(installationId);
        assertEquals(RegistrationStatus.SUCCESS, stored.getRegistrationStatus());
        assertEquals("org-" + installationId, stored.getWsOrgToken());
        assertNotNull(stored.getActivationTime());

        String second = post(installationId, "dev@mail.example");
        assertTrue(second.contains("\"registrationResult\":\"ALREADY_REGISTERED\""), second);
    }

    @Test
    void registrationByAnotherUserNeedsVerification() throws Exception {
        String installationId = installation("installer@mail.example");

        String answer = post(installationId, "someone-else@mail.example");

        assertTrue(answer.contains("\"registrationResult\":\"VERIFICATION_NEEDED\""), answer);
        assertEquals(RegistrationStatus.VERIFICATION_NEEDED, read(installationId).getRegistrationStatus());
    }

    private static String installation(String installerEmail) {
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

    private static GitHubAppInstallationProperties read(String installationId) {
        return dataService.getEntitiesByField("ghInstallationId", dataService.valueAsString(installationId),
                GitHubAppInstallationProperties.class).get(0);
    }

    private static String post(String installationId, String userEmail) throws Exception {
        String body = "{\"ghInstallationId\":\"" + installationId + "\",\"uniqueEnvIdentifier\":\"" + envId
                + "\",\"wsOrganizationToken\":\"org-" + installationId + "\",\"userEmail\":\"" + userEmail
                + "\",\"registrationType\":\"UNKNOWN_WS_ORG\",\"userCountry\":\"NL\","
                + "\"licenseCreationTime\":\"2026-01-01T00:00:00\"}";
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BASE + "/registration"))
                .header("Content-Type", "application/json").header("ctxId", "test-" + installationId)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        return response.body();
    }
}
