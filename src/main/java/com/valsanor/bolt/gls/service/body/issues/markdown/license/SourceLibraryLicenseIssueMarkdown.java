/*
 * Builds the issue body for a license violation in a source library, in the same section order as
 * the package variant. It starts with source-library details built from the whole publish model.
 * The cascading-policies flag on the LicenseIssue decides between one license/policy table and
 * separate license and policy sections.
 */
package com.valsanor.bolt.gls.service.body.issues.markdown.license;

import com.valsanor.bolt.gls.service.body.issues.markdown.template.LicenseDetailsTemplate;
import com.valsanor.bolt.gls.service.body.issues.markdown.template.LicensePolicyTableTemplate;
import com.valsanor.bolt.gls.service.body.issues.markdown.template.PolicyDetailsTemplate;
import com.valsanor.bolt.gls.service.body.issues.markdown.template.SourceLibDetailsTemplate;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;

public class SourceLibraryLicenseIssueMarkdown extends LicenseIssueMarkdown {
    public SourceLibraryLicenseIssueMarkdown(IssuePublishModel issuePublishModel) {
        super(issuePublishModel);
    }

    @Override
    public String createMarkdown() {

        IssuePublishModel model = issuePublishModel;
        // The builder from the base class starts the body. Every section below is appended to it
        // in the order written, so moving a block changes where it appears in the published issue.
        StringBuilder result = getIssueInitialSection(model);

        LicenseIssue licenseIssue = (LicenseIssue) model.getLorleRixIssue();

        // add the source lib information
        SourceLibDetailsTemplate libraryTemplate =  new SourceLibDetailsTemplate(model);
        result.append(libraryTemplate.createTemplate()).append("\n");


        result.append(SECTION_SEPARATOR);

        // with cascading policies, show a license/policy table instead of separate license and policy sections
        if (licenseIssue.isCascadingPoliciesEnabled()) {
            LicensePolicyTableTemplate licensePolicyTableTemplate = new LicensePolicyTableTemplate(licenseIssue.getLicenses());
            result.append(licensePolicyTableTemplate.createTemplate()).append("\n");
        } else {
            // Without cascading policies, separate templates render the license list and the
            // policy name, with a second SECTION_SEPARATOR between them.
            LicenseDetailsTemplate vulnerabilityTemplate = new LicenseDetailsTemplate(licenseIssue.getLicenses());
            result.append(vulnerabilityTemplate.createTemplate()).append("\n");

            result.append(SECTION_SEPARATOR);

            PolicyDetailsTemplate policyDetailsTemplate = new PolicyDetailsTemplate(licenseIssue.getPolicyName());
            result.append(policyDetailsTemplate.createTemplate()).append("\n");
        }

        return result.toString();
    }
}
