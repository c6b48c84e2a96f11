/*
 * Tracks one repository through a configuration migration, from PENDING to a final status that is
 * set later through setStatus. The constructors chain: the four-argument one calls the
 * two-argument one, which calls the three-argument one with PENDING and no error.
 */
package com.valsanor.bolt.model.migration;

import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;

import lombok.Getter;
import lombok.Setter;

/**
 * What happened, or is to happen, to one repository in a configuration migration.
 */
@Getter
@Setter
public class MigrationResult {

    private MigrationStatus status;
    private ScmRepoBranchIdentifiers repository;
    /**
     * Null when the object is built with the three-argument constructor.
     */
    private String installationId;
    /**
     * "owner/repo@branch" the repository is to inherit its settings from, and the value it
     * inherited from before.
     */
    private String newConfigRepoFullPath;
    private String oldConfigRepoFullPath;
    /**
     * Null when the object is built with the two- or four-argument constructor.
     */
    private String errorMessage;

    /**
     * Sets only the status, the repository and the error; the installation id and the config paths
     * stay null.
     */
    public MigrationResult(MigrationStatus status, ScmRepoBranchIdentifiers repository, String errorMessage) {
        this.status = status;
        this.repository = repository;
        this.errorMessage = errorMessage;
    }

    /**
     * A repository to migrate: starts PENDING.
     */
    public MigrationResult(ScmRepoBranchIdentifiers repository, String installationId) {
        this(MigrationStatus.PENDING, repository, null);
        this.installationId = installationId;
    }

    /**
     * A repository whose inheritance is to change: starts PENDING.
     */
    public MigrationResult(ScmRepoBranchIdentifiers repository, String installationId, String newConfigRepoFullPath,
                           String oldConfigRepoFullPath) {
        this(repository, installationId);
        this.newConfigRepoFullPath = newConfigRepoFullPath;
        this.oldConfigRepoFullPath = oldConfigRepoFullPath;
    }
}
