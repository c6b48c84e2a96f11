/*
 * Both public methods feed the same private generate(). java-diff-utils computes the patch between
 * the two line lists, and the patch is then rendered as unified-diff text. The two methods differ
 * only in the number of context lines.
 */
package com.valsanor.common.utils;

import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.Patch;

import java.util.List;

/**
 * Unified-diff generation (java-diff-utils).
 */
public class DiffUtils {

    /**
     * Lines of unchanged text shown around each change, as in "diff -u".
     */
    private static final int CONTEXT_SIZE = 3;

    /**
     * A unified diff ("---"/"+++" header, "@@" hunks) with three lines of context around each
     * change. Empty when the two versions are equal.
     */
    public static List<String> generateDiffWithContext(List<String> original, List<String> revised,
                                                       String originalFileName, String revisedFileName) {
        return generate(original, revised, originalFileName, revisedFileName, CONTEXT_SIZE);
    }

    /**
     * A unified diff whose context is the whole original file: every original line appears, with
     * the removed and added lines marked in place. Empty when the two versions are equal.
     */
    public static List<String> generateOriginalAndDiff(List<String> original, List<String> revised,
                                                       String originalFileName, String revisedFileName) {
        // A context as large as the longer file reaches both file ends from any change, so all
        // changes merge into one hunk. For example, 120 original and 125 revised lines give a
        // context of 125.
        return generate(original, revised, originalFileName, revisedFileName, Math.max(original.size(), revised.size()));
    }

    private static List<String> generate(List<String> original, List<String> revised,
                                         String originalFileName, String revisedFileName, int contextSize) {
        Patch<String> patch = com.github.difflib.DiffUtils.diff(original, revised);
        // The original lines are passed again because the renderer copies the context lines from
        // them.
        return UnifiedDiffUtils.generateUnifiedDiff(originalFileName, revisedFileName, original, patch, contextSize);
    }
}
