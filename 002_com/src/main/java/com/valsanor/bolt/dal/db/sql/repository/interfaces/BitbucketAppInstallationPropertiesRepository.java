/*
 * Repository of BitbucketAppInstallationProperties entities; each of its three JPQL queries
 * returns, as a list, only rows with a null removedDate.
 */
package com.valsanor.bolt.dal.db.sql.repository.interfaces;

import com.valsanor.bolt.dal.db.sql.entity.BitbucketAppInstallationPropertiesEntity;
import com.valsanor.bolt.dal.db.sql.repository.ParentRepository;
import com.valsanor.bolt.model.th.BitbucketAppInstallationProperties;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface BitbucketAppInstallationPropertiesRepository extends ParentRepository<BitbucketAppInstallationProperties, BitbucketAppInstallationPropertiesEntity, Integer> {

    /**
     * Also requires registrationStatus to equal the literal 'SUCCESS', so installations in any
     * other status are left out here, although the client-id and wsOrgToken lookups still return
     * them.
     */
    @Query(value ="SELECT ip FROM BitbucketAppInstallationProperties ip WHERE ip.removedDate IS NULL and ip.registrationStatus = 'SUCCESS'")
    List<BitbucketAppInstallationPropertiesEntity> getAllActiveInstallations();

    @Query(value ="SELECT ip FROM BitbucketAppInstallationProperties ip WHERE ip.bbClientId = ?1 AND ip.removedDate IS NULL")
    List<BitbucketAppInstallationPropertiesEntity> getActiveInstallationsByClientId(String clientId);

    @Query(value ="SELECT ip FROM BitbucketAppInstallationProperties ip WHERE ip.wsOrgToken = ?1 AND ip.removedDate IS NULL")
    List<BitbucketAppInstallationPropertiesEntity> getActiveInstallationsByWsOrg(String wsOrgToken);

}
