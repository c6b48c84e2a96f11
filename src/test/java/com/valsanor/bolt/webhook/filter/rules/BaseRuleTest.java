/*
 * Checks BaseRule.getFileLines on a real temporary file: each line is trimmed, empty lines are
 * dropped, and a file that does not exist gives an empty list instead of an exception.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.webhook.filter.metadata.Metadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BaseRuleTest {

    /**
     * Any concrete rule will do here; only the inherited getFileLines is under test.
     */
    private static final BaseRule RULE = new BaseRule(1, "test") {
        @Override
        public boolean isStopOnRuleSuccess() {
            return false;
        }

        @Override
        public boolean isStopOnRuleFailure() {
            return false;
        }

        @Override
        public Class getRuleMetadata() {
            return Metadata.class;
        }

        @Override
        public boolean applyRule(Metadata metadata) {
            return true;
        }
    };

    @Test
    void rulesFileLinesAreTrimmedWithoutBlankLinesAndAnUnreadableFileGivesNone(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("supportedIaCFileExtensions.txt");
        // "  yaml " and " json" test trimming on both sides, and the empty line between them tests
        // dropping.
        Files.writeString(file, "tf\n  yaml \n\n json\n");

        assertEquals(List.of("tf", "yaml", "json"), RULE.getFileLines(file.toFile()));
        assertTrue(RULE.getFileLines(new File(dir.toFile(), "missing.txt")).isEmpty());
    }
}
