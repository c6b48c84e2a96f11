/*
 * Static helpers only; the private constructor prevents instances.
 */
package com.valsanor.bolt.bbc.service.body.issues.template;

/**
 * Markdown building blocks of the issue templates.
 */
public class MarkDownUtils {

    private MarkDownUtils() {
    }

    /**
     * An inline link, [text](url).
     */
    public static String createLink(String text, String url) {
        // Inputs are not escaped: createLink("a", "b") gives [a](b).
        return "[" + text + "](" + url + ")";
    }
}
