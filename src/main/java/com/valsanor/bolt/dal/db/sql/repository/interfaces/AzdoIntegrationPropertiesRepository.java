package com.valsanor.bolt.dal.db.sql.repository.interfaces;

import com.valsanor.bolt.dal.db.sql.entity.AzdoIntegrationPropertiesEntity;
import com.valsanor.bolt.dal.db.sql.repository.ParentRepository;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * A non-null removedDate marks a soft-deleted row; every query here except
 * getRemovedIntegrationWithExistingPAT keeps only rows where it is null.
 */
public interface AzdoIntegrationPropertiesRepository extends
		ParentRepository<AzdoIntegrationProperties, AzdoIntegrationPropertiesEntity, Integer> {

	/**
	 * Both the collection link and the integration must be active; removing the collection hides
	 * its properties even while their own removedDate is null.
	 */
	@Query("SELECT ip from AzdoIntegrationCollections ic JOIN ic.azdoIntegrationProperties ip where ic.azdoCollectionId = ?1 and ic.removedDate is null and ip.removedDate is null")
	List<AzdoIntegrationPropertiesEntity> getIntegrationByCollectionId(String azdoCollectionId);

	/**
	 * No ORDER BY, so the row order is up to the database.
	 */
	@Query("SELECT ip from AzdoIntegrationProperties ip where ip.removedDate is null")
	List<AzdoIntegrationPropertiesEntity> getAllActiveIntegrations();

	// Returns integrations due for rotation, skipping any that failed in the current cron cycle.
	@Query("SELECT ip FROM AzdoIntegrationProperties ip WHERE ip.removedDate IS NULL AND (ip.lastRotatedAt IS NULL OR ip.lastRotatedAt < ?1) AND (ip.lastRotatedFailedAt IS NULL OR ip.lastRotatedFailedAt < ?1) ORDER BY ip.id")
	List<AzdoIntegrationPropertiesEntity> getIntegrationsNeedingRotation(Date rotationCutoff, Pageable pageable);

	// Same filter without the failed-in-current-cycle exclusion.
	@Query("SELECT ip FROM AzdoIntegrationProperties ip WHERE ip.removedDate IS NULL AND (ip.lastRotatedAt IS NULL OR ip.lastRotatedAt < ?1) ORDER BY ip.id")
	List<AzdoIntegrationPropertiesEntity> getIntegrationsNeedingRotationIncludingFailed(Date rotationCutoff, Pageable pageable);

	// Count of integrations that will be skipped because they already failed in the current cron cycle.
	@Query("SELECT COUNT(ip) FROM AzdoIntegrationProperties ip WHERE ip.removedDate IS NULL AND ip.lastRotatedFailedAt >= ?1")
	long countSkippedPreviouslyFailed(Date currentCycleStart);

	// Stamped when rotation fails mid-cycle.
	@Modifying
	@Transactional
	@Query("UPDATE AzdoIntegrationProperties ip SET ip.lastRotatedFailedAt = ?2 WHERE ip.id = ?1")
	void updateLastRotatedFailedAt(Integer id, Date failedAt);

	// Returns integrations of the given auth type whose OAuth token has not been refreshed since the given cutoff date
	@Query("SELECT ip FROM AzdoIntegrationProperties ip WHERE ip.removedDate IS NULL AND ip.authType = ?1 AND (ip.oauthLastRefreshedAt IS NULL OR ip.oauthLastRefreshedAt < ?2) ORDER BY ip.id")
	List<AzdoIntegrationPropertiesEntity> getIntegrationsNeedingOauthKeepAlive(String authType, Date cutoff);

	// Stamps the last-refreshed timestamp for all active integrations sharing the same WS org token
	@Modifying
	@Transactional
	@Query("UPDATE AzdoIntegrationProperties ip SET ip.oauthLastRefreshedAt = ?2 WHERE ip.wsOrgToken = ?1 AND ip.removedDate IS NULL")
	void updateOauthLastRefreshedAt(String wsOrgToken, Date refreshedAt);

	/**
	 * Can return several rows, because one user may own more than one active integration.
	 */
	@Query("SELECT ip FROM AzdoIntegrationProperties ip WHERE ip.azdoUserId = ?1 AND ip.removedDate IS NULL")
	List<AzdoIntegrationPropertiesEntity> getActiveIntegrationsByAzdoUser(String azdoUserId);

	/**
	 * Can return several rows; updateOauthLastRefreshedAt stamps exactly this set of rows for a
	 * token.
	 */
	@Query("SELECT ip FROM AzdoIntegrationProperties ip WHERE ip.wsOrgToken = ?1 AND ip.removedDate IS NULL")
	List<AzdoIntegrationPropertiesEntity> getActiveIntegrationsByWsOrg(String wsOrgToken);

	/**
	 * A null removedDate never satisfies the < comparison, so active integrations are never
	 * returned; only rows removed before the date whose PAT removal is still unstamped match.
	 */
	@Query(value = "SELECT ip FROM AzdoIntegrationProperties ip WHERE ip.removedDate < ?1 AND ip.personalAccessTokenRemovedDate IS NULL")
	List<AzdoIntegrationPropertiesEntity> getRemovedIntegrationWithExistingPAT(Date date);
}
