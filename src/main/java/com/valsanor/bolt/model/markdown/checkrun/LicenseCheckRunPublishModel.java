/*
 * Carries license violations for check-run markdown, plus the data needed to compare them against
 * the base branch and a previous check run. The lists start empty and are shared by reference
 * through their accessors. Counts and flags are primitives that default to zero or false, and the
 * other references stay null until set.
 */
package com.valsanor.bolt.model.markdown.checkrun;

import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.pojo.CheckRunHiddenLicenseAlert;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LicenseCheckRunPublishModel extends CheckRunPublishModel {
    /**
     * An empty ArrayList at start, so getLicenseViolations returns non-null until a caller sets
     * null.
     */
    private List<LicenseIssue> licenseViolations = new ArrayList<>();

    private int numberOfAlertsToIgnore;

    /**
     * A LinkedList rather than the ArrayList used above; both start empty, and the setter replaces
     * the list outright.
     */
    private List<CheckRunHiddenLicenseAlert> resolvedLicenseViolations = new LinkedList<>();
    /**
     * Read through isShowDiff and written through setShowDiff; false by default.
     */
    private boolean isShowDiff;
    private String baseBranchCommitUrl;
    private String baseBranchCommitId;
    /**
     * Zero until set, which cannot be told apart from a base branch with no violations.
     */
    private int totalLicenseViolationsInBaseBranch;
    /**
     * Null until set; the model only holds the reference.
     */
    private CheckRun previousCheckRun;
    private int totalLibraryCount;

    public LicenseCheckRunPublishModel(LicenseCheckRunType markdownType,
                                       String supportToken) {
        super(markdownType, supportToken);
    }

    public List<LicenseIssue> getLicenseViolations() {
        return licenseViolations;
    }

    public int getNumberOfAlertsToIgnore() {
        return numberOfAlertsToIgnore;
    }

    public void setNumberOfAlertsToIgnore(int numberOfAlertsToIgnore) {
        this.numberOfAlertsToIgnore = numberOfAlertsToIgnore;
    }

    public void setLicenseViolations(List<LicenseIssue> licenseViolations) {
        this.licenseViolations = licenseViolations;
    }

    public List<CheckRunHiddenLicenseAlert> getResolvedLicenseViolations() {
        return resolvedLicenseViolations;
    }

    public void setResolvedLicenseViolations(List<CheckRunHiddenLicenseAlert> resolvedLicenseViolations) {
        this.resolvedLicenseViolations = resolvedLicenseViolations;
    }

    public boolean isShowDiff() {
        return isShowDiff;
    }

    public void setShowDiff(boolean showDiff) {
        isShowDiff = showDiff;
    }

    public String getBaseBranchCommitUrl() {
        return baseBranchCommitUrl;
    }

    public void setBaseBranchCommitUrl(String baseBranchCommitUrl) {
        this.baseBranchCommitUrl = baseBranchCommitUrl;
    }

    public String getBaseBranchCommitId() {
        return baseBranchCommitId;
    }

    public void setBaseBranchCommitId(String baseBranchCommitId) {
        this.baseBranchCommitId = baseBranchCommitId;
    }

    public int getTotalLicenseViolationsInBaseBranch() {
        return totalLicenseViolationsInBaseBranch;
    }

    public void setTotalLicenseViolationsInBaseBranch(int totalLicenseViolationsInBaseBranch) {
        this.totalLicenseViolationsInBaseBranch = totalLicenseViolationsInBaseBranch;
    }

    public CheckRun getPreviousCheckRun() {
        return previousCheckRun;
    }

    public void setPreviousCheckRun(CheckRun previousCheckRun) {
        this.previousCheckRun = previousCheckRun;
    }

    /**
     * Read through totalLibraryCount() with no get prefix, so code looking for a
     * getTotalLibraryCount getter will not find it.
     */
    public int totalLibraryCount() {
        return totalLibraryCount;
    }

    public void setTotalLibraryCount(int totalLibraryCount) {
        this.totalLibraryCount = totalLibraryCount;
    }
}
