/*
 * Renders a collapsible list of licenses sorted by name. Each shows its name, linked when it has a
 * URL, and its reference file when present. The details block and paragraph it opens are left open
 * for the caller to close.
 */
package com.valsanor.bolt.azdo.service.body.issues.markdown.template;

import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseDetails;
import com.valsanor.common.utils.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;

import java.util.Comparator;
import java.util.List;

public class LicenseDetailsTemplate extends BaseTemplate {

    private List<LicenseDetails> licenses;

    public LicenseDetailsTemplate(List<LicenseDetails> licenses) {
        this.licenses = licenses;
    }

    public String createTemplate() {
        StringBuilder sb = new StringBuilder();
        sb.append("<details><summary>&#128195; License Details</summary>\n");
        sb.append("<p>  \n");
        sb.append("  \n");

        // Sorts the caller's list in place by name; Comparator.comparing throws
        // NullPointerException if any name is null.
        licenses.sort(Comparator.comparing(LicenseDetails::getName));

        for (LicenseDetails licenseDetails : licenses) {
            sb.append(this.createParagraph(null,StringEscapeUtils.escapeHtml4(licenseDetails.getName()),licenseDetails.getUrl())).append("\n");
            if(StringUtils.isNotBlankOrWhitespace(licenseDetails.getReferenceFile())) {
                // The reference file is shown escaped as the text and also used as the link
                // target.
                sb.append(this.createParagraph("License Reference File", StringEscapeUtils.escapeHtml4(licenseDetails.getReferenceFile()), licenseDetails.getReferenceFile())).append("\n");;
            }
            sb.append("<br>\n");
        }

        return sb.toString();
    }

}
