/*
 * Bundles the options for counting active users of one GitHub installation: how many days back to
 * look, a minimum contribution count, which repositories to include, which extra breakdowns to
 * save or print, and email domains to include or exclude. The class only stores these values. Its
 * one derived answer is shouldFilterByDomain, which tells a caller whether any domain list needs
 * applying.
 */
package com.valsanor.bolt.model.usage.stats.params;

import com.valsanor.bolt.model.Model;

import java.util.Set;

public class CountActiveUsersParams extends Model {

    private String ghInstallationId;
    /**
     * These Integer fields stay null when unset, unlike the boolean flags below, which default to
     * false, so callers must handle a missing value.
     */
    private Integer daysBack;
    private Integer minimalContributions;
    private boolean saveCountPerRepo;
    private boolean saveCountPerOwner;
    private boolean includeForkedRepos;
    private boolean includePublicRepos;
    private boolean includeUnscannedRepos;
    private boolean enableDetailedStats;
    private boolean printEmailDomains;
    /**
     * Either domain set may be null, and shouldFilterByDomain treats null and empty the same way:
     * the set imposes nothing.
     */
    private Set<String> emailDomainsToInclude;
    private Set<String> emailDomainsToExclude;

    /**
     * Returns true when at least one of the two sets is non-null and non-empty. For example,
     * exclude = {"a.com"} with include = null gives true, while both null or both empty give
     * false.
     */
    public boolean shouldFilterByDomain() {
        return (!(emailDomainsToExclude == null || emailDomainsToExclude.isEmpty()) ||
          !(emailDomainsToInclude == null || emailDomainsToInclude.isEmpty()));
    }

    public String getGhInstallationId() {
        return ghInstallationId;
    }

    public void setGhInstallationId(String ghInstallationId) {
        this.ghInstallationId = ghInstallationId;
    }

    public Integer getDaysBack() {
        return daysBack;
    }

    public void setDaysBack(Integer daysBack) {
        this.daysBack = daysBack;
    }

    public Integer getMinimalContributions() {
        return minimalContributions;
    }

    public void setMinimalContributions(Integer minimalContributions) {
        this.minimalContributions = minimalContributions;
    }

    public boolean isSaveCountPerOwner() {
        return saveCountPerOwner;
    }

    public void setSaveCountPerOwner(boolean saveCountPerOwner) {
        this.saveCountPerOwner = saveCountPerOwner;
    }

    public boolean isSaveCountPerRepo() {
        return saveCountPerRepo;
    }

    public void setSaveCountPerRepo(boolean saveCountPerRepo) {
        this.saveCountPerRepo = saveCountPerRepo;
    }

    public boolean isIncludeForkedRepos() {
        return includeForkedRepos;
    }

    public void setIncludeForkedRepos(boolean includeForkedRepos) {
        this.includeForkedRepos = includeForkedRepos;
    }

    public boolean isIncludePublicRepos() {
        return includePublicRepos;
    }

    public void setIncludePublicRepos(boolean includePublicRepos) {
        this.includePublicRepos = includePublicRepos;
    }

    public boolean isIncludeUnscannedRepos() {
        return includeUnscannedRepos;
    }

    public void setIncludeUnscannedRepos(boolean includeUnscannedRepos) {
        this.includeUnscannedRepos = includeUnscannedRepos;
    }

    public boolean isEnableDetailedStats() {
        return enableDetailedStats;
    }

    public void setEnableDetailedStats(boolean enableDetailedStats) {
        this.enableDetailedStats = enableDetailedStats;
    }

    public boolean isPrintEmailDomains() {
        return printEmailDomains;
    }

    public void setPrintEmailDomains(boolean printEmailDomains) {
        this.printEmailDomains = printEmailDomains;
    }

    /**
     * Returns the stored set itself, so changes made through it show up in later reads and in
     * shouldFilterByDomain.
     */
    public Set<String> getEmailDomainsToInclude() {
        return emailDomainsToInclude;
    }

    public void setEmailDomainsToInclude(Set<String> emailDomainsToInclude) {
        this.emailDomainsToInclude = emailDomainsToInclude;
    }

    public Set<String> getEmailDomainsToExclude() {
        return emailDomainsToExclude;
    }

    public void setEmailDomainsToExclude(Set<String> emailDomainsToExclude) {
        this.emailDomainsToExclude = emailDomainsToExclude;
    }
}
