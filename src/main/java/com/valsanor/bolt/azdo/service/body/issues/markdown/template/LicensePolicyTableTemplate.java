/*
 * Renders licenses as a bordered two-column HTML table of license name and violated policy name,
 * one row per license in name order. Unlike the other templates it does not extend BaseTemplate;
 * it writes its cells directly and escapes every value it inserts.
 */
package com.valsanor.bolt.azdo.service.body.issues.markdown.template;

import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseDetails;
import com.valsanor.common.utils.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;

import java.util.Comparator;
import java.util.List;

public class LicensePolicyTableTemplate {
    private List<LicenseDetails> licenses;
    public LicensePolicyTableTemplate(List<LicenseDetails> licenses){
        this.licenses = licenses;
    }
    public String createTemplate(){
        StringBuilder sb = new StringBuilder();
        sb.append("\n<h2>License Details</h2>\n")
                .append("<table border=\"1\">\n")
                .append("   <thead>\n")
                .append("       <tr>\n")
                .append("           <th style='border:1px solid grey; padding: 10px;'>License name</th>\n")
                .append("           <th style='border:1px solid grey; padding: 10px;'>\u26D4\uFE0F License Policy Violation</th>\n")
                .append("       </tr>\n")
                .append("   </thead>\n")
                .append("   <tbody>\n");

        // The sort reorders the passed list itself, so callers sharing that list see the new
        // order. A null name makes the comparator throw.
        licenses.sort(Comparator.comparing(LicenseDetails::getName));

        for (LicenseDetails licenseDetails : licenses) {
            sb.append("     <tr>\n");
            // With no URL the name is plain escaped text; otherwise the name becomes a link, with
            // both the URL and the name escaped.
            if(StringUtils.isBlankOrWhitespace(licenseDetails.getUrl())) {
                sb.append("         <td style='border:1px solid grey; padding: 10px;'>").append(StringEscapeUtils.escapeHtml4(licenseDetails.getName())).append("</td>\n");
            }else{
                sb.append("         <td style='border:1px solid grey; padding: 10px;'><a href=\"").append(StringEscapeUtils.escapeHtml4(licenseDetails.getUrl())).append("\">").append(StringEscapeUtils.escapeHtml4(licenseDetails.getName())).append("</a></td>\n");
            }
            sb.append("         <td style='border:1px solid grey; padding: 10px;'>").append(StringEscapeUtils.escapeHtml4(licenseDetails.getViolatedPolicyName())).append("</td>\n");
            sb.append("     </tr>\n");
        }
        // The closing tags are added even for an empty list, which leaves a table with only its
        // header row.
        sb.append(" </tbody>\n")
                .append("</table>\n");
        return sb.toString();

    }
}
