package com.valsanor.bolt.gh.connector.util;

import com.valsanor.bolt.gh.connector.dto.GhCheckRunAnnotationDto;
import com.valsanor.bolt.gh.connector.dto.GhCheckRunDto;
import com.valsanor.bolt.gh.connector.dto.GhCheckRunOutputDto;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple GH-specific markdown sanitizer for user-supplied scan and remediation messages embedded into
 * Check Runs' markdown text.  We preserve all markdown semantics and just neutralize the
 * following references:
 * <ol>
 *
 *   <li> [at]mentions of Github users with open word boundaries ([at]someone1234 but not e.g. foo[at]bar.com).
 *   Those will be replaced with "(at)⁠someone1234" etc (using a word joiner char instead of a space).
 *   Only ASCII letters and digits are treated as word characters.</li>
 *
 *   <li> Issue references (#123) not preceded by an '&amp;' char, so numeric character references
 *   are left intact.</li>
 *
 *   <li> Github issue, pull, and discussion URIs.  Fully qualified URLs like
 *   "https://github.com/orgname/reponame/issues/123" will be replaced with
 *   "https://redirect.github.com/orgname/reponame/issues/123".</li>
 *
 * </ol>
 *
 * Features such as emojis, other URLs, zero-width characters, and other types of links will be unaffected.
 */
public final class GhMarkdownSanitizer {

    private GhMarkdownSanitizer() { }

    /**
     * This invisible character breaks the token so GitHub stops linking it, without adding visible
     * space.
     */
    private static final String WJ = "\u2060";  // WORD JOINER

    private static final Pattern MENTION = Pattern.compile("(?<![A-Za-z0-9])@(?=[A-Za-z0-9])");
    /**
     * &#123; stays intact as a character reference. #123 becomes #, a word joiner, then 123.
     */
    private static final Pattern ISSUE_REF = Pattern.compile("(?<!&)#(?=\\d)");
    private static final Pattern GH_URL = Pattern.compile("(?i)(?:https?:)?(?://)?(?:www\\.|redirect\\.)?(?<!api\\.)" +
            "(?:to)?github\\.com/[-a-z0-9]+/[-_a-z0-9.]+/(?:discussions|issues|pull)/[0-9]+(?:#[-_a-z0-9]+)?");

    /**
     * Applied only to text GH_URL already matched. The owner segment cannot contain a dot, so the
     * first hit is always the host.
     */
    private static final Pattern GH_HOST = Pattern.compile("(?i)(?:to|redirect\\.|www\\.)?github\\.com");

    public static String sanitize(String input) {
        // Null or empty input is returned unchanged, so the setters below keep null fields null.
        if (input == null || input.isEmpty()) {
            return input;
        }
        String s = MENTION.matcher(input).replaceAll("@" + WJ);
        s = ISSUE_REF.matcher(s).replaceAll("#" + WJ);
        return massageGithubLinks(s);
    }

    /**
     * Rewrites the output title, summary and text and every annotation in place. A null output, a
     * null list or a null entry is skipped.
     */
    public static void sanitizeCheckRun(GhCheckRunDto checkRun) {
        if (checkRun == null) {
            return;
        }

        GhCheckRunOutputDto output = checkRun.getOutput();
        if (output != null) {
            output.setTitle(sanitize(output.getTitle()));
            output.setSummary(sanitize(output.getSummary()));
            output.setText(sanitize(output.getText()));

            List<GhCheckRunAnnotationDto> annotations = output.getAnnotations();
            if (annotations != null) {
                for (GhCheckRunAnnotationDto annotation : annotations) {
                    if (annotation == null) {
                        continue;
                    }
                    annotation.setTitle(sanitize(annotation.getTitle()));
                    annotation.setMessage(sanitize(annotation.getMessage()));
                    annotation.setRaw_details(sanitize(annotation.getRaw_details()));
                }
            }
        }
    }

    // Rewrites the host of each matched GitHub issue/pull/discussion URL to redirect.github.com
    private static String massageGithubLinks(String input) {
        Matcher m = GH_URL.matcher(input);
        // With no link present, the input is returned without copying.
        if (!m.find()) {
            return input;
        }

        // This is only the initial capacity. A bare github.com host grows by 9 characters when it
        // becomes redirect.github.com, and the builder expands as needed.
        StringBuilder result = new StringBuilder(input.length() + 16);
        int last = 0;

        // do-while because the first find() above already found a match.
        do {
            result.append(input, last, m.start());
            String url = m.group();
            result.append(GH_HOST.matcher(url).replaceFirst("redirect.github.com"));
            last = m.end();
        } while (m.find());

        result.append(input, last, input.length());
        return result.toString();
    }
}
