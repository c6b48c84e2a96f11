/*
 * Settings object made of boolean feature switches plus a status-update period string, each with a
 * plain getter and setter. There is no constructor or logic, so every switch starts false and the
 * period starts null until set. Nothing here validates, combines or derives any value.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

public class DomainSettings extends Model {
    private boolean partialData;
    private boolean updateHash;
    private boolean checkPoliciesHash;
    private boolean qualityEnabled;
    /**
     * gittaEnabled and cacheGittaResults are separate fields; nothing here ties them together, so
     * caching can be on while gittaEnabled is false.
     */
    private boolean gittaEnabled;
    private boolean viaEnabled;
    private boolean vulApiEnabled;
    private boolean ws4DevEnabled;
    private boolean cacheGittaResults;
    private boolean userKeyEnabled;
    /**
     * A freshly built object reports this as false until setActiveDomain(true) is called.
     */
    private boolean activeDomain;
    private boolean persistUnidentifiedSourceFiles;
    private boolean overrideOriginalLibraryMatchEnabled;
    /**
     * Kept as raw text with no parsing or format check, so any string, or null, is stored and
     * returned unchanged.
     */
    private String statusUpdatePeriod;

    public boolean isPartialData() {
        return partialData;
    }

    public void setPartialData(boolean partialData) {
        this.partialData = partialData;
    }

    public boolean isUpdateHash() {
        return updateHash;
    }

    public void setUpdateHash(boolean updateHash) {
        this.updateHash = updateHash;
    }

    public boolean isCheckPoliciesHash() {
        return checkPoliciesHash;
    }

    public void setCheckPoliciesHash(boolean checkPoliciesHash) {
        this.checkPoliciesHash = checkPoliciesHash;
    }

    public boolean isQualityEnabled() {
        return qualityEnabled;
    }

    public void setQualityEnabled(boolean qualityEnabled) {
        this.qualityEnabled = qualityEnabled;
    }

    public boolean isGittaEnabled() {
        return gittaEnabled;
    }

    public void setGittaEnabled(boolean gittaEnabled) {
        this.gittaEnabled = gittaEnabled;
    }

    public boolean isViaEnabled() {
        return viaEnabled;
    }

    public void setViaEnabled(boolean viaEnabled) {
        this.viaEnabled = viaEnabled;
    }

    public boolean isVulApiEnabled() {
        return vulApiEnabled;
    }

    public void setVulApiEnabled(boolean vulApiEnabled) {
        this.vulApiEnabled = vulApiEnabled;
    }

    public boolean isWs4DevEnabled() {
        return ws4DevEnabled;
    }

    public void setWs4DevEnabled(boolean ws4DevEnabled) {
        this.ws4DevEnabled = ws4DevEnabled;
    }

    public boolean isCacheGittaResults() {
        return cacheGittaResults;
    }

    public void setCacheGittaResults(boolean cacheGittaResults) {
        this.cacheGittaResults = cacheGittaResults;
    }

    public boolean isUserKeyEnabled() {
        return userKeyEnabled;
    }

    public void setUserKeyEnabled(boolean userKeyEnabled) {
        this.userKeyEnabled = userKeyEnabled;
    }

    public boolean isActiveDomain() {
        return activeDomain;
    }

    public void setActiveDomain(boolean activeDomain) {
        this.activeDomain = activeDomain;
    }

    public boolean isPersistUnidentifiedSourceFiles() {
        return persistUnidentifiedSourceFiles;
    }

    public void setPersistUnidentifiedSourceFiles(boolean persistUnidentifiedSourceFiles) {
        this.persistUnidentifiedSourceFiles = persistUnidentifiedSourceFiles;
    }

    public boolean isOverrideOriginalLibraryMatchEnabled() {
        return overrideOriginalLibraryMatchEnabled;
    }

    public void setOverrideOriginalLibraryMatchEnabled(boolean overrideOriginalLibraryMatchEnabled) {
        this.overrideOriginalLibraryMatchEnabled = overrideOriginalLibraryMatchEnabled;
    }

    public String getStatusUpdatePeriod() {
        return statusUpdatePeriod;
    }

    /**
     * Accepts the value as given; any interpretation of the period is left to whoever reads it.
     */
    public void setStatusUpdatePeriod(String statusUpdatePeriod) {
        this.statusUpdatePeriod = statusUpdatePeriod;
    }
}
