/*
 * Starts DeletePayloadModule on its own health server, stores an installation and three payloads
 * that differ in age and installation link, triggers the deletion over HTTP and checks which
 * payload ids remain. The module is initialized before its route is served. The installation is
 * stored first so that one payload can refer to its id.
 */
package com.valsanor.bolt.start;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.GitHubPayload;
import com.valsanor.bolt.module.webhook.DeletePayloadModule;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * DeletePayloadModule on its health-server route: stored webhook payloads older than a week and
 * linked to no installation are deleted; recent ones and linked ones stay.
 */
class DeletePayloadModuleTest {

    @Test
    void deletesOldUnlinkedPayloads() throws Exception {
        GithubDeployment deployment = GithubDeployment.get();
        BoltDataService dataService = deployment.bean(BoltDataService.class);
        DeletePayloadModule module = deployment.bean("DeletePayloadModule", DeletePayloadModule.class);
        module.init();
        // healthServer returns the port it listens on, and that port forms the route URL below.
        int port = deployment.healthServer(List.of(module));

        // Ten days old is past the one-week limit, so each payload's fate depends only on its age
        // and link.
        Date tenDaysAgo = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10));
        GitHubAppInstallationProperties installation = new GitHubAppInstallationProperties();
        installation.setGhInstallationId("8" + System.nanoTime() % 1_000_000_000L);
        installation.setCreatedDate(new Date());
        installation = dataService.add(installation);

        // Only this payload is both old and unlinked, so it alone should be deleted.
        GitHubPayload oldUnlinked = payload(dataService, tenDaysAgo, null);
        GitHubPayload recentUnlinked = payload(dataService, new Date(), null);
        GitHubPayload oldLinked = payload(dataService, tenDaysAgo, installation.getId());

        String answer = GithubDeployment.httpGet("http://localhost:" + port + "/deletepayloadmodule/deletewebhookpayload");

        assertTrue(answer.contains("Success"), answer);
        // Looks the ids up across all payloads, since other tests may have stored payloads in the
        // same database.
        List<String> left = dataService.getAll(GitHubPayload.class).stream().map(GitHubPayload::getId).toList();
        assertFalse(left.contains(oldUnlinked.getId()));
        assertTrue(left.contains(recentUnlinked.getId()));
        assertTrue(left.contains(oldLinked.getId()));
        // The kept linked payload still refers to the same installation after the deletion run.
        assertEquals(installation.getId(), dataService.getById(oldLinked.getId(), GitHubPayload.class).getGhAppInstPropertiesId());
    }

    /**
     * Stores a payload with the given creation date and installation id; null leaves it linked to
     * no installation.
     */
    private static GitHubPayload payload(BoltDataService dataService, Date created, String installationId) {
        GitHubPayload payload = new GitHubPayload();
        payload.setCreatedDate(created);
        payload.setGhInstallationPayload("{\"action\":\"created\"}");
        payload.setGhAppInstPropertiesId(installationId);
        return dataService.add(payload);
    }
}
