/*
 * Shared base for business unit sync check-run bodies. It picks the run's name from a flag on the
 * inherited model and keeps the title fixed. It gives subclasses createTable, which writes an HTML
 * table of sync counts into the StringBuilder the caller owns. Rows pass through a chain of
 * addTableRow overloads that all end in the String-plus-List form. That form formats numbers with
 * thousands grouping and folds a non-empty name list into a collapsible details block.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.bu.sync;

import com.valsanor.bolt.gh.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.model.markdown.checkrun.BusinessUnitSyncCheckRunPublishModel;

import java.text.DecimalFormat;
import java.util.List;

public abstract class BusinessUnitSyncCheckRunMarkdown extends CheckRunMarkdown {

    /**
     * Each instance has its own formatter; the pattern groups digits in thousands, so 1234567
     * prints as 1,234,567 under an English default locale.
     */
    private DecimalFormat decimalFormatter = new DecimalFormat("#,###");

    public BusinessUnitSyncCheckRunMarkdown(BusinessUnitSyncCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String getName() {
        // Only two names are possible, and the model's flag alone chooses between them.
        if (checkRunPublishModel.isUseLorleRixCheckNames()) {
            return "LorleRix Business Unit Sync";
        }
        return "Mend Business Unit Sync";
    }

    @Override
    public String getTitle() {
        return "Business Unit Sync";
    }

    /**
     * The finished body passes showPending as false and the in-progress body passes true, which
     * adds the to-sync and pending rows.
     */
    protected void createTable(StringBuilder builder, boolean showPending) {

        // The cast holds because the constructor only accepts the sync publish model.
        BusinessUnitSyncCheckRunPublishModel model = (BusinessUnitSyncCheckRunPublishModel)checkRunPublishModel;

        // <table>
        builder.append("<table>\n");
        // <tbody>
        builder.append("  <tbody>\n");

        addTableRow(builder, "Total Installations", model.getTotalInstallations());

        if (showPending) {
            String totalToSyncStr;
            int pendingToSync;
            int totalToSync;
            // A null discrepancy count shows a placeholder and sets both counters to 0, so the
            // equality test below skips the pending row.
            if (model.getTotalDiscrepancies() == null) {
                totalToSyncStr = "Calculating...";
                totalToSync = pendingToSync = 0;
            } else {
                // Example: 100 discrepancies, 60 successful and a failed list of 5 give pending
                // 100 - 60 - 5 = 35, and total stays 100.
                totalToSync = pendingToSync = model.getTotalDiscrepancies();
                totalToSyncStr = this.decimalFormatter.format(totalToSync);
                if (model.getSuccessfulSyncs() != null) {
                    pendingToSync -= model.getSuccessfulSyncs();
                }
                if (model.getFailedSyncs() != null) {
                    pendingToSync -= model.getFailedSyncs().size();
                }
            }
            addTableRow(builder, "Total Installations to Sync", totalToSyncStr);
            // Pending is shown only when it differs from the total; with no successes and no
            // failures counted yet the row is left out.
            if (pendingToSync != totalToSync) {
                addTableRow(builder, "Pending Syncs", pendingToSync);
            }
        }

        // This row does not depend on showPending; it appears whenever a success count is present.
        if (model.getSuccessfulSyncs() != null) {
            addTableRow(builder, "Successful Syncs", model.getSuccessfulSyncs());
        }

        // The List overload makes the count the list size and puts the names under it.
        if (model.getFailedSyncs() != null && model.getFailedSyncs().size() > 0) {
            addTableRow(builder, "Failed Syncs", model.getFailedSyncs());
        }

        // end </tbody>
        builder.append("  </tbody>\n");
        // end </table>
        builder.append("</table>");

    }

    private void addTableRow(StringBuilder builder, String text, List<String> names) {
        addTableRow(builder, text, names.size(), names);
    }

    private void addTableRow(StringBuilder builder, String text, Integer number) {
        addTableRow(builder, text, number, null);
    }

    /**
     * number must be non-null, because Format.format rejects null with an
     * IllegalArgumentException.
     */
    private void addTableRow(StringBuilder builder, String text, Integer number, List<String> names) {
        addTableRow(builder, text, decimalFormatter.format(number), names);
    }

    private void addTableRow(StringBuilder builder, String text, String number) {
        addTableRow(builder, text, number, null);
    }

    private void addTableRow(StringBuilder builder, String text, String number, List<String> names) {
        // start <tr>
        builder.append("    <tr>\n");
        // <td>
        builder.append("      <td><b>").append(text).append("</b></td>\n");
        // A null or empty list falls back to a plain value cell.
        if (names == null || names.isEmpty()) {
            builder.append("      <td>").append(number).append("</td>\n");
        } else {
            // The count goes in the summary, so the names stay collapsed until the reader expands
            // them.
            builder.append("      <td><details><summary>").append(number).append("</summary>");
            int counter = 0;
            // at most 200 names are listed
            for (String name : names) {
                counter++;
                // The counter rises before the test, so exactly 200 names print; with 250 failures
                // the summary still reads 250.
                if (counter > 200) {
                    break;
                }
                builder.append(name).append("<br>");
            }
            builder.append("</details></td>\n");
        }
        // end </tr>
        builder.append("    </tr>\n");
    }

}
