/*
 * Turns a list of license records into an HTML fragment for an issue body. The constructor keeps
 * the list by reference, and createTemplate sorts that list before writing. It then writes a
 * summary header and one paragraph per license: the name, linked when a URL exists, and an
 * optional reference file link. Each call rebuilds the fragment from scratch.
 */
package com.valsanor.bolt.gls.service.body.issues.markdown.template;

import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseDetails;
import com.valsanor.common.utils.StringUtils;

import java.util.Comparator;
import java.util.List;

/**
 * Renders each license as a paragraph inside an HTML details block titled "License Details"; it is
 * used for issue bodies.
 */
public class LicenseDetailsTemplate {
    private List<LicenseDetails> licenses;

    public LicenseDetailsTemplate(List<LicenseDetails> licenses) {
        this.licenses = licenses;
    }

    public String createTemplate() {
        StringBuilder sb = new StringBuilder();
        sb.append("<details><summary>:page_with_curl: License Details</summary>\n");
        sb.append("<p>  \n");
        sb.append("  \n");
        // Sorts the caller's list in place by name, so the caller sees the new order too. A null
        // name throws NullPointerException.
        licenses.sort(Comparator.comparing(LicenseDetails::getName));
        for (LicenseDetails licenseDetails : licenses) {
            // Without a URL, the name is shown as plain text instead of a link.
            if (StringUtils.isBlankOrWhitespace(licenseDetails.getUrl())) {
                sb.append("<p>").append(licenseDetails.getName()).append("<br>\n");
            } else {
                sb.append("<p><a href='").append(licenseDetails.getUrl()).append("'>").append(licenseDetails.getName())
                        .append("</a><br>\n");
            }
            // The reference file value is used as both the link target and the link text.
            if (StringUtils.isNotBlankOrWhitespace(licenseDetails.getReferenceFile())) {
                sb.append("License Reference File: <a href='").append(licenseDetails.getReferenceFile()).append("'>")
                        .append(licenseDetails.getReferenceFile()).append("</a>");
            }
            // Each license's paragraph is closed here whether or not a reference file line was
            // written.
            sb.append("</p>\n");

        }
        // An empty list still yields the summary header and the opening paragraph lines.
        return sb.toString();
    }
}
