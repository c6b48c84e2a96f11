/*
 * Plain mutable holder for the details of one maintenance notice, which MaintenanceNoticeIssue's
 * constructor reads field by field.
 */
package com.valsanor.bolt.model.scan.results.issues.maintenance.notice;

import java.util.Date;

public class MaintenanceNotice {

    private String wsOrg;

    private String azureCollection;

    private String botUser;

    private String botEmail;

    /**
     * Both the getter and the setter pass this Date by reference, so a caller that changes it also
     * changes this notice.
     */
    private Date expirationDt;

    private String tokenName;

    /**
     * Sets only the collection and the token name. The organization, bot user, bot email and
     * expiration stay null until their setters are called.
     */
    public MaintenanceNotice(String azureCollection, String tokenName) {
        this.azureCollection = azureCollection;
        this.tokenName = tokenName;
    }

    public String getTokenName() {
        return tokenName;
    }

    public void setTokenName(String tokenName) {
        this.tokenName = tokenName;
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
}
