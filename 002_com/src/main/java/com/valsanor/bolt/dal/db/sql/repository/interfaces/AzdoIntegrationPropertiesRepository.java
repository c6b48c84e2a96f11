/*
 * Repository of AzdoIntegrationProperties entities with JPQL lookups; the first four return only
 * rows with a null removedDate, while the last one looks for removed rows.
 */
package com.valsanor.bolt.dal.db.sql.repository.interfaces;

import com.valsanor.bolt.dal.db.sql.entity.AzdoIntegrationPropertiesEntity;
import com.valsanor.bolt.dal.db.sql.repository.ParentRepository;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface AzdoIntegrationPropertiesRepository extends ParentRepository<AzdoIntegrationProperties, AzdoIntegrationPropertiesEntity, Integer> {

    /**
     * Joins each matching collection to its properties and requires a null removedDate on both
     * sides; a properties row reached through several matching collections can appear more than
     * once.
     */
    @Query(value ="SELECT ip FROM AzdoIntegrationCollections ic JOIN ic.azdoIntegrationProperties ip WHERE ic.azdoCollectionId = ?1 AND ic.removedDate IS NULL AND ip.removedDate IS NULL")
    List<AzdoIntegrationPropertiesEntity> getIntegrationByCollectionId(String azdoCollectionId);

    @Query(value ="SELECT ip FROM AzdoIntegrationProperties ip WHERE ip.removedDate IS NULL")
    List<AzdoIntegrationPropertiesEntity> getAllActiveIntegrations();

    @Query(value ="SELECT ip FROM AzdoIntegrationProperties ip WHERE ip.azdoUserId = ?1 AND ip.removedDate IS NULL")
    List<AzdoIntegrationPropertiesEntity> getActiveIntegrationsByAzdoUser(String azdoUserId);

    @Query(value ="SELECT ip FROM AzdoIntegrationProperties ip WHERE ip.wsOrgToken = ?1 AND ip.removedDate IS NULL")
    List<AzdoIntegrationPropertiesEntity> getActiveIntegrationsByWsOrg(String wsOrgToken);

    /**
     * Matches rows removed strictly before the date whose personalAccessTokenRemovedDate is null;
     * rows with a null removedDate never match.
     */
    @Query(value ="SELECT ip FROM AzdoIntegrationProperties ip WHERE ip.removedDate < ?1 AND ip.personalAccessTokenRemovedDate IS NULL")
    List<AzdoIntegrationPropertiesEntity> getRemovedIntegrationWithExistingPAT(Date removedDate);

}
