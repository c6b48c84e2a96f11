/*
 * Template for a diagnostic check: subclasses implement performCheck and supply defaults, and run
 * drives the attempts and retries. Retry count, sleep interval and the prevent-from-starting flag
 * are read once at construction from configuration keys formed from a fixed prefix plus the check
 * name, falling back to the subclass defaults. Subclasses read lastRetry during performCheck to
 * tell whether the current attempt is the final one.
 */
package com.valsanor.bolt.module.system.diagnostics.checks;

import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import java.util.Set;

public abstract class BaseCheck {
    /**
     * Example key: "system.diagnostic.max.retries." + "Cache Implementation"; the name is appended
     * as is, spaces included.
     */
    private static final String MAX_RETRIES_CONFIG_KEY_PREFIX = "system.diagnostic.max.retries.";
    private static final String SLEEP_BETWEEN_RETRIES_CONFIG_KEY_PREFIX = "system.diagnostic.sleep.between.retries.in.seconds.";
    private static final String PREVENT_FROM_STARTING_CONFIG_KEY_PREFIX = "system.diagnostic.prevent.from.starting.";

    private String name;
    private int maxRetries;
    private int sleepBetweenRetries;
    private boolean shouldPreventControllerFromStarting;

    protected boolean lastRetry;
    protected Logger logger;
    protected ConfigurationMgr config;

    public BaseCheck(IocContainer ioc, String name, Class clazz) {
        this.name = name;
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(clazz);
        this.config = ioc.get(ConfigurationMgr.class);
        // These abstract defaults are called from the base constructor, before subclass fields are
        // assigned, so overrides must return values that do not rely on subclass state.
        this.maxRetries = config.getInt(MAX_RETRIES_CONFIG_KEY_PREFIX + this.name, getDefaultRetryCount());
        this.sleepBetweenRetries = config.getInt(SLEEP_BETWEEN_RETRIES_CONFIG_KEY_PREFIX + this.name, getDefaultSleepBetweenRetriesInSeconds());
        this.shouldPreventControllerFromStarting = config.getBoolean(PREVENT_FROM_STARTING_CONFIG_KEY_PREFIX + this.name, shouldPreventControllerFromStartingDefault());
        this.lastRetry = false;
    }

    public CheckResult run(LogContext logContext) {

        try {

            logger.info(logContext, "Starting check: " + name);
            // lastRetry is true when no later attempt will follow: maxRetries 3 gives four
            // attempts with lastRetry false, false, false, true; maxRetries 1 sets it true already
            // on the first attempt; maxRetries 0 gives one attempt with lastRetry false.
            lastRetry = (maxRetries == 1);

            CheckResult result = performCheck(logContext);
            int i = 0;
            // Any status other than SUCCESS, SKIPPED included, is retried.
            while (result.getStatus() != CheckResult.CheckStatus.SUCCESS && i < maxRetries) {
                lastRetry = ((i + 1) == maxRetries);
                logger.warn(logContext, "Check " + name + " failed. Sleeping for " + sleepBetweenRetries + " seconds and retrying. " + (i + 1) + " / " + maxRetries);
                try {
                    // Seconds are converted to milliseconds, e.g. 10 gives 10000; a failed sleep
                    // is logged and the retry runs at once.
                    Thread.sleep(1000 * sleepBetweenRetries);
                } catch (Exception ex) {
                    logger.warn(logContext, "Failed to sleep. CheckName: " + name, ex);
                }
                result = performCheck(logContext);
                ++i;
            }

            logger.info(logContext, "Finished check: " + name);
            return result;
        } catch (Exception ex) {
            logger.error(logContext, "Error running check " + name, ex);
            return new CheckResult("Error running check: " + ex.getMessage());
        }
    }

    public String getName() {
        return name;
    }

    public boolean shouldPreventControllerFromStarting() {
        return this.shouldPreventControllerFromStarting;
    }

    public abstract Set<String> getDependsOn();

    protected abstract CheckResult performCheck(LogContext logContext);

    protected abstract int getDefaultRetryCount();

    protected abstract int getDefaultSleepBetweenRetriesInSeconds();

    protected abstract boolean shouldPreventControllerFromStartingDefault();
}
