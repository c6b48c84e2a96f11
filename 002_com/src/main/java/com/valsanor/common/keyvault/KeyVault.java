package com.valsanor.common.keyvault;

/**
 * Secret lookups are overloaded to add a namespace, client id and vault name. createSecret reports
 * the outcome as a boolean, while removeSecret returns nothing.
 */
public interface KeyVault {

	/**
	 * Retrieve a secret from keyVault
	 *
	 * @param key secret name
	 * @return matching secret value
	 */
	public String getSecret( String key);

	/**
	 * Retrieve a secret from keyVault
	 *
	 * @param key secret name
	 * @return matching secret value
	 */
	public String getSecret( String key,  String namespace);

	/**
	 * Retrieve a secret from keyVault
	 *
	 * @param key secret name
	 * @return matching secret value
	 */
	public String getSecret( String key, String clientId, String namespace, String vaultName);

	/**
	 * Removing secret from keyVault
	 *
	 * @param key secret name
	 */
	public void removeSecret( String key, String namespace);

	/**
	 * Create a secret in keyVault
	 * @param key secret name
	 * @param value secret value
	 */
	public boolean createSecret(String key, String value);

}
