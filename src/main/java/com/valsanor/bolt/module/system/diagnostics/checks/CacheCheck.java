/*
 * Tests a cache built by CacheFactory and handles an invalid one according to the type the cache
 * reports. An invalid Redis cache fails the check, while an invalid WSS-type cache switches the
 * configured cache type to memory and re-initialises the caches of the SCM service and the
 * remediate, issue, SAST and pull request managers. It declares the API connectivity and
 * activation key validation checks as prerequisites.
 */
package com.valsanor.bolt.module.system.diagnostics.checks;

import com.valsanor.bolt.manager.IssueManager;
import com.valsanor.bolt.manager.PullRequestManager;
import com.valsanor.bolt.manager.RemediateManager;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;

import java.util.HashSet;
import java.util.Set;

public class CacheCheck extends BaseCheck {
    private static final String CHECK_NAME = "Cache Implementation";

    private static final String WS_CACHE_TYPE_KEY = "ws.cache.type";
    private static final String WS_CACHE_TYPE_ENV_VAR_NAME = "WS_CACHE_TYPE";
    private static final String USER_SPECIFIED_MEMORY_CACHE_TYPE = "MEMORY";

    private CacheFactory cacheFactory;
    private ScmService scmService;
    /**
     * Kept because the manager cache initialisers take the container as their argument.
     */
    private IocContainer ioc;

    public CacheCheck(IocContainer ioc) {
        super(ioc, CHECK_NAME, CacheCheck.class);
        this.ioc = ioc;
        this.cacheFactory = ioc.get(CacheFactory.class);
        this.scmService = ioc.get(ScmService.class);
    }

    @Override
    protected CheckResult performCheck(LogContext logContext) {
        try {
            Cache<String> cache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, 10, 120);

            boolean isValid = cache.isValid(logContext);
            // An invalid cache of any other type falls through and the check succeeds.
            if (!isValid) {
                if (cache.getType() == CacheType.REDIS) {
                    return new CheckResult("Redis cache misconfiguration");
                } else if (cache.getType() == CacheType.WSS) {
                    logger.warn(logContext, "Mend cache not valid, reverting to in-memory caching...");
                    // The type is switched before the initialisers run, and the check then reports
                    // success.
                    config.setProperty(WS_CACHE_TYPE_KEY, WS_CACHE_TYPE_ENV_VAR_NAME, USER_SPECIFIED_MEMORY_CACHE_TYPE);
                    scmService.initializeCache();
                    RemediateManager.initializeCache(ioc);
                    IssueManager.initializeCache(ioc);
                    SastManager.initializeSastCache(ioc);
                    PullRequestManager.initializeCache(ioc);
                }

            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed to test cache", ex);
            return new CheckResult("Failed to test cache");
        }

        return new CheckResult();
    }

    @Override
    public Set<String> getDependsOn() {
        return new HashSet<String>() {{
            add("Mend API Connectivity");
            add(ActivationKeyValidationCheck.CHECK_NAME);
        }};
    }

    @Override
    protected int getDefaultRetryCount() {
        // Up to four attempts 10 seconds apart; the memory fallback returns SUCCESS, which ends
        // the retries.
        return 3;
    }

    @Override
    protected int getDefaultSleepBetweenRetriesInSeconds() {
        return 10;
    }

    @Override
    public boolean shouldPreventControllerFromStartingDefault() {
        return true;
    }
}
