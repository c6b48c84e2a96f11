package com.valsanor.bolt.gh.service.body.issues.markdown.license;

import com.valsanor.bolt.gh.service.body.issues.markdown.template.LicenseDetailsTemplate;
import com.valsanor.bolt.gh.service.body.issues.markdown.template.LicensePolicyTableTemplate;
import com.valsanor.bolt.gh.service.body.issues.markdown.template.PolicyDetailsTemplate;
import com.valsanor.bolt.gh.service.body.issues.markdown.template.SourceLibDetailsTemplate;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;

/**
 * Create the markdown body for the source library-based issue. this kind of issue is related to unknown package.
 */
public class SourceLibraryLicenseIssueMarkdown extends LicenseIssueMarkdown{

	/**
	 * Create an instance of this md with the given model.
	 *
	 * @param issuePublishModel this is the main source for creating the md.
	 */
	public SourceLibraryLicenseIssueMarkdown(IssuePublishModel issuePublishModel) {
		super(issuePublishModel);
	}

	@Override
	public String createMarkdown() {
		IssuePublishModel model = this.issuePublishModel;
		// The title goes first, and the returned builder collects every later section.
		StringBuilder result = getIssueInitialSection(model);
		LicenseIssue licenseIssue = (LicenseIssue) model.getLorleRixIssue();
		SourceLibDetailsTemplate libraryTemplate = new SourceLibDetailsTemplate(model);
		result.append(libraryTemplate.createTemplate()).append("\n");
		// This separator always follows the source library details. In cascading mode one policy
		// table replaces both the license details and policy sections, so no second separator is
		// written.
		result.append(SECTION_SEPARATOR);
		// Cascading lists a policy per license. Otherwise the license details and the issue's
		// single policy name are written as two sections with a separator between them.
		if (licenseIssue.isCascadingPoliciesEnabled()) {
			LicensePolicyTableTemplate licensePolicyTableTemplate = new LicensePolicyTableTemplate(licenseIssue.getLicenses());
			result.append(licensePolicyTableTemplate.createTemplate()).append("\n");
		} else {
			LicenseDetailsTemplate licenseDetailsTemplate = new LicenseDetailsTemplate(licenseIssue.getLicenses());
			result.append(licenseDetailsTemplate.createTemplate()).append("\n");
			result.append(SECTION_SEPARATOR);
			PolicyDetailsTemplate policyDetailsTemplate = new PolicyDetailsTemplate(licenseIssue.getPolicyName());
			result.append(policyDetailsTemplate.createTemplate()).append("\n");
		}

		return result.toString();
	}
}
