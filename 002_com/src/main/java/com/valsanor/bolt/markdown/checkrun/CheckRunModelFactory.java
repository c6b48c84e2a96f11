/*
 * Builds the publish model for one check run by choosing a model class from the runtime class of
 * the markdown type and copying fields from the extra data and repository settings onto it. The
 * vulnerability and license kinds also build issue lists from the scan alerts. Each issue is
 * linked to the first existing SCM issue filed under the same key, and both kinds then receive the
 * shared SCA result fields. Vulnerabilities that span several libraries are split into one entry
 * per library. Types that match no branch end in an UnsupportedOperationException.
 */
package com.valsanor.bolt.markdown.checkrun;

import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.gh.pojo.CheckRunHiddenLicenseAlert;
import com.valsanor.bolt.model.gh.pojo.CheckRunHiddenVulnerabilityAlert;
import com.valsanor.bolt.model.markdown.checkrun.BusinessUnitSyncCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.BusinessUnitSyncCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunMarkdownType;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import com.valsanor.bolt.model.scan.results.issues.iac.violations.IaCIssue;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.DependencyGroupedVulnerabilityIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.bolt.model.settings.global.CvssDisplayMode;
import com.valsanor.bolt.model.settings.repo.IssueType;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.utils.IssueUtils;
import com.valsanor.common.logger.LogContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stateless holder of static methods, so callers pass every input explicitly and nothing is kept
 * between calls.
 */
public class CheckRunModelFactory {

    /**
     * Returns a fresh model per call. The instanceof chain is checked top to bottom and the first
     * matching branch wins, so a type class that extends another listed type must come before it.
     * Every branch reads repoSettings, and the vulnerability branch also passes it on to
     * IssueUtils.
     */
    public static CheckRunPublishModel getCheckRunModel(LogContext context, CheckRunMarkdownType type, CheckRunExtraData extraData, List<Issue> scmIssues, RepositorySettings repoSettings) {
        // A null extraData is replaced by a default instance, so the branches below can call its
        // getters without their own null check on extraData itself.
        if (extraData == null) {
            extraData = new CheckRunExtraData();
        }

        if (type instanceof VulnerabilityCheckRunType) {
            VulnerabilityCheckRunPublishModel checkRunVulnerabilities = new VulnerabilityCheckRunPublishModel((VulnerabilityCheckRunType) type, context.getLogContext());
            checkRunVulnerabilities.setNumberOfAlertsToIgnore(extraData.getNumberOfAlertsToIgnore());
            checkRunVulnerabilities.setShowDiff(extraData.isShowDiff());
            checkRunVulnerabilities.setBaseBranchCommitUrl(extraData.getBaseBranchCommitUrl());
            checkRunVulnerabilities.setBaseBranchCommitId(extraData.getBaseBranchCommitId());

            // The resolved alerts list can hold hidden alerts of different kinds. Only the
            // vulnerability kind is kept here, so license alerts in the same list are silently
            // skipped.
            extraData.getResolvedAlerts().forEach(alert -> {
                if (alert instanceof CheckRunHiddenVulnerabilityAlert)
                    checkRunVulnerabilities.getResolvedVulnerabilities().add((CheckRunHiddenVulnerabilityAlert) alert);
            });
            // Base branch totals are copied as given. This factory does not compare them with the
            // current results.
            checkRunVulnerabilities.setTotalVulnerabilitiesInBaseBranch(extraData.getTotalAlertsInBaseBranch());
            checkRunVulnerabilities.setExistingUser(extraData.isExistingUser());
            checkRunVulnerabilities.setRuleExtraData(extraData.getRuleExtraData());
            checkRunVulnerabilities.setRuleName(extraData.getRuleName());
            checkRunVulnerabilities.setDailyUsageLimit(extraData.getDailyUsageLimit());
            checkRunVulnerabilities.setInvalidProjectToken(extraData.getInvalidProjectToken());
            checkRunVulnerabilities.setScmApplicationType(extraData.getScmApplicationType());
            checkRunVulnerabilities.setProjectToken(extraData.getProjectToken());
            checkRunVulnerabilities.setPreviousCheckRun(extraData.getPreviousCheckRun());
            checkRunVulnerabilities.setTotalLibraryCount(extraData.totalLibraryCount());
            checkRunVulnerabilities.setUseLorleRixCheckNames(repoSettings.isUseLorleRixCheckNames());
            checkRunVulnerabilities.setDetailedErrorMessage(extraData.getErrorMessage());
            checkRunVulnerabilities.setBranchName(extraData.getBranchName());
            checkRunVulnerabilities.setPrId(extraData.getPrId());
            checkRunVulnerabilities.setRerun(extraData.isRerun());
            checkRunVulnerabilities.setShowStrictModeInfo(repoSettings.isShowStrictModeInfo());
            // The size of this collection is one entry per vulnerability and library pair, not one
            // per vulnerability, because multi-library issues are split in getVulnerabilities.
            Collection<VulnerabilityIssue> vulnerabilities = getVulnerabilities(context, scmIssues, extraData, repoSettings);
            checkRunVulnerabilities.getVulnerabilities().addAll(vulnerabilities);
            // Only the vulnerability and license models get the SCA result fields. The SAST, IaC,
            // migration, configuration, sync and manual scan branches leave them unset.
            setScaResultsParams(checkRunVulnerabilities, extraData);

            return checkRunVulnerabilities;
        } else if (type instanceof LicenseCheckRunType) {
            LicenseCheckRunPublishModel licenseCheckRunPublishModel = new LicenseCheckRunPublishModel((LicenseCheckRunType) type, context.getLogContext());
            licenseCheckRunPublishModel.setNumberOfAlertsToIgnore(extraData.getNumberOfAlertsToIgnore());
            licenseCheckRunPublishModel.setProjectToken(extraData.getProjectToken());
            licenseCheckRunPublishModel.setShowDiff(extraData.isShowDiff());
            licenseCheckRunPublishModel.setBaseBranchCommitUrl(extraData.getBaseBranchCommitUrl());
            licenseCheckRunPublishModel.setBaseBranchCommitId(extraData.getBaseBranchCommitId());

            // Mirrors the vulnerability branch but keeps only hidden license alerts from the
            // shared resolved list.
            extraData.getResolvedAlerts().forEach(alert -> {
                if (alert instanceof CheckRunHiddenLicenseAlert)
                    licenseCheckRunPublishModel.getResolvedLicenseViolations().add((CheckRunHiddenLicenseAlert) alert);
            });
            licenseCheckRunPublishModel.setTotalLicenseViolationsInBaseBranch(extraData.getTotalAlertsInBaseBranch());
            licenseCheckRunPublishModel.setPreviousCheckRun(extraData.getPreviousCheckRun());
            licenseCheckRunPublishModel.setTotalLibraryCount(extraData.totalLibraryCount());
            licenseCheckRunPublishModel.setUseLorleRixCheckNames(repoSettings.isUseLorleRixCheckNames());
            // License issues are not split per library, unlike vulnerabilities, so each map entry
            // becomes exactly one violation.
            Collection<LicenseIssue> licenseViolations = getLicenseViolations(scmIssues, extraData);
            licenseCheckRunPublishModel.getLicenseViolations().addAll(licenseViolations);
            setScaResultsParams(licenseCheckRunPublishModel, extraData);

            return licenseCheckRunPublishModel;
        } else if (type instanceof MigrationCheckRunType) {
            MigrationCheckRunPublishModel migrationCheckRunPublishModel = new MigrationCheckRunPublishModel((MigrationCheckRunType) type, context.getLogContext());
            migrationCheckRunPublishModel.setErrorMessage(extraData.getErrorMessage());
            migrationCheckRunPublishModel.setUseLorleRixCheckNames(repoSettings.isUseLorleRixCheckNames());
            // Without this guard, addAll would throw a NullPointerException when no migration
            // result was supplied. The list then stays at whatever the model starts with.
            if (extraData.getMigrationResult() != null) {
                migrationCheckRunPublishModel.getMigrationResult().addAll(extraData.getMigrationResult());
            }

            return migrationCheckRunPublishModel;
        } else if (type instanceof ConfigurationChangeCheckRunType) {
            ConfigurationChangeCheckRunPublishModel configurationChangeCheckRunPublishModel = new ConfigurationChangeCheckRunPublishModel((ConfigurationChangeCheckRunType) type, context.getLogContext());
            configurationChangeCheckRunPublishModel.setErrorMessage(extraData.getErrorMessage());
            configurationChangeCheckRunPublishModel.setUseLorleRixCheckNames(repoSettings.isUseLorleRixCheckNames());

            return configurationChangeCheckRunPublishModel;
        } else if (type instanceof IaCViolationCheckRunType) {
            IaCViolationCheckRunPublishModel iaCViolationCheckRunPublishModel = new IaCViolationCheckRunPublishModel((IaCViolationCheckRunType) type, context.getLogContext());
            // Only the values of the returned map are used, so its keys do not reach the model. No
            // SCM issue linking is done for IaC issues.
            Collection<IaCIssue> iaCIssues = IssueUtils.getUnskippedIaCViolationIssues(extraData.getIacResultsFile(), extraData.getSkippedIaCIssueIdentifiers()).values();
            iaCViolationCheckRunPublishModel.setUseLorleRixCheckNames(repoSettings.isUseLorleRixCheckNames());
            iaCViolationCheckRunPublishModel.getIacViolations().addAll(iaCIssues);

            return iaCViolationCheckRunPublishModel;
        } else if (type instanceof BusinessUnitSyncCheckRunType) {
            BusinessUnitSyncCheckRunPublishModel syncCheckRunPublishModel = new BusinessUnitSyncCheckRunPublishModel((BusinessUnitSyncCheckRunType) type, context.getLogContext());
            syncCheckRunPublishModel.setErrorMessage(extraData.getErrorMessage());
            syncCheckRunPublishModel.setUseLorleRixCheckNames(repoSettings.isUseLorleRixCheckNames());
            // When no sync summary is present, the four counters are never set and keep the
            // model's initial values.
            if (extraData.getSyncSummary() != null) {
                syncCheckRunPublishModel.setTotalInstallations(extraData.getSyncSummary().getTotalInstallations());
                syncCheckRunPublishModel.setTotalDiscrepancies(extraData.getSyncSummary().getTotalDiscrepancies());
                syncCheckRunPublishModel.setSuccessfulSyncs(extraData.getSyncSummary().getSuccessfulSyncs());
                syncCheckRunPublishModel.setFailedSyncs(extraData.getSyncSummary().getFailedSyncs());
            }
            return syncCheckRunPublishModel;
        } else if (type instanceof ManualScanCheckRunType) {
            ManualScanCheckRunPublishModel migrationCheckRunPublishModel = new ManualScanCheckRunPublishModel((ManualScanCheckRunType) type, context.getLogContext());
            migrationCheckRunPublishModel.setErrorMessage(extraData.getErrorMessage());
            migrationCheckRunPublishModel.setUseLorleRixCheckNames(repoSettings.isUseLorleRixCheckNames());
            // The same null guard as the migration branch. A missing result list leaves the
            // model's list as constructed.
            if (extraData.getManualScanResults() != null) {
                migrationCheckRunPublishModel.getManualScanResults().addAll(extraData.getManualScanResults());
            }

            return migrationCheckRunPublishModel;
        } else if (type instanceof SastCheckRunType) {
            // SAST results are handed over whole, with no SCM issue linking and no SCA result
            // fields, unlike the vulnerability and license branches.
            SastCheckRunPublishModel sastCheckRunPublishModel = new SastCheckRunPublishModel((SastCheckRunType) type, context.getLogContext());
            sastCheckRunPublishModel.setNumberOfAlertsToIgnore(extraData.getNumberOfAlertsToIgnore());
            sastCheckRunPublishModel.setScanResults(extraData.getSastScanResults());
            sastCheckRunPublishModel.setCommitUrl(extraData.getCommitUrl());
            sastCheckRunPublishModel.setBaseBranch(extraData.isBaseBranch());
            sastCheckRunPublishModel.setUseLorleRixCheckNames(repoSettings.isUseLorleRixCheckNames());
            sastCheckRunPublishModel.setDetailedErrorMessage(extraData.getErrorMessage());
            sastCheckRunPublishModel.setBranchName(extraData.getBranchName());
            sastCheckRunPublishModel.setBaseBranchName(extraData.getBaseBranchName());

            return sastCheckRunPublishModel;
        } else {
            // Also reached when type is null, since instanceof is false for null.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Copies the SCA and strict mode fields shared by the vulnerability and license models. It is
     * called after their own fields are set, and it overwrites only these six properties.
     */
    private static void setScaResultsParams(CheckRunPublishModel checkRunModel, CheckRunExtraData extraData) {
        checkRunModel.setScaRepoResults(extraData.getScaRepoResults());
        checkRunModel.setPsbResult(extraData.getPsbResult());
        checkRunModel.setPartialPsbScanErrorsDepsManagers(extraData.getPartialErrorsFailedDepManagers());
        checkRunModel.setPartialPsbScanWarnDepsManagers(extraData.getPartialWarningDepManagers());
        checkRunModel.setStrictModeCustomMessage(extraData.getStrictModeCustomMessage());
        checkRunModel.setStrictMode(extraData.getStrictMode());
    }

    /**
     * Creates the output list here and hands it to one of two helpers that fill and return it. An
     * issue type of DEPENDENCY groups vulnerabilities by direct dependency. Any other value,
     * including null, uses the flat per-vulnerability path.
     */
    private static List<VulnerabilityIssue> getVulnerabilities(LogContext context, List<Issue> scmIssues, CheckRunExtraData extraData, RepositorySettings repoSettings) {
        List<VulnerabilityIssue> libraryVulnerabilities = new ArrayList<>();

        // The alerts go into the second constructor slot with null in the first, the reverse of
        // getLicenseViolations. The slot position decides which kind of alert the scan results
        // carry.
        LorleRixScanResults lorleRixSecurityScanResults = new LorleRixScanResults(null, extraData.getAlerts(),extraData.getRepoHierarchy(),extraData.getRepoLibLocations());
        String repoName = extraData.getRepo();
        CvssDisplayMode cvssDisplayMode = extraData.getCvssDisplayMode();

        IssueType issueType = extraData.getIssueType();
        // The enum is compared by reference, so a null issue type falls through to the flat path
        // rather than throwing.
        if (issueType == IssueType.DEPENDENCY) {
            return getDependencyGroupedVulnerabilityIssues(context, extraData, scmIssues, libraryVulnerabilities, lorleRixSecurityScanResults, repoName, cvssDisplayMode, repoSettings);
        }
        return getVulnerabilityIssues(extraData, scmIssues, libraryVulnerabilities, lorleRixSecurityScanResults, repoName, cvssDisplayMode, repoSettings);
    }

    /**
     * A precomputed map from extraData is preferred, and IssueUtils recomputes only when it is
     * null. SCM issues are grouped by direct dependency key, and every vulnerability under a
     * dependency receives that dependency's first SCM issue. For example, a key with groups [i1,
     * i2] and two single-library vulnerabilities yields two entries, both linked to i1.
     */
    private static List<VulnerabilityIssue> getDependencyGroupedVulnerabilityIssues(LogContext context, CheckRunExtraData extraData, List<Issue> scmIssues, List<VulnerabilityIssue> libraryVulnerabilities, LorleRixScanResults lorleRixSecurityScanResults, String repoName, CvssDisplayMode cvssDisplayMode, RepositorySettings repoSettings) {
        Map<String, DependencyGroupedVulnerabilityIssue> dependencyIssues = extraData.getDependencyGroupedVulnerabilityIssueMap();
        if (dependencyIssues == null) {
            dependencyIssues = IssueUtils.getDependencyGroupedVulnerabilityIssues(context, repoSettings, lorleRixSecurityScanResults, repoName, cvssDisplayMode);
        }
        Map<String, List<Issue>> existingScmIssues = IssueUtils.groupScmIssuesByDirectDependency(scmIssues);
        for (Map.Entry<String, DependencyGroupedVulnerabilityIssue> dependencyIssue : dependencyIssues.entrySet()) {
            String depIdentifier = dependencyIssue.getKey();
            Map<String, VulnerabilityIssue> vulnerabilityIssues = dependencyIssue.getValue().getVulnerabilityIssues();
            Issue scmIssue = null;
            // A dependency with no matching SCM issue keeps scmIssue as null, which is still
            // written onto each of its vulnerabilities below.
            if (existingScmIssues.containsKey(depIdentifier)) {
                scmIssue = existingScmIssues.get(depIdentifier).get(0);
            }
            for (Map.Entry<String, VulnerabilityIssue> vulnerability : vulnerabilityIssues.entrySet()) {
                VulnerabilityIssue vulnerabilityIssue = vulnerability.getValue();
                // Unlike the flat path, this always sets the SCM issue, so a value already present
                // on a precomputed issue is replaced, with null when nothing matched.
                vulnerabilityIssue.setScmIssue(scmIssue);
                // A single-library issue is added as is. An issue with three libraries instead
                // adds three new VulnerabilityIssue objects, one per library, built from the
                // original, and the original itself is not added.
                if (vulnerabilityIssue.getLibraries().size() == 1) {
                    libraryVulnerabilities.add(vulnerabilityIssue);
                } else {
                    for (IssueLibrary issueLibrary : vulnerabilityIssue.getLibraries()) {
                        libraryVulnerabilities.add(new VulnerabilityIssue(vulnerabilityIssue, issueLibrary));
                    }
                }
            }
        }
        return libraryVulnerabilities;
    }

    /**
     * Uses the precomputed vulnerability map when extraData has one, otherwise computes it from
     * the scan results. SCM issues are grouped by vulnerability identifier, and the map key must
     * match those group keys for a link to be made.
     */
    private static List<VulnerabilityIssue> getVulnerabilityIssues(CheckRunExtraData extraData, List<Issue> scmIssues, List<VulnerabilityIssue> libraryVulnerabilities, LorleRixScanResults lorleRixSecurityScanResults, String repoName, CvssDisplayMode cvssDisplayMode, RepositorySettings repoSettings) {
        Map<String, VulnerabilityIssue> vulnerabilities = extraData.getVulnerabilityIssueMap();
        if (vulnerabilities == null) {
            vulnerabilities = IssueUtils.getVulnerabilityIssues(repoSettings, lorleRixSecurityScanResults, repoName, cvssDisplayMode);
        }
        Map<String, List<Issue>> existingScmIssues = IssueUtils.groupScmIssuesByVulnerability(scmIssues);
        for (Map.Entry<String, VulnerabilityIssue> vulnerability : vulnerabilities.entrySet()) {
            String vulIdentifier = vulnerability.getKey();
            VulnerabilityIssue vulnerabilityIssue = vulnerability.getValue();
            List<Issue> scmIssuesForVulnerability;
            // The SCM issue is set only on a match. An unmatched issue keeps whatever SCM issue it
            // already carried, which matters when the map came precomputed from extraData.
            if (existingScmIssues.containsKey(vulIdentifier)) {
                scmIssuesForVulnerability = existingScmIssues.get(vulIdentifier);
                // Only the first SCM issue of a group is linked. Any further issues filed for the
                // same identifier are ignored here.
                Issue scmIssue = scmIssuesForVulnerability.get(0);
                vulnerabilityIssue.setScmIssue(scmIssue);
            }
            // The same per-library split as the dependency path. A vulnerability with an empty
            // library list adds nothing, since the loop below does not run.
            if (vulnerabilityIssue.getLibraries().size() == 1) {
                libraryVulnerabilities.add(vulnerabilityIssue);
            } else {
                for (IssueLibrary issueLibrary : vulnerabilityIssue.getLibraries()) {
                    libraryVulnerabilities.add(new VulnerabilityIssue(vulnerabilityIssue, issueLibrary));
                }
            }
        }
        return libraryVulnerabilities;
    }

    /**
     * License issues are always computed from the alerts, with no precomputed map as in the
     * vulnerability path. They are linked to SCM issues grouped by library key.
     */
    private static Collection<LicenseIssue> getLicenseViolations(List<Issue> scmIssues, CheckRunExtraData extraData) {
        // Alerts go into the first constructor slot here, the opposite of getVulnerabilities, so
        // the scan results are read as license data.
        LorleRixScanResults lorleRixSecurityScanResults = new LorleRixScanResults(extraData.getAlerts(), null,extraData.getRepoHierarchy(),extraData.getRepoLibLocations());
        String repoName = extraData.getRepo();

        Map<String, LicenseIssue> licenseViolations = IssueUtils.getLicenseIssues(lorleRixSecurityScanResults, repoName);

        Map<String, List<Issue>> existingScmIssues = IssueUtils.groupScmIssuesByLibrary(scmIssues);
        for (Map.Entry<String, LicenseIssue> vulnerability : licenseViolations.entrySet()) {
            String vulIdentifier = vulnerability.getKey();
            LicenseIssue licenseIssue = vulnerability.getValue();
            List<Issue> scmIssuesForLicense;
            // The license map key is looked up among the library-keyed groups, and a match links
            // the group's first SCM issue. Unmatched violations are left unchanged.
            if (existingScmIssues.containsKey(vulIdentifier)) {
                scmIssuesForLicense = existingScmIssues.get(vulIdentifier);
                Issue scmIssue = scmIssuesForLicense.get(0);
                licenseIssue.setScmIssue(scmIssue);
            }
        }
        // Returns the map's value view, so the order follows the map's own iteration order and no
        // copy is made.
        return licenseViolations.values();
    }
}
