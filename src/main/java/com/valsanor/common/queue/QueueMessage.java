/*
 * Mutable base for queue payloads; its protected fields are shared with subclasses. The dead-queue
 * retry count can be raised in place with increaseDeadQueueRetries(), while the ordinary retry
 * count is only ever set.
 */
package com.valsanor.common.queue;

import java.util.Date;

/**
 * Base of every queue message. The fields travel with the message JSON; the consumers stamp the
 * insertion date, retry count and consumer host/version when they read it.
 */
public class QueueMessage {

    protected String envId;
    /**
     * 0 until it is set or increased.
     */
    protected int deadQueueRetries;
    /**
     * An Integer, so null means no manual retry timeout was given, which differs from an explicit
     * 0 seconds.
     */
    protected Integer manualRetryVisibilityTimeoutInSeconds;
    protected String consumerHostAddress;
    protected String consumerVersion;
    protected Date insertionDate;
    protected int retryCount;

    public String getEnvId() {
        return envId;
    }

    public void setEnvId(String envId) {
        this.envId = envId;
    }

    public int getDeadQueueRetries() {
        return deadQueueRetries;
    }

    public void setDeadQueueRetries(int deadQueueRetries) {
        this.deadQueueRetries = deadQueueRetries;
    }

    /**
     * Pre-increment: a count of 2 becomes 3 and 3 is returned, so the caller gets the new value.
     */
    public int increaseDeadQueueRetries() {
        return ++deadQueueRetries;
    }

    public Integer getManualRetryVisibilityTimeoutInSeconds() {
        return manualRetryVisibilityTimeoutInSeconds;
    }

    public void setManualRetryVisibilityTimeoutInSeconds(Integer manualRetryVisibilityTimeoutInSeconds) {
        this.manualRetryVisibilityTimeoutInSeconds = manualRetryVisibilityTimeoutInSeconds;
    }

    public void setConsumerHostAddress(String consumerHostAddress) {
        this.consumerHostAddress = consumerHostAddress;
    }

    public void setConsumerVersion(String consumerVersion) {
        this.consumerVersion = consumerVersion;
    }

    public Date getInsertionDate() {
        return insertionDate;
    }

    public void setInsertionDate(Date insertionDate) {
        this.insertionDate = insertionDate;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
