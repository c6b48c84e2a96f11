/*
 * Mutable holder for active-user totals: counts of repositories and users, a nullable cancellation
 * flag and a free-form map of extra values, all filled through setters.
 */
package com.valsanor.bolt.model.usage.stats.result;

import java.util.HashMap;
import java.util.Map;

public class ActiveUsersStats {
    private int totalRepos;
    private int filteredRepos;
    private int activeUsers;
    private int filteredUsers;
    /**
     * Boxed and left null by the constructor, so getCancelled may return null, and unboxing that
     * result into a boolean throws NullPointerException.
     */
    private Boolean isCancelled;
    private Map<String, Object> extraData;

    public ActiveUsersStats() {
        // Starts empty rather than null so callers can put entries straight away; setExtraData can
        // still replace it with any map, including null.
        this.extraData = new HashMap<>();
        this.isCancelled = null;
    }

    public Boolean getCancelled() {
        return isCancelled;
    }

    public void setCancelled(Boolean cancelled) {
        isCancelled = cancelled;
    }

    public int getTotalRepos() {
        return totalRepos;
    }

    public void setTotalRepos(int totalRepos) {
        this.totalRepos = totalRepos;
    }

    public int getFilteredRepos() {
        return filteredRepos;
    }

    public void setFilteredRepos(int filteredRepos) {
        this.filteredRepos = filteredRepos;
    }

    public int getActiveUsers() {
        return activeUsers;
    }

    public void setActiveUsers(int activeUsers) {
        this.activeUsers = activeUsers;
    }

    public int getFilteredUsers() {
        return filteredUsers;
    }

    public void setFilteredUsers(int filteredUsers) {
        this.filteredUsers = filteredUsers;
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public void setExtraData(Map<String, Object> extraData) {
        this.extraData = extraData;
    }

}
