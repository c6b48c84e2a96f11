/*
 * Accumulates active-user counts across repositories. Repository counters are bumped through the
 * increment methods, and contributor IDs are gathered into several sets that the getters hand out
 * directly for callers to add to. Because sets drop duplicate IDs, the size of each set is a
 * distinct-contributor count. An error message and a cancellation flag are carried alongside the
 * counts.
 */
package com.valsanor.bolt.model.usage.stats.result;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CountActiveUsersResult {
    private String error;
    private boolean isCancelled;
    private int totalRepos;
    private int ignoredRepos;
    /**
     * Maps a string key to the set of contributor IDs gathered under it; only the empty map is
     * created here, and it is filled through getDomainCounter.
     */
    private Map<String, Set<Long>> domainCounter;
    private Set<Long> allContributors;
    private Set<Long> filteredContributors;
    private Set<Long> forkedReposContributors;
    private Set<Long> publicReposContributors;
    private Set<Long> unscannedReposContributors;
    private Set<Long> filteredUsersByDomain; // filtered by domain

    /**
     * Every collection starts empty and non-null, and none has a setter, so the collection getters
     * below never return null.
     */
    public CountActiveUsersResult() {
        this.isCancelled = false;
        this.error = null;
        this.totalRepos = 0;
        this.ignoredRepos = 0;
        this.domainCounter = new HashMap<>();
        this.allContributors = new HashSet<>();
        this.filteredContributors = new HashSet<>();
        this.forkedReposContributors = new HashSet<>();
        this.publicReposContributors = new HashSet<>();
        this.unscannedReposContributors = new HashSet<>();
        this.filteredUsersByDomain = new HashSet<>();
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Pre-increment returns the updated count, so the first call on a fresh object returns 1, not
     * 0; incrementIgnoredRepos works the same way.
     */
    public int incrementTotalRepos() {
        return ++this.totalRepos;
    }

    public int getTotalRepos() {
        return totalRepos;
    }

    public void setTotalRepos(int totalRepos) {
        this.totalRepos = totalRepos;
    }

    public int incrementIgnoredRepos() {
        return ++this.ignoredRepos;
    }

    public int getIgnoredRepos() {
        return ignoredRepos;
    }

    public void setIgnoredRepos(int ignoredRepos) {
        this.ignoredRepos = ignoredRepos;
    }

    public Map<String, Set<Long>> getDomainCounter() {
        return this.domainCounter;
    }

    /**
     * Returns the field itself, not a copy, so anything added to the returned set changes this
     * result; the other set getters behave the same.
     */
    public Set<Long> getAllContributors() {
        return this.allContributors;
    }

    public Set<Long> getFilteredContributors() {
        return this.filteredContributors;
    }

    public Set<Long> getForkedReposContributors() {
        return this.forkedReposContributors;
    }

    public Set<Long> getPublicReposContributors() {
        return this.publicReposContributors;
    }

    public Set<Long> getUnscannedReposContributors() {
        return unscannedReposContributors;
    }

    public Set<Long> getFilteredUsersByDomain() {
        return this.filteredUsersByDomain;
    }
}
