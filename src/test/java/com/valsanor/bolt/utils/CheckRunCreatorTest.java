/*
 * Unit tests of the check run creators with a mocked ScmService placed in the container from
 * PublisherTestSupport. Each test calls createCheckRun with base-branch and branch alert lists. It
 * then checks the check run type handed to the mock and what the creator wrote into the
 * CheckRunExtraData it was given, the same object passed on to the mock.
 */
package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.gh.pojo.CheckRunHiddenLicenseAlert;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.logger.LogContext;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.utils.PublisherTestSupport.library;
import static com.valsanor.bolt.utils.PublisherTestSupport.licenseAlert;
import static com.valsanor.bolt.utils.PublisherTestSupport.vulnerabilityAlert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Check run rules: the check run type (and so its conclusion) follows the alerts left after the
 * severity filter, and in diff mode only the alerts new to the branch are shown while the base
 * branch alerts the branch no longer has are listed as resolved.
 */
class CheckRunCreatorTest {

    /**
     * JUnit makes a new instance per test, so these fields and the mock are never shared between
     * tests.
     */
    private final LogContext logContext = new LogContext();
    private final ScmRepoIdentifiers repo = new ScmRepoIdentifiers("1", "owner", "repo");
    private ScmService scm;
    private RepositorySettings repoSettings;
    private IntegrationSettings settings;

    @BeforeEach
    void setUp() {
        scm = mock(ScmService.class);
        when(scm.getScmType()).thenReturn(ScmType.GITHUB);
        // Any seven arguments get an empty CheckRun back, so the creator can go on after creating
        // it.
        when(scm.createCheckRun(any(), any(), any(), any(), any(), any(), any())).thenReturn(new CheckRun());
        repoSettings = new RepositorySettings();
        // Tests change repoSettings before calling; the verify with eq(repoSettings) shows the
        // creator passes that same object to the SCM call.
        settings = new IntegrationSettings(repoSettings, new GlobalSettings(), false, false, false);
    }

    @Test
    void vulnerabilitiesBelowTheMinimumSeverityLeaveACheckRunWithNoVulnerabilities() {
        // HIGH is the minimum, and the only alert below is medium, so it is filtered out.
        repoSettings.getIssueSettings().setMinSeverityLevel("HIGH");
        VulnerabilityCheckRunCreator creator = new VulnerabilityCheckRunCreator(PublisherTestSupport.ioc(scm));
        // No scan results, only the repository name.
        CheckRunExtraData data = new CheckRunExtraData((LorleRixScanResults) null, "repo");

        // A null base-branch list means no diff; the branch list holds the one medium alert.
        creator.createCheckRun(logContext, "token", repo, "abc", null, data, null,
                List.of(vulnerabilityAlert("CVE-2024-0002", "medium", "5.0", library("k1", "lib-1.0.jar"), true)),
                List.of(), null, settings, new Repository(), "https://wss/api", "user-key", "org-token");

        // NO_VULNERABILITIES even though an alert was passed, because none is left after the
        // severity filter.
        verify(scm).createCheckRun(any(), eq("token"), eq(repo), eq(repoSettings), eq("abc"),
                eq(VulnerabilityCheckRunType.NO_VULNERABILITIES), eq(data));
        assertTrue(data.getAlerts().isEmpty());
    }

    @Test
    void inDiffModeOnlyNewAlertsAreShownAndAlertsGoneFromTheBranchAreResolved() {
        LicenseCheckRunCreator creator = new LicenseCheckRunCreator(PublisherTestSupport.ioc(scm));
        CheckRunExtraData data = new CheckRunExtraData((LorleRixScanResults) null, "repo");
        // Base has a (MIT) and b (GPL-3.0); the branch has b and c (AGPL-3.0). So c is new, b is
        // unchanged and a is gone, giving one shown alert, one resolved and a base total of 2.
        List<Alert> baseBranch = List.of(licenseAlert(library("a", "a-1.0.jar"), "MIT"), licenseAlert(library("b", "b-1.0.jar"), "GPL-3.0"));
        List<Alert> branch = List.of(licenseAlert(library("b", "b-1.0.jar"), "GPL-3.0"), licenseAlert(library("c", "c-1.0.jar"), "AGPL-3.0"));

        creator.createCheckRun(logContext, "token", repo, "abc", null, data, baseBranch, branch, List.of(), null,
                settings, new Repository(), "https://wss/api", "user-key", "org-token");

        // FOUND_VIOLATIONS because c is still shown after the diff.
        verify(scm).createCheckRun(any(), any(), any(), any(), eq("abc"), eq(LicenseCheckRunType.FOUND_VIOLATIONS), eq(data));
        assertEquals(List.of("c-1.0.jar"), data.getAlerts().stream().map(alert -> alert.getLibrary().getFilename()).toList());
        assertEquals(1, data.getResolvedAlerts().size());
        // The resolved entry is a hidden license alert carrying the library name, which the
        // builder sets equal to the filename.
        assertEquals("a-1.0.jar", ((CheckRunHiddenLicenseAlert) data.getResolvedAlerts().get(0)).getLibraryName());
        assertEquals(2, data.getTotalAlertsInBaseBranch());
        assertTrue(data.isShowDiff());
    }
}
