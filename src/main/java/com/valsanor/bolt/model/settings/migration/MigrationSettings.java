/*
 * Groups a migration mode with three lists of repository and owner names. It has only plain
 * getters and setters and no filtering logic.
 */
package com.valsanor.bolt.model.settings.migration;

import java.util.List;

@SuppressWarnings("unused")
public class MigrationSettings {

    /**
     * Starts as a MigrationMode with that class's own defaults, so getMigrationMode returns
     * non-null unless the mode is set to null.
     */
    private MigrationMode migrationMode = new MigrationMode();
    /**
     * The name lists start null rather than empty, and the getters return the stored reference
     * unchanged.
     */
    private List<String> excludeRepos = null;
    private List<String> includeRepos = null;
    private List<String> includeOwners = null;

    public MigrationSettings() {
    }

    public MigrationMode getMigrationMode() {
        return migrationMode;
    }

    public void setMigrationMode(MigrationMode migrationMode) {
        this.migrationMode = migrationMode;
    }

    public List<String> getExcludeRepos() {
        return excludeRepos;
    }

    public void setExcludeRepos(List<String> excludeRepos) {
        this.excludeRepos = excludeRepos;
    }

    public List<String> getIncludeRepos() {
        return includeRepos;
    }

    public void setIncludeRepos(List<String> includeRepos) {
        this.includeRepos = includeRepos;
    }

    public List<String> getIncludeOwners() {
        return includeOwners;
    }

    public void setIncludeOwners(List<String> includeOwners) {
        this.includeOwners = includeOwners;
    }
}
