/*
 * Base for manual-scan check-run renderers, adding a helper that writes an HTML table of manual
 * scan results, one row per result, with repository, branch, commit, status and description cells.
 * Subclasses pass a builder and their model to buildTable; a null result list yields a table with
 * only the header row.
 */
package com.valsanor.bolt.bb.service.body.checks.markdown;

import com.valsanor.bolt.model.manual.scan.ManualScanResult;
import com.valsanor.bolt.model.manual.scan.ManualScanStatus;
import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

import org.apache.commons.lang3.StringUtils;

public abstract class ManualScanCheckRunMarkdown extends CheckRunMarkdown {

    /**
     * The shared cell opener gives every data cell the same border and padding as the header
     * cells.
     */
    public static final String TABLE_DATA_OPENER = "<td style=\"border:1px solid grey; padding: 10px;\">";
    public static final String TABLE_DATA_CLOSER = "</td>";

    public ManualScanCheckRunMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    protected void buildTable(StringBuilder builder, ManualScanCheckRunPublishModel checkRunPublishModel) {
        builder.append("<table border=\"1\">");
        builder.append("<thead><tr>");
        builder.append("<th style=\"border:1px solid grey; padding: 10px;\">Repository</th>");
        builder.append("<th style=\"border:1px solid grey; padding: 10px;\">Branch</th>");
        builder.append("<th style=\"border:1px solid grey; padding: 10px;\">Commit</th>");
        builder.append("<th style=\"border:1px solid grey; padding: 10px;\">Status</th>");
        builder.append("<th style=\"border:1px solid grey; padding: 10px;\">Description</th>");
        builder.append("</thead><tbody>");

        if (checkRunPublishModel.getManualScanResults() != null) {
            for (ManualScanResult manualScanResult : checkRunPublishModel.getManualScanResults()) {
                builder.append("<tr>");
                String repoFullName = manualScanResult.getRepositoryToScan().getFullName();
                String branch = manualScanResult.getRepositoryToScan().getBranchName();
                String commitId = manualScanResult.getRepositoryToScan().getCommitId();
                String status = manualScanResult.getStatus().name();
                String error = manualScanResult.getErrorMessage();
                String checkRunUrl = manualScanResult.getCheckRunUrl();
                builder.append(TABLE_DATA_OPENER + repoFullName + TABLE_DATA_CLOSER);
                builder.append(TABLE_DATA_OPENER + branch + TABLE_DATA_CLOSER);
                // A missing commit id or error message renders as an empty cell via defaultString.
                builder.append(TABLE_DATA_OPENER + StringUtils.defaultString(commitId) + TABLE_DATA_CLOSER);
                // A TRIGGERED result with a non-blank check-run URL shows its status as a link to
                // that URL; every other result shows the plain enum name.
                if (manualScanResult.getStatus() == ManualScanStatus.TRIGGERED && StringUtils.isNotBlank(checkRunUrl)) {
                    status = String.format("<a href=%s>TRIGGERED</a>", checkRunUrl);
                }
                builder.append(TABLE_DATA_OPENER + status + TABLE_DATA_CLOSER);
                builder.append(TABLE_DATA_OPENER + StringUtils.defaultString(error) + TABLE_DATA_CLOSER);
                builder.append("</tr>");
            }
        }

        builder.append("</table>");
    }
}
