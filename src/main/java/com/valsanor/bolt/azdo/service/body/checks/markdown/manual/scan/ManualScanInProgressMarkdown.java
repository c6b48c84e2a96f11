/*
 * Renders the running state of a manual scan with the same layout as the completed state: heading,
 * per-repository table from the base class, break, support token row. Only the wording and the
 * statuses differ. Both the pull request check and the commit state report PENDING, so the check
 * stays open while scans run. Results marked TRIGGERED that have a commit URL appear as links in
 * the table, which lets readers follow each scan that has started.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.manual.scan;

import com.valsanor.bolt.azdo.connector.impl.AzdoCommitStateType;
import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;

public class ManualScanInProgressMarkdown extends ManualScanCheckRunMarkdown {

    private static String inProgressImage = "https://static-assets.example/in_progress.png";

    public ManualScanInProgressMarkdown(ManualScanCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The local variable shadows the inherited field with its cast value, so buildTable gets
        // the manual-scan model type it requires.
        ManualScanCheckRunPublishModel checkRunPublishModel = (ManualScanCheckRunPublishModel) this.checkRunPublishModel;
        StringBuilder builder = new StringBuilder(
                "<a href=\"#\"><img src='" + inProgressImage + "' width=24 height=20></a>" +
                        " The manual scan(s) process is running. It might take a few minutes, depending on the number of repositories:<br>" + "\n\n");
        // The table reflects whatever results the model holds at publish time, so rows may show a
        // mix of statuses while scans are still under way.
        buildTable(builder, checkRunPublishModel);
        builder.append("\n<br>\n");
        builder.append(createSupportTokenRow());
        return builder.toString();
    }

    /**
     * PENDING keeps the pull request check unresolved until a later state replaces this one.
     */
    @Override
    public AzdoPullRequestCheckStatusType getPullRequestCheckStatus() {
        return AzdoPullRequestCheckStatusType.PENDING;
    }

    @Override
    protected AzdoCommitStateType getAzdoCommitStateType() {
        return AzdoCommitStateType.PENDING;
    }

    @Override
    protected String getCommitStatusDescription() {
        return "Manual scan(s) process is running";
    }

}
