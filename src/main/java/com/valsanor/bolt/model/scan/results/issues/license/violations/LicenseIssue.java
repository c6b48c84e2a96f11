/*
 * Records a license violation for one library: the library, the licenses involved, the policy name
 * and whether cascading policies are enabled. The licenses list starts empty and is filled through
 * its getter. The library is set after construction.
 */
package com.valsanor.bolt.model.scan.results.issues.license.violations;

import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;

import java.util.ArrayList;
import java.util.List;

public class LicenseIssue extends LorleRixIssue {

    private List<LicenseDetails> licenses;
    private IssueLibrary library;
    private String policyName;
    private boolean cascadingPoliciesEnabled;

    public LicenseIssue() {
        this.licenses = new ArrayList<>();
    }

    /**
     * Returns the same object as getLibrary, which is null until setLibrary is called.
     */
    @Override
    public IssueLibrary getSingleLibrary() {
        return library;
    }

    /**
     * Throws NullPointerException until setLibrary has been given a non-null library.
     */
    public String getLibraryName() {
        return getLibrary().getName();
    }

    public List<LicenseDetails> getLicenses() {
        return licenses;
    }

    public IssueLibrary getLibrary() {
        return library;
    }

    public void setLibrary(IssueLibrary library) {
        this.library = library;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public boolean isCascadingPoliciesEnabled() {
        return cascadingPoliciesEnabled;
    }

    public void setCascadingPoliciesEnabled(boolean cascadingPoliciesEnabled) {
        this.cascadingPoliciesEnabled = cascadingPoliciesEnabled;
    }
}
