/*
 * Builds the markdown summary for a license check run that found policy violations, reading
 * everything from the LicenseCheckRunPublishModel given to the constructor. createMarkdown writes
 * a header whose wording depends on diff mode and the resolved count, then a table with one row
 * per displayed violation, then an optional table of resolved violations. In diff mode it adds
 * base-branch details, and it ends with the library-count and scan-token rows from the parent
 * classes. getConclusion always returns "failure" and getStatus always returns "completed".
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.license;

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
        // The number of violations left out of the table because of size limits; rows shown equal
        // the total minus this value. For example, 50 violations with 10 to ignore give 40 rows,
        // and the note below reports 40.
        int numberOfAlertsToIgnore = model.getNumberOfAlertsToIgnore();
        int totalLicenseViolations = model.getLicenseViolations().size();
        int totalResolvedPolicyViolations = model.getResolvedLicenseViolations().size();
        StringBuilder builder = new StringBuilder();

        addPartialFailureMessage(builder);

        builder.append("<a href=\"#\"><img src='https://lorlerix-resources.whitesourcesoftware.com/completed_action_required.png' " +
                "width=18 height=18></a> ");

        // Without diff mode the header states the total count. With diff mode the same count is
        // worded as new violations, and a nonzero resolved count is mentioned in the same
        // sentence.
        if (!model.isShowDiff()) {
            builder.append("The License Check found ").append(totalLicenseViolations).append(" policy violations.\n");
        } else {
            if (totalResolvedPolicyViolations == 0) {
                builder.append("<b>").append(totalLicenseViolations).append(" new policy violations</b> were introduced in this branch.");
            } else {
                builder.append("You have successfully resolved <b>").append(totalResolvedPolicyViolations).append(" policy violations</b>, but introduced <b>").append(totalLicenseViolations).append(" new policy violations</b> in this branch.");
            }
            builder.append("<br><br>:x: New policy violations:");
        }
        // The partial-results note appears only when some violations are cut, so a zero or
        // negative ignore count adds nothing.
        if (numberOfAlertsToIgnore > 0) {
            builder.append("\n> Partial results (").append(totalLicenseViolations - numberOfAlertsToIgnore).append(" policy violations) " +
                    "are displayed below due to a content size limitation in GitHub. To view information on the remaining policy violations, " +
                    "navigate to the Mend Application.<br>\n\n");
        }

        builder.append("<br>\n\n | Library  | License | :no_entry: Policy Details | Issue |\n")
                .append("| -------------  |-------------|-------------|-----|\n");

        // Sorting by library name before the loop means the rows dropped by numberOfAlertsToIgnore
        // are those whose library names sort last.
        model.getLicenseViolations().sort(Comparator.comparing(LicenseIssue::getLibraryName));
        // If the ignore count is equal to or greater than the total, the loop runs zero times and
        // only the table header is written.
        for (int i = 0; i < totalLicenseViolations - numberOfAlertsToIgnore; i++) {
            LicenseIssue licenseViolation = model.getLicenseViolations().get(i);
            IssueLibrary library = licenseViolation.getSingleLibrary();

            // The Library cell is a collapsible details element whose summary is the library name;
            // what goes inside depends on the library's type.
            builder.append("| <details><summary>").append(library.getName()).append("</summary>");
            // For a package, the dependency file path and the library path are shown only when
            // they are not blank, and the dependency hierarchy is always appended using the
            // license-specific label from LicenseCheckRunMarkdown.
            if (library instanceof IssuePackage) {
                IssuePackage IssuePackage = (IssuePackage) library;
                if (StringUtils.isNotBlank(IssuePackage.getDependencyFilePath())) {
                    builder.append("<p>Path to dependency file: ").append(IssuePackage.getDependencyFilePath()).append("</p>");
                }
                if (StringUtils.isNotBlank(IssuePackage.getPath())) {
                    builder.append("<p>Path to library: ").append(IssuePackage.getPath()).append("</p>");
                }
                builder.append("<p>Dependency Hierarchy:</p>").append(getHierarchyString(IssuePackage.getDependencyTree()));
            } else {
                // Any library that is not an IssuePackage is cast to IssueSourceLibrary and lists
                // each source file's local path with an :x: marker; an empty inventory adds
                // nothing inside the details element.
                IssueSourceLibrary sourceLibrary = (IssueSourceLibrary) library;
                if (!sourceLibrary.getSourceFileInventory().isEmpty()) {
                    builder.append("<p>").append("Source Files: ").append("</p>");
                    for (SourceFile sourceFile : sourceLibrary.getSourceFileInventory()) {
                        builder.append("<p>").append(" :x: ").append(sourceFile.getLocalPath()).append("</p>");
                    }
                }
            }

            builder.append("</details> |");
            // The issue's own policy name wins. Only when it is null are the violated policy names
            // collected from the licenses used, each followed by " <br> ". An empty but non-null
            // name is kept as it is.
            String policyName = licenseViolation.getPolicyName();
            StringBuilder policyNames = new StringBuilder();
            // The same pass fills the License cell. A license with a blank URL is appended as its
            // bare name, while one with a URL becomes a markdown link titled "Go to License"
            // followed by " <br> ".
            for (LicenseDetails licenseDetails : licenseViolation.getLicenses()) {
                if (StringUtils.isNotBlankOrWhitespace(licenseDetails.getViolatedPolicyName())) {
                    policyNames.append(licenseDetails.getViolatedPolicyName()).append(" <br> ");
                }
                if (StringUtils.isBlankOrWhitespace(licenseDetails.getUrl())) {
                    builder.append(licenseDetails.getName());
                } else {
                    builder.append("[").append(licenseDetails.getName()).append("](").append(licenseDetails.getUrl()).append(" \"Go to License\")")
                            .append(" <br> ");
                }
            }
            if (policyName == null) {
                policyName = policyNames.toString();
            }

            builder.append(" | ").append(policyName).append(" |");
            // The Issue column links to the linked SCM issue by number and URL, or reads "None"
            // when there is no issue.
            if (licenseViolation.getScmIssue() != null) {
                builder.append("[#")
                        .append(licenseViolation.getScmIssue().getNumber())
                        .append("]")
                        .append("(")
                        .append(licenseViolation.getScmIssue().getHtmlUrl())
                        .append(" \"Go to Issue\")");
            } else {
                builder.append("None");
            }
            // Each row ends with a newline so the markdown table keeps one violation per line.
            builder.append("\n");
        }

        // Resolved violations are listed in full in both modes whenever there are any, and they
        // are not limited by numberOfAlertsToIgnore.
        if (totalResolvedPolicyViolations > 0) {
            builder.append("\n\n:heavy_check_mark: Resolved policy violations:\n\n")
                    .append("| Library  | License\n").append("| -------------  |-------------|\n");
            for (CheckRunHiddenLicenseAlert resolvedLicenseViolations : model.getResolvedLicenseViolations()) {
                builder.append("| ").append(resolvedLicenseViolations.getLibraryName()).append(" |  ").
                        append(resolvedLicenseViolations.getLicenseName()).append("  |\n");
            }
        }

        // Base-branch totals and the commit link only make sense when comparing against a base
        // branch, so they appear only in diff mode.
        if (model.isShowDiff()) {
            builder.append("\n\n").append("Base branch total remaining license policy violations: **")
                    .append(model.getTotalLicenseViolationsInBaseBranch()).append("**");
            builder.append("\n").append("Base branch commit: <b>[").append(model.getBaseBranchCommitId()).append("](")
                    .append(model.getBaseBranchCommitUrl()).append(")</b>");
        }
        builder.append("\n<br>\n")
                .append(createTotalLibrariesRow(model.totalLibraryCount()))
                .append(createScanTokenRow());
        return builder.toString();
    }

    @Override
    public String getConclusion() {
        return "failure";
    }

    @Override
    public String getStatus() {
        return "completed";
    }
}
