package com.valsanor.bolt.azdo.service.snapshot;

import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.storage.ObjectStorage;
import com.valsanor.common.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

/**
 * Stores rendered check-run bodies in object storage. Best-effort: any failure
 * is logged and swallowed.
 *
 * <p>Uploads run on striped single-thread writers with bounded queues. A key
 * always hashes to the same stripe, so uploads to one key run in submission
 * order. A full queue drops the upload; drops are logged, and a dropped
 * final (non-pending) report is logged as an error.
 */
public class CheckRunSnapshotPublisher {

    static final String CONTENT_TYPE = "application/json";
    static final String CONTENT_ENCODING = "gzip";

    private static final String KEY_PREFIX = "azdo-checkruns/";

    // QUEUE_CAPACITY is split evenly across UPLOAD_STRIPES single-thread writers.
    private static final String THREAD_NAME = "checkrun-snapshot-publisher";
    /**
     * Each stripe queue holds 1000 / 4 = 250 uploads.
     */
    private static final int QUEUE_CAPACITY = 1000;
    private static final int UPLOAD_STRIPES = 4;

    // Any state other than this one counts as final.
    private static final String PENDING_STATE = "pending";
    // Non-final drops are logged the first time and then every Nth.
    private static final int DROP_LOG_INTERVAL = 100;

    // Maps a check's hidden header name (Mend and LorleRix spellings) to its snapshot type.
    private static final Map<String, SnapshotType> TYPES_BY_HIDDEN_HEADER = new HashMap<>();

    static {
        register(new SnapshotType("Security", "security", "Mend Security Check"),
                "MEND-VULNERABILITY", "LORLERIX-VULNERABILITY");
        register(new SnapshotType("License", "license", "Mend License Check"),
                "MEND-LICENSE", "LORLERIX-LICENSE");
        register(new SnapshotType("IaC", "iac", "Mend IaC Check"),
                "MEND-IAC", "LORLERIX-IAC");
        register(new SnapshotType("Configuration", "configuration", "Mend Configuration Change"),
                "MEND-CONFIGURATION-CHANGE", "LORLERIX-CONFIGURATION-CHANGE");
        register(new SnapshotType("Manual scan", "manual-scan", "Mend Manual Scan"),
                "MEND-MANUAL-SCAN", "LORLERIX-MANUAL-SCAN");
        register(new SnapshotType("Migration", "migration", "Mend Configuration Migration"),
                "MEND-MIGRATION", "LORLERIX-MIGRATION");
        // Code Security's hidden header is its display name.
        register(new SnapshotType("SAST", "sast", "Mend Code Security Check"),
                "Mend Code Security Check", "LorleRix Code Security Check");
    }

    /**
     * A name that is registered twice keeps the type from its last registration.
     */
    private static void register(SnapshotType type, String... hiddenHeaderNames) {
        for (String name : hiddenHeaderNames) {
            TYPES_BY_HIDDEN_HEADER.put(name, type);
        }
    }

    private final ObjectStorage storage;
    private final JsonSerializer json;
    private final Logger logger;
    private final Clock clock;
    private final Executor executor;

    public CheckRunSnapshotPublisher(ObjectStorage storage, JsonSerializer json, Logger logger) {
        // The writer threads are daemons, so uploads still queued when the JVM exits are lost.
        this(storage, json, logger, Clock.systemUTC(), newExecutor(logger));
    }

    CheckRunSnapshotPublisher(ObjectStorage storage, JsonSerializer json, Logger logger, Clock clock,
                              Executor executor) {
        this.executor = executor;
        this.storage = storage;
        this.json = json;
        this.logger = logger;
        this.clock = clock;
    }

    public boolean isEnabled() {
        return storage != null && storage.isEnabled();
    }

    /**
     * Stores one rendered check-run body. Serialization and compression happen
     * here; the upload itself is handed to the executor.
     *
     * @param hiddenHeaderName the check run's hidden header, which selects its type
     */
    public void publish(LogContext logContext, String orgId, String repoId, String commitId, String prId,
                        String hiddenHeaderName, String state, String markdown) {
        // Disabled or absent storage returns without logging.
        if (!isEnabled()) {
            return;
        }
        // Only these three ids are required because they build the key. A blank prId is stored as
        // given.
        if (StringUtils.isBlanks(orgId, repoId, commitId)) {
            logger.warn(logContext, "Skipping the check-run snapshot: the org, repo or commit id is missing");
            return;
        }

        try {
            SnapshotType type = typeFor(hiddenHeaderName);
            CheckRunSnapshot snapshot = new CheckRunSnapshot(orgId, repoId, commitId, prId, type.checkType(),
                    type.title(), state, markdown, clock.instant().toString());
            String key = keyFor(orgId, repoId, commitId, type.slug());
            // Serializing and compressing before queueing means the queue holds only finished
            // bytes. Failures here reach the catch below.
            byte[] body = gzip(json.serializeWithNulls(snapshot));
            // A null state counts as final, and any casing of "pending" counts as pending.
            executor.execute(new Upload(key, !PENDING_STATE.equalsIgnoreCase(state), commitId,
                    () -> upload(logContext, key, body, commitId)));
        } catch (Exception e) {
            logger.error(logContext, "Failed to store the check-run snapshot for commit " + commitId, e);
        }
    }

    private void upload(LogContext logContext, String key, byte[] body, String commitId) {
        try {
            // The key depends only on commit and type, so each later state for a check goes to the
            // same object. Stripe ordering makes the last one submitted land last, unless an
            // upload is dropped.
            storage.put(key, body, CONTENT_TYPE, CONTENT_ENCODING);
        } catch (Exception e) {
            logger.error(logContext, "Failed to store the check-run snapshot for commit " + commitId, e);
        }
    }

    /** A queued upload: its target key, whether it carries a final (non-pending)
     * state, and its commit, so the drop logger can report them. */
    static final class Upload implements Runnable {
        final String key;
        final boolean finalState;
        final String commitId;
        private final Runnable work;

        Upload(String key, boolean finalState, String commitId, Runnable work) {
            this.key = key;
            this.finalState = finalState;
            this.commitId = commitId;
            this.work = work;
        }

        @Override
        public void run() {
            work.run();
        }
    }

    private static Executor newExecutor(Logger logger) {
        RejectedExecutionHandler onDrop = dropLogger(logger);
        Executor[] stripes = new Executor[UPLOAD_STRIPES];
        for (int i = 0; i < UPLOAD_STRIPES; i++) {
            // One thread per stripe is what keeps uploads to one key in submission order.
            stripes[i] = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(QUEUE_CAPACITY / UPLOAD_STRIPES),
                    runnable -> {
                        Thread thread = new Thread(runnable, THREAD_NAME);
                        thread.setDaemon(true);
                        return thread;
                    }, onDrop);
        }
        // The cast assumes every task is an Upload. This executor only receives tasks from
        // publish, which always wraps the work in one.
        return task -> stripes[stripeFor(((Upload) task).key)].execute(task);
    }

    /** Routes a key to a stripe. {@code Math.floorMod}, not {@code %}: hashCode is a signed int and
     * {@code %} keeps the dividend's sign, so negative hashes would index below zero. */
    static int stripeFor(String key) {
        // For example, floorMod(-7, 4) is 1, where -7 % 4 would be -3.
        return Math.floorMod(key.hashCode(), UPLOAD_STRIPES);
    }

    /** Logs a dropped final report as an error; other drops are warned about the first time
     * and then every {@value #DROP_LOG_INTERVAL}th. */
    static RejectedExecutionHandler dropLogger(Logger logger) {
        // All stripes share this handler, so the counter totals drops across every stripe, final
        // drops included.
        AtomicLong drops = new AtomicLong();
        return (task, pool) -> {
            long total = drops.incrementAndGet();
            // Final drops are logged every time, with no rate limit.
            if (task instanceof Upload && ((Upload) task).finalState) {
                logger.error("Dropped the final check-run snapshot for commit " + ((Upload) task).commitId
                        + ": the upload queue is full, so its extension report stays out of date");
            } else if (total == 1 || total % DROP_LOG_INTERVAL == 0) {
                logger.warn("Dropped a check-run snapshot: the upload queue is full (" + total
                        + " dropped so far)");
            }
        };
    }

    /** Shared with CheckRunSnapshotReader, which reads every object under this prefix. */
    static String prefixFor(String orgId, String repoId, String commitId) {
        // The trailing slash stops commit "abc" from matching objects stored under commit "abcd".
        return KEY_PREFIX + orgId + "/" + repoId + "/" + commitId + "/";
    }

    static String keyFor(String orgId, String repoId, String commitId, String typeSlug) {
        // For example, ("o", "r", "c", "security") gives "azdo-checkruns/o/r/c/security.json.gz".
        return prefixFor(orgId, repoId, commitId) + typeSlug + ".json.gz";
    }

    /**
     * Known hidden headers map to their registered type; any other name becomes a type of
     * its own, with a slug derived from the name.
     */
    private static SnapshotType typeFor(String hiddenHeaderName) {
        SnapshotType known = TYPES_BY_HIDDEN_HEADER.get(hiddenHeaderName);
        if (known != null) {
            return known;
        }
        // A null header becomes the type "unknown", with slug "unknown".
        String name = hiddenHeaderName == null ? "unknown" : hiddenHeaderName;
        // For example, "My Check!" gives slug "my-check-". Distinct names can collapse to one
        // slug, such as "A B" and "a-b", and then share a key.
        return new SnapshotType(name, name.toLowerCase().replaceAll("[^a-z0-9]+", "-"), name);
    }

    private static byte[] gzip(String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer. Reading the bytes before the close would
        // give a truncated body.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private record SnapshotType(String checkType, String slug, String title) {
    }
}
