-- Schema of the entities in com.valsanor.bolt.dal.db.sql.entity. Column names are the @Column names;
-- every table has the AbstractEntity columns id and createdDate.

CREATE TABLE bolt_wssEnvProperties (
    id INTEGER NOT NULL AUTO_INCREMENT,
    createdDate DATETIME(6),
    wssAccessToken VARCHAR(255),
    environmentUrl VARCHAR(255),
    environmentId VARCHAR(255),
    defaultOrgToken VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB;

CREATE TABLE bolt_gitHubAppPrivateKey (
    id INTEGER NOT NULL AUTO_INCREMENT,
    createdDate DATETIME(6),
    secretName VARCHAR(255),
    gitHubAppId VARCHAR(255),
    wsGitHubAppId VARCHAR(255),
    gitHubAppClientId VARCHAR(255),
    gitHubAppClientSecret VARCHAR(255),
    gitHubAppOauthState VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB;

CREATE TABLE bolt_gitHubAppInstallationProperties (
    id INTEGER NOT NULL AUTO_INCREMENT,
    createdDate DATETIME(6),
    gitHubPrivateKeyId INTEGER,
    wsEnvPropertiesId INTEGER,
    registrationStatus VARCHAR(255),
    registrationType VARCHAR(255),
    secretName VARCHAR(255),
    gitHubAppId VARCHAR(255),
    wsGitHubAppId VARCHAR(255),
    ghInstallationId VARCHAR(255),
    scmAccountId VARCHAR(255),
    wsOrgToken VARCHAR(255),
    licenseKeyCreationTime DATETIME(6),
    activationTime DATETIME(6),
    lastAccessDate DATETIME(6),
    installationUserEmail VARCHAR(255),
    registrationUserEmail VARCHAR(255),
    wsAdminEmail VARCHAR(255),
    additionalProperties LONGTEXT,
    verificationToken VARCHAR(255),
    country VARCHAR(255),
    userIp VARCHAR(255),
    shadowOrgToken VARCHAR(255),
    shadowUser VARCHAR(255),
    lastSyncTime DATETIME(6),
    lastRotatedAt DATETIME(6),
    lastRotatedFailedAt DATETIME(6),
    PRIMARY KEY (id),
    CONSTRAINT FK_ghAppInstProps_privateKey FOREIGN KEY (gitHubPrivateKeyId) REFERENCES bolt_gitHubAppPrivateKey (id),
    CONSTRAINT FK_ghAppInstProps_wssEnv FOREIGN KEY (wsEnvPropertiesId) REFERENCES bolt_wssEnvProperties (id)
) ENGINE=InnoDB;

CREATE TABLE bolt_gitHubPayload (
    id INTEGER NOT NULL AUTO_INCREMENT,
    createdDate DATETIME(6),
    ghAppInstPropertiesId INTEGER,
    ghInstallationPayload LONGTEXT,
    PRIMARY KEY (id),
    CONSTRAINT FK_ghPayload_ghAppInstProps FOREIGN KEY (ghAppInstPropertiesId) REFERENCES bolt_gitHubAppInstallationProperties (id)
) ENGINE=InnoDB;

CREATE TABLE bolt_ruleContext (
    id INTEGER NOT NULL AUTO_INCREMENT,
    createdDate DATETIME(6),
    ghAppInstPropertiesId INTEGER,
    type VARCHAR(255),
    ghInstallationId VARCHAR(255),
    ruleData LONGTEXT,
    lastUpdate DATETIME(6),
    PRIMARY KEY (id),
    CONSTRAINT FK_ruleContext_ghAppInstProps FOREIGN KEY (ghAppInstPropertiesId) REFERENCES bolt_gitHubAppInstallationProperties (id)
) ENGINE=InnoDB;

CREATE TABLE bolt_azdoIntegrationProperties (
    id INTEGER NOT NULL AUTO_INCREMENT,
    createdDate DATETIME(6),
    wsEnvPropertiesId INTEGER,
    azdoUserId VARCHAR(255),
    wsOrgToken VARCHAR(255),
    wsServiceUserKey VARCHAR(255),
    wsServiceUserEmail VARCHAR(255),
    wsShadowOrgToken VARCHAR(255),
    wsShadowServiceUserKey VARCHAR(255),
    modifiedDate DATETIME(6),
    removedDate DATETIME(6),
    personalAccessTokenRemovedDate DATETIME(6),
    authType VARCHAR(255),
    oauthLastRefreshedAt DATETIME(6),
    lastRotatedAt DATETIME(6),
    lastRotatedFailedAt DATETIME(6),
    PRIMARY KEY (id),
    CONSTRAINT FK_azdoIntProps_wssEnv FOREIGN KEY (wsEnvPropertiesId) REFERENCES bolt_wssEnvProperties (id)
) ENGINE=InnoDB;

CREATE TABLE bolt_azdoIntegrationCollections (
    id INTEGER NOT NULL AUTO_INCREMENT,
    createdDate DATETIME(6),
    azdoIntegrationId INTEGER,
    azdoCollectionId VARCHAR(255),
    azdoCollectionName VARCHAR(255),
    removedDate DATETIME(6),
    PRIMARY KEY (id),
    CONSTRAINT FK_azdoIntCollections_azdoIntProps FOREIGN KEY (azdoIntegrationId) REFERENCES bolt_azdoIntegrationProperties (id)
) ENGINE=InnoDB;

CREATE TABLE bolt_bitbucketAppInstallationProperties (
    id INTEGER NOT NULL AUTO_INCREMENT,
    createdDate DATETIME(6),
    wsEnvPropertiesId INTEGER,
    bbAppKey VARCHAR(255),
    bbClientId VARCHAR(255),
    bbAccountId VARCHAR(255),
    bbAccountName VARCHAR(255),
    bbPublicKey VARCHAR(255),
    registrationStatus VARCHAR(255),
    wsOrgToken VARCHAR(255),
    wsServiceUserKey VARCHAR(255),
    wsServiceUserEmail VARCHAR(255),
    wsShadowOrgToken VARCHAR(255),
    wsShadowServiceUserKey VARCHAR(255),
    modifiedDate DATETIME(6),
    removedDate DATETIME(6),
    lastRotatedAt DATETIME(6),
    lastRotatedFailedAt DATETIME(6),
    PRIMARY KEY (id),
    CONSTRAINT FK_bbAppInstProps_wssEnv FOREIGN KEY (wsEnvPropertiesId) REFERENCES bolt_wssEnvProperties (id)
) ENGINE=InnoDB;

CREATE TABLE bolt_azdoEntitySync (
    id INTEGER NOT NULL AUTO_INCREMENT,
    createdDate DATETIME(6),
    entityType VARCHAR(255),
    entityId VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB;
