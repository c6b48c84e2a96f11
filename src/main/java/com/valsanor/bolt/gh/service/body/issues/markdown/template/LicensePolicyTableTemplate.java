/*
 * Builds a markdown table under a License Details heading, with one row per license in name order.
 * Each row shows the license name, linked when it has a URL, and the name of the policy it
 * violates.
 */
package com.valsanor.bolt.gh.service.body.issues.markdown.template;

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
        sb.append("\n### License Details\n").append("| License name | :no_entry: License Policy Violation | \n")
                .append("| ------------- | ------------- | \n");
        // Sorts the constructor's list in place, so the caller sees the new order as well.
        licenses.sort(Comparator.comparing(LicenseDetails::getName));
        for (LicenseDetails licenseDetails : licenses) {
            if (StringUtils.isBlankOrWhitespace(licenseDetails.getUrl())) {
                sb.append("|").append(licenseDetails.getName()).append("|");
            } else {
                sb.append("|<a href='").append(licenseDetails.getUrl()).append("'>").append(licenseDetails.getName())
                        .append("</a>|");
            }
            // Ends the row with the violated policy; StringBuilder writes a null policy name as
            // the text null.
            sb.append(licenseDetails.getViolatedPolicyName()).append("|\n");
        }
        return sb.toString();
    }
}
