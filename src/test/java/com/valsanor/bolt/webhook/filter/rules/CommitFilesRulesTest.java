/*
 * Checks two commit-file rules. FileExtensionAndStateRule says scan when an added file ends in a
 * listed extension, and OversizedCommitRule says scan only when the commit metadata is flagged
 * oversized.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.webhook.filter.metadata.CommitFilesMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileState;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommitFilesRulesTest {

    @Test
    void anAddedFileWithASupportedExtensionIsScannedAModifiedOneIsNot() {
        FileExtensionAndStateRule rule = new FileExtensionAndStateRule(3, List.of("json"));

        CommitFilesMetadata added = new CommitFilesMetadata();
        added.getAddedFiles().add(new FileMetadata("web/package.json", FileState.ADDED));
        assertTrue(rule.applyRule(added));

        CommitFilesMetadata modified = new CommitFilesMetadata();
        modified.getModifiedFiles().add(new FileMetadata("web/package.json", FileState.MODIFIED));
        // The modified package.json has the listed extension but the wrong state, and the added
        // "packagejson" lacks a ".json" ending, so neither counts.
        modified.getAddedFiles().add(new FileMetadata("web/packagejson", FileState.ADDED));
        assertFalse(rule.applyRule(modified));
    }

    @Test
    void anOversizedCommitIsAlwaysScanned() {
        CommitFilesMetadata metadata = new CommitFilesMetadata();
        OversizedCommitRule rule = new OversizedCommitRule(3);

        // A freshly built CommitFilesMetadata is not flagged oversized.
        assertFalse(rule.applyRule(metadata));
        metadata.setOversized(true);
        assertTrue(rule.applyRule(metadata));
    }
}
