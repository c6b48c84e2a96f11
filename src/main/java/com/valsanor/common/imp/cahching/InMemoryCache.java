/*
 * Keeps entries in a size-bounded least-recently-used map. Each value is wrapped in a CacheObject
 * carrying its TTL in milliseconds, and it counts as expired once the current time passes the
 * object's getTimeToLeave. get removes an expired entry when it meets one. A daemon thread per
 * instance runs cleanup every hour to drop expired entries that nobody reads. Every map access
 * locks on the instance because LRUMap is not synchronized.
 */
package com.valsanor.common.imp.cahching;

import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheObject;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import java.util.ArrayList;

import org.apache.commons.collections4.MapIterator;
import org.apache.commons.collections4.map.LRUMap;

public class InMemoryCache<V> implements Cache<V> {

    private LRUMap cacheMap;
    private int timeToLiveInMilliseconds;
    private Logger logger;

    @SuppressWarnings("unchecked")
    public InMemoryCache(int maxEntries, int timeToLiveInSeconds, IocContainer ioc) {
        // Once the map holds maxEntries entries, adding a new key evicts the least recently used
        // one, whether or not it has expired. A get counts as a use.
        this.cacheMap = new LRUMap(maxEntries);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(InMemoryCache.class);
        // 0 means 24 hours (86,400,000 ms).
        if (timeToLiveInSeconds == 0) {
            this.timeToLiveInMilliseconds = 24 * 60 * 60 * 1000;
        } else {
            this.timeToLiveInMilliseconds = timeToLiveInSeconds * 1000;
        }

        // create cache map cleaner thread
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(60 * 60 * 1000);
                } catch (InterruptedException ex) {
                    this.logger.error("Failed to sleep", ex);
                }
                // An interrupted sleep is only logged, so cleanup still runs right away and the
                // loop never ends. Because the thread is a daemon, it does not keep the JVM alive.
                cleanup();
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void put(LogContext logContext, String key, V value) {
        // The TTL is divided down to seconds because the other put multiplies it back. For
        // example, 86,400,000 ms becomes 86,400 s and is stored again as 86,400,000.
        this.put(logContext, key, value, this.timeToLiveInMilliseconds / 1000);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void put(LogContext logContext, String key, V value, Integer customTimeToLiveInSeconds) {
        synchronized (this) {
            // Here the custom TTL is in seconds, unlike the file-system cache, which takes
            // milliseconds. A null custom TTL falls back to the instance TTL.
            this.cacheMap.put(key, new CacheObject(value, customTimeToLiveInSeconds == null ? this.timeToLiveInMilliseconds : customTimeToLiveInSeconds * 1000));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public V get(LogContext logContext, String key) {
        synchronized (this) {
            CacheObject<V> cacheObject = (CacheObject<V>) this.cacheMap.get(key);
            if (cacheObject == null) {
                return null;
            } else {
                // An expired entry is removed on read, so a later get returns null without waiting
                // for cleanup.
                if (System.currentTimeMillis() > cacheObject.getTimeToLeave()) {
                    this.cacheMap.remove(key);
                    return null;
                } else {
                    this.logger.info(logContext, "InMemoryCache used for key: " + key);
                    return cacheObject.getValue();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public V remove(LogContext logContext, String key) {
        synchronized (this) {
            CacheObject<V> cacheObject = (CacheObject<V>) this.cacheMap.remove(key);
            if (cacheObject == null) {
                return null;
            } else {
                return cacheObject.getValue();
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public int size(LogContext logContext) {
        synchronized (this) {
            return this.cacheMap.size();
        }
    }

    @Override
    public boolean isValid(LogContext logContext) {
        return true;
    }

    @Override
    public CacheType getType() {
        return CacheType.IN_MEMORY;
    }

    @SuppressWarnings("unchecked")
    public void cleanup() {
        // This size is read outside the lock and is used only for the log message.
        this.logger.info("In-Memory Cache cleanup started. Total objects stored: " + this.cacheMap.size());
        ArrayList<String> deleteKey;
        long now = System.currentTimeMillis();
        synchronized (this) {
            // Keys are gathered during the walk and removed only after it ends. A null value is
            // treated as expired.
            deleteKey = new ArrayList<>((cacheMap.size() / 2) + 1);
            MapIterator itr = cacheMap.mapIterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                CacheObject<V> c = (CacheObject<V>) itr.getValue();
                if (c == null || (now > c.getTimeToLeave())) {
                    deleteKey.add(key);
                }
            }
        }
        this.logger.info("In-Memory Cache cleanup - expired objects marked for removal: " + deleteKey.size());
        // Each removal takes the lock on its own and the thread yields between removals, so get
        // and put calls can run in between.
        for (String key : deleteKey) {
            synchronized (this) {
                cacheMap.remove(key);
            }
            Thread.yield();
        }
        this.logger.info("In-Memory Cache cleanup finished.");
    }
}
