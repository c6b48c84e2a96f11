/*
 * Renders a two-column Markdown table that pairs each license, sorted by name and linked when it
 * has a URL, with the policy that license violated.
 */
package com.valsanor.bolt.bbc.service.body.issues.template;

import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseDetails;
import com.valsanor.common.utils.StringUtils;

import java.util.Comparator;
import java.util.List;

public class LicensePolicyTableTemplate {
	private List<LicenseDetails> licenses;

	public LicensePolicyTableTemplate(List<LicenseDetails> licenses) {
		this.licenses = licenses;
	}
	
	public String createTemplate() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n### License Details\n")
		.append("| License name | :no_entry: License Policy Violation | \n")
		.append("| ------------- | ------------- | \n");

		// Sorting happens in place on the list given to the constructor, so rows come out
		// alphabetically by license name.
		licenses.sort(Comparator.comparing(LicenseDetails::getName));
		for (LicenseDetails licenseDetails : licenses) {
			if (StringUtils.isBlankOrWhitespace(licenseDetails.getUrl())) {
				sb.append("|").append(licenseDetails.getName()).append("|");
			} else { 
				sb.append("|")
				.append(MarkDownUtils.createLink(licenseDetails.getName(), licenseDetails.getUrl())).append("|");
			}
			// Ends the row; for example, a license X with no URL and policy P yields |X|P| and a
			// newline.
			sb.append(licenseDetails.getViolatedPolicyName()).append("|\n");
		}
		return sb.toString();
	}
}
