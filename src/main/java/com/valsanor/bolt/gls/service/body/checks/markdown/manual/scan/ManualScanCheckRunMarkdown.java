/*
 * Shared base for manual-scan check-run bodies. It supplies the check title, chosen by the model's
 * naming flag. It also provides buildTable, which renders one markdown row per repository scan
 * result into a builder the caller owns. The finished and running subclasses call buildTable
 * between their own banner text and the support-token row, passing the same model the constructor
 * stored in CheckRunMarkdown.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.manual.scan;

import com.valsanor.bolt.gls.service.body.checks.markdown.CheckRunMarkdown;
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
        // The model's naming flag picks between the two fixed titles; when it is false the second
        // title is used.
        if (checkRunPublishModel.isUseLorleRixCheckNames()) {
            return "LorleRix Manual Scan";
        }
        return "Mend Manual Scan";
    }

    /**
     * Appends a header row and a separator, then one row per result. A null result list leaves
     * only the two header lines, so the table still renders with no data rows.
     */
    protected void buildTable(StringBuilder builder, ManualScanCheckRunPublishModel checkRunPublishModel) {
        builder.append("| Repository | Branch | Commit | Status | Description | \n");
        builder.append("| --------------- | --------------- | --------------- | --------------- | -------------------------- |\n");
        if (checkRunPublishModel.getManualScanResults() != null) {
            for (ManualScanResult manualScanResult : checkRunPublishModel.getManualScanResults()) {
                String repoFullName = manualScanResult.getRepositoryToScan().getFullName();
                String branch = manualScanResult.getRepositoryToScan().getBranchName();
                String commitId = manualScanResult.getRepositoryToScan().getCommitId();
                String status = manualScanResult.getStatus().name();
                String error = manualScanResult.getErrorMessage();
                String checkRunUrl = manualScanResult.getRepositoryToScan().getCommitUrl();
                // Triggered scans link their status to the commit
                if (manualScanResult.getStatus() == ManualScanStatus.TRIGGERED && StringUtils.isNotBlankOrWhitespace(checkRunUrl)) {
                    status = "[" + status + "](" + checkRunUrl + ")";
                }
                // Cells run repository, branch, commit, status, description. A null commit id or
                // error gives an empty cell. A present commit id is cut to its first 10
                // characters, so a 40-character hash shows only those 10.
                builder.append("| ").append(repoFullName).append(" | ").append(branch).append(" | ").append(commitId == null ? "" : commitId.substring(0, 10)).append(" | ").append(status).append(" | ").append(error == null ? "" : error).append(" |\n");
            }
        }
    }
}
