/*
 * Lists the cache backends that a CacheFactory can be asked to build.
 */
package com.valsanor.common.caching;

public enum CacheType {
    FILE_SYSTEM,//Cache in file system
    IN_MEMORY, //cache in memory
    WSS, //cache in file system
    REDIS;
}
