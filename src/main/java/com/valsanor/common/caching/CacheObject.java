/*
 * Pairs a cached value with an absolute expiry time in epoch milliseconds, computed once when the
 * object is built.
 */
package com.valsanor.common.caching;

public class CacheObject<T> {
    private long timeToLeave;
    private T value;

    public CacheObject(T value, int timeToLiveInMilliseconds) {
        this.value = value;
        // The int time to live widens to long before the addition, so a call at 1,000 ms with 500
        // stores 1,500.
        this.timeToLeave = System.currentTimeMillis() + timeToLiveInMilliseconds;
    }

    public long getTimeToLeave() {
        return timeToLeave;
    }

    public void setTimeToLeave(long timeToLeave) {
        this.timeToLeave = timeToLeave;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
