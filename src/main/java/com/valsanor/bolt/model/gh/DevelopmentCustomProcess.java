/*
 * Development process whose issue type and open and close states are plain stored strings instead
 * of values derived from a process name.
 */
package com.valsanor.bolt.model.gh;

public class DevelopmentCustomProcess extends DevelopmentProcess{
    private String issueType;
    private String openState;
    private String closeState;

    @Override
    public String getIssueType() {
        return issueType;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    @Override
    public String getOpenState() {
        return openState;
    }

    @Override
    public String getCloseState() {
        return closeState;
    }

    public void setOpenState(String openState) {
        this.openState = openState;
    }

    public void setCloseState(String closeState) {
        this.closeState = closeState;
    }

    /**
     * Calls the base no-argument constructor implicitly, so name stays null; the three overrides
     * above read stored strings, which keeps them from reaching the base methods that would
     * dereference that null name.
     */
    public DevelopmentCustomProcess(String issueType, String openState, String closeState) {
        this.issueType = issueType;
        this.openState = openState;
        this.closeState = closeState;
    }

}
