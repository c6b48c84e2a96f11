/*
 * String helpers for blank checks, masking, truncation, URL encoding and path rewriting, emoji
 * stripping, random salt strings and comparisons through MessageDigest.isEqual. Many helpers
 * return their input unchanged, or null, when it is missing or does not match, instead of
 * throwing.
 */
package com.valsanor.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

public class StringUtils {

    /**
     * A regex character class: each single quote, double quote, angle bracket, percent or
     * ampersand becomes one underscore, so "a<b>" becomes "a_b_".
     */
    private final static String FORBIDDEN_CHARS_PATTERN = "['\"<>%&]";
    private final static String FORBIDDEN_CHARS_REPLACEMENT = "_";

    public static boolean isNotBlank(String value) {
        // No trim: a lone space counts as not blank.
        return value != null && !value.isEmpty();
    }

    /**
     * True for no arguments; it does not trim, so "  " passes here and also counts as blank in
     * isBlanks.
     */
    public static boolean isNotBlanks(String... strings) {
        for (String value : strings) {
            if (value == null || value.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * True once any argument is null or only whitespace; false for no arguments.
     */
    public static boolean isBlanks(String... strings) {
        for (String value : strings) {
            if (value == null || value.trim().isEmpty()) {
                return true;
            }
        }

        return false;
    }

    public static boolean isBlank(String value) {
        return value == null || (value != null && value.isEmpty());
    }

    /**
     * white spaces too + trim
     */
    public static boolean isBlankOrWhitespace(String value) {
        // String.trim strips only chars up to U+0020, so a no-break space still counts as content.
        return value == null || value.trim().isEmpty();
    }

    /**
     * white spaces too + trim
     */
    public static boolean isNotBlankOrWhitespace(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static String getSaltString( Integer length ) {
        final String SALTCHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXY1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new SecureRandom();
        while (salt.length() < length) {
            // nextFloat is below 1.0, so the truncated product is always a valid index; a length
            // of zero or less yields an empty string.
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        String saltStr = salt.toString();
        return saltStr;

    }

    /**
     * Keeps what follows the last /directory/ segment and makes it start with '/', trying the
     * directory URL-encoded, then with encoded spaces as hyphens, then raw. For directory "my
     * docs" and path "C:\x\my%20docs\a.txt", backslashes become slashes, everything through
     * "/my%20docs/" is cut, and the result is "/a.txt"; with no matching segment the whole slashed
     * path is kept.
     */
    public static String cleanFilePath(String path, String directory) {


        String encodedDir = urlEncode(directory);
        String encodedDirWithHyphens = encodedDir.replace("%20", "-");

        String cleanPath;
        if (path.contains(encodedDir)){
            cleanPath = removeAllCharactersBeforePrefix(path.replace("\\", "/"), "/"+ encodedDir+ "/").trim();
        } else if (path.contains(encodedDirWithHyphens)) {
            cleanPath = removeAllCharactersBeforePrefix(path.replace("\\", "/"), "/"+ encodedDirWithHyphens+ "/").trim();
        } else {
            cleanPath = removeAllCharactersBeforePrefix(path.replace("\\", "/"), "/"+ directory + "/").trim();

        }
        if (!cleanPath.startsWith("/")){
            cleanPath = "/" + cleanPath;
        }

        return cleanPath;
    }

    public static String removeAllCharactersBeforePrefix(String original, String prefix) {
        if (isNotBlanks(original, prefix)) {
            // lastIndexOf, so the deepest match wins: "/a/x/b/x/c" with prefix "/x/" gives "c".
            int prefixIndex = original.lastIndexOf(prefix);
            if (prefixIndex >= 0) {
                return original.substring(prefixIndex + prefix.length());
            }
        }
        return original;
    }

    public static String removeEmoji(String text) {
        try {
            if (isBlankOrWhitespace(text)) {
                return text;
            }

            int[] filtered = text
                    .codePoints()
                    .filter(cp -> {
                        // Drops every OTHER_SYMBOL and UNASSIGNED code point, so non-emoji symbols
                        // such as the degree sign go too; codePoints keeps surrogate pairs
                        // together.
                        int charType = Character.getType(cp);
                        return charType != Character.OTHER_SYMBOL && charType != Character.UNASSIGNED;
                    })
                    .toArray();

            return new String(filtered, 0, filtered.length);
        } catch (Exception ex) {
            // On any failure the original text is returned.
            ex.printStackTrace();
        }

        return text;
    }

    public static String hide(String strToHide) {
        return hide(strToHide, 5, '*', 10);
    }

    public static String hide(String strToHide, int charactersToKeep, char hideChar, int maxLength) {
        if(strToHide == null || charactersToKeep >= strToHide.length()){
            return strToHide;
        }

        // Output is capped at maxLength: "abcdefghijkl" gives min(12,10)-5=5 stars, "abcde*****",
        // and "abcdef" gives "abcde*"; if maxLength does not exceed charactersToKeep the string
        // comes back unmasked.
        int hiddenPartLength = Math.min(strToHide.length(), maxLength) - charactersToKeep;

        if (hiddenPartLength < 1) {
            return strToHide;
        } else {
            // A new char array is all '\0', so replacing that char yields hiddenPartLength copies
            // of hideChar.
            return strToHide.substring(0, charactersToKeep) + new String(new char[hiddenPartLength]).replace('\0', hideChar);
        }
    }

    public static String clearUnsupportedChars(String value) {
        return value.replaceAll(FORBIDDEN_CHARS_PATTERN, FORBIDDEN_CHARS_REPLACEMENT);
    }

    public static String abbreviate(String value, int width) {
        // Commons Lang ends an abbreviated string with "..." and throws IllegalArgumentException
        // for a width below 4.
        return org.apache.commons.lang3.StringUtils.abbreviate(value, width);
    }

    public static String trim(String value) {
        // Null stays null.
        return org.apache.commons.lang3.StringUtils.trim(value);
    }

    public static String trimToLength(String value, int length) {
        // A negative length leaves the value unchanged; "abcdefghij" with 7 gives "abcdefg".
        if (value == null || length < 0 || value.length() <= length) {
            return value;
        }

        return value.substring(0, length);
    }

    public static String urlEncode(String stringToEncode) {
        if (stringToEncode == null) {
            return "";
        }

        String encodedString;
        try {
            // URLEncoder form-encodes a space as '+', while a literal '+' has already become %2B,
            // so this replace turns only spaces into %20.
            encodedString = URLEncoder.encode(stringToEncode, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            encodedString = stringToEncode;
        }

        return encodedString;
    }

    /**
     * Replaces target in the URL's path only, so a host name such as "api-host" keeps its name. A URL
     * without a scheme is searched from its start.
     */
    public static String replaceInUrlPath(String url, String target, String replacement) {
        int schemeEnd = url.indexOf("://");
        // With a scheme the search starts at the host, so the first '/' found ends the host; with
        // no '/' at all the URL comes back unchanged.
        int pathStart = url.indexOf('/', schemeEnd < 0 ? 0 : schemeEnd + 3);
        return pathStart < 0 ? url : url.substring(0, pathStart) + url.substring(pathStart).replace(target, replacement);
    }

    /**
     * Compares two secrets in a time that does not depend on where they first differ. Null equals
     * nothing.
     */
    public static boolean equalsInConstantTime(String value, String other) {
        return value != null && other != null
                && MessageDigest.isEqual(value.getBytes(StandardCharsets.UTF_8), other.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * As equalsInConstantTime, with letter case ignored (e.g. hex digests).
     */
    public static boolean equalsIgnoreCaseInConstantTime(String value, String other) {
        return value != null && other != null
                && equalsInConstantTime(value.toLowerCase(Locale.ROOT), other.toLowerCase(Locale.ROOT));
    }

    public static String defaultString(String string){
        return defaultString(string, "");
    }

    public static String defaultString(String string, String defaultString){
        // Empty as well as null is replaced by the default.
        return (string == null || string.length() == 0) ? defaultString : string;
    }

    public static String extractHostAndPathFromUrl(final String url) {
        if (isBlankOrWhitespace(url)) {
            return url;
        }

        try {
            URL externalRepoURL = new URL(url);
            // Scheme, port, query and fragment are dropped; any exception, such as a malformed
            // URL, returns the input unchanged.
            return externalRepoURL.getHost() + externalRepoURL.getPath();
        } catch (Exception e) {
            return url;
        }
    }

    public static String extractCommitId(String commitUrl) {
        final String blobMarker = "/blob/";
        int lastBlobIndex = commitUrl.lastIndexOf(blobMarker);

        // Returns everything after the last "/blob/", so "a/blob/b/c" gives "b/c"; null when the
        // marker is missing or ends the string.
        if (lastBlobIndex != -1 && lastBlobIndex + blobMarker.length() < commitUrl.length()) {
            return commitUrl.substring(lastBlobIndex + blobMarker.length());
        } else {
            return null;
        }
    }

    public static String getShortCommitId(String commitId) {
        // Null or shorter ids come back unchanged.
        return trimToLength(commitId, 7);
    }


    public static String replaceWhitespaceForUrl(String path) {
        // A whole run of whitespace becomes one %20, so "a  b" gives "a%20b", whereas urlEncode
        // encodes each space.
        return path.replaceAll("\\s+", "%20");
    }
}
