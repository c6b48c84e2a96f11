/*
 * Builds the description of a license violation on a package: the package details section, then
 * the licenses, then the policy. The issue's cascading-policies flag picks the layout. When it is
 * set, one table pairs each license with its violated policy. Otherwise a license list and a
 * single policy line follow as separate sections.
 */
package com.valsanor.bolt.azdo.service.body.issues.markdown.license;

import com.valsanor.bolt.azdo.service.body.issues.markdown.template.LicenseDetailsTemplate;
import com.valsanor.bolt.azdo.service.body.issues.markdown.template.LicensePolicyTableTemplate;
import com.valsanor.bolt.azdo.service.body.issues.markdown.template.PackageDetailsTemplate;
import com.valsanor.bolt.azdo.service.body.issues.markdown.template.PolicyDetailsTemplate;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;

public class PackageLicenseIssueMarkdown extends LicenseIssueMarkdown {

    public PackageLicenseIssueMarkdown(IssuePublishModel issuePublishModel) {
        super(issuePublishModel);
    }

    @Override
    public String createMarkdown() {
        IssuePublishModel model = this.issuePublishModel;
        StringBuilder result = getIssueInitialSection(model);
        LicenseIssue licenseIssue = (LicenseIssue) model.getLorleRixIssue();
        PackageDetailsTemplate libraryTemplate = new PackageDetailsTemplate(model);
        result.append(libraryTemplate.createTemplate()).append("\n");
        // Ends the library section with the closing paragraph and details tags before any license
        // content starts.
        result.append(SECTION_SEPARATOR);

        // The cascading branch adds no separator after the table, while the other branch puts one
        // between the license list and the policy line.
        if (licenseIssue.isCascadingPoliciesEnabled()) {
            LicensePolicyTableTemplate licensePolicyTableTemplate = new LicensePolicyTableTemplate(licenseIssue.getLicenses());
            result.append(licensePolicyTableTemplate.createTemplate()).append("\n");;
        } else {
            LicenseDetailsTemplate vulnerabilityTemplate = new LicenseDetailsTemplate(licenseIssue.getLicenses());
            result.append(vulnerabilityTemplate.createTemplate()).append("\n");;

            result.append(SECTION_SEPARATOR);

            PolicyDetailsTemplate policyDetailsTemplate = new PolicyDetailsTemplate(licenseIssue.getPolicyName());
            result.append(policyDetailsTemplate.createTemplate()).append("\n");;
        }

        // This is a no-op in the base class. It is called last so an override can append after
        // every section.
        getIssueFinalSection(result);

        return result.toString();
    }

}
