/*
 * Checks per-repository scan settings that Gson parses from JSON: whether SAST applies once the
 * global include and ignore filters are weighed, how base and release branches are recognized,
 * when the vulnerability check run is off, which strict mode applies on release branches, how mode
 * names are read and how settings-file paths come out. The JSON field names in the strings must
 * match the models' serialized names, or Gson leaves those fields at their defaults.
 */
package com.valsanor.bolt.model.settings.repo;

import com.google.gson.Gson;
import com.valsanor.bolt.model.gh.GhRepositorySettings;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.settings.global.GlobalSettings;

import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RepositorySettingsTest {

    private static final Gson GSON = new Gson();

    @Test
    void sastIsEnabledBySettingsUnlessTheGlobalFiltersLeaveTheRepositoryOut() {
        RepositorySettings settings = GSON.fromJson("{\"scanSettingsSAST\": {\"enableScan\": true}}", RepositorySettings.class);
        // acme/legacy is both included and ignored; the assertions below show that the ignore list
        // wins.
        GlobalSettings global = GSON.fromJson("{\"ignoredRepos\": {\"sast\": {\"exactNames\": [\"acme/legacy\"]}},"
                + " \"includedRepos\": {\"sast\": {\"exactNames\": [\"acme/app\", \"acme/legacy\"]}}}", GlobalSettings.class);

        assertTrue(settings.isSastEnabled(new Repository("acme", "app", null), global));
        assertFalse(settings.isSastEnabled(new Repository("acme", "legacy", null), global));
        // acme/other is outside a non-empty include list, so SAST stays off even though the
        // repository settings enable the scan.
        assertFalse(settings.isSastEnabled(new Repository("acme", "other", null), global));
        // Default repository settings do not enable the scan, so even an included repository gets
        // no SAST.
        assertFalse(new RepositorySettings().isSastEnabled(new Repository("acme", "app", null), global));
        // filters without names leave every repository in
        assertTrue(settings.isSastEnabled(new Repository("acme", "other", null), new GlobalSettings()));
    }

    @Test
    void baseBranchesReplaceTheDefaultBranchRuleAndReleaseBranchesAreWholeNameRegexes() {
        ScannerSettings scan = new ScannerSettings();
        // With no base branches set, a branch is base only when it equals the first argument, here
        // the default branch.
        assertTrue(scan.isBaseBranch("main", "main"));
        assertFalse(scan.isBaseBranch("main", "dev"));

        // Setting base branches replaces the default-branch rule: main stops counting and only dev
        // does.
        scan.setBaseBranches(Set.of("dev"));
        assertFalse(scan.isBaseBranch("main", "main"));
        assertTrue(scan.isBaseBranch("main", "dev"));

        scan.setReleaseBranches(Set.of("release/.*"));
        assertTrue(scan.isReleaseBranch("release/1.2"));
        // The pattern must match the whole branch name, so a name that only contains release/1.2
        // further in does not qualify.
        assertFalse(scan.isReleaseBranch("hotfix/release/1.2"));
    }

    @Test
    void aGitHubConclusionLevelOfNoneTurnsTheVulnerabilityCheckRunOff() {
        GhRepositorySettings settings = GSON.fromJson(
                "{\"checkRunSettings\": {\"vulnerableCheckRunConclusionLevel\": \"None\"}}", GhRepositorySettings.class);
        // The conclusion level "None" disables the vulnerability check run, and default settings
        // leave it on.
        assertTrue(settings.isVulnerabilityCheckRunDisabled());
        assertFalse(new GhRepositorySettings().isVulnerabilityCheckRunDisabled());
    }

    @Test
    void releaseBranchStrictModeWinsOnReleaseBranchesOnly() {
        GhRepositorySettings settings = GSON.fromJson("{\"checkRunSettings\": {\"strictMode\": \"failure\"},"
                + " \"releaseBranchSettings\": {\"checkRunSettings\": {\"strictMode\": \"WARNING\"}}}", GhRepositorySettings.class);

        // Off release branches the top-level "failure" gives FAILURE; on them the release-branch
        // "WARNING" gives FAIL_ON_WARNING, which also shows that case is ignored.
        assertEquals(CheckRunStrictMode.FAILURE, settings.getStrictMode(false));
        assertEquals(CheckRunStrictMode.FAIL_ON_WARNING, settings.getStrictMode(true));
    }

    @Test
    void strictAndDisplayModesAreReadIgnoringCaseWithNoneAndDiffForUnknownText() {
        assertEquals(CheckRunStrictMode.FAIL_ON_WARNING, CheckRunStrictMode.getType("Warning"));
        // Unknown text such as "strict", and null, fall back to NONE; unknown display text falls
        // back to DIFF.
        assertEquals(CheckRunStrictMode.NONE, CheckRunStrictMode.getType("strict"));
        assertEquals(CheckRunStrictMode.NONE, CheckRunStrictMode.getType(null));
        assertEquals(CheckRunDisplayMode.DIFF, CheckRunDisplayMode.getType("other"));
    }

    @Test
    void dependencyManagerFilePathsLoseTheirLeadingSlash() {
        RepositorySettings settings = GSON.fromJson(
                "{\"dependencyManagerSettingsFiles\": [{\"type\": \"maven\", \"path\": \"/ci/settings.xml\"}]}", RepositorySettings.class);

        // Callers of getPath never see the leading slash, even though the JSON held one.
        assertEquals("ci/settings.xml", settings.getDependencyManagerSettingsFiles().get(0).getPath());
    }
}
