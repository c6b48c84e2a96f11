/*
 * Renders the license check body when no policy violations remain, and picks the status from the
 * strict mode and the partial SCA scan results. The body starts with any partial-failure notice,
 * then either a success headline or a table of resolved violations. Diff mode adds the base-branch
 * footer, and the body always ends with the library total and scan token rows.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.license;

import com.valsanor.bolt.model.gh.pojo.CheckRunHiddenLicenseAlert;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;

public class NoLicenseViolationsMarkdown extends LicenseCheckRunMarkdown {

    private static String successImage = "https://resources.acme.example/completed_success.png";

    public NoLicenseViolationsMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        LicenseCheckRunPublishModel model = (LicenseCheckRunPublishModel) checkRunPublishModel;

        int totalResolvedLicenseViolations = model.getResolvedLicenseViolations().size();

        StringBuilder stringBuilder = new StringBuilder();
        // Placed first so any partial-failure notice comes before the headline.
        addPartialFailureMessage(stringBuilder);

        // With nothing resolved, the headline is chosen in order: zero libraries first, then
        // non-diff, then diff. For example, zero libraries in diff mode still gets the
        // no-libraries sentence.
        if (totalResolvedLicenseViolations == 0) {
            if (model.totalLibraryCount() == 0) {
                stringBuilder.append("<a href=\"#\">")
                        .append("<img src='").append(successImage).append("' width=20 height=20>")
                        .append("</a> The License Check did not find any open source libraries to report on.\n");
            } else if (!model.isShowDiff()) {
                stringBuilder.append("<a href=\"#\">")
                        .append("<img src='").append(successImage).append("' width=20 height=20>")
                        .append("</a> The License Check did not find any license policy violations.\n");
            } else {
                stringBuilder.append("<a href=\"#\">")
                        .append("<img src='").append(successImage).append("' width=20 height=20>")
                        .append("</a> The License Check did not find any new license policy violations in this branch.\n");
            }
        } else {
            // Any resolved alert replaces the headline with a count and a two-column table of
            // library and license names, in model order.
            stringBuilder.append(":heavy_check_mark: :thumbsup: You have successfully resolved  ")
                    .append(totalResolvedLicenseViolations)
                    .append(" policy violations in this branch:\n\n");
            stringBuilder.append("| Library  | License\n");

            stringBuilder.append("| -------------  |-------------|\n");
            for (CheckRunHiddenLicenseAlert resolvedLicenseViolations : model.getResolvedLicenseViolations()) {
                stringBuilder.append("| ").append(resolvedLicenseViolations.getLibraryName()).append(" |  ")
                        .append(resolvedLicenseViolations.getLicenseName()).append("  |\n");
            }
        }

        // Diff mode adds the base branch's remaining violation total and a linked commit id,
        // whichever branch above ran.
        if (model.isShowDiff()) {
            stringBuilder.append("\n\n").append("Base branch total remaining policy violations: **").append(model.getTotalLicenseViolationsInBaseBranch()).append("**<br>\n");
            stringBuilder.append("Base branch commit: <b>[").append(model.getBaseBranchCommitId()).append("](").append(model.getBaseBranchCommitUrl()).append(")</b>");
        }

        stringBuilder.append("\n<br>\n\n")
                .append(createTotalLibrariesRow(model.totalLibraryCount()))
                .append(createScanTokenRow());

        return stringBuilder.toString();
    }

    @Override
    public String getStatus() {
        // FAILURE fails only on partial errors, FAIL_ON_WARNING fails on warnings or errors, and
        // any other mode succeeds. For example, warnings alone fail under FAIL_ON_WARNING but pass
        // under FAILURE.
        if(checkRunPublishModel.getStrictMode() == CheckRunStrictMode.FAILURE && hasPartialScaScanErrors()) {
            return "failed";

        } else if(checkRunPublishModel.getStrictMode() == CheckRunStrictMode.FAIL_ON_WARNING && (hasPartialScaScanWarnings() || hasPartialScaScanErrors())) {
            return "failed";

        } else {
            return "success";
        }
    }

}
