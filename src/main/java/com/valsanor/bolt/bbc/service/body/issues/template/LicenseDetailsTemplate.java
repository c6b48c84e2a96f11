/*
 * Renders a "License Details" Markdown section that lists each license of an issue as a quoted
 * heading or link, optionally followed by its reference file.
 */
package com.valsanor.bolt.bbc.service.body.issues.template;

import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseDetails;
import com.valsanor.common.utils.StringUtils;

import java.util.Comparator;
import java.util.List;

public class LicenseDetailsTemplate {
    private List<LicenseDetails> licenses;

    public LicenseDetailsTemplate(List<LicenseDetails> licenses) {
        this.licenses = licenses;
    }

    public String createTemplate() {
        StringBuilder sb = new StringBuilder();
        sb.append("### :page_with_curl: License Details");
        sb.append(" \n\n ");
        // Sorts the list passed to the constructor in place, so the caller sees the new order too.
        licenses.sort(Comparator.comparing(LicenseDetails::getName));
        for (LicenseDetails licenseDetails : licenses) {
            // A blank or whitespace-only URL gives a plain level-four heading; otherwise the name
            // becomes a link to the URL.
            if (StringUtils.isBlankOrWhitespace(licenseDetails.getUrl())) {
                sb.append("> #### ").append(licenseDetails.getName()).append(" \n\n");
            } else {
                sb.append("> ").append(MarkDownUtils.createLink(licenseDetails.getName(), licenseDetails.getUrl())).append(" \n\n");
            }
            // The reference file serves as both the link text and the link target.
            if (StringUtils.isNotBlankOrWhitespace(licenseDetails.getReferenceFile())) {
                sb.append("> License Reference File: ").append(MarkDownUtils.createLink(
                        licenseDetails.getReferenceFile(), licenseDetails.getReferenceFile()));
            }
            sb.append(" \n\n");
        }
        return sb.toString();
    }
}
