/*
 * Reads, creates and deletes secrets in Azure Key Vault, signing in with a client id and client
 * secret. Every public method gets its client from buildSecretClient. The overloads without a URL
 * use the vault URL and credentials fixed at construction, and the others take them from the
 * caller. The tenant id always comes from the instance.
 */
package com.valsanor.common.imp.keyvault.azure;

import com.azure.core.exception.HttpResponseException;
import com.azure.core.exception.ResourceNotFoundException;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.security.keyvault.secrets.SecretClient;
import com.azure.security.keyvault.secrets.SecretClientBuilder;
import com.azure.security.keyvault.secrets.models.KeyVaultSecret;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.keyvault.KeyVault;

/**
 * Key vault backed by Azure Key Vault. Each operation builds a new client from the URL and
 * credentials it is given, or else those held in this instance.
 */
public class AzureKeyVaultImpl implements KeyVault {
	/**
	 * HTTP 409 Conflict, the only status that createSecret handles instead of rethrowing.
	 */
	private static final int HTTP_CONFLICT = 409;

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
		// A null tenant falls back to the default, matching the configuration-based constructor.
		this.tenantId = tenantId != null ? tenantId : DEFAULT_TENANT_ID;
	}

	public AzureKeyVaultImpl(IocContainer ioc) {
		ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
		this.applicationId = config.getString(AZURE_APPLICATION_ID_KEY);
		this.appPassword = config.getString(AZURE_APPLICATION_PASSWORD_KEY);
		this.vaultUrl = config.getString(AZURE_KEY_VAULT_URL_KEY);
		// Only the tenant has a default in configuration. The client id, password and vault URL
		// are read with no fallback.
		this.tenantId = config.getString(AZURE_APPLICATION_TENANT_ID_KEY, DEFAULT_TENANT_ID);
	}

	@Override
	public String getSecret(String secretName) {
		SecretClient secretClient = buildSecretClient();
		KeyVaultSecret keyVaultSecret = secretClient.getSecret(secretName);
		// Guards against a null secret so that callers get null instead of a NullPointerException.
		return keyVaultSecret != null ? keyVaultSecret.getValue() : null;
	}

	@Override
	public String getSecret(String vaultUrl, String secretName) {
		// Uses the caller's vault URL but this instance's client id and password.
		return getSecret(vaultUrl, secretName, this.applicationId, this.appPassword);
	}

	@Override
	public String getSecret(String vaultUrl, String secretName, String applicationId, String appPassword) {
		SecretClient secretClient = buildSecretClient(vaultUrl, applicationId, appPassword);
		KeyVaultSecret keyVaultSecret = secretClient.getSecret(secretName);
		return keyVaultSecret != null ? keyVaultSecret.getValue() : null;
	}

	@Override
	public void removeSecret(String vaultBaseUrl, String secretName){
		// Starts the deletion and returns without waiting on the returned poller.
		SecretClient secretClient = buildSecretClient(vaultBaseUrl, applicationId, appPassword);
		secretClient.beginDeleteSecret(secretName);
	}

	@Override
	public boolean removeSecretIfExists(String vaultBaseUrl, String secretName) {
		try {
			// Returns false only when the delete raises ResourceNotFoundException. Any other
			// exception reaches the caller.
			removeSecret(vaultBaseUrl, secretName);
		} catch (ResourceNotFoundException ex) {
			return false;
		}
		return true;
	}

	@Override
	public boolean createSecret(String secretName, String value) {
		SecretClient secretClient = buildSecretClient();

		KeyVaultSecret keyVaultSecret = new KeyVaultSecret(secretName, value);
		try {
			secretClient.setSecret(keyVaultSecret);
		} catch (HttpResponseException ex) {
			// A conflict means the secret may be soft-deleted: recover it, then set it again
			if (ex.getResponse() != null && ex.getResponse().getStatusCode() == HTTP_CONFLICT) {
				// Blocks until recovery completes so the second setSecret runs against a live
				// secret. If the retry fails, that exception propagates.
				secretClient.beginRecoverDeletedSecret(secretName).waitForCompletion();

				secretClient.setSecret(keyVaultSecret);
			} else {
				// another error
				throw ex;
			}
		}
		// Returns true whenever no exception escapes, so failures reach the caller only as
		// exceptions.
		return true;
	}

	private SecretClient buildSecretClient() {
		return buildSecretClient(vaultUrl, applicationId, appPassword);
	}

	/**
	 * The caller can replace the URL, id and password, but the tenant is always this instance's
	 * tenantId.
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
