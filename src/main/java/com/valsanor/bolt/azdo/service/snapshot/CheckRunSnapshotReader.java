package com.valsanor.bolt.azdo.service.snapshot;

import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.storage.ObjectStorage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Reads back the rendered check-run bodies CheckRunSnapshotPublisher stored and
 * returns them as raw JSON for the caller to deserialize.
 */
public class CheckRunSnapshotReader {

    private final ObjectStorage storage;
    private final JsonSerializer json;
    private final Logger logger;

    public CheckRunSnapshotReader(ObjectStorage storage, JsonSerializer json, Logger logger) {
        this.storage = storage;
        this.json = json;
        this.logger = logger;
    }

    /**
     * Returns every check-run snapshot stored for one commit, each as JSON.
     */
    public List<String> read(LogContext logContext, String orgId, String repoId, String commitId) {
        List<String> snapshots = new ArrayList<>();
        for (byte[] body : storage.getByPrefix(CheckRunSnapshotPublisher.prefixFor(orgId, repoId, commitId))) {
            // Deserialized here so one corrupt object is skipped rather than breaking the list.
            // A snapshot whose org or repo does not match the requested ones is skipped as well.
            String snapshotJson = gunzip(logContext, body);
            // A body that fails to decompress is skipped without parsing.
            CheckRunSnapshot snapshot = snapshotJson == null
                    ? null : parseOwned(logContext, snapshotJson, orgId, repoId);
            if (snapshot != null) {
                // The parsed snapshot is re-serialized, so callers get the serializer's output
                // rather than the stored text.
                snapshots.add(json.serializeWithNulls(snapshot));
            }
        }
        return snapshots;
    }

    private CheckRunSnapshot parseOwned(LogContext logContext, String snapshotJson, String orgId, String repoId) {
        try {
            CheckRunSnapshot snapshot = json.deserialize(snapshotJson, CheckRunSnapshot.class);
            // The match ignores case. A null result or a mismatched owner is skipped without a log
            // line.
            boolean owned = snapshot != null
                    && orgId.equalsIgnoreCase(snapshot.getOrgId())
                    && repoId.equalsIgnoreCase(snapshot.getRepoId());
            return owned ? snapshot : null;
        } catch (RuntimeException e) {
            logSkipped(logContext, e);
            return null;
        }
    }

    /** Null when the snapshot is unreadable; the caller skips it. */
    private String gunzip(LogContext logContext, byte[] body) {
        // A body that is not valid gzip raises an IOException and is skipped.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logSkipped(logContext, e);
            return null;
        }
    }

    /** Names only the exception type, keeping exception messages out of the log. */
    private void logSkipped(LogContext logContext, Exception e) {
        logger.warn(logContext, "Skipping an unreadable check-run snapshot (" + e.getClass().getSimpleName() + ")");
    }
}
