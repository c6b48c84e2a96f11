/*
 * Declares Spring Data JPA queries over Bitbucket app installation rows. Most queries treat a row
 * as active when removedDate is null and registrationStatus is 'SUCCESS'. The rotation queries
 * return pages of due rows in id order. A failure stamp at or after the cutoff removes a row from
 * the main query but not from the IncludingFailed variant. countSkippedPreviouslyFailed counts
 * active, successful rows whose failure stamp is at or after the given date.
 */
package com.valsanor.bolt.dal.db.sql.repository.interfaces;

import com.valsanor.bolt.dal.db.sql.entity.BitbucketAppInstallationPropertiesEntity;
import com.valsanor.bolt.dal.db.sql.repository.ParentRepository;
import com.valsanor.bolt.model.th.BitbucketAppInstallationProperties;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * Type arguments give ParentRepository the model class, its entity class and an Integer id type.
 */
public interface BitbucketAppInstallationPropertiesRepository
		extends ParentRepository<BitbucketAppInstallationProperties, BitbucketAppInstallationPropertiesEntity, Integer> {

	/**
	 * Both conditions must hold. A row that is not removed but has any status other than 'SUCCESS'
	 * is left out.
	 */
	@Query("SELECT ip FROM BitbucketAppInstallationProperties ip WHERE ip.removedDate IS NULL and ip.registrationStatus = 'SUCCESS'")
	List<BitbucketAppInstallationPropertiesEntity> getAllActiveInstallations();

	// Returns installations due for rotation, skipping any that failed in the current cron cycle.
	@Query("SELECT ip FROM BitbucketAppInstallationProperties ip WHERE ip.removedDate IS NULL AND ip.registrationStatus = 'SUCCESS' AND (ip.lastRotatedAt IS NULL OR ip.lastRotatedAt < ?1) AND (ip.lastRotatedFailedAt IS NULL OR ip.lastRotatedFailedAt < ?1) ORDER BY ip.id")
	List<BitbucketAppInstallationPropertiesEntity> getInstallationsNeedingRotation(Date rotationCutoff, Pageable pageable);

	// Same filter without the failed-in-current-cycle exclusion.
	@Query("SELECT ip FROM BitbucketAppInstallationProperties ip WHERE ip.removedDate IS NULL AND ip.registrationStatus = 'SUCCESS' AND (ip.lastRotatedAt IS NULL OR ip.lastRotatedAt < ?1) ORDER BY ip.id")
	List<BitbucketAppInstallationPropertiesEntity> getInstallationsNeedingRotationIncludingFailed(Date rotationCutoff, Pageable pageable);

	// Count of installations that will be skipped because they already failed in the current cron cycle.
	@Query("SELECT COUNT(ip) FROM BitbucketAppInstallationProperties ip WHERE ip.removedDate IS NULL AND ip.registrationStatus = 'SUCCESS' AND ip.lastRotatedFailedAt >= ?1")
	long countSkippedPreviouslyFailed(Date currentCycleStart);

	// Stamped when rotation fails mid-cycle.
	@Modifying
	@Transactional
	@Query("UPDATE BitbucketAppInstallationProperties ip SET ip.lastRotatedFailedAt = ?2 WHERE ip.id = ?1")
	void updateLastRotatedFailedAt(Integer id, Date failedAt);

	/**
	 * Unlike the queries above, this applies no registrationStatus filter. A non-removed row whose
	 * status is not 'SUCCESS' is still returned for a matching client id. It returns an empty list
	 * when nothing matches.
	 */
	@Query("SELECT ip FROM BitbucketAppInstallationProperties ip WHERE ip.bbClientId = ?1 AND ip.removedDate IS NULL")
	List<BitbucketAppInstallationPropertiesEntity> getActiveInstallationsByClientId(String bbClientId);

	/**
	 * As above, only removedDate is checked, so installations of any registration status under the
	 * given org token are included.
	 */
	@Query("SELECT ip FROM BitbucketAppInstallationProperties ip WHERE ip.wsOrgToken = ?1 AND ip.removedDate IS NULL")
	List<BitbucketAppInstallationPropertiesEntity> getActiveInstallationsByWsOrg(String wsOrgToken);

}
