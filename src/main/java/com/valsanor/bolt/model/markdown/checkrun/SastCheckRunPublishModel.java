/*
 * Carries SAST scan results, a commit link, a base-branch flag and an ignore count into check-run
 * markdown; Lombok generates the accessors.
 */
package com.valsanor.bolt.model.markdown.checkrun;

import com.valsanor.bolt.model.sast.SastScanResults;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SastCheckRunPublishModel extends CheckRunPublishModel {
    private String commitUrl;
    private boolean baseBranch;
    private SastScanResults scanResults;
    private int numberOfAlertsToIgnore;

    public SastCheckRunPublishModel(SastCheckRunType markdownType, String supportToken) {
        super(markdownType, supportToken);
    }
}
