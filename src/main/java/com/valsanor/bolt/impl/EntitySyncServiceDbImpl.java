/*
 * Stores time-stamped sync markers per entity type and id through BoltDataService, so callers can
 * tell whether an entity was synced recently. add inserts a marker stamped with the current time,
 * and remove deletes every marker for the pair. get returns the creation time of the first marker
 * still within its time to live. Any expired markers met before that one are deleted along the
 * way.
 */
package com.valsanor.bolt.impl;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.th.AzdoEntitySync;
import com.valsanor.bolt.service.EntitySyncService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import java.util.Date;
import java.util.List;

public class EntitySyncServiceDbImpl implements EntitySyncService {
    private Logger logger;

    private BoltDataService boltDataService;

    public EntitySyncServiceDbImpl(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(EntitySyncServiceDbImpl.class);

        boltDataService = ioc.get(BoltDataService.class);
    }

    @Override
    public void add(LogContext logContext, EntityType entityType, String entityId) {
        AzdoEntitySync azdoEntitySync = new AzdoEntitySync();
        // This timestamp is the one get later compares against the time to live.
        azdoEntitySync.setCreatedDate(new Date());

        azdoEntitySync.setEntityType(entityType.getValue());
        azdoEntitySync.setEntityId(entityId);
        boltDataService.add(azdoEntitySync);
    }

    @Override
    public void remove(LogContext logContext, EntityType entityType, String entityId) {
        // A null result means there are no markers, and nothing is deleted.
        List<AzdoEntitySync> existingEntitySyncs = boltDataService.getEntitySync(entityType.getValue(), entityId);
        if(existingEntitySyncs != null) {
            for (AzdoEntitySync entitySync : existingEntitySyncs) {
                boltDataService.delete(entitySync.getId(), AzdoEntitySync.class);
            }
        }
    }

    @Override
    public Date get(LogContext logContext, EntityType entityType, String entityId, long timeToLiveInSeconds) {
        List<AzdoEntitySync> existingEntitySyncs = boltDataService.getEntitySync(entityType.getValue(), entityId);
        if(existingEntitySyncs != null) {
            for (AzdoEntitySync entitySync : existingEntitySyncs) {
                Date createdDate = entitySync.getCreatedDate();
                // Example: with timeToLiveInSeconds 60, a marker created at t ms counts as expired
                // once the current time passes t + 60000. The method returns on the first live
                // marker, so expired markers listed after it are left in place.
                if (System.currentTimeMillis() > createdDate.getTime() + (timeToLiveInSeconds * 1000)) {
                    try {
                        boltDataService.delete(entitySync.getId(), AzdoEntitySync.class);
                    } catch (Exception ex) {
                        // A failed delete is logged and the loop moves on, so one bad row cannot
                        // stop get from finding a live marker.
                        logger.error(logContext, "Failed to delete row from AzdoEntitySync with id: " + entitySync.getId(), ex);
                    }
                } else {
                    return createdDate;
                }
            }
        }
        // Null means there was no marker, or every marker found had expired.
        return null;
    }
}
