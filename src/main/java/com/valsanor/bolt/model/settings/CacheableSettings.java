/*
 * Abstract base that stamps each settings instance with the time it was constructed; the setter
 * can replace that time.
 */
package com.valsanor.bolt.model.settings;

import java.util.Date;

public abstract class CacheableSettings {
    /**
     * Protected, so subclasses such as EvictedSettings can assign it directly.
     */
    protected Date cachedDate;

    public CacheableSettings() {
        cachedDate = new Date();
    }

    public Date getCachedDate() {
        return cachedDate;
    }

    public void setCachedDate(Date cachedDate) {
        this.cachedDate = cachedDate;
    }
}
