/*
 * Starts a JVM as a child process and lets a test watch and steer it. start builds the command
 * line and environment. A daemon thread then copies the merged stdout and stderr, line by line,
 * into a shared list, which awaitLine, awaitExit and output read under its monitor. sendLine
 * writes to the child's stdin and close stops the child. The static get and awaitAnswer poll HTTP
 * endpoints that the child serves.
 */
package com.valsanor.bolt.deploy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * A main class of the program (or of the tests) run in its own JVM with BOLT4SCM_HOME=config/&lt;name&gt;:
 * ConfigurationMgrImpl reads the folder only from the environment, and the surefire JVM has config/github.
 * The child gets the test class path and the JVM options the README gives (hosts file, trust store, sign-in
 * host) and the test database; no activation key or W4D_ override of the test environment reaches it.
 */
final class ChildJvm implements AutoCloseable {

    /**
     * Found once, when the class loads, by walking up from the working directory; start resolves
     * deployment folders against it and runs the child there.
     */
    static final File REPO = repositoryRoot();
    static final String TEST_DB_URL = "jdbc:mariadb://localhost:3306/security_test?useMysqlMetadata=true";

    private final Process process;
    /**
     * Every line the child has printed, in order. The list is also the monitor the reader notifies
     * on and waiters block on, so every access synchronizes on it.
     */
    private final List<String> output = new ArrayList<>();
    private final Thread reader;

    private ChildJvm(Process process) {
        this.process = process;
        // Reading starts right away, because a child that fills the pipe buffer would otherwise
        // block on its own output.
        this.reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (output) {
                        output.add(line);
                        output.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a reader left on a child that never closes its output does not keep the test
        // JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts {@code mainClass} with BOLT4SCM_HOME=config/{@code deployment}. */
    static ChildJvm start(String deployment, String mainClass, String... args) throws IOException {
        File home = new File(REPO, "config/" + deployment);
        if (!new File(home, "module.xml").isFile()) {
            throw new IllegalStateException("no deployment folder " + home);
        }
        // surefire.test.class.path is used when it is set, otherwise this JVM's own class path, so
        // the child sees the same classes as the tests.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Ddb.url=" + TEST_DB_URL));
        // Only properties set in this JVM are passed on; an absent one is left out rather than
        // passed as the text null.
        for (String key : List.of("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")) {
            if (System.getProperty(key) != null) {
                command.add("-D" + key + "=" + System.getProperty(key));
            }
        }
        command.addAll(List.of("-cp", classPath, mainClass));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(REPO).redirectErrorStream(true);
        Map<String, String> env = builder.environment();
        // The child inherits a copy of this JVM's environment, so the variables are removed from
        // that copy before the process starts.
        env.keySet().removeIf(name -> name.startsWith("W4D_") || name.equals("WS_ACTIVATION_KEY"));
        env.put("BOLT4SCM_HOME", home.getAbsolutePath());
        // A system property takes precedence over the environment variable of the same name.
        String authorityHost = System.getProperty("AZURE_AUTHORITY_HOST", System.getenv("AZURE_AUTHORITY_HOST"));
        if (authorityHost != null) {
            env.put("AZURE_AUTHORITY_HOST", authorityHost);
        }
        return new ChildJvm(builder.start());
    }

    /** Waits until a line of the output matches; true if one did within the time. */
    boolean awaitLine(Predicate<String> matcher, Duration timeout) throws InterruptedException {
        long end = System.nanoTime() + timeout.toNanos();
        synchronized (output) {
            // seen keeps its place across wake-ups, so each line is tested once, and lines printed
            // before the call are tested too.
            int seen = 0;
            while (true) {
                for (; seen < output.size(); seen++) {
                    if (matcher.test(output.get(seen))) {
                        return true;
                    }
                }
                long left = end - System.nanoTime();
                // Gives up at the deadline. It also gives up once the child has ended and the
                // reader has drained its output, since no new line can come after that.
                if (left <= 0 || (!process.isAlive() && !reader.isAlive())) {
                    return false;
                }
                // Waits at most 200 ms and at least 1 ms, so the liveness check reruns even
                // without a notify, and wait(0) is never reached, since that would mean forever.
                // For example, 750 ms left waits 200 ms, and 0.4 ms left rounds down to 0 and
                // waits 1 ms.
                output.wait(Math.max(1, Math.min(TimeUnit.NANOSECONDS.toMillis(left), 200)));
            }
        }
    }

    /** Waits for the process to end and for its output to be read; the exit code, or null if it still runs. */
    Integer awaitExit(Duration timeout) throws InterruptedException {
        if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
            return null;
        }
        // The process has ended, but the reader may still be copying the last lines; joining it
        // for up to 5 s lets output() include them.
        reader.join(5000);
        return process.exitValue();
    }

    void sendLine(String line) throws IOException {
        OutputStream stdin = process.getOutputStream();
        stdin.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        stdin.flush();
    }

    String output() {
        synchronized (output) {
            return String.join("\n", output);
        }
    }

    @Override
    public void close() throws InterruptedException {
        // destroy asks for a normal termination first and gives the child 20 s to shut down before
        // it is killed.
        process.destroy();
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /** GET {@code url}; the response, or null while nothing answers. */
    static HttpResponse<String> get(String url) {
        try {
            // A new client is built for each call with a 2 s connect timeout, so polling a port
            // nothing listens on fails fast.
            return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build().send(
                    HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            // Refused connections and timeouts end up here and mean nothing answers yet; any HTTP
            // status, even 404 or 500, counts as a response.
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the next sleep in awaitAnswer throws and the polling
            // stops.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Polls {@code url} until it answers; the response, or null after the time. */
    static HttpResponse<String> awaitAnswer(String url, Duration timeout) throws InterruptedException {
        long end = System.nanoTime() + timeout.toNanos();
        while (System.nanoTime() < end) {
            HttpResponse<String> response = get(url);
            if (response != null) {
                return response;
            }
            Thread.sleep(300);
        }
        return null;
    }

    private static File repositoryRoot() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        // The root is the first directory upwards that holds config/github/module.xml; reaching
        // the file-system root without finding one throws.
        while (dir != null && !new File(dir, "config/github/module.xml").isFile()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            throw new IllegalStateException("run from inside the repository");
        }
        return dir;
    }
}
