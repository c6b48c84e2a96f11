/*
 * Each test starts AppRunner for one SaaS folder in a child JVM and waits for the health endpoint
 * to list every module and for the webhook receiver to answer. It then probes the deployment's own
 * HTTP endpoints, sends "exit" on stdin and waits for "Modules closed". A ScanningServiceStandIn
 * on port 9202 is started once for the class and shared by both tests. It is stopped afterwards
 * only if this class started it.
 */
package com.valsanor.bolt.deploy;

import com.valsanor.standin.ws.ScanningServiceStandIn;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The README's start of the SaaS deployments config/bitbucket-cloud and config/azure-devops: AppRunner in its own
 * JVM. The health server on 9494 lists the deployment's modules, the webhook receiver (4567) and the operation API
 * answer, and a line starting with "exit" stops the modules. MariaDB (database security_test), Azurite and Redis
 * come from scripts/services.sh; the scanning-service stand-in answers on 9202 (the environments of the test
 * database name it), so the webhook handler's start-up look-up of the supported file extensions is quick.
 */
class SaasStartTest {

    /**
     * The same list is required of both deployments; each name must appear quoted somewhere in the
     * health body.
     */
    private static final List<String> MODULES = List.of("WebhookInterceptorModule", "WebhookHandlerModule",
            "IssuesPublisherModule", "OperationApiModule", "CheckRunTimeoutModule", "CheckRunFailModule",
            "SastResultsPublisherModule", "SastUpdatePublisherModule", "ReachabilityModule", "DeadQueueRetryModule",
            "ScheduleProducerModule", "ScheduledJobConsumerModule");

    /**
     * Set only after start succeeds and left null when the port was taken, so stopScanningService
     * leaves another test's server running.
     */
    private static ScanningServiceStandIn scanningService;

    @BeforeAll
    static void scanningService() {
        ScanningServiceStandIn standIn = new ScanningServiceStandIn();
        try {
            standIn.start(9202);
            scanningService = standIn;
        } catch (IOException alreadyServed) {
            // another test of this JVM serves the port already
        }
    }

    @AfterAll
    static void stopScanningService() {
        if (scanningService != null) {
            scanningService.stop();
        }
    }

    @Test
    void bitbucketCloudStartsServesTheAppAndStopsOnExit() throws Exception {
        try (ChildJvm app = ChildJvm.start("bitbucket-cloud", "com.valsanor.bolt.AppRunner")) {
            assertStarted(app);
            // the app lifecycle resource is served on Bitbucket Cloud only, with the folder's app descriptor
            HttpResponse<String> descriptor = ChildJvm.get("http://localhost:4567/bb-app/descriptor");
            assertNotNull(descriptor);
            assertEquals(200, descriptor.statusCode());
            // The body must equal the file's text exactly, so editing the descriptor file also
            // changes the expected response.
            assertEquals(Files.readString(ChildJvm.REPO.toPath().resolve("config/bitbucket-cloud/bitbucket-cloud-app-descriptor.json")),
                    descriptor.body());
            // Bitbucket Cloud's operation API listens on 8087 and Azure DevOps's on 8086, each
            // under its own path.
            assertAnswers("http://localhost:8087/bolt4bbc/operation/");
            assertStopsOnExit(app);
        }
    }

    @Test
    void azureDevOpsStartsAndStopsOnExit() throws Exception {
        try (ChildJvm app = ChildJvm.start("azure-devops", "com.valsanor.bolt.AppRunner")) {
            assertStarted(app);
            HttpResponse<String> lifecycle = ChildJvm.get("http://localhost:4567/bb-app/healthcheck");
            assertNotNull(lifecycle);
            // A 404 rather than null shows the receiver is up but has no /bb-app route in this
            // deployment.
            assertEquals(404, lifecycle.statusCode(), "/bb-app is Bitbucket Cloud's");
            assertAnswers("http://localhost:8086/bolt4azdo/operation/");
            assertStopsOnExit(app);
        }
    }

    private static void assertStarted(ChildJvm app) throws Exception {
        // 120 s covers the whole start-up; until the health server listens, get returns null and
        // awaitAnswer keeps polling every 300 ms.
        HttpResponse<String> health = ChildJvm.awaitAnswer("http://localhost:9494/healthcheck/service/health-check/version",
                Duration.ofSeconds(120));
        assertNotNull(health, "no health answer:\n" + app.output());
        assertTrue(health.body().contains("\"activeModules\""), health.body());
        for (String module : MODULES) {
            assertTrue(health.body().contains("\"" + module + "\""), module + " missing in " + health.body());
        }
        // Polled separately, because the health server answering does not mean port 4567 already
        // does.
        HttpResponse<String> receiver = ChildJvm.awaitAnswer("http://localhost:4567/payload/healthcheck", Duration.ofSeconds(30));
        assertNotNull(receiver, "webhook receiver not up:\n" + app.output());
        assertEquals(200, receiver.statusCode());
    }

    /** The operation API's server answers (any HTTP status: the path names no resource). */
    private static void assertAnswers(String url) throws InterruptedException {
        assertNotNull(ChildJvm.awaitAnswer(url, Duration.ofSeconds(30)), url + " does not answer");
    }

    private static void assertStopsOnExit(ChildJvm app) throws Exception {
        // Shutdown is driven over stdin; ChildJvm.close still destroys the process afterwards if
        // it has not ended.
        app.sendLine("exit");
        assertTrue(app.awaitLine(line -> line.contains("Modules closed"), Duration.ofSeconds(60)),
                "no 'Modules closed' after exit:\n" + app.output());
    }
}
