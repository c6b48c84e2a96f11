/*
 * Carries infrastructure-as-code violations and an ignore count into check-run markdown, on top of
 * the shared check-run fields.
 */
package com.valsanor.bolt.model.markdown.checkrun;

import com.valsanor.bolt.model.scan.results.issues.iac.violations.IaCIssue;

import java.util.ArrayList;
import java.util.List;

public class IaCViolationCheckRunPublishModel extends CheckRunPublishModel {
    /**
     * Starts as an empty list, so readers never get null unless a caller sets it; the getter
     * returns this same list.
     */
    private List<IaCIssue> iacViolations = new ArrayList<>();

    /**
     * A primitive, so it is zero until set.
     */
    private int numberOfAlertsToIgnore;

    public IaCViolationCheckRunPublishModel(IaCViolationCheckRunType markdownType,
                                            String supportToken) {
        super(markdownType, supportToken);
    }

    public List<IaCIssue> getIacViolations() {
        return iacViolations;
    }

    public int getNumberOfAlertsToIgnore() {
        return numberOfAlertsToIgnore;
    }

    public void setNumberOfAlertsToIgnore(int numberOfAlertsToIgnore) {
        this.numberOfAlertsToIgnore = numberOfAlertsToIgnore;
    }

    public void setIacViolations(List<IaCIssue> iacViolations) {
        this.iacViolations = iacViolations;
    }
}
