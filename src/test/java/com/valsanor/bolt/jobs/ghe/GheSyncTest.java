package com.valsanor.bolt.jobs.ghe;

import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.bolt.module.sync.GheSyncModule;

import java.net.URI;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * GheSyncModule on the health server (/ghesyncmodule/sync): the sync lists the App's installations on GitHub
 * Enterprise with an App JWT, whose private key is an entry of the refused agent configuration. GitHub refuses the
 * listing, the sync finds no installation and queues no installation event, though the App is installed.
 */
class GheSyncTest {

    @Test
    void theSyncStopsAtTheAppPrivateKey() throws Exception {
        Deployment deployment = Ghe.deployment();
        long id = Ghe.nextId();
        String owner = "sync-" + id;
        Ghe.gitHub().addRepository(owner, "api", "main");
        Ghe.gitHub().addInstallation(id, owner, "Organization", "api");
        int port = Ghe.healthServer(deployment, deployment.bean("GheSyncModule", GheSyncModule.class));
        int keyRequests = Ghe.privateKeyRequests(deployment);
        long listings = listings();

        assertEquals(200, Ghe.get(URI.create("http://localhost:" + port + "/ghesyncmodule/sync")).statusCode());

        assertTrue(Ghe.privateKeyRequests(deployment) > keyRequests, "the sync asked for the App private key");
        assertEquals(listings + 1, listings(), "the installations were listed once");
        assertTrue(Ghe.gitHub().requests().stream().noneMatch(r -> r.contains("/installations/" + id)), Ghe.gitHub().requests().toString());
        assertTrue(deployment.scanning().getQueueMessages("webhook").stream().noneMatch(m -> m.contains(owner)),
                "no installation event queued");
    }

    private static long listings() {
        return Ghe.gitHub().requests().stream().filter(r -> r.equals("GET /app/installations") || r.startsWith("GET /app/installations?")).count();
    }
}
