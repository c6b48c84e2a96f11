/*
 * Repository of GitHubAppInstallationProperties entities with two list queries, one by activation
 * time and one by registration status and type.
 */
package com.valsanor.bolt.dal.db.sql.repository.interfaces;

import com.valsanor.bolt.dal.db.sql.entity.GitHubAppInstallationPropertiesEntity;
import com.valsanor.bolt.dal.db.sql.repository.ParentRepository;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface GitHubAppInstallationPropertiesRepository extends ParentRepository<GitHubAppInstallationProperties, GitHubAppInstallationPropertiesEntity, Integer> {

    /**
     * The strict greater-than drops an installation activated exactly at fromTime; neither query
     * here checks a removed date.
     */
    @Query(value ="SELECT ip FROM GitHubAppInstallationProperties ip WHERE ip.activationTime > ?1")
    List<GitHubAppInstallationPropertiesEntity> getActiveInstallationFromDate(Date fromTime);

    @Query(value = "SELECT ip FROM GitHubAppInstallationProperties ip WHERE ip.registrationStatus = ?1 and ip.registrationType = ?2")
    List<GitHubAppInstallationPropertiesEntity> getAllActiveInstallationsByStatusAndType(String status, String registrationType);
}
