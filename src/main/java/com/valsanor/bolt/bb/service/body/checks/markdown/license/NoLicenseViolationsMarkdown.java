/*
 * Builds the HTML summary for a license check with no open violations and derives its status from
 * strict mode and partial scan results. The headline depends on whether anything was resolved,
 * whether any libraries were found and whether diff mode is on; a diff footer and the base class
 * rows follow. The static appendResolvedTable helper is also called by
 * FoundLicenseViolationsMarkdown.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown.license;

import com.valsanor.bolt.model.gh.pojo.CheckRunHiddenLicenseAlert;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;

/**
 * Summary of a license check with no open violations; the status can still be FAILED under strict
 * mode.
 */
public class NoLicenseViolationsMarkdown extends LicenseCheckRunMarkdown {

    /**
     * Static and non-final, so every instance shares one icon url.
     */
    private static String successImage = "https://assets.example/completed_success.png";

    public NoLicenseViolationsMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        LicenseCheckRunPublishModel model = (LicenseCheckRunPublishModel) checkRunPublishModel;
        // Picks the headline path: zero resolved shows the success icon, otherwise the resolved
        // table.
        int totalResolvedLicenseViolations = model.getResolvedLicenseViolations().size();
        StringBuilder builder = new StringBuilder();
        addPartialFailureMessage(builder);

        if (totalResolvedLicenseViolations == 0) {
            builder.append("<a href=\"#\"><img src='").append(successImage).append("' width=18 height=18></a> ");
            // The zero library check runs before the diff check, so an empty scan gets that
            // message even in diff mode.
            if (model.totalLibraryCount() == 0) {
                builder.append("The License Check did not find any open source libraries to report on.");
            } else if (!model.isShowDiff()) {
                builder.append("The License Check did not find any license policy violations.");
            } else {
                builder.append("The License Check did not find any new license policy violations in this branch.");
            }
        } else {
            // When something was resolved, the success icon is left out and the table replaces the
            // success sentence.
            builder.append("\u2714\ufe0f You have successfully resolved ").append(totalResolvedLicenseViolations)
                    .append(" policy violations in this branch:<br>\n");
            appendResolvedTable(builder, model);
        }
        // Same footer as the violations summary, but its wording says "remaining policy
        // violations" without the word license.
        if (model.isShowDiff()) {
            builder.append("<br>\nBase branch total remaining policy violations: <b>")
                    .append(model.getTotalLicenseViolationsInBaseBranch()).append("</b><br>\n")
                    .append("Base branch commit: <b><a href=\"").append(model.getBaseBranchCommitUrl()).append("\">")
                    .append(model.getBaseBranchCommitId()).append("</a></b>");
        }
        // Base class rows close the summary: total library count, then the scan token.
        builder.append("<br>\n").append(createTotalLibrariesRow(model.totalLibraryCount())).append(createScanTokenRow());
        return builder.toString();
    }

    /**
     * Package-private and static so FoundLicenseViolationsMarkdown can call it without an
     * instance. It writes a two-column table with one row per resolved alert; an empty list gives
     * a header-only table.
     */
    static void appendResolvedTable(StringBuilder builder, LicenseCheckRunPublishModel model) {
        builder.append("<table style='border:1px solid grey; border-collapse:collapse;'><thead><tr>")
                .append("<th style='border:1px solid grey; padding: 8px;'>Library</th>")
                .append("<th style='border:1px solid grey; padding: 8px;'>License</th>")
                .append("</tr></thead><tbody>");
        for (CheckRunHiddenLicenseAlert resolved : model.getResolvedLicenseViolations()) {
            builder.append("<tr><td style='border:1px solid grey; padding: 8px;'>").append(resolved.getLibraryName())
                    .append("</td><td style='border:1px solid grey; padding: 8px;'>").append(resolved.getLicenseName())
                    .append("</td></tr>");
        }
        builder.append("</tbody></table>");
    }

    @Override
    public String getStatus() {
        // Order matters: FAILURE fails only on partial errors, while FAIL_ON_WARNING fails on
        // errors or warnings. Example: warnings alone give FAILED under FAIL_ON_WARNING but
        // SUCCESSFUL under FAILURE; any other mode always gives SUCCESSFUL.
        if (checkRunPublishModel.getStrictMode() == CheckRunStrictMode.FAILURE && hasPartialScaScanErrors()) {
            return "FAILED";
        } else if (checkRunPublishModel.getStrictMode() == CheckRunStrictMode.FAIL_ON_WARNING && (hasPartialScaScanWarnings() || hasPartialScaScanErrors())) {
            return "FAILED";
        }
        return "SUCCESSFUL";
    }

    @Override
    public String getDescription() {
        // Fixed text, even when getStatus returns FAILED because of strict mode.
        return "No license policy violations were detected";
    }
}
