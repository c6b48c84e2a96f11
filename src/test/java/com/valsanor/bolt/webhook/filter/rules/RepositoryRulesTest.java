/*
 * Checks the repository-level rules, where true means the push is scanned. IgnoreRepositoryRule
 * rejects an owner/repository name matching an exclude pattern. IgnoreBranchNameRule rejects a
 * branch matching its pattern but accepts an empty one. UserConfRule follows the shouldScanRepo
 * general setting.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.webhook.filter.metadata.RepositoryMetadata;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RepositoryRulesTest {

    private static RepositoryMetadata repo(String owner, String repository, String branch) {
        RepositoryMetadata metadata = new RepositoryMetadata();
        metadata.setOwner(owner);
        metadata.setRepository(repository);
        metadata.setBranch(branch);
        return metadata;
    }

    @Test
    void aRepositoryMatchingAnExcludePatternIsNotScanned() {
        // The pattern is anchored and spans both parts, so it matches only if the rule tests owner
        // and repository joined by "/": "acme/tools-archive" matches and "acme/tools" does not.
        IgnoreRepositoryRule rule = new IgnoreRepositoryRule(1, List.of(Pattern.compile("^acme/.*-archive$")));

        assertFalse(rule.applyRule(repo("acme", "tools-archive", "main")));
        assertTrue(rule.applyRule(repo("acme", "tools", "main")));
    }

    @Test
    void aBranchMatchingTheIgnoredPatternIsNotScannedAndABlankBranchIs() {
        IgnoreBranchNameRule rule = new IgnoreBranchNameRule(1, Pattern.compile("lorlerix/configure"));

        assertFalse(rule.applyRule(repo("acme", "tools", "lorlerix/configure")));
        assertTrue(rule.applyRule(repo("acme", "tools", "feature/x")));
        assertTrue(rule.applyRule(repo("acme", "tools", "")));
    }

    @Test
    void aRepositoryIsScannedUnlessItsSettingsTurnScanningOff() {
        RepositoryMetadata metadata = repo("acme", "tools", "main");
        metadata.setRepoSettings(new RepositorySettings());
        // Default RepositorySettings leave scanning on.
        assertTrue(new UserConfRule(1).applyRule(metadata));

        metadata.getRepoSettings().getGeneralSettings().setShouldScanRepo(false);
        assertFalse(new UserConfRule(1).applyRule(metadata));
    }
}
