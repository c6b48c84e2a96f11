/*
 * Renders the body of a license issue found in a package: package details come first, then a
 * separator, then either a per-license policy table or a license list followed by one quoted
 * policy violation line.
 */
package com.valsanor.bolt.bbc.service.body.issues.license;

import com.valsanor.bolt.bbc.service.body.issues.template.LicenseDetailsTemplate;
import com.valsanor.bolt.bbc.service.body.issues.template.LicensePolicyTableTemplate;
import com.valsanor.bolt.bbc.service.body.issues.template.PackageDetailsTemplate;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;

public class PackageLicenseIssueMarkdown extends LicenseIssueMarkdown {

	public PackageLicenseIssueMarkdown(IssuePublishModel issuePublishModel) {
		super(issuePublishModel);
	}

	@Override
	public String createMarkdown() {
		IssuePublishModel model = issuePublishModel;
		StringBuilder sb = new StringBuilder();
		LicenseIssue licenseIssue = (LicenseIssue) model.getLorleRixIssue();

		PackageDetailsTemplate packageDetailsTemplate = new PackageDetailsTemplate(model);
		sb.append(packageDetailsTemplate.createTemplate()).append("\n");
		sb.append(SEPARATOR);

		// With cascading policies each license row shows the policy it violated; otherwise a
		// single policy name taken from the issue covers all the licenses and is quoted after a
		// second separator.
		if (licenseIssue.isCascadingPoliciesEnabled()) {
			LicensePolicyTableTemplate licensePolicyTableTemplate = new LicensePolicyTableTemplate(
					licenseIssue.getLicenses());
			sb.append(licensePolicyTableTemplate.createTemplate()).append("\n");

		} else {
			LicenseDetailsTemplate licenseDetailsTemplate = new LicenseDetailsTemplate(licenseIssue.getLicenses());
			sb.append(licenseDetailsTemplate.createTemplate()).append("\n");
			sb.append(SEPARATOR);
			sb.append("> &nbsp;&nbsp;&nbsp; :no_entry: License Policy Violation - ").append(licenseIssue.getPolicyName())
					.append(" \n\n");
		}

		return sb.toString();
	}

}
