/*
 * Declares Spring Data JPA queries over GitHub app installation rows. Unlike the Bitbucket and
 * Azure DevOps repositories, no query here checks removedDate. Rows are selected by
 * registrationStatus or activationTime instead. The rotation queries page through 'SUCCESS' rows
 * in id order. One variant drops rows whose failure stamp is at or after the cutoff, and one keeps
 * them. countSkippedPreviouslyFailed counts 'SUCCESS' rows whose failure stamp is at or after the
 * given date.
 */
package com.valsanor.bolt.dal.db.sql.repository.interfaces;

import com.valsanor.bolt.dal.db.sql.entity.GitHubAppInstallationPropertiesEntity;
import com.valsanor.bolt.dal.db.sql.repository.ParentRepository;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * Type arguments give ParentRepository the model class, its entity class and an Integer id type.
 */
public interface GitHubAppInstallationPropertiesRepository
		extends ParentRepository<GitHubAppInstallationProperties, GitHubAppInstallationPropertiesEntity, Integer> {

	/**
	 * The comparison is strict, so a row activated exactly at activationDate is excluded. No
	 * status or removal check is applied, despite the method name.
	 */
	@Query("SELECT ip FROM GitHubAppInstallationProperties ip WHERE ip.activationTime > ?1")
	List<GitHubAppInstallationPropertiesEntity> getActiveInstallationFromDate(Date activationDate);

	// Returns installations due for rotation, skipping any that failed in the current cron cycle.
	@Query("SELECT ip FROM GitHubAppInstallationProperties ip WHERE ip.registrationStatus = 'SUCCESS' AND (ip.lastRotatedAt IS NULL OR ip.lastRotatedAt < ?1) AND (ip.lastRotatedFailedAt IS NULL OR ip.lastRotatedFailedAt < ?1) ORDER BY ip.id")
	List<GitHubAppInstallationPropertiesEntity> getInstallationsNeedingRotation(Date rotationCutoff, Pageable pageable);

	// Same filter without the failed-in-current-cycle exclusion.
	@Query("SELECT ip FROM GitHubAppInstallationProperties ip WHERE ip.registrationStatus = 'SUCCESS' AND (ip.lastRotatedAt IS NULL OR ip.lastRotatedAt < ?1) ORDER BY ip.id")
	List<GitHubAppInstallationPropertiesEntity> getInstallationsNeedingRotationIncludingFailed(Date rotationCutoff, Pageable pageable);

	// Count of installations that will be skipped because they already failed in the current cron cycle.
	@Query("SELECT COUNT(ip) FROM GitHubAppInstallationProperties ip WHERE ip.registrationStatus = 'SUCCESS' AND ip.lastRotatedFailedAt >= ?1")
	long countSkippedPreviouslyFailed(Date currentCycleStart);

	// Stamped when rotation fails mid-cycle.
	@Modifying
	@Transactional
	@Query("UPDATE GitHubAppInstallationProperties ip SET ip.lastRotatedFailedAt = ?2 WHERE ip.id = ?1")
	void updateLastRotatedFailedAt(Integer id, Date failedAt);

	/**
	 * Both values are matched exactly as supplied by the caller, with no removal filter. Passing
	 * 'SUCCESS' as the status gives the same status condition the rotation queries use.
	 */
	@Query("SELECT ip FROM GitHubAppInstallationProperties ip WHERE ip.registrationStatus = ?1 and ip.registrationType = ?2")
	List<GitHubAppInstallationPropertiesEntity> getAllActiveInstallationsByStatusAndType(String registrationStatus, String registrationType);
}
