/*
 * Renders a collapsible HTML block that lists an issue's licenses sorted by name. Each license
 * gets a paragraph with its name, linked to its URL when one is set, and an optional link to a
 * reference file. The opening paragraph and details block are left open, and the caller closes
 * them with its section separator.
 */
package com.valsanor.bolt.bb.service.body.issues.markdown.template;

import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseDetails;
import com.valsanor.common.utils.StringUtils;

import java.util.Comparator;
import java.util.List;

/**
 * Generates License details template
 */

public class LicenseDetailsTemplate {

	private List<LicenseDetails> licenses;

	public LicenseDetailsTemplate(List<LicenseDetails> licenses) {
		this.licenses = licenses;
	}


	public String createTemplate() {
		StringBuilder sb = new StringBuilder();
		sb.append("<details><summary>\uD83D\uDCC3 License Details</summary>\n");
		sb.append("<p>" + "  \n");
		sb.append("  \n");
		// Sorts the caller's list in place; names must be non-null, since Comparator.comparing
		// throws NullPointerException on a null key.
		licenses.sort(Comparator.comparing(LicenseDetails::getName));
		for (LicenseDetails licenseDetails: licenses) {
			if (StringUtils.isBlankOrWhitespace(licenseDetails.getUrl())) {
				sb.append("<p>").append(escapeHtml(licenseDetails.getName())).append("<br>\n");
			} else {
				sb.append("<p><a href='").append(escapeHtml(licenseDetails.getUrl())).append("'>").append(escapeHtml(licenseDetails.getName())).append("</a><br>\n");
			}
			// The reference file path serves as both the link target and its visible text.
			if (StringUtils.isNotBlankOrWhitespace(licenseDetails.getReferenceFile())) {
				sb.append("License Reference File: <a href='").append(escapeHtml(licenseDetails.getReferenceFile())).append("'>").append(escapeHtml(licenseDetails.getReferenceFile())).append("</a>");
			}
			sb.append("</p>\n");
		}
		return sb.toString();

	}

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
