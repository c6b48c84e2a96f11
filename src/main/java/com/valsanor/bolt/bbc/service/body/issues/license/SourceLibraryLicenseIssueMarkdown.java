/*
 * Renders the body of a license issue found in a source library, with the same layout as the
 * package variant but opening with source library details and using PolicyDetailsTemplate for the
 * single-policy line. The sections are library details, a separator, then the license part, chosen
 * by whether cascading policies are enabled.
 */
package com.valsanor.bolt.bbc.service.body.issues.license;

import com.valsanor.bolt.bbc.service.body.issues.template.LicenseDetailsTemplate;
import com.valsanor.bolt.bbc.service.body.issues.template.LicensePolicyTableTemplate;
import com.valsanor.bolt.bbc.service.body.issues.template.PolicyDetailsTemplate;
import com.valsanor.bolt.bbc.service.body.issues.template.SourceLibDetailsTemplate;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;

public class SourceLibraryLicenseIssueMarkdown extends LicenseIssueMarkdown {

	public SourceLibraryLicenseIssueMarkdown(IssuePublishModel issuePublishModel) {
		super(issuePublishModel);
	}
	
	@Override
	public String createMarkdown() {
		IssuePublishModel model = issuePublishModel;
		StringBuilder sb = new StringBuilder();
		LicenseIssue licenseIssue = (LicenseIssue) model.getLorleRixIssue();
		
		SourceLibDetailsTemplate libraryTemplate = new SourceLibDetailsTemplate(model);
		sb.append(libraryTemplate.createTemplate()).append("\n");
		sb.append(SEPARATOR);
		
		// Cascading policies give a table with the violated policy per license; without them the
		// licenses are listed, and the one policy name from the issue follows in bold outside a
		// quote block.
		if (licenseIssue.isCascadingPoliciesEnabled()) {
			LicensePolicyTableTemplate licensePolicyTableTemplate = new LicensePolicyTableTemplate(licenseIssue.getLicenses());
			sb.append(licensePolicyTableTemplate.createTemplate()).append("\n");
		} else {
			LicenseDetailsTemplate vulnerabilityTemplate = new LicenseDetailsTemplate(licenseIssue.getLicenses());
			sb.append(vulnerabilityTemplate.createTemplate()).append("\n");
			sb.append(SEPARATOR);
			PolicyDetailsTemplate policyDetailsTemplate = new PolicyDetailsTemplate(licenseIssue.getPolicyName());
			sb.append(policyDetailsTemplate.createTemplate()).append("\n");
		}
		
		return sb.toString();
	}

}
