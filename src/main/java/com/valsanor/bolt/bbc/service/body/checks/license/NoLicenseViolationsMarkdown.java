/*
 * Builds the body for a license check that found no open violations and decides whether the run
 * still fails. The text chooses between three cases: no libraries, no violations (plain or diff
 * wording), or resolved violations listed in a table. Base-branch figures, the library total and
 * the scan token follow.
 */
package com.valsanor.bolt.bbc.service.body.checks.license;

import com.valsanor.bolt.model.gh.pojo.CheckRunHiddenLicenseAlert;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;

public class NoLicenseViolationsMarkdown extends LicenseCheckRunMarkdown {


    public NoLicenseViolationsMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        LicenseCheckRunPublishModel model = (LicenseCheckRunPublishModel) checkRunPublishModel;
        int totalResolvedLicenseViolations = model.getResolvedLicenseViolations().size();
        StringBuilder builder = new StringBuilder();
        addPartialFailureMessage(builder);
        // The resolved case comes first: any resolved violations replace the no-violation wording
        // with a resolved table.
        if (totalResolvedLicenseViolations == 0) {
            // With zero libraries the check had nothing to assess, so that message takes
            // precedence over the violation wording.
            if (model.totalLibraryCount() == 0) {
                builder.append(":white_check_mark:")
                        .append(" The License Check did not find any open source libraries to report on.\n");
            } else {
                if (!model.isShowDiff()) {
                    builder.append(":white_check_mark:")
                            .append(" The License Check did not find any license policy violations.\n");
                } else {
                    builder.append(":white_check_mark:")
                            .append(" The License Check did not find any new license policy violations in this branch.\n");
                }
            }
        } else {
            // Example: 3 resolved gives the thumbs-up line with "resolved  3 policy violations in
            // this branch" and a table of 3 rows.
            builder.append(":heavy_check_mark: :thumbsup: You have successfully resolved  ").
                    append(totalResolvedLicenseViolations).append(" policy violations in this branch:\n\n");
            // inserting table header
            builder.append("| Library  | License\n")
                    .append("| -------------  |-------------|\n");
            for (CheckRunHiddenLicenseAlert resolvedLicenseViolation : model.getResolvedLicenseViolations()) {
                builder.append("| ").append(resolvedLicenseViolation.getLibraryName()).append(" |  ").append(resolvedLicenseViolation.getLicenseName()).append("  |\n");
            }
        }
        // Base-branch totals and the commit link appear only in diff mode, whichever message was
        // chosen above.
        if (model.isShowDiff()) {
            builder.append("\n\n").append("Base branch total remaining policy violations: **")
                    .append(model.getTotalLicenseViolationsInBaseBranch()).append("**\n\n");
            builder.append("Base branch commit: **[").append(model.getBaseBranchCommitId()).append("](").
                    append(model.getBaseBranchCommitUrl()).append(")**");
        }
        // Added in every case, even when no libraries were found.
        builder.append("\n\n\n\n")
                .append(createTotalLibrariesRow(model.totalLibraryCount()))
                .append(createScanTokenRow());
        return builder.toString();
    }

    @Override
    public String getStatus() {
        // A clean license result can still fail. FAILURE mode fails only on partial SCA scan
        // errors, while FAIL_ON_WARNING fails on warnings or errors. Example: with FAILURE and
        // only warnings the status is SUCCESSFUL, but with FAIL_ON_WARNING the same warnings give
        // FAILED.
        if (checkRunPublishModel.getStrictMode() == CheckRunStrictMode.FAILURE && hasPartialScaScanErrors()) {
            return "FAILED";
        } else if (checkRunPublishModel.getStrictMode() == CheckRunStrictMode.FAIL_ON_WARNING &&
                (hasPartialScaScanWarnings() || hasPartialScaScanErrors())) {
            return "FAILED";
        } else {
            return "SUCCESSFUL";
        }
    }
}
