/*
 * Renders the license check body when policy violations exist and always reports failed. It writes
 * any partial-failure notice first, then a headline whose wording depends on the diff flag and the
 * resolved count. Next come a four-column table of violations sorted by library name and an
 * optional table of resolved violations. Diff mode adds a base-branch footer, and the body ends
 * with the library total and scan token rows. Each table row is built from one violation's single
 * library, license details, policy name and linked issue.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.license;

import com.valsanor.bolt.model.gh.pojo.CheckRunHiddenLicenseAlert;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import com.valsanor.bolt.model.scan.results.issues.IssuePackage;
import com.valsanor.bolt.model.scan.results.issues.IssueSourceLibrary;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseDetails;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;
import com.valsanor.bolt.model.ws.SourceFile;
import com.valsanor.common.utils.StringUtils;

import java.util.Comparator;

public class FoundLicenseViolationsMarkdown extends LicenseCheckRunMarkdown {

    public FoundLicenseViolationsMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        LicenseCheckRunPublishModel model = (LicenseCheckRunPublishModel) checkRunPublishModel;
        // The resolved count decides both the headline wording and whether the resolved table
        // appears.
        int totalLicenseViolations = model.getLicenseViolations().size();
        int totalResolvedPolicyViolations = model.getResolvedLicenseViolations().size();

        StringBuilder stringBuilder = new StringBuilder();

        // Called before the icon so any partial-failure notice heads the body.
        addPartialFailureMessage(stringBuilder);

        stringBuilder.append("<a href=\"#\">")
                .append("<img src='https://resources.acme.example/completed_action_required.png' width=20 height=20>")
                .append("</a> ");

        // Without diff mode the headline reports all violations. In diff mode the same list is
        // called new, and a nonzero resolved count switches to wording that names both, e.g. 2
        // resolved and 3 new.
        if (!model.isShowDiff()) {
            stringBuilder.append("The License Check found ").append(totalLicenseViolations).append(" policy violations.\n");
        } else {
            if (totalResolvedPolicyViolations == 0) {
                stringBuilder.append("<b>")
                        .append(totalLicenseViolations)
                        .append(" new policy violations</b> were introduced in this branch.");
            } else {
                stringBuilder.append("You have successfully resolved <b>")
                        .append(totalResolvedPolicyViolations)
                        .append(" policy violations</b>, but introduced <b>")
                        .append(totalLicenseViolations)
                        .append(" new policy violations</b> in this branch.");
            }

            stringBuilder.append("<br><br>:x: New policy violations:");
        }

        stringBuilder.append("<br>\n\n | Library  | License | :no_entry: Policy Details | Issue |\n");

        stringBuilder.append("| -------------  |-------------|-------------|-----|\n");
        // Sorting by library name before the loop fixes the row order.
        model.getLicenseViolations().sort(Comparator.comparing(LicenseIssue::getLibraryName));
        for (LicenseIssue licenseViolation : model.getLicenseViolations()) {
            IssueLibrary library = licenseViolation.getSingleLibrary();

            stringBuilder.append("| <details><summary>").append(library.getName()).append("</summary>");
            // A package shows its dependency file and library path when they are not blank, plus
            // its dependency hierarchy. Any other library is cast to a source library, so each
            // violation's single library must be one of these two types.
            if (library instanceof IssuePackage) {
                IssuePackage pkg = (IssuePackage) library;
                if (StringUtils.isNotBlank(pkg.getDependencyFilePath())) {
                    stringBuilder.append("<p>Path to dependency file: ").append(pkg.getDependencyFilePath()).append("</p>");
                }
                if (StringUtils.isNotBlank(pkg.getPath())) {
                    stringBuilder.append("<p>Path to library: ").append(pkg.getPath()).append("</p>");
                }
                stringBuilder.append("<p>Dependency Hierarchy:</p>").append(getHierarchyString(pkg.getDependencyTree()));
            } else {
                IssueSourceLibrary sourceLib = (IssueSourceLibrary) library;
                // Source files are listed only when the inventory is non-empty, one cross-marked
                // path per file.
                if (!sourceLib.getSourceFileInventory().isEmpty()) {
                    stringBuilder.append("<p>").append("Source Files: ").append("</p>");
                    for (SourceFile sourceFile : sourceLib.getSourceFileInventory()) {
                        stringBuilder.append("<p>").append(" :x: ").append(sourceFile.getLocalPath()).append("</p>");
                    }
                }
            }

            stringBuilder.append("</details> |");

            String policyName = licenseViolation.getPolicyName();
            StringBuilder policyNames = new StringBuilder();
            // One pass fills the license cell and collects violated policy names for the fallback
            // below.
            for (LicenseDetails licenseDetails : licenseViolation.getLicenses()) {
                if (StringUtils.isNotBlankOrWhitespace(licenseDetails.getViolatedPolicyName())) {
                    policyNames.append(licenseDetails.getViolatedPolicyName()).append(" <br> ");
                }
                // A license without a URL is written bare with no separator. So license A without
                // a URL followed by B with one gives A, then the link to B, then <br>.
                if (StringUtils.isBlankOrWhitespace(licenseDetails.getUrl())) {
                    stringBuilder.append(licenseDetails.getName());
                } else {
                    stringBuilder.append("[").append(licenseDetails.getName()).append("](")
                            .append(licenseDetails.getUrl()).append(" \"Go to License\")").append(" <br> ");
                }
            }

            // Only a null policy name falls back to the collected names, each followed by <br>; an
            // empty name from the violation is kept as is.
            if (policyName == null) {
                policyName = policyNames.toString();
            }

            stringBuilder.append(" | ").append(policyName).append(" |");

            // The issue column links the SCM issue number to its page, or reads None when no issue
            // is attached.
            if (licenseViolation.getScmIssue() != null) {
                stringBuilder.append("[#").append(licenseViolation.getScmIssue().getNumber()).append("]").append("(")
                        .append(licenseViolation.getScmIssue().getHtmlUrl()).append(" \"Go to Issue\")");
            } else {
                stringBuilder.append("None");
            }

            stringBuilder.append("\n");
        }

        // Written whenever resolved alerts exist, even outside diff mode, listing library and
        // license names in model order.
        if (totalResolvedPolicyViolations > 0) {
            stringBuilder.append("\n\n:heavy_check_mark: Resolved policy violations:\n\n").append("| Library  | License\n");

            stringBuilder.append("| -------------  |-------------|\n");
            for (CheckRunHiddenLicenseAlert resolvedLicenseViolations : model.getResolvedLicenseViolations()) {
                stringBuilder.append("| ").append(resolvedLicenseViolations.getLibraryName()).append(" |  ")
                        .append(resolvedLicenseViolations.getLicenseName()).append("  |\n");
            }
        }

        // Base-branch totals and the linked commit id appear only in diff mode.
        if (model.isShowDiff()) {
            stringBuilder.append("\n\n").append("Base branch total remaining license policy violations: **").append(model.getTotalLicenseViolationsInBaseBranch()).append("**");
            stringBuilder.append("<br>\n").append("Base branch commit: <b>[")
                    .append(model.getBaseBranchCommitId())
                    .append("](").append(model.getBaseBranchCommitUrl())
                    .append(")</b>");
        }

        // Every variant ends with the library total row followed by the scan token row.
        stringBuilder.append("\n<br>\n\n").
                append(createTotalLibrariesRow(model.totalLibraryCount()))
                .append(createScanTokenRow());

        return stringBuilder.toString();
    }

    @Override
    public String getStatus() {
        return "failed";
    }
}
