package com.valsanor.bolt.gh.service.body.issues.markdown.license;

import com.valsanor.bolt.gh.service.body.issues.markdown.template.LicenseDetailsTemplate;
import com.valsanor.bolt.gh.service.body.issues.markdown.template.LicensePolicyTableTemplate;
import com.valsanor.bolt.gh.service.body.issues.markdown.template.PackageDetailsTemplate;
import com.valsanor.bolt.gh.service.body.issues.markdown.template.PolicyDetailsTemplate;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;

/**
 * Create the markdown body for the package license issue. this kind of issue is related to a known library.
 *
 *
 */
public class PackageLicenseIssueMarkdown extends LicenseIssueMarkdown{

	/**
	 * Create an instance of this md with the given model.
	 *
	 * @param issuePublishModel this is the main source for creating the md.
	 */
	public PackageLicenseIssueMarkdown(IssuePublishModel issuePublishModel) {
		super(issuePublishModel);
	}

	@Override
	public String createMarkdown() {
		IssuePublishModel model = this.issuePublishModel;
		// The title goes first, and the returned builder collects every later section.
		StringBuilder result = getIssueInitialSection(model);
		LicenseIssue licenseIssue = (LicenseIssue) model.getLorleRixIssue();
		PackageDetailsTemplate libraryTemplate = new PackageDetailsTemplate(model);
		result.append(libraryTemplate.createTemplate()).append("\n");
		// This separator always follows the package details. In cascading mode one policy table
		// replaces both the license details and policy sections, so only one separator is written.
		result.append(SECTION_SEPARATOR);
		// Cascading lists a policy per license. Otherwise the license details and the single
		// policy name are written as two sections with a separator between them.
		if (licenseIssue.isCascadingPoliciesEnabled()) {
			LicensePolicyTableTemplate licensePolicyTableTemplate = new LicensePolicyTableTemplate(licenseIssue.getLicenses());
			result.append(licensePolicyTableTemplate.createTemplate()).append("\n");
		} else {
			LicenseDetailsTemplate vulnerabilityTemplate = new LicenseDetailsTemplate(licenseIssue.getLicenses());
			result.append(vulnerabilityTemplate.createTemplate()).append("\n");
			result.append(SECTION_SEPARATOR);
			PolicyDetailsTemplate policyDetailsTemplate = new PolicyDetailsTemplate(licenseIssue.getPolicyName());
			result.append(policyDetailsTemplate.createTemplate()).append("\n");
		}

		return result.toString();
	}
}
