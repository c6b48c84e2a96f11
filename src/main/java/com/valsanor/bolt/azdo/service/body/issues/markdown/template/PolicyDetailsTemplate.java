/*
 * Renders the violated policy name as one bold, HTML-escaped line after a stop sign; a null name
 * returns null from escapeHtml4, and StringBuilder prints it as the text null.
 */
package com.valsanor.bolt.azdo.service.body.issues.markdown.template;

import org.apache.commons.lang3.StringEscapeUtils;

public class PolicyDetailsTemplate {

    private String policyName;
    public PolicyDetailsTemplate(String policyName){
        this.policyName = policyName;
    }

    public String createTemplate() {
        StringBuilder sb = new StringBuilder();
        sb.append("<p>&nbsp;&nbsp; \u26D4\uFE0F License Policy Violation - <b>")
           .append(StringEscapeUtils.escapeHtml4(this.policyName))
          .append("</b></p>");
        return sb.toString();
    }
}
