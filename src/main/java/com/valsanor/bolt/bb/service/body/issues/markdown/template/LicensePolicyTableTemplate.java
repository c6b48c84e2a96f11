/*
 * Renders an HTML table of licenses with one row per license, sorted by name. Each row pairs the
 * license name, linked when a URL is set, with the policy it violates. Every cell carries inline
 * border and padding styles, and the table closes itself, so the caller appends it with no
 * separator.
 */
package com.valsanor.bolt.bb.service.body.issues.markdown.template;

import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseDetails;
import com.valsanor.common.utils.StringUtils;

import java.util.Comparator;
import java.util.List;

/**
 * Generates License details template
 */

public class LicensePolicyTableTemplate {

	private List<LicenseDetails> licenses;
	public LicensePolicyTableTemplate(List<LicenseDetails> licenses) {
		this.licenses = licenses;
	}


	public String createTemplate() {
		StringBuilder sb = new StringBuilder();
		sb.append("<h2>License Details</h2>\n")
				.append("<table style='border:1px solid grey; border-collapse:collapse;'>\n")
				.append("   <thead>\n")
				.append("       <tr>\n")
				.append("           <th style='border:1px solid grey; padding: 8px;'>License name</th>\n")
				.append("           <th style='border:1px solid grey; padding: 8px;'>⛔️ License Policy Violation</th>\n")
				.append("       </tr>\n")
				.append("   </thead>\n")
				.append("   <tbody>\n");
		// Sorts the given list itself, so the caller sees the new order; a null name makes the
		// comparator throw NullPointerException.
		licenses.sort(Comparator.comparing(LicenseDetails::getName));
		for (LicenseDetails licenseDetails: licenses) {
			sb.append("     <tr>\n");
			// A blank or whitespace-only URL gives plain text; otherwise the escaped URL goes into
			// a single-quoted href, and escaping the ' character keeps that attribute intact.
			if (StringUtils.isBlankOrWhitespace(licenseDetails.getUrl())) {
				sb.append("         <td style='border:1px solid grey; padding: 8px;'>").append(escapeHtml(licenseDetails.getName())).append("</td>\n");
			} else {
				sb.append("         <td style='border:1px solid grey; padding: 8px;'><a href='").append(escapeHtml(licenseDetails.getUrl())).append("'>").append(escapeHtml(licenseDetails.getName())).append("</a></td>\n");
			}
			sb.append("         <td style='border:1px solid grey; padding: 8px;'>").append(escapeHtml(licenseDetails.getViolatedPolicyName())).append("</td>\n");
			sb.append("     </tr>\n");
		}
		sb.append(" </tbody>\n")
				.append("</table><br>\n");
		return sb.toString();

	}

	/**
	 * A null value comes back as null, which StringBuilder.append writes as the text null.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
