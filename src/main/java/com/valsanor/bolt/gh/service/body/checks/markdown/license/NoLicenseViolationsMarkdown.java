/*
 * Builds the summary for a license check with no open policy violations. createMarkdown shows a
 * table of violations resolved in this branch when there are any. Otherwise it shows one success
 * line chosen by library count and diff mode. Diff mode then adds base-branch totals, and every
 * path ends with the library-count and scan-token rows. getConclusion normally reports success but
 * returns failure when the strict-mode setting and partial SCA scan problems require it.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.license;

import com.valsanor.bolt.model.gh.pojo.CheckRunHiddenLicenseAlert;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;

public class NoLicenseViolationsMarkdown extends LicenseCheckRunMarkdown {
    /**
     * Icon URL shared by the three success lines that are written when nothing was resolved.
     */
    private static String successImage = "https://lorlerix-resources.whitesourcesoftware.com/completed_success.png";

    public NoLicenseViolationsMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        LicenseCheckRunPublishModel model = (LicenseCheckRunPublishModel) checkRunPublishModel;
        int totalResolvedLicenseViolations = model.getResolvedLicenseViolations().size();
        StringBuilder builder = new StringBuilder();

        addPartialFailureMessage(builder);
        if (totalResolvedLicenseViolations == 0) {
            // The library count is checked first, so with zero libraries the "no open source
            // libraries" line is shown even in diff mode.
            if (model.totalLibraryCount() == 0) {
                builder.append("<a href=\"#\"><img src='").append(successImage).append("' width=18 height=18></a> ")
                        .append("The License Check did not find any open source libraries to report on.\n");
            } else if (!model.isShowDiff()) {
                builder.append("<a href=\"#\"><img src='").append(successImage).append("' width=18 height=18></a> ")
                        .append("The License Check did not find any license policy violations.\n");
            } else {
                builder.append("<a href=\"#\"><img src='").append(successImage).append("' width=18 height=18></a> ")
                        .append("The License Check did not find any new license policy violations in this branch.\n");
            }
        } else {
            // When violations were resolved, this header and table replace the success lines
            // entirely, whatever the library count or diff mode.
            builder.append(":heavy_check_mark: :thumbsup: You have successfully resolved  ")
                    .append(totalResolvedLicenseViolations)
                    .append(" policy violations in this branch:\n\n");

            builder.append("| Library  | License\n")
                    .append("| -------------  |-------------|\n");

            for (CheckRunHiddenLicenseAlert resolvedLicenseViolation : model.getResolvedLicenseViolations()) {
                builder.append("| ").append(resolvedLicenseViolation.getLibraryName()).append(" |  ").
                        append(resolvedLicenseViolation.getLicenseName()).append("  |\n");
            }
        }

        // Base-branch totals and the commit link are added only in diff mode, after either kind of
        // header.
        if (model.isShowDiff()) {
            builder.append("\n\n").append("Base branch total remaining policy violations: **")
                    .append(model.getTotalLicenseViolationsInBaseBranch()).append("**\n");
            builder.append("Base branch commit: <b>[").append(model.getBaseBranchCommitId()).append("](")
                    .append(model.getBaseBranchCommitUrl()).append(")</b>");

        }
        builder.append("\n<br>\n").append(createTotalLibrariesRow(model.totalLibraryCount())).append(createScanTokenRow());
        return builder.toString();
    }

    @Override
    public String getConclusion() {
        // FAILURE mode fails only on partial errors, while FAIL_ON_WARNING fails on warnings or
        // errors; any other mode, or no partial problems, gives "success". For example, warnings
        // alone fail under FAIL_ON_WARNING but succeed under FAILURE.
        if (checkRunPublishModel.getStrictMode() == CheckRunStrictMode.FAILURE && hasPartialScaScanErrors()) {
            return "failure";
        } else if (checkRunPublishModel.getStrictMode() == CheckRunStrictMode.FAIL_ON_WARNING && (hasPartialScaScanWarnings() || hasPartialScaScanErrors())) {
            return "failure";
        }
        return "success";
    }

    @Override
    public String getStatus() {
        return "completed";
    }

}
