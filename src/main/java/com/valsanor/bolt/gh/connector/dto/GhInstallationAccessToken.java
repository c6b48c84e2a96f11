/*
 * Carries the installation token GitHub issues for the app and its expiry time, kept as text
 * rather than parsed.
 */
package com.valsanor.bolt.gh.connector.dto;

import lombok.Data;

/**
 * The answer of POST /app/installations/{id}/access_tokens; expires_at is ISO-8601.
 */
@Data
public class GhInstallationAccessToken {

    private String token;
    private String expires_at;
}
