/*
 * Holds the criteria for one identifiers lookup as a mutable bean filled by static factories. Each
 * factory starts from a new instance with every String field null and basicMode false, sets only
 * the fields of its lookup shape, and returns it. The nine factories set distinct field
 * combinations, so with non-null arguments the shape can be read back from which getters return
 * non-null.
 */
package com.valsanor.bolt.service;

/**
 * Criteria for a LorleRixIdentifiersService lookup. Each factory fills only the fields for its
 * kind of lookup and leaves the rest null. The setters stay public, so a built instance can still
 * be changed.
 */
public class LorleRixIdentifiersParameters {

    private String accountName;
    private String accountId;
    private String installationId;
    private String orgToken;
    private String collectionId;
    private String integrationId;
    /**
     * Only allIntegrationsBasic sets this to true; every other factory keeps the default false.
     */
    private boolean basicMode = false;

    /**
     * A null argument yields an instance with every field null, the same state as a bare new
     * instance.
     */
    public static LorleRixIdentifiersParameters byInstallationId(String installationId) {
        LorleRixIdentifiersParameters parameters = new LorleRixIdentifiersParameters();
        parameters.setInstallationId(installationId);
        return parameters;
    }

    /**
     * Sets the same two account fields as multiOrgGetByAccount, plus installationId.
     */
    public static LorleRixIdentifiersParameters multiOrgCreation(String accountName, String accountId, String installationId) {
        LorleRixIdentifiersParameters parameters = new LorleRixIdentifiersParameters();
        parameters.setAccountName(accountName);
        parameters.setAccountId(accountId);
        parameters.setInstallationId(installationId);
        return parameters;
    }

    public static LorleRixIdentifiersParameters multiOrgGetByAccount(String accountName, String accountId) {
        LorleRixIdentifiersParameters parameters = new LorleRixIdentifiersParameters();
        parameters.setAccountName(accountName);
        parameters.setAccountId(accountId);
        return parameters;
    }

    /**
     * Sets orgToken alone; byOrgAndCollection and byOrgAndInstallation pair the same token with
     * one more field.
     */
    public static LorleRixIdentifiersParameters multiOrgGetByWsOrg(String orgToken) {
        LorleRixIdentifiersParameters parameters = new LorleRixIdentifiersParameters();
        parameters.setOrgToken(orgToken);
        return parameters;
    }

    public static LorleRixIdentifiersParameters byOrgAndCollection(String orgToken, String collectionId) {
        LorleRixIdentifiersParameters parameters = new LorleRixIdentifiersParameters();
        parameters.setOrgToken(orgToken);
        parameters.setCollectionId(collectionId);
        return parameters;
    }

    public static LorleRixIdentifiersParameters byOrgAndInstallation(String orgToken, String installationId) {
        LorleRixIdentifiersParameters parameters = new LorleRixIdentifiersParameters();
        parameters.setOrgToken(orgToken);
        parameters.setInstallationId(installationId);
        return parameters;
    }

    /**
     * Sets collectionId alone, unlike byOrgAndCollection, which also sets orgToken.
     */
    public static LorleRixIdentifiersParameters azdoByCollectionId(String collectionId) {
        LorleRixIdentifiersParameters parameters = new LorleRixIdentifiersParameters();
        parameters.setCollectionId(collectionId);
        return parameters;
    }

    public static LorleRixIdentifiersParameters azdoByIntegrationId(String integrationId) {
        LorleRixIdentifiersParameters parameters = new LorleRixIdentifiersParameters();
        parameters.setIntegrationId(integrationId);
        return parameters;
    }

    /**
     * The one argument goes into two fields: allIntegrationsBasic("x") gives installationId "x",
     * collectionId "x" and basicMode true, and leaves accountName, accountId, orgToken and
     * integrationId null.
     */
    public static LorleRixIdentifiersParameters allIntegrationsBasic(String installationCollectionId) {
        LorleRixIdentifiersParameters parameters = new LorleRixIdentifiersParameters();
        parameters.setInstallationId(installationCollectionId);
        parameters.setCollectionId(installationCollectionId);
        parameters.setBasicMode(true);
        return parameters;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountId() {
        return this.accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getInstallationId() {
        return this.installationId;
    }

    /**
     * installationId is written by four factories: byInstallationId, multiOrgCreation,
     * byOrgAndInstallation and allIntegrationsBasic.
     */
    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    public String getOrgToken() {
        return this.orgToken;
    }

    /**
     * orgToken is written by multiOrgGetByWsOrg, byOrgAndCollection and byOrgAndInstallation.
     */
    public void setOrgToken(String orgToken) {
        this.orgToken = orgToken;
    }

    public String getCollectionId() {
        return this.collectionId;
    }

    /**
     * collectionId is written by byOrgAndCollection, azdoByCollectionId and allIntegrationsBasic.
     */
    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getIntegrationId() {
        return integrationId;
    }

    public void setIntegrationId(String integrationId) {
        this.integrationId = integrationId;
    }

    public boolean isBasicMode() {
        return this.basicMode;
    }

    public void setBasicMode(boolean basicMode) {
        this.basicMode = basicMode;
    }
}
