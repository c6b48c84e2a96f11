/*
 * Checks whether the SCM's remaining API quota has dropped below a configured buffer and, if so,
 * throws a RateLimitException that carries how many seconds to wait. The constructor reads three
 * settings once: the remaining-call buffer, a cap on the wait and an on/off switch.
 * validateRateLimit compares the service's current rate limit against these settings. It returns
 * without throwing when the service does not support validation, when validation is disabled (the
 * default), when no limit or remaining count is returned, when the reset date is missing, or when
 * the reset already lies in the past.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.model.gh.RateLimit;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import java.util.Date;

public class RateLimitManager {
    private static final String RATE_LIMIT_REMAINING_BUFFER_KEY = "bolt4gh.rate.limit.remaining.buffer";
    private static final String RATE_LIMIT_REMAINING_BUFFER_ENV_VAR_NAME = "MEND_RATE_LIMIT_REMAINING_BUFFER";
    private static final int RATE_LIMIT_REMAINING_BUFFER_DEFAULT_VALUE = 100;

    private static final String VALIDATE_RATE_LIMIT_KEY = "bolt4gh.validate.scm.rate.limit";
    private static final String VALIDATE_RATE_LIMIT_ENV_VAR_NAME = "MEND_VALIDATE_SCM_RATE_LIMIT";
    private static final boolean VALIDATE_RATE_LIMIT_DEFAULT_VALUE = false;

    private static final String RATE_LIMIT_MAX_REMAINING_SECONDS_KEY = "bolt4gh.rate.limit.max.remaining.seconds";
    private static final String RATE_LIMIT_MAX_REMAINING_SECONDS_ENV_VAR_NAME =
            "MEND_RATE_LIMIT_MAX_REMAINING_SECONDS";
    private static final int RATE_LIMIT_MAX_REMAINING_SECONDS_DEFAULT_VALUE = 3600;  // 1hr

    private Logger logger;
    private ScmService scmService;
    private boolean validateRateLimit;
    /**
     * A remaining count below this value (default 100) triggers the wait; a count equal to it does
     * not.
     */
    private long rateLimitRemainingBuffer;
    /**
     * Upper bound on the wait carried by the exception, default 3600 seconds.
     */
    private int rateLimitMaxRemainingSeconds;

    public RateLimitManager(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(RateLimitManager.class);
        this.scmService = ioc.get(ScmService.class);

        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);

        // Each setting is looked up by a configuration key, with a default value and an
        // environment variable name.
        rateLimitRemainingBuffer = config.getInt(RATE_LIMIT_REMAINING_BUFFER_KEY, RATE_LIMIT_REMAINING_BUFFER_DEFAULT_VALUE,
                RATE_LIMIT_REMAINING_BUFFER_ENV_VAR_NAME);

        rateLimitMaxRemainingSeconds = config.getInt(RATE_LIMIT_MAX_REMAINING_SECONDS_KEY, RATE_LIMIT_MAX_REMAINING_SECONDS_DEFAULT_VALUE,
                RATE_LIMIT_MAX_REMAINING_SECONDS_ENV_VAR_NAME);

        validateRateLimit = config.getBoolean(VALIDATE_RATE_LIMIT_KEY, VALIDATE_RATE_LIMIT_DEFAULT_VALUE, VALIDATE_RATE_LIMIT_ENV_VAR_NAME);
    }

    public void validateRateLimit(LogContext logContext, String scmToken, String installationId) throws RateLimitException {
        if (!scmService.supportsRateLimitValidation()) {
            return;
        }

        if (!validateRateLimit) {
            logger.debug(logContext, "Rate limit validation is disabled");
            return;
        }
        RateLimit rateLimit = scmService.getRateLimit(logContext, scmToken, installationId);

        if (rateLimit == null) {
            logger.debug(logContext, "No active rate limit detected for installationId: " + installationId);
            return;
        }

        Long remaining = rateLimit.getRemaining();
        Long limit = rateLimit.getLimit();
        Long used = rateLimit.getUsed();
        Date resetDate = rateLimit.getResetDate();
        boolean detailedLogging = rateLimit.isDetailedLogging();

        if (remaining == null) {
            logger.warn(logContext, "Rate limit remaining is null for installationId: " + installationId);
            return;
        }

        // With the default buffer, remaining 40 enters this branch and remaining 100 does not.
        if (remaining < rateLimitRemainingBuffer) {

            if (detailedLogging) {
                logger.warn(logContext, "Rate limit remaining is less than " + rateLimitRemainingBuffer + " for installationId: " + installationId +
                        ", remaining: " + remaining +
                        ", limit: " + limit +
                        ", used: " + used);
            }

            if (resetDate == null) {
                logger.warn(logContext, "Rate limit reset date is null for installationId: " + installationId);
                return;
            }

            long resetTime = resetDate.getTime();
            long currentTime = System.currentTimeMillis();
            // Milliseconds until reset; the division below truncates toward zero, so 1500 ms gives
            // 1 s and -500 ms gives 0, meaning a reset less than a second ago still throws with a
            // wait of 0.
            long timeToReset = resetTime - currentTime;
            int timeToResetInSeconds = (int) (timeToReset / 1000);

            logger.info(logContext, "Rate limit will reset in " + timeToResetInSeconds + " seconds for installationId: " + installationId);

            if (timeToResetInSeconds >= 0) {
                // With the default cap, a reset 7200 s away is reported as 3600 s, so the
                // exception never carries more than the cap.
                if (timeToResetInSeconds > rateLimitMaxRemainingSeconds) {
                    timeToResetInSeconds = rateLimitMaxRemainingSeconds;
                    logger.warn(logContext, "Rate limit will reset in more than " + rateLimitMaxRemainingSeconds + " seconds for installationId: " +
                            installationId);
                }

                throw new RateLimitException("Rate limit occurred - waiting at least " + timeToResetInSeconds + " seconds before the next retry",
                        timeToResetInSeconds);
            }

            // When we get here, the rate limit has already reset, so we don't throw the rate limit exception.
            logger.warn(logContext, "Rate limit has already reset for installationId: " + installationId + ", " + (-1 * timeToResetInSeconds) + " seconds ago");
        } else {
            // At or above the buffer nothing is thrown, and details are logged only when the rate
            // limit asks for detailed logging.
            if (detailedLogging) {
                logger.info(logContext, "Rate limit remaining is: " + remaining + " for installationId: " + installationId +
                        ", limit: " + limit +
                        ", used: " + used +
                        ", resetAt: " + resetDate);
            }
        }
    }
}
