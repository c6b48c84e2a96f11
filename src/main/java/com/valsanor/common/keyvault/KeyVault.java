package com.valsanor.common.keyvault;

/**
 * removeSecret returns nothing while removeSecretIfExists reports a boolean, so callers that must
 * know whether the secret was present use the latter. The four-argument getSecret takes
 * application credentials per call instead of relying on a preconfigured client.
 */
public interface KeyVault {
    /**
     *
     * @param secretName vault secrets reference
     * @return secret value from provided client and secret
     */
    public String getSecret(String secretName);

    /**
     *
     * @param secretName vault secrets references
     * @return secret value from provided secret reference
     */
    public abstract String getSecret(String vaultName, String secretName);

    /**
    *
    * @param secretName vault secrets references
    * @return secret value from provided secret reference
    */
    public abstract String getSecret(String secretName, String secretValue, String secretApplicationId,
            String secretApplicationPassword);

    /**
     *
     * @param vaultName - provide name of the vault
     * @param secretName - provide name of the secret
     */
    public void removeSecret(String vaultName, String secretName);

    /**
     *
     * @param vaultName - provide name of the vault
     * @param secretName - provide name of the secret
     */
    public boolean removeSecretIfExists(String vaultName, String secretName);

    /**
     * Creates a secret.
     * 
     * @param secretName  Identifier name for the secret to be stored.
     * @param secretValue Value of the secret to be stored.
     * @return True if secret created successfully, false otherwise.
     */
    public boolean createSecret(String secretName, String secretValue);
}
