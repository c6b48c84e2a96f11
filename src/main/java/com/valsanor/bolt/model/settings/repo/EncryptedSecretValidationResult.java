/*
 * SUCCESS is the only passing outcome; each other constant names one reason the scope check
 * failed.
 */
package com.valsanor.bolt.model.settings.repo;

/**
 * Outcome of checking the owner and repository scope held in an encrypted secret.
 */
public enum EncryptedSecretValidationResult {
    SUCCESS,
    EMPTY_ORG,
    ORG_OUT_OF_SCOPE,
    REPO_OUT_OF_SCOPE
}
