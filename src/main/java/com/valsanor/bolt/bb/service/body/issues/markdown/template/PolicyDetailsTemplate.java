/*
 * Renders the policy an issue violates as one indented paragraph, with the escaped policy name in
 * bold.
 */
package com.valsanor.bolt.bb.service.body.issues.markdown.template;

/**
 * Generates License policy details template
 */

public class PolicyDetailsTemplate {

	private String policyName;

	public PolicyDetailsTemplate(String policyName) {
		this.policyName = policyName;
	}


	public String createTemplate() {
		StringBuilder sb = new StringBuilder();
		// The three non-breaking spaces indent the line, because plain leading spaces collapse in
		// HTML; a null policy name shows as the text null.
		sb.append("<p>&nbsp;&nbsp;&nbsp; ⛔️ License Policy Violation - <b>").append(escapeHtml(policyName)).append("</b></p>");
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
