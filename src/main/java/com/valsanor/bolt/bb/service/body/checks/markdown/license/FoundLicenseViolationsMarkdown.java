/*
 * Builds the HTML summary for a license check that still has violations. It lets the base class
 * prepend its partial failure text, writes a headline chosen by diff mode and resolved count, then
 * a table of violating libraries sorted by name. Resolved violations are drawn with
 * NoLicenseViolationsMarkdown's shared table helper, base branch details follow in diff mode, and
 * the base class closes with the total libraries and scan token rows. getStatus and getDescription
 * give the fixed status and a count-based description for the same check.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown.license;

import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseDetails;
import com.valsanor.common.utils.StringUtils;

import java.util.Comparator;

/**
 * Summary of a license check with open violations: one row per violating library with its
 * licenses and the violated policy. The status is always FAILED; the service lowers it to the
 * configured build setting.
 */
public class FoundLicenseViolationsMarkdown extends LicenseCheckRunMarkdown {

    /**
     * Shared cell styles giving every header and data cell a grey border and 8px padding.
     */
    private static final String TD = "<td style='border:1px solid grey; padding: 8px;'>";
    private static final String TH = "<th style='border:1px solid grey; padding: 8px;'>";

    public FoundLicenseViolationsMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        LicenseCheckRunPublishModel model = (LicenseCheckRunPublishModel) checkRunPublishModel;
        // The violation count feeds the headline and the resolved count picks its wording and
        // decides whether the resolved table is drawn.
        int totalLicenseViolations = model.getLicenseViolations().size();
        int totalResolvedPolicyViolations = model.getResolvedLicenseViolations().size();
        StringBuilder builder = new StringBuilder();
        // Runs first so any partial failure text from the base class precedes the headline.
        addPartialFailureMessage(builder);

        builder.append("\u274c ");
        // Three wordings: without diff, the total count; with diff and nothing resolved, the new
        // count; with diff and some resolved, both. Example: showDiff true, 2 resolved, 3
        // violations gives "resolved 2 policy violations, but introduced 3 new policy violations".
        if (!model.isShowDiff()) {
            builder.append("The License Check found ").append(totalLicenseViolations).append(" policy violations.");
        } else if (totalResolvedPolicyViolations == 0) {
            builder.append("<b>").append(totalLicenseViolations).append(" new policy violations</b> were introduced in this branch.");
        } else {
            builder.append("You have successfully resolved <b>").append(totalResolvedPolicyViolations)
                    .append(" policy violations</b>, but introduced <b>").append(totalLicenseViolations)
                    .append(" new policy violations</b> in this branch.");
        }
        builder.append("<br>\n");

        // Opens a three-column table: library, license and policy details.
        builder.append("<table style='border:1px solid grey; border-collapse:collapse;'><thead><tr>")
                .append(TH).append("Library</th>").append(TH).append("License</th>").append(TH).append("\u26d4\ufe0f Policy Details</th>")
                .append("</tr></thead><tbody>");
        // Sorts the model's own list in place, so the model stays reordered after this call;
        // Comparator.comparing throws NullPointerException if any library name is null.
        model.getLicenseViolations().sort(Comparator.comparing(LicenseIssue::getLibraryName));
        for (LicenseIssue licenseViolation : model.getLicenseViolations()) {
            // The row shows getSingleLibrary's name while the sort used getLibraryName; the
            // License cell is left open so each license can be appended inside it.
            builder.append("<tr>").append(TD).append(licenseViolation.getSingleLibrary().getName()).append("</td>").append(TD);
            // Collects violated policy names across all licenses of this issue, each followed by
            // <br>, as the fallback for the policy column.
            StringBuilder policyNames = new StringBuilder();
            for (LicenseDetails licenseDetails : licenseViolation.getLicenses()) {
                // Blank or whitespace-only policy names are skipped, so they add no empty lines.
                if (StringUtils.isNotBlankOrWhitespace(licenseDetails.getViolatedPolicyName())) {
                    policyNames.append(licenseDetails.getViolatedPolicyName()).append("<br>");
                }
                // A license without a usable url is written as plain text; otherwise its name
                // becomes a link to that url.
                if (StringUtils.isBlankOrWhitespace(licenseDetails.getUrl())) {
                    builder.append(licenseDetails.getName()).append("<br>");
                } else {
                    builder.append("<a href=\"").append(licenseDetails.getUrl()).append("\">").append(licenseDetails.getName()).append("</a><br>");
                }
            }
            // An issue-level policy name wins whenever it is not null, even if it is empty.
            // Example: a null issue name with licenses violating P1 and P2 gives "P1<br>P2<br>".
            String policyName = licenseViolation.getPolicyName() != null ? licenseViolation.getPolicyName() : policyNames.toString();
            builder.append("</td>").append(TD).append(policyName).append("</td></tr>");
        }
        builder.append("</tbody></table>");

        // The resolved table appears only when something was resolved, using the same helper as
        // the no-violations summary so both render identical rows.
        if (totalResolvedPolicyViolations > 0) {
            builder.append("<br>\n\u2714\ufe0f Resolved policy violations:<br>\n");
            NoLicenseViolationsMarkdown.appendResolvedTable(builder, model);
        }
        // Base branch totals and the commit link appear only in diff mode, the same condition that
        // chose the diff headlines.
        if (model.isShowDiff()) {
            builder.append("<br>\nBase branch total remaining license policy violations: <b>")
                    .append(model.getTotalLicenseViolationsInBaseBranch()).append("</b><br>\n")
                    .append("Base branch commit: <b><a href=\"").append(model.getBaseBranchCommitUrl()).append("\">")
                    .append(model.getBaseBranchCommitId()).append("</a></b>");
        }
        // Base class rows close the summary: total library count first, then the scan token.
        builder.append("<br>\n").append(createTotalLibrariesRow(model.totalLibraryCount())).append(createScanTokenRow());
        return builder.toString();
    }

    @Override
    public String getStatus() {
        // Unlike NoLicenseViolationsMarkdown, strict mode and partial scan errors are not
        // consulted here.
        return "FAILED";
    }

    @Override
    public String getDescription() {
        // Counts the same list as the headline; with 3 violations this reads "This commit
        // introduces 3 license policy violations".
        return "This commit introduces " + ((LicenseCheckRunPublishModel) checkRunPublishModel).getLicenseViolations().size() + " license policy violations";
    }
}
