/*
 * Renders the check run text for a scan that a newer commit superseded, and fixes its state as
 * completed with a neutral conclusion.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.sast;

import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;

/**
 * Summary for a commit whose code scan results were not published because a newer commit of the
 * same branch was scanned. It concludes "neutral", so it neither passes nor fails the commit.
 */
public class SastSupersededMarkdown extends SastCheckRunMarkdown {

    public SastSupersededMarkdown(SastCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        // The scan token row from the superclass follows an HTML line break, so it shows below the
        // message.
        return ":fast_forward: The results of the Code Security Check for this commit were not published because a newer "
                + "commit of this branch was scanned. See the check run of the latest commit for the current results."
                + "\n</br>" + createScanTokenRow();
    }

    @Override
    public String getConclusion() {
        // Matches the completed status below; GitHub reads a conclusion only for a completed run.
        return "neutral";
    }

    @Override
    public String getStatus() {
        return "completed";
    }
}
