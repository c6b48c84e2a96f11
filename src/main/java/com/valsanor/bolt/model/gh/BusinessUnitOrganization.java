/*
 * Links one source-control installation and organization, given by installation id, org name and
 * org id, to a business-unit name, an organization id and token on another platform, and the
 * Installation object itself. Instances are only built through the seven-argument constructor, and
 * every value can be replaced later through its setter.
 */
package com.valsanor.bolt.model.gh;

public class BusinessUnitOrganization {

    private String ghInstallationId;
    private String ghOrgName;
    private String ghOrgId;
    private String buName;
    private String wsOrgId;
    private String wsOrgToken;
    private Installation installation;

    /**
     * Six of the seven parameters are Strings, so the order must be kept exactly: installation id,
     * org name, org id, business-unit name, other-platform org id, then its token; swapping two of
     * them still compiles.
     */
    public BusinessUnitOrganization(String ghInstallationId, String ghOrgName, String ghOrgId, String buName, String wsOrgId, String wsOrgToken, Installation installation) {
        this.ghInstallationId = ghInstallationId;
        this.ghOrgName = ghOrgName;
        this.ghOrgId = ghOrgId;
        this.buName = buName;
        this.wsOrgId = wsOrgId;
        this.wsOrgToken = wsOrgToken;
        this.installation = installation;
    }

    public String getGhInstallationId() {
        return ghInstallationId;
    }

    public void setGhInstallationId(String ghInstallationId) {
        this.ghInstallationId = ghInstallationId;
    }

    public String getGhOrgName() {
        return ghOrgName;
    }

    public void setGhOrgName(String ghOrgName) {
        this.ghOrgName = ghOrgName;
    }

    public String getBuName() {
        return buName;
    }

    public void setBuName(String buName) {
        this.buName = buName;
    }

    public String getGhOrgId() {
        return ghOrgId;
    }

    public void setGhOrgId(String ghOrgId) {
        this.ghOrgId = ghOrgId;
    }

    public String getWsOrgId() {
        return wsOrgId;
    }

    public void setWsOrgId(String wsOrgId) {
        this.wsOrgId = wsOrgId;
    }

    public String getWsOrgToken() {
        return wsOrgToken;
    }

    public void setWsOrgToken(String wsOrgToken) {
        this.wsOrgToken = wsOrgToken;
    }

    public Installation getInstallation() {
        return installation;
    }

    public void setInstallation(Installation installation) {
        this.installation = installation;
    }
}
