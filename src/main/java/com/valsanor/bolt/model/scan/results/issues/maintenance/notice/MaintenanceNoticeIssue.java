/*
 * Turns a MaintenanceNotice into an issue by copying its six values into matching fields and using
 * the token name as the issue title. It reports no single library and never asks for the workflow
 * to stop. Otherwise it only exposes the copied values through getters and setters.
 */
package com.valsanor.bolt.model.scan.results.issues.maintenance.notice;

import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;

import java.util.Date;

public class MaintenanceNoticeIssue extends LorleRixIssue {

    private String wsOrg;

    private String azureCollection;

    private String botUser;

    private String botEmail;

    private Date expirationDt;

    private String tokenName;

    /**
     * Leaves every field declared here null, to be filled later through the setters.
     */
    public MaintenanceNoticeIssue() {
    }

    /**
     * Copies each value once, so later changes to the notice's fields are not seen here, but the
     * expiration Date is the same object in both. A null notice throws NullPointerException.
     */
    public MaintenanceNoticeIssue(MaintenanceNotice notice) {
        this.setTitle(notice.getTokenName());
        this.wsOrg=notice.getWsOrg();
        this.azureCollection = notice.getAzureCollection();
        this.botUser = notice.getBotUser();
        this.botEmail = notice.getBotEmail();
        this.expirationDt = notice.getExpirationDt();
        this.tokenName = notice.getTokenName();
    }

    @Override
    public IssueLibrary getSingleLibrary() {
        return null;
    }

    /**
     * Always returns false, whatever values were copied in.
     */
    public boolean isShouldStopWorkFlow() {
        return false;
    }

    public String getWsOrg() {
        return wsOrg;
    }

    public void setWsOrg(String wsOrg) {
        this.wsOrg = wsOrg;
    }

    public String getAzureCollection() {
        return azureCollection;
    }

    public void setAzureCollection(String azureCollection) {
        this.azureCollection = azureCollection;
    }

    public String getBotUser() {
        return botUser;
    }

    public void setBotUser(String botUser) {
        this.botUser = botUser;
    }

    public String getBotEmail() {
        return botEmail;
    }

    public void setBotEmail(String botEmail) {
        this.botEmail = botEmail;
    }

    public Date getExpirationDt() {
        return expirationDt;
    }

    public void setExpirationDt(Date expirationDt) {
        this.expirationDt = expirationDt;
    }

    public String getTokenName() {
        return tokenName;
    }

    public void setTokenName(String tokenName) {
        this.tokenName = tokenName;
    }
}
