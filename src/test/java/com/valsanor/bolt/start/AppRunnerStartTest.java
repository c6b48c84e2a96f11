/*
 * Launches the whole application as a child JVM with the test JVM's class path and selected system
 * properties. It waits for the health endpoint to list every expected module, sends "exit" on the
 * child's standard input, and waits for the shutdown line in its output. A background thread
 * collects the child's merged output into a list; both threads synchronize on that list. The
 * finally block always ends the child, whether the assertions pass or fail.
 */
package com.valsanor.bolt.start;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The README's start: AppRunner with BOLT4SCM_HOME=config/github in its own JVM. The health server
 * on 9494 answers with the deployment's modules, and a line starting with "exit" stops them.
 */
class AppRunnerStartTest {

    /**
     * Each name must appear quoted in the health response, so adding or removing a module in the
     * deployment means updating this list.
     */
    private static final String[] MODULES = {"WebhookInterceptorModule", "WebhookHandlerModule", "IssuesPublisherModule",
            "OperationApiModule", "InstallationsReportModule", "DeletePayloadModule", "SyncGhCom", "UsageStatsModule", "BlastPublisherModule",
            "CheckRunTimeoutModule", "CheckRunFailModule", "SastResultsPublisherModule", "SastUpdatePublisherModule",
            "ReachabilityModule", "DeadQueueRetryModule", "ScheduleProducerModule", "ScheduledJobConsumerModule"};

    /**
     * Binding port 0 and closing the socket yields a port the OS just handed out; another process
     * could still take it before the child binds it.
     */
    private static int freePort() throws java.io.IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void startsAnswersHealthCheckAndStopsOnExit() throws Exception {
        GithubDeployment.get(); // the stand-ins the program reaches
        // Surefire's test class path is preferred so the child sees the test classes and resources
        // too; java.class.path is the fallback.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String tls = System.getProperty("javax.net.ssl.trustStore");
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djavax.net.ssl.trustStore=" + tls, "-Djavax.net.ssl.trustStorePassword=changeit",
                "-Ddb.url=" + System.getProperty("db.url"),
                // the webhook intake on its own port: the job tests' intake may hold 4567 in this JVM
                "-Dwebhook.interceptor.port=" + freePort()));
        if (System.getProperty("jdk.net.hosts.file") != null) {
            command.add("-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"));
        }
        command.addAll(List.of("-cp", classPath, "com.valsanor.bolt.AppRunner"));
        ProcessBuilder builder = new ProcessBuilder(command);
        // The child gets the test's BOLT4SCM_HOME from the environment, while AZURE_AUTHORITY_HOST
        // is taken from a system property instead.
        builder.environment().put("BOLT4SCM_HOME", System.getenv("BOLT4SCM_HOME"));
        builder.environment().put("AZURE_AUTHORITY_HOST", System.getProperty("AZURE_AUTHORITY_HOST"));
        // With stderr merged into stdout, one reader drains everything, so the child cannot stall
        // on a full error pipe.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        List<String> output = new ArrayList<>();
        // Reads until the child's output closes; read errors are swallowed because the process may
        // be destroyed during a read.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (output) {
                        output.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.start();
        try {
            String health = null;
            // Makes up to 240 attempts with a half-second pause after each failure, about two
            // minutes of waiting plus request time. Any exception means the server is not up yet.
            for (int i = 0; i < 240 && health == null; i++) {
                try {
                    health = GithubDeployment.httpGet("http://localhost:9494/healthcheck/service/health-check/version");
                } catch (Exception notYet) {
                    Thread.sleep(500);
                }
            }
            assertTrue(health != null && health.contains("\"activeModules\""), "health: " + health);
            for (String module : MODULES) {
                assertTrue(health.contains("\"" + module + "\""), module + " missing in " + health);
            }

            OutputStream stdin = process.getOutputStream();
            // The newline completes the line the child reads, and flush pushes it through the pipe
            // buffer at once.
            stdin.write("exit\n".getBytes(StandardCharsets.UTF_8));
            stdin.flush();
            boolean closed = false;
            // Polls the collected output for the shutdown message for about a minute, taking the
            // lock so the reader thread cannot change the list during the scan.
            for (int i = 0; i < 120 && !closed; i++) {
                synchronized (output) {
                    closed = output.stream().anyMatch(l -> l.contains("Modules closed"));
                }
                if (!closed) {
                    Thread.sleep(500);
                }
            }
            assertTrue(closed, "no 'Modules closed' after exit");
        } finally {
            // destroy asks for a normal end, waitFor allows up to 20 seconds, and destroyForcibly
            // then kills whatever remains; on a process that has already exited these calls do
            // nothing.
            process.destroy();
            process.waitFor(20, TimeUnit.SECONDS);
            process.destroyForcibly();
        }
    }
}
