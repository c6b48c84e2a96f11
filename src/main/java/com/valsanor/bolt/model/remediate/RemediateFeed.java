/*
 * Describes one vulnerability to remediate, with the packages it affects, the branches to target,
 * its CVSS 2 and 3 severities, scores and metrics, an issue number and reachability flags. Both
 * public constructors start with an empty package list and an empty extra-data map, while base
 * branches and CVSS 3 metrics stay null until set. clone() goes through a private copy constructor
 * that copies the package list, branch set and extra-data map but reuses the package objects and
 * the CVSS 3 metrics map.
 */
package com.valsanor.bolt.model.remediate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class RemediateFeed {

    private boolean isOpenPROnVulnerability;
    private boolean isPackageBased;
    private boolean isDefaultBranch;
    /**
     * There is no setter, so callers add packages through getPackages(), which returns this live
     * list.
     */
    private List<RemediatePackage> packages;
    /**
     * Null until setBaseBranches is called; once set, iteration follows sorted order.
     */
    private Set<String> baseBranches;
    // Vulnerability details and metadata
    private String vulnerabilityIdentifier;
    private String vulnerabilityDetails;
    private String vulnerabilityUrl;
    private String cvss2Severity;
    /**
     * Scores are kept as strings, so this class does no numeric parsing or range check on them.
     */
    private String cvss2Score;
    private String cvss3Severity;
    private String cvss3Score;
    private Map<String, String> cvss3Metrics;
    private Map<String, String> extraData;
    /**
     * setExtraData stores the given map itself, and the copy constructor requires it to be
     * non-null.
     */
    private Integer issueNumber;
    private boolean reachabilityAnalyzed;
    private boolean reachable;

    public RemediateFeed() {
        this.packages = new ArrayList<>();
        this.extraData = new HashMap<>();
    }

    /**
     * Calls this() first so the package list and extra-data map exist before the flags and
     * identifier are assigned.
     */
    public RemediateFeed(boolean isOpenPROnVulnerability, boolean isPackageBased, String vulnerabilityIdentifier) {
        this();
        this.isOpenPROnVulnerability = isOpenPROnVulnerability;
        this.isPackageBased = isPackageBased;
        this.vulnerabilityIdentifier = vulnerabilityIdentifier;
    }

    /**
     * Does not chain to this(), so every field is assigned here. getExtraData() must not be null,
     * because new HashMap<>(null) throws NullPointerException, and that can happen after
     * setExtraData(null). The package list is copied, so adding to the clone's list leaves the
     * original's list alone, but the RemediatePackage objects in both lists are the same
     * instances.
     */
    private RemediateFeed(RemediateFeed remediateFeed) {
        this.isOpenPROnVulnerability = remediateFeed.isOpenPROnVulnerability();
        this.isPackageBased = remediateFeed.isPackageBased();
        this.isDefaultBranch = remediateFeed.isDefaultBranch();
        this.packages = new ArrayList<>(remediateFeed.getPackages());
        // Copying into a LinkedHashSet keeps the sorted order produced by setBaseBranches, and a
        // null set stays null.
        this.baseBranches = remediateFeed.getBaseBranches() == null ? null : new LinkedHashSet<>(remediateFeed.getBaseBranches());
        this.vulnerabilityIdentifier = remediateFeed.getVulnerabilityIdentifier();
        this.vulnerabilityDetails = remediateFeed.getVulnerabilityDetails();
        this.vulnerabilityUrl = remediateFeed.getVulnerabilityUrl();
        this.cvss2Severity = remediateFeed.getCvss2Severity();
        this.cvss2Score = remediateFeed.getCvss2Score();
        this.cvss3Severity = remediateFeed.getCvss3Severity();
        this.cvss3Score = remediateFeed.getCvss3Score();
        // Assigned by reference, so the clone and the original share one metrics map.
        this.cvss3Metrics = remediateFeed.getCvss3Metrics();
        this.extraData = new HashMap<>(remediateFeed.getExtraData());
        this.issueNumber = remediateFeed.getIssueNumber();
        this.reachabilityAnalyzed = remediateFeed.isReachabilityAnalyzed();
        this.reachable = remediateFeed.isReachable();
    }

    public boolean isOpenPROnVulnerability() {
        return isOpenPROnVulnerability;
    }

    public void setOpenPROnVulnerability(boolean openPROnVulnerability) {
        isOpenPROnVulnerability = openPROnVulnerability;
    }

    public boolean isPackageBased() {
        return isPackageBased;
    }

    public void setPackageBased(boolean packageBased) {
        isPackageBased = packageBased;
    }

    public boolean isDefaultBranch() {
        return isDefaultBranch;
    }

    public void setDefaultBranch(boolean defaultBranch) {
        isDefaultBranch = defaultBranch;
    }

    public List<RemediatePackage> getPackages() {
        return packages;
    }

    /**
     * Stores a new set rather than the caller's, sorted in natural String order into a
     * LinkedHashSet. For example, {"main","dev","release"} iterates as dev, main, release. Passing
     * null clears the field.
     */
    public void setBaseBranches(Set<String> baseBranches) {
        if(baseBranches == null)
            this.baseBranches = null;
        else
            this.baseBranches = baseBranches.stream()
                    .sorted()
                    .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Set<String> getBaseBranches() {
        return baseBranches;
    }

    public String getVulnerabilityIdentifier() {
        return vulnerabilityIdentifier;
    }

    public void setVulnerabilityIdentifier(String vulnerabilityIdentifier) {
        this.vulnerabilityIdentifier = vulnerabilityIdentifier;
    }

    public String getVulnerabilityDetails() {
        return vulnerabilityDetails;
    }

    public void setVulnerabilityDetails(String vulnerabilityDetails) {
        this.vulnerabilityDetails = vulnerabilityDetails;
    }

    public String getVulnerabilityUrl() {
        return vulnerabilityUrl;
    }

    public void setVulnerabilityUrl(String vulnerabilityUrl) {
        this.vulnerabilityUrl = vulnerabilityUrl;
    }

    public String getCvss2Severity() {
        return cvss2Severity;
    }

    public void setCvss2Severity(String cvss2Severity) {
        this.cvss2Severity = cvss2Severity;
    }

    public String getCvss2Score() {
        return cvss2Score;
    }

    public void setCvss2Score(String cvss2Score) {
        this.cvss2Score = cvss2Score;
    }

    public String getCvss3Severity() {
        return cvss3Severity;
    }

    public void setCvss3Severity(String cvss3Severity) {
        this.cvss3Severity = cvss3Severity;
    }

    public String getCvss3Score() {
        return cvss3Score;
    }

    public void setCvss3Score(String cvss3Score) {
        this.cvss3Score = cvss3Score;
    }

    public Map<String, String> getCvss3Metrics() {
        return cvss3Metrics;
    }

    public void setCvss3Metrics(Map<String, String> cvss3Metrics) {
        this.cvss3Metrics = cvss3Metrics;
    }

    public Map<String, String> getExtraData() {
        return extraData;
    }

    public void setExtraData(Map<String, String> extraData) {
        this.extraData = extraData;
    }

    public Integer getIssueNumber() {
        return issueNumber;
    }

    public void setIssueNumber(Integer issueNumber) {
        this.issueNumber = issueNumber;
    }

    public boolean isReachabilityAnalyzed() {
        return reachabilityAnalyzed;
    }

    public void setReachabilityAnalyzed(boolean reachabilityAnalyzed) {
        this.reachabilityAnalyzed = reachabilityAnalyzed;
    }

    public boolean isReachable() {
        return reachable;
    }

    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /**
     * Delegates to the copy constructor instead of super.clone(), so the class needs no Cloneable
     * and the method declares no checked exception.
     */
    @Override
    public RemediateFeed clone(){
        return new RemediateFeed(this);
    }
}
