/*
 * Shared base for the manual-scan check-run renderers. It fixes the hidden comment header and the
 * commit check type for every subclass. It also supplies a table builder that subclasses call from
 * their own createMarkdown after writing a heading. The table writes one markdown row per scan
 * result in the publish model, so the model's result list decides which rows appear.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.manual.scan;

import com.valsanor.bolt.azdo.connector.impl.AzdoCommitCheckType;
import com.valsanor.bolt.azdo.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.manual.scan.ManualScanResult;
import com.valsanor.bolt.model.manual.scan.ManualScanStatus;
import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;
import com.valsanor.common.utils.StringUtils;

public abstract class ManualScanCheckRunMarkdown extends CheckRunMarkdown {

    public ManualScanCheckRunMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    /**
     * Appends a five-column markdown table to the caller's builder, header and separator first,
     * then one row per result. Callers pass the model the constructor received, cast to the
     * manual-scan type. Nothing is returned; the rows land in the builder the caller then
     * finishes.
     */
    protected void buildTable(StringBuilder builder, ManualScanCheckRunPublishModel checkRunPublishModel) {
        builder.append("| Repository | Branch | Commit | Status | Description | \n");
        builder.append("| --------------- | --------------- | --------------- | --------------- | -------------------------- |\n");

        // A null result list leaves only the header and separator rows, so the table still
        // renders, just with no entries.
        if (checkRunPublishModel.getManualScanResults() != null) {
            for (ManualScanResult manualScanResult : checkRunPublishModel.getManualScanResults()) {
                String repoFullName = manualScanResult.getRepositoryToScan().getFullName();
                String branch = manualScanResult.getRepositoryToScan().getBranchName();
                String commitId = manualScanResult.getRepositoryToScan().getCommitId();
                String status = manualScanResult.getStatus().name();
                String error = manualScanResult.getErrorMessage();
                String checkRunUrl = manualScanResult.getRepositoryToScan().getCommitUrl();

                // Only a TRIGGERED result with a non-blank commit URL becomes a link. For example,
                // status TRIGGERED with URL u is written as [TRIGGERED](u), while any other status
                // or a blank URL shows the plain enum name.
                if (manualScanResult.getStatus() == ManualScanStatus.TRIGGERED &&
                        StringUtils.isNotBlankOrWhitespace(checkRunUrl)) {
                    status = "[" + status + "](" + checkRunUrl + ")";
                }

                // Null commit ids and null error messages become empty cells rather than the text
                // null. A commit id is cut to its first ten characters, so a forty-character hash
                // shows only its ten-character prefix.
                builder.append("| ").append(repoFullName).append(" | ")
                        .append(branch).append(" | ")
                        .append(commitId == null ? "" : commitId.substring(0, 10)).append(" | ")
                        .append(status).append(" | ")
                        .append(error == null ? "" : error).append(" |").append("\n");
            }
        }
    }

    /**
     * Overridden once here so every manual-scan state reports the same hidden header name.
     */
    @Override
    public String getCommentHiddenHeaderName() {
        return "MEND-MANUAL-SCAN";
    }

    @Override
    protected AzdoCommitCheckType getAzdoCommitCheckType() {
        return AzdoCommitCheckType.MANUAL_SCAN;
    }
}
