package com.valsanor.github.scanner.connector.azdo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mints an Azure DevOps Services access token from an Entra ID identity via the OAuth 2.0
 * refresh_token grant. The refresh token is supplied per call by {@link #mint(LogContext, String)}
 * and the minted access token is not stored.
 *
 * <p>Prerequisites:
 * <ul>
 *   <li>An Entra App Registration with grant {@value #SCOPE} on Azure DevOps.</li>
 *   <li>That app's client id ({@code azdo.entra.client.id}) and client secret
 *       ({@code azdo.entra.client.secret}) in the scanner configuration.</li>
 * </ul>
 */
public class AzdoEntraTokenMinter {

    private static final Logger logger = LoggerFactory.getLogger(AzdoEntraTokenMinter.class);

    private static final String DEFAULT_AUTHORITY = "https://login.microsoftonline.com/common";
    private static final String TOKEN_PATH = "/oauth2/v2.0/token";
    // offline_access plus the Azure DevOps .default scope
    private static final String SCOPE = "offline_access https://app.vssps.visualstudio.com/.default";
    private static final int HTTP_OK = 200;
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration READ_TIMEOUT = Duration.ofSeconds(15);

    /**
     * One client is shared by all mint calls. Its 5 second limit covers only the connection; the
     * per-request timeout is set below.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
    private final String tokenUrl;
    private final String clientId;
    private final String clientSecret;
    private final ObjectMapper mapper = new ObjectMapper();

    public AzdoEntraTokenMinter(String authority, String clientId, String clientSecret) {
        this.tokenUrl = StringUtils.removeEnd(authority, "/") + TOKEN_PATH;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /** 
     * Builds a minter from the scanner configuration ({@code azdo.entra.client.id / .secret / .authority.url}).
     * The refresh token is NOT part of the long-lived config; it is passed per call via {@link #mint(LogContext, String)}.
     */
    public static AzdoEntraTokenMinter fromConfig() {
        return new AzdoEntraTokenMinter(
                ConfigurationMgr.getString("azdo.entra.authority.url", DEFAULT_AUTHORITY),
                ConfigurationMgr.getString("azdo.entra.client.id"),
                ConfigurationMgr.getString("azdo.entra.client.secret"));
    }

    /**
     * Mints an Azure DevOps access token using the given refresh token.
     *
     * @return a short-lived Azure DevOps access token to use directly as a Bearer credential
     *         (nothing persisted), or {@code null} when no refresh token was supplied, the OAuth app is
     *         not configured, or the token exchange failed.
     */
    public String mint(LogContext logContext, String refreshToken) {
        // A blank, empty or null client id or secret makes this return null before any network
        // call is made.
        if (StringUtils.isAnyBlank(clientId, clientSecret)) {
            return null; // Entra SSO auth not configured
        }
        try {
            // READ_TIMEOUT bounds the wait for the response. Exceeding it throws, and the catch
            // below turns that into null.
            HttpRequest request = HttpRequest.newBuilder(URI.create(tokenUrl))
                    .timeout(READ_TIMEOUT)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(formBody(refreshToken)))
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Only the status and Entra's "error" code are logged, never the full response body.
            if (response.statusCode() != HTTP_OK) {
                logger.warn(LogScannerUtils.formatLogMessage(logContext,
                        "Entra refused to mint an Azure DevOps access token (HTTP {}, {})"),
                        response.statusCode(), entraError(response.body()));
                return null;
            }
            JsonNode json = mapper.readTree(response.body());
            JsonNode accessToken = json.get("access_token");
            // A missing or blank access_token field yields null, the same result as a failed
            // exchange.
            return accessToken == null ? null : StringUtils.trimToNull(accessToken.asText());
        } catch (Exception e) {
            logger.warn(LogScannerUtils.formatLogMessage(logContext, "Failed to mint an Azure DevOps access token from Entra: {}"), e.getMessage());
            return null;
        }
    }

    /**
     * Returns "no error code" when the body is not JSON or has no "error" field.
     */
    private String entraError(String body) {
        try {
            return mapper.readTree(body).path("error").asText("no error code");
        } catch (Exception e) {
            return "no error code";
        }
    }

    /**
     * Field order does not matter in a form body. Only values are encoded, so the spaces in SCOPE
     * become '+'. Map.of rejects null values.
     */
    private String formBody(String refreshToken) {
        return Map.of(
                "grant_type", "refresh_token",
                "refresh_token", refreshToken,
                "client_id", clientId,
                "client_secret", clientSecret,
                "scope", SCOPE)
                .entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

}
