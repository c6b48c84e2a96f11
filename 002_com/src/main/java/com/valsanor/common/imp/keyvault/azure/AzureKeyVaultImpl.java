/*
 * Reads and writes secrets in an Azure Key Vault through the Azure SDK, signing in as an
 * application with a client ID and a client secret. The settings come either from the explicit
 * constructor or from ConfigurationMgr, which is taken from the IoC container. Every operation
 * builds a new credential and SecretClient, so no client is kept between calls. The tenant ID
 * always comes from the instance, even when a call passes its own vault URL or credentials.
 */
package com.valsanor.common.imp.keyvault.azure;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.security.keyvault.secrets.SecretClient;
import com.azure.security.keyvault.secrets.SecretClientBuilder;
import com.azure.security.keyvault.secrets.models.KeyVaultSecret;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.keyvault.KeyVault;

public class AzureKeyVaultImpl implements KeyVault {
    private static final String AZURE_APPLICATION_ID_KEY = "application.registration.client.id";
    private static final String AZURE_APPLICATION_PASSWORD_KEY = "application.registration.client.password";
    private static final String AZURE_APPLICATION_TENANT_ID_KEY = "application.registration.tenant.id";
    private static final String DEFAULT_TENANT_ID = "00000000-0000-0000-0000-000000000000";

    private static final String AZURE_KEY_VAULT_URL_KEY = "bolt4gh.key.vault.location";

    private String applicationId;
    private String appPassword;
    private String tenantId;
    private String vaultUrl;

    public AzureKeyVaultImpl(String vaultUrl, String applicationId, String appPassword, String tenantId) {
        this.vaultUrl = vaultUrl;
        this.applicationId = applicationId;
        this.appPassword = appPassword;
        // Only null triggers the fallback to DEFAULT_TENANT_ID; any other value is kept exactly as
        // given.
        this.tenantId = (tenantId != null) ? tenantId : DEFAULT_TENANT_ID;
    }

    public AzureKeyVaultImpl(IocContainer ioc) {
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        applicationId = config.getString(AZURE_APPLICATION_ID_KEY);
        appPassword = config.getString(AZURE_APPLICATION_PASSWORD_KEY);
        vaultUrl = config.getString(AZURE_KEY_VAULT_URL_KEY);
        // The tenant ID is the only setting here with a default. The other three use the
        // one-argument getString, so what happens when one of their keys is missing depends on
        // ConfigurationMgr.
        tenantId = config.getString(AZURE_APPLICATION_TENANT_ID_KEY, DEFAULT_TENANT_ID);
    }

    @Override
    public String getSecret(String secretName) {
        SecretClient secretClient = buildSecretClient();
        KeyVaultSecret keyVaultSecret = secretClient.getSecret(secretName);
        // A null result becomes null here, but a secret that does not exist usually makes the SDK
        // throw. That exception is not caught, so it reaches the caller.
        return (keyVaultSecret != null) ? keyVaultSecret.getValue() : null;
    }

    @Override
    public String getSecret(String vaultUrl, String secretName) {
        // Keeps the instance's application ID and password but takes the vault URL from the
        // argument. This lets one instance read from several vaults that share the same app
        // registration and tenant.
        return getSecret(vaultUrl, secretName, applicationId, appPassword);
    }

    @Override
    public String getSecret(String vaultUrl, String secretName, String applicationId, String appPassword) {
        // The credentials passed in override the stored ones for this call only; the tenant still
        // comes from the field.
        SecretClient secretClient = buildSecretClient(vaultUrl, applicationId, appPassword);
        KeyVaultSecret keyVaultSecret = secretClient.getSecret(secretName);
        return (keyVaultSecret != null) ? keyVaultSecret.getValue() : null;
    }

    @Override
    public void removeSecret(String vaultBaseUrl, String secretName) {
        SecretClient secretClient = buildSecretClient(vaultBaseUrl, applicationId, appPassword);
        // beginDeleteSecret only starts a long-running delete and returns a poller, which is not
        // awaited here. The secret may therefore still exist when this method returns.
        secretClient.beginDeleteSecret(secretName);
    }

    @Override
    public boolean createSecret(String secretName, String value) {
        SecretClient secretClient = buildSecretClient();
        KeyVaultSecret keyVaultSecret = new KeyVaultSecret(secretName, value);
        // setSecret adds a new version if the name already exists. Failures are thrown as
        // exceptions, so true is returned only after the call succeeds.
        secretClient.setSecret(keyVaultSecret);
        return true;
    }

    private SecretClient buildSecretClient() {
        return buildSecretClient(vaultUrl, applicationId, appPassword);
    }

    /**
     * The parameters hide the fields of the same name, while tenantId is always the field.
     */
    private SecretClient buildSecretClient(String vaultUrl, String applicationId, String appPassword) {
        ClientSecretCredential credential = new ClientSecretCredentialBuilder()
                .clientId(applicationId)
                .clientSecret(appPassword)
                .tenantId(tenantId)
                .build();

        return new SecretClientBuilder()
                .vaultUrl(vaultUrl)
                .credential(credential)
                .buildClient();
    }
}
