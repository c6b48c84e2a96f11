/*
 * Chooses and builds a cache implementation on each createCache call. The ws.cache.type setting is
 * read fresh on every call and matched to a CacheType regardless of case. The caller's fallback
 * type is used only when the setting matches none of the known names. The chosen type then decides
 * which constructor receives the shared IoC container, the value class, the size and the TTL.
 */
package com.valsanor.common.imp.cahching;

import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.imp.cahching.redis.RedisCache;
import com.valsanor.common.imp.cahching.lorlerix.WssCache;
import com.valsanor.common.ioccontainer.IocContainer;

public class CacheFactoryImpl implements CacheFactory {

    private static final String USER_SPECIFIED_DEFAULT_CACHE_TYPE = "DEFAULT";
    private static final String USER_SPECIFIED_MEMORY_CACHE_TYPE = "MEMORY";
    private static final String USER_SPECIFIED_REDIS_CACHE_TYPE = "REDIS";

    private static final String WS_CACHE_TYPE_KEY = "ws.cache.type";
    private static final String WS_CACHE_TYPE_ENV_VAR_NAME = "WS_CACHE_TYPE";
    private static final String WS_CACHE_TYPE_DEFAULT_VALUE = "DEFAULT";

    private IocContainer iocContainer;
    private ConfigurationMgr config;

    /**
     * ConfigurationMgr is fetched once here, so the container must already hold it when the
     * factory is built.
     */
    public CacheFactoryImpl(IocContainer ioc){
        this.iocContainer = ioc;
        this.config = ioc.get(ConfigurationMgr.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public<V> Cache<V> createCache(CacheType fallbackCacheType, Class<V> type, int maxSize, int defaultTimeToLiveInSeconds){

        // The default value is "DEFAULT", so when nothing is configured the result is WSS, not the
        // fallback type.
        String userSpecifiedCacheType = this.config.getString(WS_CACHE_TYPE_KEY, WS_CACHE_TYPE_DEFAULT_VALUE, WS_CACHE_TYPE_ENV_VAR_NAME);
        CacheType cacheType;

        if (USER_SPECIFIED_DEFAULT_CACHE_TYPE.equalsIgnoreCase(userSpecifiedCacheType)){
            cacheType = CacheType.WSS;
        }else if(USER_SPECIFIED_MEMORY_CACHE_TYPE.equalsIgnoreCase(userSpecifiedCacheType)){
            cacheType = CacheType.IN_MEMORY;
        }else if(USER_SPECIFIED_REDIS_CACHE_TYPE.equalsIgnoreCase(userSpecifiedCacheType)){
            cacheType = CacheType.REDIS;
        }else {
            // Any other string ends up here, including null, because equalsIgnoreCase(null) is
            // false. FILE_SYSTEM can only be chosen this way, for example with the setting "FILE"
            // and the fallback FILE_SYSTEM.
            cacheType = fallbackCacheType;
        }

        // A null fallback that reaches this switch throws NullPointerException. Only the in-memory
        // and file-system caches receive maxSize.
        switch (cacheType){
            case IN_MEMORY:
                return new InMemoryCache<V>(maxSize, defaultTimeToLiveInSeconds, this.iocContainer);
            case FILE_SYSTEM:
                return new FileSystemCache<V>(type, maxSize, defaultTimeToLiveInSeconds, this.iocContainer);
            case WSS:
                return new WssCache<V>(this.iocContainer, type, defaultTimeToLiveInSeconds);
            case REDIS:
                return new RedisCache<V>(this.iocContainer, type, defaultTimeToLiveInSeconds);
            default:
                // Any CacheType constant without a case above lands here.
                throw new UnsupportedOperationException();
        }
    }
}
