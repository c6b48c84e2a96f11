/*
 * Describes the repository and branch an event concerns, the repository's settings and the files
 * the event touched. Repository-level filter rules read it.
 */
package com.valsanor.bolt.webhook.filter.metadata;

import com.valsanor.bolt.model.settings.repo.RepositorySettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The repository and branch of an event. The file list starts empty, never null, and is handed out
 * directly, so callers fill it in place.
 */
public class RepositoryMetadata extends Metadata {

    private String owner;
    private String repository;
    private String branch;
    private RepositorySettings repoSettings;
    /**
     * Created once and never replaced, since there is no setter, so every getFiles call returns
     * this same list and additions made through it last.
     */
    private List<FileMetadata> files = new ArrayList<>();

    @Override
    public String toString() {
        // The settings and the file list are left out of this text.
        return "RepositoryMetadata{" +
                "owner='" + owner + '\'' +
                ", repository='" + repository + '\'' +
                ", branch='" + branch + '\'' +
                ", installationId='" + getInstallationId() + '\'' +
                '}';
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public RepositorySettings getRepoSettings() {
        return repoSettings;
    }

    public void setRepoSettings(RepositorySettings repoSettings) {
        this.repoSettings = repoSettings;
    }

    /**
     * Returns the live list, not a copy: a caller adding FileMetadata here changes this object,
     * and an empty list means no files have been added yet.
     */
    public List<FileMetadata> getFiles() {
        return files;
    }
}
