/*
 * Checked exception for a rate-limited call; it carries a delay in seconds that callers can read
 * back.
 */
package com.valsanor.common.exception;

public class RateLimitException extends Exception {
    private int delayInSeconds;

    public RateLimitException(String message, int delayInSeconds) {
        super(message);
        this.delayInSeconds = delayInSeconds;
    }

    public int getDelayInSeconds() {
        return delayInSeconds;
    }
}
