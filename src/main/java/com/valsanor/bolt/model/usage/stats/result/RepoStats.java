/*
 * Per-repository flags and counts: fork, public, WS-project and include-in-count switches, plus an
 * active-user total and a domain-filtered total, all set one by one.
 */
package com.valsanor.bolt.model.usage.stats.result;

public class RepoStats {
    private boolean isFork;
    private boolean isPublic;
    private boolean hasWsProject;
    /**
     * Defaults to false like every field here, so shouldIncludeInCount returns false until
     * setIncludeInCount(true) is called.
     */
    private boolean includeInCount;
    private int activeUsers;
    private int filteredByDomain;

    public boolean isFork() {
        return isFork;
    }

    public void setFork(boolean fork) {
        isFork = fork;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public boolean hasWsProject() {
        return hasWsProject;
    }

    public void setHasWsProject(boolean hasWsProject) {
        this.hasWsProject = hasWsProject;
    }

    public boolean shouldIncludeInCount() {
        return includeInCount;
    }

    public void setIncludeInCount(boolean includeInCount) {
        this.includeInCount = includeInCount;
    }

    public int getActiveUsers() {
        return activeUsers;
    }

    public void setActiveUsers(int activeUsers) {
        this.activeUsers = activeUsers;
    }

    public int getFilteredByDomain() {
        return filteredByDomain;
    }

    public void setFilteredByDomain(int filteredByDomain) {
        this.filteredByDomain = filteredByDomain;
    }
}
