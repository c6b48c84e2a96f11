/*
 * Tests SyncGhCom through its health-server routes. Setup initializes the module, serves it on a
 * port and stores an App private-key row naming the deployment's secret. Each test then stores an
 * installation row under a fresh numeric id and adds it to the GitHub double's installation list
 * or leaves it out. It calls one route by HTTP GET and checks the answer text, the GitHub requests
 * recorded, and either the stored row or the webhook queue.
 */
package com.valsanor.bolt.start;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.queue.CloudQueue;
import com.microsoft.azure.storage.queue.CloudQueueMessage;
import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.GitHubAppPrivateKey;
import com.valsanor.bolt.module.sync.SyncGhCom;
import com.valsanor.common.configuration.ConfigurationMgr;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SyncGhCom on its health-server routes, against the GitHub API stand-in (App JWT signed with the
 * key the Key Vault stand-in holds): listing the App installations stamps the stored ones, and
 * deleting an installation the App no longer has sends an installation "deleted" event to the
 * webhook queue (Azurite).
 */
class SyncGhComTest {

    private static GithubDeployment deployment;
    private static BoltDataService dataService;
    private static int port;

    @BeforeAll
    static void setUp() throws Exception {
        deployment = GithubDeployment.get();
        // Used directly to add rows and read them back, bypassing the module.
        dataService = deployment.bean(BoltDataService.class);
        SyncGhCom module = deployment.bean("SyncGhCom", SyncGhCom.class);
        module.init();
        // The returned port is the one the module's routes are served on.
        port = deployment.healthServer(List.of(module));

        // The key row ties the App id to the secret name the Key Vault side holds, which is how
        // the module can sign its App JWT.
        GitHubAppPrivateKey key = new GitHubAppPrivateKey();
        key.setGitHubAppId(GithubDeployment.APP_ID);
        key.setWsGitHubAppId("bolt4gh");
        key.setSecretName(GithubDeployment.PRIVATE_KEY_SECRET);
        key.setCreatedDate(new Date());
        dataService.add(key);
    }

    @Test
    void listStampsInstalledInstallations() throws Exception {
        // Taken before the call; the later check allows one second of slack for clock differences.
        long start = System.currentTimeMillis();
        // Stored with time zero, so any stamp the listing writes is clearly newer.
        String installationId = store(new Date(0));
        // Listed as installed on GitHub, so the listing includes this id.
        deployment.gitHub().addInstallation(Long.parseLong(installationId), "acme", "Organization", "api");

        String answer = GithubDeployment.httpGet("http://localhost:" + port + "/syncghcom/getallappinstallations");

        assertTrue(answer.startsWith("Success getAllAppInstallations"), answer);
        assertTrue(deployment.gitHub().requests().stream().anyMatch(r -> r.startsWith("GET /app/installations")));
        Date lastSync = read(installationId).getLastSyncTime();
        assertTrue(lastSync != null && lastSync.getTime() >= start - 1000, "lastSyncTime " + lastSync);
    }

    @Test
    void deleteOfUninstalledInstallationQueuesDeletedEvent() throws Exception {
        // Never added to GitHub, so the App no longer has this installation.
        String installationId = store(null);

        String answer = GithubDeployment.httpGet("http://localhost:" + port
                + "/syncghcom/deleteinstallation?installationId=" + installationId);

        assertEquals("Success delete installation.", answer);
        // The exact token request for this id shows the module checked the installation on GitHub
        // before deleting.
        assertTrue(deployment.gitHub().requests().stream().anyMatch(
                r -> r.equals("POST /app/installations/" + installationId + "/access_tokens")));
        String event = findQueued(installationId);
        assertTrue(event != null && event.contains("deleted") && event.contains("installation"), "queued: " + event);
    }

    @Test
    void deleteOfStillInstalledInstallationIsRefused() throws Exception {
        String installationId = store(null);
        // Still installed on GitHub, so the delete must be refused.
        deployment.gitHub().addInstallation(Long.parseLong(installationId), "acme", "Organization", "api");

        String answer = GithubDeployment.httpGet("http://localhost:" + port
                + "/syncghcom/deleteinstallation?installationId=" + installationId);

        assertEquals("GitHub application is still installed.", answer);
    }

    private static String store(Date lastSyncTime) {
        // Numeric so Long.parseLong accepts it, and distinct per call, which keeps rows and queue
        // messages apart. For example, nanoTime 12345678901234 gives remainder 678901234 and the
        // id "6678901234".
        String installationId = "6" + System.nanoTime() % 1_000_000_000L;
        GitHubAppInstallationProperties installation = new GitHubAppInstallationProperties();
        installation.setGhInstallationId(installationId);
        installation.setGitHubAppId(GithubDeployment.APP_ID);
        installation.setSecretName(GithubDeployment.PRIVATE_KEY_SECRET);
        installation.setWsGitHubAppId("bolt4gh");
        // The org token is derived from the id, so it is unique too.
        installation.setWsOrgToken("org-" + installationId);
        installation.setScmAccountId("4242");
        installation.setCreatedDate(new Date());
        installation.setLastSyncTime(lastSyncTime);
        dataService.add(installation);
        return installationId;
    }

    private static GitHubAppInstallationProperties read(String installationId) {
        // get(0) throws if no row matches, which fails the test at once.
        return dataService.getEntitiesByField("ghInstallationId", dataService.valueAsString(installationId),
                GitHubAppInstallationProperties.class).get(0);
    }

    private static String findQueued(String installationId) throws Exception {
        // The queue connection comes from the deployment's configuration.
        String connection = deployment.bean(ConfigurationMgr.class).getString("azure.storage.queue.connection.string");
        CloudQueue queue = CloudStorageAccount.parse(connection).createCloudQueueClient()
                .getQueueReference(GithubDeployment.WEBHOOK_QUEUE);
        // Up to ten tries 500 ms apart, about five seconds for the event to appear.
        for (int attempt = 0; attempt < 10; attempt++) {
            // Peeking reads up to 32 messages without removing them; other tests' messages stay
            // and are skipped by id.
            for (CloudQueueMessage message : queue.peekMessages(32)) {
                String content = message.getMessageContentAsString();
                if (content.contains(installationId)) {
                    return content;
                }
            }
            Thread.sleep(500);
        }
        // Null once the tries run out; the caller's assertion prints it.
        return null;
    }
}
