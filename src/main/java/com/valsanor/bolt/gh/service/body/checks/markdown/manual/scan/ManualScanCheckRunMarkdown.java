/*
 * Builds the shared parts of the manual-scan check-run bodies: the check name, the title, and a
 * markdown table with one row per scan result. The finished and in-progress subclasses call
 * buildTable between their intro line and their token row. Each subclass constructor passes its
 * publish model up, and the inherited checkRunPublishModel field is then read here and in the
 * subclasses.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.manual.scan;

import com.valsanor.bolt.gh.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.manual.scan.ManualScanResult;
import com.valsanor.bolt.model.manual.scan.ManualScanStatus;
import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;
import com.valsanor.common.utils.StringUtils;

public abstract class ManualScanCheckRunMarkdown extends CheckRunMarkdown {

    public ManualScanCheckRunMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        // The check name depends on a flag on the publish model, while the title below stays the
        // same either way.
        if (checkRunPublishModel.isUseLorleRixCheckNames()) {
            return "LorleRix Manual Scan";
        }

        return "Mend Manual Scan";
    }

    @Override
    public String getTitle() {
        return "Manual Scan";
    }

    /**
     * Appends the header and separator rows, then one row per result in list order; a null or
     * empty result list leaves only the two header rows.
     */
    protected void buildTable(StringBuilder builder, ManualScanCheckRunPublishModel checkRunPublishModel) {
        // -------------------------------------------------------
        // Building the table
        // -------------------------------------------------------
        builder.append("| Repository | Branch | Commit | Status | Description | \n");
        builder.append("| --------------- | --------------- | --------------- | --------------- | -------------------------- |\n");
        if (checkRunPublishModel.getManualScanResults() != null) {
            for (ManualScanResult manualScanResult : checkRunPublishModel.getManualScanResults()) {
                String repoFullName = manualScanResult.getRepositoryToScan().getFullName();
                String branch = manualScanResult.getRepositoryToScan().getBranchName();
                String commitId = manualScanResult.getRepositoryToScan().getCommitId();

                String status = manualScanResult.getStatus().name();
                String error = manualScanResult.getErrorMessage();
                String checkRunUrl = manualScanResult.getCheckRunUrl();

                // A status becomes a markdown link only when it is TRIGGERED and has a non-blank
                // check-run URL, so TRIGGERED with URL u renders as [TRIGGERED](u); any other
                // status, or a blank URL, shows as the plain enum name.
                if (manualScanResult.getStatus() == ManualScanStatus.TRIGGERED &&
                        StringUtils.isNotBlankOrWhitespace(checkRunUrl)) {

                    status = "[" + status + "](" + checkRunUrl + ")";
                }

                // A null commit id or error message gives an empty cell; a commit id is cut to its
                // first ten characters, so a 40-character id shows 10, and an id shorter than ten
                // throws StringIndexOutOfBoundsException.
                builder.append("| ")
                        .append(repoFullName)
                        .append(" | ")
                        .append(branch)
                        .append(" | ")
                        .append((commitId == null) ? "" : commitId.substring(0, 10))
                        .append(" | ")
                        .append(status)
                        .append(" | ")
                        .append((error == null) ? "" : error)
                        .append(" |\n");
            }
        }
    }
}
