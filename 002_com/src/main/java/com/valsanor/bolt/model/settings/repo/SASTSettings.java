package com.valsanor.bolt.model.settings.repo;

import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class SASTSettings implements ExternalSettingsConfiguration {
    public static final String SAST_FINDING_SUPPRESSIONS_ENABLED = "enabled";
    public static final String SAST_FINDING_SUPPRESSIONS_DISABLED = "disabled";
    public static final String SAST_FINDING_SUPPRESSIONS_APPROVAL = "requireApproval";

    private ConfigMode configMode;
    private String configExternalURL = "";
    private Integer snippetSize;
    private boolean enableScan;
    private boolean enableRemediation;
    private boolean scanPullRequests;
    private boolean incrementalScan;
    private boolean persistClonedRepo;
    private String findingSuppressions;
    private boolean enableSecretsScan;
    private List<String> baseBranches = new ArrayList<>();
    private List<String> earlyAccessEngines;

    public SASTSettings() {
        // Incremental scanning and finding suppressions are on unless the setters change them.
        this.incrementalScan = true;//default setting is true
        this.findingSuppressions = SAST_FINDING_SUPPRESSIONS_ENABLED;//default value for findingSuppressions is `enabled`
    }

    /**
     * With no base branches configured, the repo's default branch is the only base branch. If the
     * default branch is blank, every branch counts as a base branch.
     */
    public boolean isBaseBranch(String defaultBranch, String branch) {
        // If user hasn't set any values for base sast branches, then default branch
        // will be considered as the base branch
        if (baseBranches == null || baseBranches.isEmpty()) {
            // branch must be non-null when defaultBranch is not blank, because equals is called on
            // it.
            return StringUtils.isBlank(defaultBranch) || branch.equals(defaultBranch);
        }
        return baseBranches.contains(branch);
    }
}
