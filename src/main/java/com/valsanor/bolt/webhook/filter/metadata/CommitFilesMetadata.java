/*
 * Carries a commit's changed files, split into added, deleted and modified lists, along with an
 * oversized flag and the repository and global settings that the commit-file rules read. The lists
 * start empty and the getters return the live lists, so callers fill them with add rather than
 * through setters.
 */
package com.valsanor.bolt.webhook.filter.metadata;

import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;

import java.util.ArrayList;
import java.util.List;

public class CommitFilesMetadata extends Metadata {

    private List<FileMetadata> addedFiles = new ArrayList<>();
    private List<FileMetadata> deletedFiles = new ArrayList<>();
    private List<FileMetadata> modifiedFiles = new ArrayList<>();
    // if the commit is marked as oversized we will perform scanning
    private boolean isOversized = false;
    /**
     * Stays null until setRepoSettings is called; IaCFileExtensionRule treats a null value as IaC
     * scanning being disabled.
     */
    private RepositorySettings repoSettings = null;
    private GlobalSettings globalSettings;

    @Override
    public String toString() {
        // Leaves out both settings objects, so the log output shows only the files and the
        // oversized flag.
        return "CommitFilesMetadata{" +
                "addedFiles=" + addedFiles +
                ", deletedFiles=" + deletedFiles +
                ", modifiedFiles=" + modifiedFiles +
                ", isOversized=" + isOversized +
                '}';
    }

    public List<FileMetadata> getAddedFiles() {
        return addedFiles;
    }

    public List<FileMetadata> getDeletedFiles() {
        return deletedFiles;
    }

    public List<FileMetadata> getModifiedFiles() {
        return modifiedFiles;
    }

    public boolean isOversized() {
        return isOversized;
    }

    public void setOversized(boolean oversized) {
        isOversized = oversized;
    }

    public RepositorySettings getRepoSettings() {
        return repoSettings;
    }

    public void setRepoSettings(RepositorySettings repoSettings) {
        this.repoSettings = repoSettings;
    }

    public GlobalSettings getGlobalSettings() {
        return globalSettings;
    }

    public void setGlobalSettings(GlobalSettings globalSettings) {
        this.globalSettings = globalSettings;
    }
}
