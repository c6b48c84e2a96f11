/*
 * Mutable carrier for the organisation token, user id and integration id of an installation sync
 * message.
 */
package com.valsanor.bolt.model.scheduler;

public class InstallationSyncMessagePayload {
    private String wsOrgToken;
    private String userId;
    private String integrationId;

    /**
     * All three values are stored as given, with no checks for null or empty input. Each setter
     * can later replace its own field on its own.
     */
    public InstallationSyncMessagePayload(String wsOrgToken, String userId, String integrationId) {
        this.wsOrgToken = wsOrgToken;
        this.userId = userId;
        this.integrationId = integrationId;
    }

    public String getWsOrgToken() {
        return wsOrgToken;
    }

    public void setWsOrgToken(String wsOrgToken) {
        this.wsOrgToken = wsOrgToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getIntegrationId() {
        return integrationId;
    }

    public void setIntegrationId(String integrationId) {
        this.integrationId = integrationId;
    }
}
