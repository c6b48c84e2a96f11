/*
 * Plain AbsModel bean for one environment, with hand-written getters and setters for all five
 * fields. Every field can be read and replaced, and none is validated or derived. The tokens are
 * ordinary String fields returned exactly as stored.
 */
package com.valsanor.bolt.model.th;

import com.valsanor.bolt.model.AbsModel;

import java.util.Date;

/**
 * One scanning-service environment: its URL, access token and default organization.
 */
public class WssEnvProperties extends AbsModel {

    private String environmentId;
    private String environmentUrl;
    /**
     * Kept apart from defaultOrgToken; both are read and written only through their own accessors.
     */
    private String wssAccessToken;
    private String defaultOrgToken;
    /**
     * The Date is stored and returned as the same object, so changing it through a getter result
     * also changes this record.
     */
    private Date createdDate;

    public String getEnvironmentId() {
        return environmentId;
    }

    public void setEnvironmentId(String environmentId) {
        this.environmentId = environmentId;
    }

    public String getEnvironmentUrl() {
        return environmentUrl;
    }

    public void setEnvironmentUrl(String environmentUrl) {
        this.environmentUrl = environmentUrl;
    }

    public String getWssAccessToken() {
        return wssAccessToken;
    }

    public void setWssAccessToken(String wssAccessToken) {
        this.wssAccessToken = wssAccessToken;
    }

    public String getDefaultOrgToken() {
        return defaultOrgToken;
    }

    public void setDefaultOrgToken(String defaultOrgToken) {
        this.defaultOrgToken = defaultOrgToken;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }
}
