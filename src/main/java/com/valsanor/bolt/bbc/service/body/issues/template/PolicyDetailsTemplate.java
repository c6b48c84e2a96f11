/*
 * Renders one line naming the violated license policy in bold, indented by three non-breaking
 * spaces and followed by a blank line.
 */
package com.valsanor.bolt.bbc.service.body.issues.template;

public class PolicyDetailsTemplate {
	private String policyName;
	
	public PolicyDetailsTemplate(String policyName) {
		this.policyName = policyName;
	}
	
	public String createTemplate() {
		StringBuilder sb = new StringBuilder();
		sb.append("&nbsp;&nbsp;&nbsp; :no_entry: License Policy Violation - ")
		.append("**").append(policyName).append("** \n\n");
		return sb.toString();
	}
}
