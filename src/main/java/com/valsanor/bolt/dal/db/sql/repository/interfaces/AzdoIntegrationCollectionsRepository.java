/*
 * Repository of AzdoIntegrationCollections entities; both queries are scoped to one integration id
 * and keep only rows with a null removedDate.
 */
package com.valsanor.bolt.dal.db.sql.repository.interfaces;

import com.valsanor.bolt.dal.db.sql.entity.AzdoIntegrationCollectionsEntity;
import com.valsanor.bolt.dal.db.sql.repository.ParentRepository;
import com.valsanor.bolt.model.th.AzdoIntegrationCollections;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface AzdoIntegrationCollectionsRepository extends ParentRepository<AzdoIntegrationCollections, AzdoIntegrationCollectionsEntity, Integer> {

    @Query(value ="SELECT ic FROM AzdoIntegrationCollections ic WHERE ic.azdoIntegrationId = ?1 AND ic.removedDate IS NULL")
    List<AzdoIntegrationCollectionsEntity> getActiveAzdoCollections(Integer azdoIntegrationId);

    /**
     * Adds the collection id but still returns a list, so any duplicate active rows all come back
     * together.
     */
    @Query(value = "SELECT ic FROM AzdoIntegrationCollections ic WHERE ic.azdoIntegrationId = ?1 AND ic.azdoCollectionId = ?2 AND ic.removedDate IS NULL")
    List<AzdoIntegrationCollectionsEntity> getActiveAzdoCollection(Integer azdoIntegrationId, String collectionId);

}
