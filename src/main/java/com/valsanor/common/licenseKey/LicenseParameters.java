/*
 * Carries the values held in a license key: identities, tokens, secrets, a configuration version,
 * issue and expiry dates, and a result status. LicenseKeyUtils takes it as input to generate a key
 * and returns it when parsing one. Every setter except setStatus returns this, so values can be
 * chained in one expression, such as new LicenseParameters().setOrgToken(t).setUserKey(u).
 */
package com.valsanor.common.licenseKey;

import java.util.Date;

public class LicenseParameters {

    private String issuerEmail;
    private String integratorEmail;
    private String wsEnvIdentifier;
    private String orgToken;
    private String userKey;
    private String confVer;
    private String secretKey;
    private Date expireAt;
    private Date issuedAt;
    private String shadowOrgToken;
    private String shadowUser;
    /**
     * Starts as OTHER, so a new object reports neither SUCCESS nor INSTALLATION_TIMEOUT until
     * setStatus is called.
     */
    private LicenseResultType status = LicenseResultType.OTHER;

    public LicenseResultType getStatus() {
        return status;
    }

    /**
     * Unlike the other setters this one returns void, so it cannot sit inside a setter chain and
     * must be called as a separate statement.
     */
    public void setStatus(LicenseResultType status) {
        this.status = status;
    }

    public String getIssuerEmail() {
        return issuerEmail;
    }

    public LicenseParameters setIssuerEmail(String issuerEmail) {
        this.issuerEmail = issuerEmail;
        return this;
    }

    public String getIntegratorEmail() {
        return integratorEmail;
    }

    public LicenseParameters setIntegratorEmail(String integratorEmail) {
        this.integratorEmail = integratorEmail;
        return this;
    }

    public String getWsEnvIdentifier() {
        return wsEnvIdentifier;
    }

    public LicenseParameters setWsEnvIdentifier(String wsEnvIdentifier) {
        this.wsEnvIdentifier = wsEnvIdentifier;
        return this;
    }

    public String getOrgToken() {
        return orgToken;
    }

    public LicenseParameters setOrgToken(String orgToken) {
        this.orgToken = orgToken;
        return this;
    }

    public Date getIssuedAt() {
        return issuedAt;
    }

    /**
     * Keeps the given Date object itself rather than a copy, so later changes to the caller's Date
     * change this value too; setExpireAt and both date getters share the same object in the same
     * way.
     */
    public LicenseParameters setIssuedAt(Date issuedAt) {
        this.issuedAt = issuedAt;
        return this;
    }

    public Date getExpireAt() {
        return expireAt;
    }

    public LicenseParameters setExpireAt(Date expireAt) {
        this.expireAt = expireAt;
        return this;
    }

    public String getUserKey() {
        return userKey;
    }

    public LicenseParameters setUserKey(String userKey) {
        this.userKey = userKey;
        return this;
    }

    public String getConfVer() {
        return confVer;
    }

    public LicenseParameters setConfVer(String confVer) {
        this.confVer = confVer;
        return this;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public LicenseParameters setSecretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    public String getShadowOrgToken() {
        return shadowOrgToken;
    }

    public LicenseParameters setShadowOrgToken(String shadowOrgToken) {
        this.shadowOrgToken = shadowOrgToken;
        return this;
    }

    public String getShadowUser() {
        return shadowUser;
    }

    public LicenseParameters setShadowUser(String shadowUser) {
        this.shadowUser = shadowUser;
        return this;
    }
}
