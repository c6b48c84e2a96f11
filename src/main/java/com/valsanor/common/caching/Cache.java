/*
 * Declares a String-keyed cache that is generic in the value type, and every call carries a
 * LogContext that the implementation uses in its logs. Entries are either permanent or given a
 * time to live, and lookups and removals return null for an absent key. isValid is checked before
 * first use, and getType tells a caller holding only this interface which CacheType backs it.
 */
package com.valsanor.common.caching;

import com.valsanor.common.logger.LogContext;

public interface Cache<V> {

    /**
     * Add a new entry to the cache without expiration time
     *
     * @param logContext Represent log context that will appear in all logs
     * @param key        Entry key
     * @param value      Entry value
     */
    void put(LogContext logContext, String key, V value);

    /**
     * Add a new entry to the cache with an expiration time
     *
     * @param logContext   Represent log context that will appear in all logs
     * @param key          Entry key
     * @param value        Entry value
     * @param timeToLiving Entry timeToLiving in milliseconds
     */
    void put(LogContext logContext, String key, V value, Integer timeToLiving);

    /**
     * Get a value from the cache
     *
     * @param logContext Represent log context that will appear in all logs
     * @param key        Entry key
     * @return Entry value if exist, null otherwise
     */
    V get(LogContext logContext, String key);

    /**
     * Remove an entry from the cache
     *
     * @param logContext Represent log context that will appear in all logs
     * @param key        Entry key
     * @return Entry value if exist, null otherwise
     */
    V remove(LogContext logContext, String key);


    /**
     * Get the number of entries in the cache
     *
     * @param logContext Represent log context that will appear in all logs
     * @return The number of entries in the cache in case of exception return -1
     */
    int size(LogContext logContext);


    /**
     * Before you starting to work on the cache, ensure its valid (on Redis introduce the time that take to
     * establish time
     *
     * @param context LogContext object to log to.
     * @return boolean
     */
    boolean isValid(LogContext context);

    CacheType getType();
}
