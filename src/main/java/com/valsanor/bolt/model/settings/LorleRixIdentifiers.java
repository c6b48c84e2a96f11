/*
 * Mutable holder for an organization setup's identifiers. It covers the setup, real and shadow org
 * tokens and user keys, service, admin and shadow emails, the server URL and environment, SCM
 * identifiers, the multi-org mode, the registration state and entitlement flags. Lombok generates
 * a getter and a setter for every field. The constructors differ only in which fields they fill.
 */
package com.valsanor.bolt.model.settings;

import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.RegistrationType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LorleRixIdentifiers {
    private String setupOrgToken;//the original key when the onboarding process started
    private String serviceUserKey;
    private String serviceUserEmail;
    private String sysAdminUserKey;
    private String orgToken;//the real org token
    private String userKey;//the real org user key
    private String shadowOrgToken;
    private String shadowUserKey;
    private String shadowUserEmail;
    private String adminEmail;
    private String wssUrl;
    private String wssEnvId;
    private String scmUserId;
    private String scmAppId;
    private String scmSecretName;
    private MultiOrgMode multiOrgMode;
    private RegistrationStatus registrationStatus;
    private RegistrationType registrationType;
    /**
     * Only the eight-argument constructor sets this to true; every other constructor leaves it
     * false.
     */
    private boolean isGHC;
    private String domainUuid;
    private boolean sastEntitlement;

    /**
     * Sets only the multi-org mode; all other fields stay null or false.
     */
    public LorleRixIdentifiers(MultiOrgMode multiOrgModeFromOnboarding) {
        this.multiOrgMode = multiOrgModeFromOnboarding;
    }

    /**
     * Leaves every field at its default, which is null for objects and false for booleans.
     */
    public LorleRixIdentifiers() {

    }

    /**
     * Copies each argument to the field of the same name and sets isGHC to true. The emails other
     * than the admin email, the SCM fields, the mode and the registration fields stay unset.
     */
    public LorleRixIdentifiers(String setupOrgToken, String serviceUserKey, String orgToken, String userKey, String shadowOrgToken,
                                  String shadowUserKey, String adminEmail, String wssUrl) {
        this.setupOrgToken = setupOrgToken;
        this.serviceUserKey = serviceUserKey;
        this.orgToken = orgToken;
        this.userKey = userKey;
        this.shadowOrgToken = shadowOrgToken;
        this.shadowUserKey = shadowUserKey;
        this.adminEmail = adminEmail;
        this.wssUrl = wssUrl;
        this.isGHC = true;
    }

    /**
     * Reuses orgToken as setupOrgToken and userKey as serviceUserKey, so the setup and real values
     * start out equal. isGHC stays false.
     */
    public LorleRixIdentifiers(String orgToken, String userKey, String shadowOrgToken, String shadowUserKey,
                                  String adminEmail, String wssUrl) {
        this.setupOrgToken = orgToken;
        this.serviceUserKey = userKey;
        this.orgToken = orgToken;
        this.userKey = userKey;
        this.shadowOrgToken = shadowOrgToken;
        this.shadowUserKey = shadowUserKey;
        this.adminEmail = adminEmail;
        this.wssUrl = wssUrl;

    }
}
