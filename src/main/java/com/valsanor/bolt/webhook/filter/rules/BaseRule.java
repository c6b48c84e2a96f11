/*
 * Defines what each scan filter rule provides: a fixed priority and name, two flags telling the
 * rule runner whether to stop after success or failure, the metadata class it reads, and applyRule
 * to decide. Subclasses also get two helpers, one to read rule files and one to take file names
 * from paths.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.webhook.filter.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A scan-decision rule. FilterRuleHandler runs rules in ascending priority number, hands each one
 * the metadata of the class it names, and stops on success or failure as the rule says.
 */
public abstract class BaseRule {

    /**
     * Set once in the constructor; lower numbers run first.
     */
    private final int priority;
    private final String ruleName;

    protected BaseRule(int priority, String ruleName) {
        this.priority = priority;
        this.ruleName = ruleName;
    }

    public int getPriority() {
        return priority;
    }

    public String getRuleName() {
        return ruleName;
    }

    public abstract boolean isStopOnRuleSuccess();

    public abstract boolean isStopOnRuleFailure();

    /**
     * The exact metadata class this rule reads.
     */
    public abstract Class getRuleMetadata();

    /**
     * @return true when the rule's outcome is to scan
     */
    public abstract boolean applyRule(Metadata metadata);

    /**
     * Reads a rules file: one entry a line, trimmed, blank lines left out. A file that cannot be
     * read gives an empty list.
     */
    protected List<String> getFileLines(File file) {
        List<String> lines = new ArrayList<>();
        try {
            // readAllLines reads the whole file before the loop starts. Bytes that are not valid
            // UTF-8 also raise an IOException, so such a file also yields an empty list.
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (!trimmed.isEmpty()) {
                    lines.add(trimmed);
                }
            }
        } catch (IOException e) {
            lines.clear();
        }
        return lines;
    }

    /**
     * The file name of a repository path: the text after the last "/", or the whole path when it
     * has none.
     */
    protected String getBaseName(String path) {
        // lastIndexOf gives -1 when there is no slash, so the substring then starts at 0. For
        // example, "a/b/pom.xml" gives "pom.xml", "pom.xml" stays as it is, and "dir/" gives "". A
        // null path throws.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
