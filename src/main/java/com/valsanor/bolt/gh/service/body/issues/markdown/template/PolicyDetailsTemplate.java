/*
 * Produces one HTML paragraph that states a license policy violation, with the policy name in
 * bold; a null name prints as null.
 */
package com.valsanor.bolt.gh.service.body.issues.markdown.template;

public class PolicyDetailsTemplate {
    private String policyName;

    public PolicyDetailsTemplate(String policyName) {
        this.policyName = policyName;
    }

    public String createTemplate() {
        StringBuilder sb = new StringBuilder();
        sb.append("<p>&nbsp;&nbsp;&nbsp; :no_entry: License Policy Violation - <b>").append(this.policyName)
                .append("</b></p>");
        return sb.toString();
    }
}
