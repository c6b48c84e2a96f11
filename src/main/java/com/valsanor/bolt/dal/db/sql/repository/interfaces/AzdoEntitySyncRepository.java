/*
 * Repository of AzdoEntitySync entities; its one query matches on both entityType and entityId,
 * with no removedDate filter, and returns all matches as a list.
 */
package com.valsanor.bolt.dal.db.sql.repository.interfaces;

import com.valsanor.bolt.dal.db.sql.entity.AzdoEntitySyncEntity;
import com.valsanor.bolt.dal.db.sql.repository.ParentRepository;
import com.valsanor.bolt.model.th.AzdoEntitySync;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface AzdoEntitySyncRepository extends ParentRepository<AzdoEntitySync, AzdoEntitySyncEntity, Integer> {

    @Query(value = "SELECT ic FROM AzdoEntitySync ic WHERE ic.entityType = ?1 AND ic.entityId = ?2")
    List<AzdoEntitySyncEntity> getByEntity(String type, String id);
}
