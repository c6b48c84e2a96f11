package com.valsanor.bolt.gh.service.body.issues.markdown.license;

import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;
import com.valsanor.common.markdown.Markdown;

/**
 * Abstract markdown for license issues
 *
 */
public abstract class LicenseIssueMarkdown implements Markdown {

    /**
     * Closes the collapsible details block left open by the previous section and adds an empty
     * paragraph. Subclasses append it between sections.
     */
    protected static String SECTION_SEPARATOR = "</p>\n</details>\n<p></p>\n";
    /**
     * the convert model includes all the data taken from the configuration
     */
    protected IssuePublishModel issuePublishModel;


    public LicenseIssueMarkdown(IssuePublishModel issuePublishModel) {
        this.issuePublishModel = issuePublishModel;
    }



    /**
     * Getting the first part of the issue comment, which is the title.
     * In case of cascading it looks like "x License Policy Violations detected",
     * othwise "License Policy Violation detected in package"
     *
     * @param params the model holding the license issue
     */
    protected StringBuilder getIssueInitialSection(IssuePublishModel params) {
        // The cast assumes the model's issue is a LicenseIssue. Any other type throws
        // ClassCastException.
        LicenseIssue licenseIssue = (LicenseIssue) params.getLorleRixIssue();
        // The plural title is used only when cascading is on and there is more than one license.
        // With 3 licenses it reads "## 3 License Policy Violations detected in ...". If the title
        // lacks the exact singular phrase, it is kept unchanged after the count.
        if (licenseIssue.isCascadingPoliciesEnabled() && licenseIssue.getLicenses().size() > 1) {
            return new StringBuilder("## ").append(licenseIssue.getLicenses().size()).append(" ").append(licenseIssue.getTitle().replace("License Policy Violation detected in ", "License Policy Violations detected in ")).append("\n");
        } else {
            return new StringBuilder(String.format("## %s", licenseIssue.getTitle())).append("\n");
        }
    }

    public IssuePublishModel getIssuePublishModel() {
        return issuePublishModel;
    }

    public void setIssuePublishModel(IssuePublishModel issuePublishModel) {
        this.issuePublishModel = issuePublishModel;
    }
}
