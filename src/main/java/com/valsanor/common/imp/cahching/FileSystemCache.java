/*
 * Keeps cache entries as files on disk and expires them by file age. Each instance starts its own
 * daemon thread, which every hour deletes expired files and trims the oldest ones when the count
 * passes maxEntries. put serializes the value to JSON, writes it zipped and may shift the file's
 * modified time. get reads that time and the bytes together, deserializes the value and deletes
 * the file once it has aged past the instance TTL. File writes, reads and deletes lock on the
 * instance, but that lock does not cover other instances using the same directory.
 */
package com.valsanor.common.imp.cahching;

import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.ZipUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stores each entry as a zipped JSON file named by its key under LORLERIX_HOME/cache. Every
 * instance uses that same directory, so keys must be unique across caches. Each instance's cleanup
 * applies its own TTL and maxEntries to all files there. Age is measured from the file's
 * last-modified time, which put shifts by the custom TTL minus the instance TTL, so that an entry
 * expires by its own TTL.
 */
public class FileSystemCache<V> implements Cache<V> {

    /**
     * Held in milliseconds. Every put shifts file times against this value, and every get and
     * cleanup tests them against it.
     */
    private int timeToLiveInMilliseconds;
    private int maxEntries;
    private JsonSerializer jsonSerializer;
    private Logger logger;
    private String cacheDirectory;
    private Class<V> type;

    /**
     * A timeToLiveInSeconds of 0 means 24 hours (86,400,000 ms). If the directory cannot be
     * created, the failure is only logged, and each later file operation then fails and logs on
     * its own.
     */
    public FileSystemCache(Class<V> type, int maxEntries, int timeToLiveInSeconds, IocContainer ioc) {
        this.type = type;
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(FileSystemCache.class);
        LogContext logContext = new LogContext();
        this.cacheDirectory = System.getenv("LORLERIX_HOME") + File.separator + "cache";
        Path cacheDirectoryPath = Paths.get(this.cacheDirectory);
        if (!Files.exists(cacheDirectoryPath)) {
            try {
                Files.createDirectories(cacheDirectoryPath);
            }catch(Exception ex){
                this.logger.error(logContext, "Failed to create cache directory at: " + this.cacheDirectory, ex);
            }
        }
        this.maxEntries = maxEntries;
        if (timeToLiveInSeconds == 0) {
            this.timeToLiveInMilliseconds = 24 * 60 * 60 * 1000;
        } else {
            this.timeToLiveInMilliseconds = timeToLiveInSeconds * 1000;
        }
        // The first cleanup runs one hour after construction. An exception from sleep or cleanup
        // is logged and the loop carries on, and because the thread is a daemon it does not keep
        // the JVM alive.
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(60 * 60 * 1000);
                    cleanup(logContext);
                } catch (Exception ex) {
                    this.logger.error(logContext, "Failed to run cache cleanup job", ex);
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * This overload passes the instance TTL, so the time shift in the other put is zero and the
     * file keeps its actual write time.
     */
    public void put(LogContext logContext, String key, V value) {
        this.put(logContext, key, value, this.timeToLiveInMilliseconds);
    }

    /**
     * Here customTimeToLive is in milliseconds, and fileName is used unchanged as the file name
     * inside the cache directory. Serialization runs before the lock is taken, so only the file
     * write and the time change block other callers. Failures are logged and never thrown.
     */
    public void put(LogContext logContext, String fileName, V value, Integer customTimeToLive) {
        try {
            String filePath = this.cacheDirectory + File.separator + fileName;
            String valueJson = this.jsonSerializer.serialize(value);
            byte[] valueJsonBytes = valueJson.getBytes(StandardCharsets.UTF_8);
            synchronized (this) {
                boolean success = ZipUtils.writeToZippedFile(filePath, fileName, valueJsonBytes);
                if (!success) {
                    this.logger.error(logContext, "Failed to write cache object to zipped file.");
                } else if (customTimeToLive != null) {
                    // get and cleanup add the instance TTL to this time, so the entry expires by its custom TTL.
                    Path path = Paths.get(filePath);
                    // Example: with an instance TTL of 3,600,000 ms and a custom TTL of 600,000
                    // ms, the time moves back by 3,000,000 ms. get's test now <= mtime + 3,600,000
                    // then fails 600,000 ms after the write.
                    Files.setLastModifiedTime(path, FileTime.fromMillis(Files.getLastModifiedTime(path).toMillis() + customTimeToLive - this.timeToLiveInMilliseconds));
                }
            }
        } catch (Exception ex) {
            this.logger.error(logContext, "Failed to write cache object to file. ", ex);
        }
    }

    public V get(LogContext logContext, String fileName) {
        try {
            Path filePath = Paths.get(this.cacheDirectory + File.separator + fileName);
            byte[] bytes = null;
            long lastModified = 0;
            // The time and the bytes are read under one lock, so a concurrent put or delete cannot
            // pair one write's time with another write's content.
            synchronized (this) {
                if (Files.exists(filePath)) {
                    lastModified = Files.getLastModifiedTime(filePath).toMillis();
                    bytes = ZipUtils.readFromZippedFile(filePath.toString(), this.logger);
                    // A file that exists but yields no bytes is reported as a read failure and
                    // left on disk.
                    if (bytes == null || bytes.length == 0) {
                        this.logger.error(logContext, "Failed to read zipped file... filePath: " + filePath);
                        return null;
                    }
                }
            }
            // bytes stays null here only when the file did not exist.
            if (bytes == null) {
                this.logger.info(logContext, "File was not found in cache... filePath: " + filePath);
                return null;
            }
            String objectJson = new String(bytes, StandardCharsets.UTF_8);
            V value = this.jsonSerializer.deserialize(objectJson, this.type);
            // The bound is inclusive, so an entry is still returned at exactly mtime plus TTL.
            if (System.currentTimeMillis() <= lastModified + this.timeToLiveInMilliseconds) {
                this.logger.info(logContext, "FileSystemCache used for key: " + fileName + ", filePath: " + filePath);
                return value;
            }
            this.logger.info(logContext, "Removing expired object from cache. key: " + fileName + ", lastModified: " + lastModified + ", timeToLiveInMilliseconds: " + this.timeToLiveInMilliseconds + ", System.currentTimeMillis(): " + System.currentTimeMillis());
            synchronized (this) {
                // If cleanup or remove deletes the file in between, Files.delete throws
                // NoSuchFileException. The catch logs it and returns null.
                Files.delete(filePath);
            }
        } catch (Exception ex) {
            this.logger.error(logContext, "Failed to read cache object from file. ", ex);
            return null;
        }
        return null;
    }

    public V remove(LogContext logContext, String key) {
        try {
            // Because remove goes through get, an expired entry is deleted there and null comes
            // back, so only a live entry is removed below. The exists check covers a file deleted
            // after get returned.
            V removedVal = this.get(logContext, key);
            if (removedVal != null) {
                this.logger.info(logContext, "Removing object from cache. key: " + key);
                String fileName = key.toString();
                Path filePath = Paths.get(this.cacheDirectory + File.separator + fileName);
                synchronized (this) {
                    if (Files.exists(filePath)) {
                        Files.delete(filePath);
                    }
                }
            }
            return removedVal;
        } catch (Exception ex) {
            this.logger.error(logContext, "Failed to remove object from cache. Key: " + key, ex);
            return null;
        }
    }

    /**
     * Counts every name in the directory, including expired files, entries that are not regular
     * files and files written by other instances. Returns 0 when File.list returns null because
     * the directory is missing or unreadable.
     */
    public int size(LogContext logContext) {
        synchronized (this) {
            String[] files = new File(this.cacheDirectory).list();
            if (files != null) {
                return files.length;
            }
        }
        return 0;
    }

    @Override
    public boolean isValid(LogContext logContext) {
        return true;
    }

    @Override
    public CacheType getType() {
        return CacheType.FILE_SYSTEM;
    }

    public void cleanup(LogContext logContext) {
        // The directory is listed without the lock, so files added during this pass are handled on
        // the next run.
        String[] files = new File(this.cacheDirectory).list();
        this.logger.info(logContext, "File-System Cache cleanup started. Total objects stored: " + (files == null ? 0 : files.length));
        // Files whose time is before this cutoff count as expired. For example, a TTL of 3,600,000
        // ms at a current time of 10,000,000 ms gives a cutoff of 6,400,000.
        long minimalTime = System.currentTimeMillis() - this.timeToLiveInMilliseconds;
        List<Pair<Path, Long>> nonDeletedPaths = new ArrayList<>();
        List<Path> pathsToDelete = new ArrayList<>();
        if (files != null) {
            for (String filePathStr : files) {
                try {
                    Path filePath = Paths.get(this.cacheDirectory + File.separator + filePathStr);
                    if (Files.isRegularFile(filePath)) {
                        long lastModifiedTime = Files.getLastModifiedTime(filePath).toMillis();
                        if (minimalTime > lastModifiedTime) {
                            pathsToDelete.add(filePath);
                            continue;
                        }
                        // A file becomes a trim candidate only while the listed count, minus the
                        // files marked expired so far, is above maxEntries, so listing order
                        // affects which files qualify. Example: 150 files, none expired and
                        // maxEntries 100 make all 150 files candidates, and the 50 oldest are
                        // marked below.
                        if ((files.length - pathsToDelete.size()) > this.maxEntries) {
                            nonDeletedPaths.add(new Pair<>(filePath, lastModifiedTime));
                        }
                    }
                } catch (Exception ex) {
                    this.logger.error(logContext, "File-System Cache cleanup - failed to process file for cleanup: " + filePathStr, ex);
                }
            }
        }
        this.logger.info(logContext, "File-System Cache cleanup - expired files marked for removal: " + pathsToDelete.size());
        if (files != null) {
            if (nonDeletedPaths.size() > this.maxEntries) {
                this.logger.warn(logContext, "File-System Cache cleanup - more than maximal allowed filed exist - removing oldest files... Existing files: " + (files.length - pathsToDelete.size()) + ", maxEntries: " + this.maxEntries);
                // Sorting by modified time puts the oldest first. limit keeps the candidate count
                // minus maxEntries of them, which leaves maxEntries candidates on disk.
                List<Path> oldestFilesToDelete = nonDeletedPaths.stream()
                        .sorted(Comparator.comparingLong(Pair::getValue))
                        .limit(nonDeletedPaths.size() - this.maxEntries)
                        .map(Pair::getKey)
                        .collect(Collectors.toList());
                pathsToDelete.addAll(oldestFilesToDelete);
                this.logger.info(logContext, "File-System Cache cleanup - oldest files marked for removal: " + oldestFilesToDelete.size());
            }
        }
        if (pathsToDelete.isEmpty()) {
            this.logger.info(logContext, "File-System Cache cleanup - no files to delete...");
        } else {
            this.logger.info(logContext, "File-System Cache cleanup - starting to delete files...");
            for (Path fileToDelete : pathsToDelete) {
                this.logger.info(logContext, "File-System Cache cleanup - removing object: " + fileToDelete.toString());
                // Each delete takes the lock on its own and the thread yields between deletes, so
                // put and get calls can run in between. A failed delete is logged and the loop
                // moves on.
                synchronized (this) {
                    try {
                        Files.delete(fileToDelete);
                    } catch (Exception ex) {
                        this.logger.error(logContext, "File-System Cache cleanup - failed to delete file: " + fileToDelete.toString(), ex);
                    }
                }
                Thread.yield();
            }
        }
        this.logger.info(logContext, "File-System Cache cleanup finished.");
    }
}
