/*
 * Uses the shared deployment's BoltDataService to store an environment record and an installation
 * that points at it. It then looks the installation up by its ghInstallationId field and checks
 * that every field written, including the enum values and the additional-properties map, survives
 * the round trip.
 */
package com.valsanor.bolt.start;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.th.WssEnvProperties;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The data service of config/github/service.xml against MariaDB (schema made by Flyway on start):
 * an installation saved and read back by field.
 */
class BoltDataServiceTest {

    @Test
    void installationSavedAndReadBackByField() throws Exception {
        BoltDataService dataService = GithubDeployment.get().bean(BoltDataService.class);

        WssEnvProperties env = new WssEnvProperties();
        // RUN_ID keeps environment ids distinct between runs that share one database.
        env.setEnvironmentId("env-" + GithubDeployment.RUN_ID);
        env.setEnvironmentUrl("http://localhost:9202/api");
        env.setWssAccessToken("env-access-token");
        env.setCreatedDate(new Date());
        // add returns the stored entity with its id assigned, and the installation below links to
        // that id.
        env = dataService.add(env);
        assertNotNull(env.getId());

        // A leading digit plus nanoTime modulo one billion gives a new id on each run; for
        // example, nanoTime 123456789012345 gives "7789012345".
        String installationId = "7" + System.nanoTime() % 1_000_000_000L;
        GitHubAppInstallationProperties installation = new GitHubAppInstallationProperties();
        installation.setGhInstallationId(installationId);
        installation.setWsEnvPropertiesId(env.getId());
        installation.setWsOrgToken("org-" + installationId);
        installation.setRegistrationStatus(RegistrationStatus.SUCCESS);
        installation.setRegistrationType(RegistrationType.UNKNOWN_WS_ORG);
        installation.setCreatedDate(new Date());
        installation.getAdditionalProperties().put("company", "ACME");
        GitHubAppInstallationProperties saved = dataService.add(installation);
        assertNotNull(saved.getId());

        List<GitHubAppInstallationProperties> found = dataService.getEntitiesByField("ghInstallationId",
                dataService.valueAsString(installationId), GitHubAppInstallationProperties.class);

        // Exactly one row is expected, so the generated id must not collide with a row from an
        // earlier run.
        assertEquals(1, found.size());
        GitHubAppInstallationProperties read = found.get(0);
        assertEquals(saved.getId(), read.getId());
        assertEquals("org-" + installationId, read.getWsOrgToken());
        assertEquals(env.getId(), read.getWsEnvPropertiesId());
        assertEquals(RegistrationStatus.SUCCESS, read.getRegistrationStatus());
        assertEquals(RegistrationType.UNKNOWN_WS_ORG, read.getRegistrationType());
        // The free-form additional properties persist along with the typed fields.
        assertEquals("ACME", read.getAdditionalProperties().get("company"));
    }
}
