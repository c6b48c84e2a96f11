/*
 * Builds the description of a license violation found in a source library: a source-library
 * details section and a separator, then either a license-to-policy table or a license list
 * followed by a policy line. The issue's cascading-policies flag chooses between them. The section
 * order matches PackageLicenseIssueMarkdown; only the first template differs. Both license
 * templates sort the issue's own license list by name in place, so the list stays sorted after
 * this call.
 */
package com.valsanor.bolt.azdo.service.body.issues.markdown.license;

import com.valsanor.bolt.azdo.service.body.issues.markdown.template.LicenseDetailsTemplate;
import com.valsanor.bolt.azdo.service.body.issues.markdown.template.LicensePolicyTableTemplate;
import com.valsanor.bolt.azdo.service.body.issues.markdown.template.PolicyDetailsTemplate;
import com.valsanor.bolt.azdo.service.body.issues.markdown.template.SourceLibDetailsTemplate;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;

public class SourceLibraryLicenseIssueMarkdown extends LicenseIssueMarkdown {

    public SourceLibraryLicenseIssueMarkdown(IssuePublishModel issuePublishModel) {
        super(issuePublishModel);
    }

    @Override
    public String createMarkdown() {
        IssuePublishModel model = this.issuePublishModel;
        // The base hook returns a fresh empty builder, so the output starts with the library
        // section.
        StringBuilder result = getIssueInitialSection(model);
        LicenseIssue licenseIssue = (LicenseIssue) model.getLorleRixIssue();
        SourceLibDetailsTemplate libraryTemplate = new SourceLibDetailsTemplate(model);
        result.append(libraryTemplate.createTemplate()).append("\n");
        result.append(SECTION_SEPARATOR);

        if (licenseIssue.isCascadingPoliciesEnabled()) {
            LicensePolicyTableTemplate licensePolicyTableTemplate = new LicensePolicyTableTemplate(licenseIssue.getLicenses());
            result.append(licensePolicyTableTemplate.createTemplate()).append("\n");;
        } else {
            LicenseDetailsTemplate vulnerabilityTemplate = new LicenseDetailsTemplate(licenseIssue.getLicenses());
            result.append(vulnerabilityTemplate.createTemplate()).append("\n");;

            // Closes the license list's still-open paragraph and details block before the policy
            // line.
            result.append(SECTION_SEPARATOR);

            PolicyDetailsTemplate policyDetailsTemplate = new PolicyDetailsTemplate(licenseIssue.getPolicyName());
            result.append(policyDetailsTemplate.createTemplate()).append("\n");;
        }

        getIssueFinalSection(result);

        return result.toString();
    }

}
