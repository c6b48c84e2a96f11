/*
 * Renders failed license results in markdown. A heading that depends on diff mode comes first,
 * then a table of violations sorted by library name, a table of resolved violations when there are
 * any, base-branch figures in diff mode, and finally the total-libraries and scan token rows. The
 * text from addPartialFailureMessage goes before everything else, so scan problems are shown above
 * the result.
 */
package com.valsanor.bolt.bbc.service.body.checks.license;

import com.valsanor.bolt.model.gh.pojo.CheckRunHiddenLicenseAlert;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseDetails;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;
import com.valsanor.common.utils.StringUtils;

import java.util.Comparator;

public class FoundLicenseViolationsMarkdown extends LicenseCheckRunMarkdown {
    

    public FoundLicenseViolationsMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        LicenseCheckRunPublishModel model = (LicenseCheckRunPublishModel) checkRunPublishModel;
        // Violations found on this branch; in diff mode these count as new.
        int totalLicenseViolations = model.getLicenseViolations().size();
        // Resolved violations are listed in their own table and change the wording of the diff
        // heading.
        int totalResolvedPolicyViolations = model.getResolvedLicenseViolations().size();
        StringBuilder builder = new StringBuilder();
        addPartialFailureMessage(builder);
        builder.append(":no_entry:");

        // Without diff mode the text gives a plain total; with it, the text reports new violations
        // and also names resolved ones when there are some.
        if (!model.isShowDiff()) {
            builder.append(" The License Check found ").append(totalLicenseViolations).append(" policy violations.\n");
        } else {
            if (totalResolvedPolicyViolations == 0) {
                builder.append(" **").append(totalLicenseViolations).append(" new policy violations** were introduced in this branch.");
            } else {
                builder.append(" You have successfully resolved **").append(totalResolvedPolicyViolations)
                        .append(" policy violations**, but introduced **").append(totalLicenseViolations)
                        .append(" new policy violations** in this branch.");
            }
            builder.append("\n\n:x: New policy violations:");
        }
        // add table
        builder.append("\n\n\n | Library  | License | ").append(":no_entry:").append(" Policy Details | Issue |\n")
                .append("| -------------  |-------------|-------------|-----|\n");

        // Sorts the model's list in place by library name, which sets the row order of the table.
        model.getLicenseViolations().sort(Comparator.comparing(LicenseIssue::getLibraryName));

        for (LicenseIssue licenseViolation : model.getLicenseViolations()) {
            // table [row starting] + library
            IssueLibrary library = licenseViolation.getSingleLibrary();
            builder.append("|").append(library.getName()).append(" |");
            // license
            String policyName = licenseViolation.getPolicyName();
            StringBuilder policyNames = new StringBuilder();
            // Each license is written into the license cell, linked when it has a URL and shown as
            // plain text when it does not; names of violated policies are collected as the loop
            // goes.
            for(LicenseDetails licenseDetails:licenseViolation.getLicenses()){
                if(StringUtils.isNotBlankOrWhitespace(licenseDetails.getViolatedPolicyName())){
                    // Each collected policy name is followed by " \n ", which splits the names
                    // within the cell.
                    policyNames.append(licenseDetails.getViolatedPolicyName()).append(" \n ");
                }
                if(StringUtils.isBlankOrWhitespace(licenseDetails.getUrl())){
                    builder.append(licenseDetails.getName());
                } else {
                    builder.append("[").append(licenseDetails.getName()).append("](").append(licenseDetails.getUrl()).
                            append(" \"Go to License\")").append(" ");
                }
            }
            // A policy name set on the violation takes priority; only a null one is replaced by
            // the names gathered from the licenses, which may be empty.
            if(policyName==null){
                policyName=policyNames.toString();
            }
            // violated policy
            builder.append(" | ").append(policyName).append(" |");

            // SCM github issue link
            if (licenseViolation.getScmIssue() != null) {
                // A linked issue is shown as "[#number](url)"; without one the cell reads "None",
                // so the row still has four cells.
                builder.append("[#").append(licenseViolation.getScmIssue().getNumber()).append("]").append("(")
                        .append(licenseViolation.getScmIssue().getHtmlUrl()).append(" \"Go to Issue\")");
            }else{
                builder.append("None");
            }
            // table [row ending]
            builder.append("\n");
        }
        // The resolved table has only library and license columns and is left out when nothing was
        // resolved.
        if (totalResolvedPolicyViolations > 0) {
            builder.append("\n\n:heavy_check_mark: Resolved policy violations:\n\n")
                    .append("| Library  | License\n")
                    .append("| -------------  |-------------|\n");

            for (CheckRunHiddenLicenseAlert resolvedLicenseViolations : model.getResolvedLicenseViolations()) {
                builder.append("| ").append(resolvedLicenseViolations.getLibraryName()).append(" |  ").append(resolvedLicenseViolations.getLicenseName()).append("  |\n");
            }
        }
        // Base-branch totals and a commit link show only in diff mode, where the counts above are
        // relative to that commit.
        if (model.isShowDiff()) {
            builder.append("\n\n").append("Base branch total remaining license policy violations: **")
                    .append(model.getTotalLicenseViolationsInBaseBranch()).append("**");
            builder.append("\n\n").append("Base branch commit: **[").append(model.getBaseBranchCommitId()).append("](")
                    .append(model.getBaseBranchCommitUrl()).append(")**");
        }

        // The total-libraries row and scan token row come last, after four newlines.
        builder.append("\n\n\n\n")
                .append(createTotalLibrariesRow(model.totalLibraryCount()))
                .append(createScanTokenRow());
        return builder.toString();
    }

    @Override
    public String getStatus() {
        return "FAILED";
    }
}
