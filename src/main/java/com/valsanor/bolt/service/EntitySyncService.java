/*
 * Contract only: an entity type and id together identify a mark, and the time to live passed to
 * get decides how long a mark still counts.
 */
package com.valsanor.bolt.service;

import com.valsanor.common.logger.LogContext;

import java.util.Date;

/**
 * Marks entities that are being synced, so a second sync of the same entity is not started while
 * the mark is younger than its time to live.
 */
public interface EntitySyncService {

    /**
     * Each constant carries a string value, read with getValue, apart from the constant name.
     */
    enum EntityType {
        AZDO_INTEGRATION("AzdoIntegration"), AZDO_COLLECTION("AzdoCollection"), AZDO_PROJECT("AzdoProject");

        private final String value;

        EntityType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Marks the entity as being synced from now.
     */
    void add(LogContext logContext, EntityType entityType, String entityId);

    /**
     * Clears the mark, so get returns null whatever the time to live.
     */
    void remove(LogContext logContext, EntityType entityType, String entityId);

    /**
     * Returns the date the entity was marked, or null when it is not marked or the mark is older
     * than timeToLiveInSeconds.
     */
    Date get(LogContext logContext, EntityType entityType, String entityId, long timeToLiveInSeconds);
}
