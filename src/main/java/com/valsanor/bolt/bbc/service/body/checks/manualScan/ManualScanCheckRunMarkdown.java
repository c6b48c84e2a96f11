/*
 * Shared base for the manual scan check-run bodies. It passes the publish model to the inherited
 * constructor and provides buildTable, which the finished and in-progress subclasses call from
 * createMarkdown. buildTable appends a per-repository Markdown table between the subclass's
 * heading and its trailing support token row. Each scan result becomes one row of repository,
 * branch, commit, status and description cells. Missing commit and error values are replaced
 * rather than printed as null.
 */
package com.valsanor.bolt.bbc.service.body.checks.manualScan;

import com.valsanor.bolt.bbc.service.body.checks.CheckRunMarkdown;
import com.valsanor.bolt.model.manual.scan.ManualScanResult;
import com.valsanor.bolt.model.manual.scan.ManualScanStatus;
import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

import org.apache.commons.lang3.StringUtils;

public abstract class ManualScanCheckRunMarkdown extends CheckRunMarkdown {

    /**
     * Separator appended after every cell value of a data row, so each row gets it five times.
     */
    public static final String TABLE_DATA_CLOSER = "|";

    public ManualScanCheckRunMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel){
        super(checkRunPublishModel);
    }

    /**
     * Appends the header and separator lines, then one line per result. A null result list leaves
     * just the header lines with no closing newline, while an empty list adds only the final
     * newline.
     */
    protected void buildTable(StringBuilder builder, ManualScanCheckRunPublishModel checkRunPublishModel){

        builder.append( "\n\n\n| **Repository**  | **Branch**    |    **Commit**   | **Status**  | **Description** " +
                        "\n|---------------- |-------------|-------------|-----|--------|\n");

        if ( checkRunPublishModel.getManualScanResults() != null ){

            for ( ManualScanResult manualScanResult : checkRunPublishModel.getManualScanResults() ){

                String repoFullName  = manualScanResult.getRepositoryToScan().getFullName();
                String branch        = manualScanResult.getRepositoryToScan().getBranchName();
                String commitId      = manualScanResult.getRepositoryToScan().getCommitId();
                String status        = manualScanResult.getStatus().name();
                String error         = manualScanResult.getErrorMessage();
                String checkRunUrl   = manualScanResult.getCheckRunUrl();

                builder.append( repoFullName + TABLE_DATA_CLOSER );
                builder.append( branch + TABLE_DATA_CLOSER );
                // A null commit id becomes empty backticks, giving ``| instead of a quoted null.
                builder.append( "`" + StringUtils.defaultString( commitId ) + "`" + TABLE_DATA_CLOSER );

                // Only a TRIGGERED result with a non-blank URL becomes a link: status TRIGGERED
                // with URL u gives [TRIGGERED](u)|, while a blank URL leaves the plain enum name.
                if ( manualScanResult.getStatus() == ManualScanStatus.TRIGGERED && StringUtils.isNotBlank( checkRunUrl ) ) {
                    status = String.format( "[TRIGGERED](%s)", checkRunUrl);
                }
                builder.append( status + TABLE_DATA_CLOSER );

                // A null error prints a single space so the description cell still holds a
                // character before its separator.
                builder.append( StringUtils.defaultString( error, " " ) + TABLE_DATA_CLOSER );

                builder.append( "\n" );
            }
            builder.append( "\n" );
        }
    }
}
