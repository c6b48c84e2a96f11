/*
 * Builds the browser's return target from two inputs: configuration normalized once in the
 * constructor, and a requested URL given on each call. resolve picks the base through isAllowed,
 * which compares the URL's scheme and authority with the allowed set after the same normalization.
 * It then appends the encoded outcome parameters.
 */
package com.valsanor.bolt.azdo.operation.api.rs;

import com.valsanor.common.utils.StringUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Picks where the browser goes back to after the Entra callback: the return URL the platform sent
 * with the start request when its origin is one of the allowed origins, otherwise the configured
 * platform return URL. The outcome is added as query parameters status, reason and ref (the last
 * two only when set). Null when there is no usable target.
 */
public class AzdoReturnUrlResolver {

    private final String platformReturnUrl;
    private final Set<String> allowedOrigins;

    /**
     * @param platformReturnUrl the default return URL (may be null)
     * @param allowedOrigins    comma-separated origins (scheme://host[:port]) a requested return
     *                          URL may point at (may be null: then only the default is used)
     */
    public AzdoReturnUrlResolver(String platformReturnUrl, String allowedOrigins) {
        // A blank default counts as none, so resolve returns null when the requested URL is not
        // allowed.
        this.platformReturnUrl = StringUtils.isBlankOrWhitespace(platformReturnUrl) ? null : platformReturnUrl.trim();
        this.allowedOrigins = allowedOrigins == null ? Set.of() : Arrays.stream(allowedOrigins.split(","))
                .map(String::trim)
                .filter(origin -> !origin.isEmpty())
                .map(AzdoReturnUrlResolver::normalizeOrigin)
                .collect(Collectors.toSet());
    }

    public String resolve(String requestedReturnUrl, String status, String reason, String ref) {
        String base = isAllowed(requestedReturnUrl) ? requestedReturnUrl.trim() : platformReturnUrl;
        if (base == null) {
            return null;
        }
        StringBuilder target = new StringBuilder(base);
        target.append(base.contains("?") ? '&' : '?').append("status=").append(encode(status));
        if (reason != null) {
            target.append("&reason=").append(encode(reason));
        }
        if (ref != null) {
            target.append("&ref=").append(encode(ref));
        }
        return target.toString();
    }

    private boolean isAllowed(String url) {
        if (StringUtils.isBlankOrWhitespace(url)) {
            return false;
        }
        try {
            URI uri = URI.create(url.trim());
            // A fragment is refused because parameters appended after it would land in the
            // fragment, not the query.
            if (uri.getScheme() == null || uri.getHost() == null || uri.getRawFragment() != null) {
                return false;
            }
            return allowedOrigins.contains(normalizeOrigin(uri.getScheme() + "://" + uri.getRawAuthority()));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String normalizeOrigin(String origin) {
        String value = origin.toLowerCase(Locale.ROOT);
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    private static String encode(String value) {
        // Form encoding: a space becomes '+' and reserved characters are percent-encoded.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
