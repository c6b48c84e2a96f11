/*
 * Declares one factory method that turns a CacheType into a concrete Cache. By its contract, the
 * value class and the two cleaning-rate arguments matter only to the timed variant, and an
 * undefined type yields null.
 */
package com.valsanor.common.caching;

public interface CacheFactory {
    /**
     * Cache Factory
     *
     * @param type             CacheType as defined for example in ConfigurationManager
     * @param valueClass       Class of the value, required by TimedCache only
     * @param maxCleanRate     Maximum amount of keys to be cleaned in a single batch action (rate*10), required by
     *                         TimedCache only
     * @param cleanTaskVarRate The variation of the cleaning rate by this amount
     * @return concrete Cache implementation, null if not defined
     */
    <V> Cache<V> createCache(CacheType type, Class<V> valueClass, int maxCleanRate, int cleanTaskVarRate);
}
