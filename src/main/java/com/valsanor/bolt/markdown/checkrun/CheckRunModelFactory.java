/*
 * Builds the publish model for one check-run kind out of a CheckRunExtraData bag, the repository
 * settings and the SCM issues already known. getCheckRunModel chooses a branch by the runtime
 * subtype of the markdown type, constructs the matching model and copies the extra-data fields
 * that kind uses. The vulnerability and license branches also build issue lists. They merge
 * previously published SCM issues into the given ones, take scan issues either precomputed from
 * the extra data or derived through IssueUtils from a LorleRixScanResults built from the alerts,
 * and attach the first matching SCM issue to each. Both then receive the shared SCA fields through
 * setScaResultsParams.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stateless holder of static builders; nothing is cached between calls, so each call produces a
 * fresh model from its arguments alone.
 */
public class CheckRunModelFactory {

	/**
	 * Every branch dereferences logContext and repoSettings, so both must be non-null whatever the
	 * type; scmIssues may be null because only the merge step and IssueUtils consume it. A
	 * CheckRunMarkdownType subtype without a branch here ends in UnsupportedOperationException
	 * rather than a default model.
	 */
	public static CheckRunPublishModel getCheckRunModel(LogContext logContext, CheckRunMarkdownType checkRunType, CheckRunExtraData extraData, List<Issue> scmIssues, RepositorySettings repoSettings) {

		// A missing extra-data object is replaced by a default instance so the getters below can
		// be called unconditionally in every branch.
		if (null == extraData) {
			extraData = new CheckRunExtraData();
		}
		CheckRunPublishModel result;
		if (checkRunType instanceof VulnerabilityCheckRunType) {
			VulnerabilityCheckRunPublishModel checkRunVulnerabilities = new VulnerabilityCheckRunPublishModel((VulnerabilityCheckRunType) checkRunType, logContext.getLogContext());
			checkRunVulnerabilities.setNumberOfAlertsToIgnore(extraData.getNumberOfAlertsToIgnore());
			checkRunVulnerabilities.setShowDiff(extraData.isShowDiff());
			checkRunVulnerabilities.setBaseBranchCommitUrl(extraData.getBaseBranchCommitUrl());
			checkRunVulnerabilities.setBaseBranchCommitId(extraData.getBaseBranchCommitId());
			// The resolved-alert list can carry hidden alerts of several kinds; only the
			// vulnerability kind is copied into this model and the rest are silently dropped.
			extraData.getResolvedAlerts().forEach(a -> {
				if (a instanceof CheckRunHiddenVulnerabilityAlert) {
					checkRunVulnerabilities.getResolvedVulnerabilities().add((CheckRunHiddenVulnerabilityAlert) a);
				}
			});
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
			// The computed issues are appended to the list the model already holds, keeping the
			// order produced by the grouping helper.
			Collection<VulnerabilityIssue> vulnerabilities = getVulnerabilities(logContext, scmIssues, extraData, repoSettings);
			checkRunVulnerabilities.getVulnerabilities().addAll(vulnerabilities);
			// The SCA result fields are common to the vulnerability and license models and are
			// copied by one shared helper.
			setScaResultsParams(checkRunVulnerabilities, extraData);
			result = checkRunVulnerabilities;
		} else if (checkRunType instanceof LicenseCheckRunType) {
			LicenseCheckRunPublishModel licenseCheckRunPublishModel = new LicenseCheckRunPublishModel((LicenseCheckRunType) checkRunType, logContext.getLogContext());
			licenseCheckRunPublishModel.setNumberOfAlertsToIgnore(extraData.getNumberOfAlertsToIgnore());
			licenseCheckRunPublishModel.setProjectToken(extraData.getProjectToken());
			licenseCheckRunPublishModel.setShowDiff(extraData.isShowDiff());
			licenseCheckRunPublishModel.setBaseBranchCommitUrl(extraData.getBaseBranchCommitUrl());
			licenseCheckRunPublishModel.setBaseBranchCommitId(extraData.getBaseBranchCommitId());
			// Mirror of the vulnerability filter: only hidden license alerts are kept here.
			extraData.getResolvedAlerts().forEach(a -> {
				if (a instanceof CheckRunHiddenLicenseAlert) {
					licenseCheckRunPublishModel.getResolvedLicenseViolations().add((CheckRunHiddenLicenseAlert) a);
				}
			});
			licenseCheckRunPublishModel.setTotalLicenseViolationsInBaseBranch(extraData.getTotalAlertsInBaseBranch());
			licenseCheckRunPublishModel.setPreviousCheckRun(extraData.getPreviousCheckRun());
			licenseCheckRunPublishModel.setTotalLibraryCount(extraData.totalLibraryCount());
			licenseCheckRunPublishModel.setUseLorleRixCheckNames(repoSettings.isUseLorleRixCheckNames());
			// License issues come from the same alerts but are matched to SCM issues by library,
			// and published license issues are merged instead of vulnerability ones.
			Collection<LicenseIssue> licenseViolations = getLicenseViolations(scmIssues, extraData);
			licenseCheckRunPublishModel.getLicenseViolations().addAll(licenseViolations);
			setScaResultsParams(licenseCheckRunPublishModel, extraData);
			result = licenseCheckRunPublishModel;
		} else if (checkRunType instanceof MigrationCheckRunType) {
			MigrationCheckRunPublishModel migrationCheckRunPublishModel = new MigrationCheckRunPublishModel((MigrationCheckRunType) checkRunType, logContext.getLogContext());
			migrationCheckRunPublishModel.setErrorMessage(extraData.getErrorMessage());
			migrationCheckRunPublishModel.setUseLorleRixCheckNames(repoSettings.isUseLorleRixCheckNames());
			// Without a migration result the model keeps the list it was constructed with.
			if (extraData.getMigrationResult() != null) {
				migrationCheckRunPublishModel.getMigrationResult().addAll(extraData.getMigrationResult());
			}
			result = migrationCheckRunPublishModel;
		} else if (checkRunType instanceof ConfigurationChangeCheckRunType) {
			ConfigurationChangeCheckRunPublishModel configurationChangeCheckRunPublishModel = new ConfigurationChangeCheckRunPublishModel((ConfigurationChangeCheckRunType) checkRunType, logContext.getLogContext());
			configurationChangeCheckRunPublishModel.setErrorMessage(extraData.getErrorMessage());
			configurationChangeCheckRunPublishModel.setUseLorleRixCheckNames(repoSettings.isUseLorleRixCheckNames());
			result = configurationChangeCheckRunPublishModel;
		} else if (checkRunType instanceof IaCViolationCheckRunType) {
			IaCViolationCheckRunPublishModel iaCViolationCheckRunPublishModel = new IaCViolationCheckRunPublishModel((IaCViolationCheckRunType) checkRunType, logContext.getLogContext());
			// Only issues not listed among the skipped identifiers are kept; the map keys are
			// discarded and just the values are added to the model.
			Collection<IaCIssue> iaCIssues = IssueUtils.getUnskippedIaCViolationIssues(extraData.getIacResultsFile(), extraData.getSkippedIaCIssueIdentifiers()).values();
			iaCViolationCheckRunPublishModel.setUseLorleRixCheckNames(repoSettings.isUseLorleRixCheckNames());
			iaCViolationCheckRunPublishModel.getIacViolations().addAll(iaCIssues);
			result = iaCViolationCheckRunPublishModel;
		} else if (checkRunType instanceof BusinessUnitSyncCheckRunType) {
			BusinessUnitSyncCheckRunPublishModel syncCheckRunPublishModel = new BusinessUnitSyncCheckRunPublishModel((BusinessUnitSyncCheckRunType) checkRunType, logContext.getLogContext());
			syncCheckRunPublishModel.setErrorMessage(extraData.getErrorMessage());
			syncCheckRunPublishModel.setUseLorleRixCheckNames(repoSettings.isUseLorleRixCheckNames());
			// When no sync summary is present the four counters are never set and keep whatever
			// the model defaults them to.
			if (null != extraData.getSyncSummary()) {
				syncCheckRunPublishModel.setTotalInstallations(extraData.getSyncSummary().getTotalInstallations());
				syncCheckRunPublishModel.setTotalDiscrepancies(extraData.getSyncSummary().getTotalDiscrepancies());
				syncCheckRunPublishModel.setSuccessfulSyncs(extraData.getSyncSummary().getSuccessfulSyncs());
				syncCheckRunPublishModel.setFailedSyncs(extraData.getSyncSummary().getFailedSyncs());
			}
			result = syncCheckRunPublishModel;
		} else if (checkRunType instanceof ManualScanCheckRunType) {
			ManualScanCheckRunPublishModel migrationCheckRunPublishModel = new ManualScanCheckRunPublishModel((ManualScanCheckRunType) checkRunType, logContext.getLogContext());
			migrationCheckRunPublishModel.setErrorMessage(extraData.getErrorMessage());
			migrationCheckRunPublishModel.setUseLorleRixCheckNames(repoSettings.isUseLorleRixCheckNames());
			// Manual scan results are copied only when present, as in the migration branch.
			if (extraData.getManualScanResults() != null) {
				migrationCheckRunPublishModel.getManualScanResults().addAll(extraData.getManualScanResults());
			}
			result = migrationCheckRunPublishModel;
		} else if (checkRunType instanceof SastCheckRunType) {
			// The SAST branch takes its scan results directly from the extra data, does no SCM
			// issue matching and does not receive the shared SCA fields.
			SastCheckRunPublishModel sastCheckRunPublishModel = new SastCheckRunPublishModel((SastCheckRunType) checkRunType, logContext.getLogContext());
			sastCheckRunPublishModel.setNumberOfAlertsToIgnore(extraData.getNumberOfAlertsToIgnore());
			sastCheckRunPublishModel.setScanResults(extraData.getSastScanResults());
			sastCheckRunPublishModel.setCommitUrl(extraData.getCommitUrl());
			sastCheckRunPublishModel.setBaseBranch(extraData.isBaseBranch());
			sastCheckRunPublishModel.setUseLorleRixCheckNames(repoSettings.isUseLorleRixCheckNames());
			sastCheckRunPublishModel.setDetailedErrorMessage(extraData.getErrorMessage());
			sastCheckRunPublishModel.setBranchName(extraData.getBranchName());
			sastCheckRunPublishModel.setBaseBranchName(extraData.getBaseBranchName());
			result = sastCheckRunPublishModel;
		} else {
			// Reached by any type not matched above, including a null checkRunType, since
			// instanceof is false for null.
			throw new UnsupportedOperationException();
		}
		return result;
	}

	/**
	 * Copies six SCA-related values onto the common base type; called only from the vulnerability
	 * and license branches, after their issue lists are filled.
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
	 * Builds the per-library vulnerability list, choosing the grouping strategy from the issue
	 * type in the extra data.
	 */
	private static List<VulnerabilityIssue> getVulnerabilities(LogContext logContext, List<Issue> scmIssues, CheckRunExtraData extraData, RepositorySettings repoSettings) {
		// This list is created here, filled by whichever helper runs, and returned as that same
		// instance.
		List<VulnerabilityIssue> libraryVulnerabilities = new ArrayList<>();
		List<Issue> allScmIssues = mergePublishedScmIssues(scmIssues, extraData.getPublishedVulnerabilityScmIssues());
		// The alerts go in the second constructor slot with the first set to null, while the
		// license path puts them in the first slot and null in the second, so the position decides
		// which kind of alert the results hold.
		LorleRixScanResults lorleRixSecurityScanResults = new LorleRixScanResults(null, extraData.getAlerts(), extraData.getRepoHierarchy(), extraData.getRepoLibLocations());

		String repoName = extraData.getRepo();
		CvssDisplayMode cvssDisplayMode = extraData.getCvssDisplayMode();

		IssueType issueType = extraData.getIssueType();
		// Only DEPENDENCY selects grouping by direct dependency; every other value, null included,
		// falls through to grouping by individual vulnerability.
		if (issueType == IssueType.DEPENDENCY) {
			return getDependencyGroupedVulnerabilityIssues(logContext, extraData, allScmIssues, libraryVulnerabilities, lorleRixSecurityScanResults, repoName, cvssDisplayMode, repoSettings);
		} else {
			return getVulnerabilityIssues(extraData, allScmIssues, libraryVulnerabilities, lorleRixSecurityScanResults, repoName, cvssDisplayMode, repoSettings);
		}
	}

	/**
	 * Merge provided SCM issues with published SCM issues without
	 * duplicating by issue number; published issues lacking a number or title are skipped.
	 */
	private static List<Issue> mergePublishedScmIssues(List<Issue> scmIssues, List<Issue> publishedScmIssues) {
		// With nothing published, the caller's list is returned as the same instance, possibly
		// null, without copying.
		if (publishedScmIssues == null || publishedScmIssues.isEmpty()) {
			return scmIssues;
		}

		// Works on a copy so the caller's list is never modified by the additions below.
		List<Issue> mergedScmIssues = scmIssues == null ? new ArrayList<>() : new ArrayList<>(scmIssues);
		// Supplied issues without a number stay in the result but are not tracked, so they cannot
		// block a published issue.
		Set<Integer> issueNumbers = new HashSet<>();
		for (Issue scmIssue : mergedScmIssues) {
			if (scmIssue != null && scmIssue.getNumber() != null) {
				issueNumbers.add(scmIssue.getNumber());
			}
		}

		for (Issue publishedScmIssue : publishedScmIssues) {
			if (publishedScmIssue == null || publishedScmIssue.getNumber() == null
					|| publishedScmIssue.getTitle() == null) {
				continue;
			}
			// Set.add returns false for a number already seen, which also removes duplicates among
			// the published issues themselves, keeping the first. Example: supplied numbers 3 and
			// 5, published 5, 7, 7 yields the supplied issues plus the first issue numbered 7.
			if (issueNumbers.add(publishedScmIssue.getNumber())) {
				mergedScmIssues.add(publishedScmIssue);
			}
		}
		return mergedScmIssues;
	}

	/**
	 * Assigns SCM issues per direct dependency and flattens each dependency's vulnerabilities into
	 * per-library entries appended to libraryVulnerabilities.
	 */
	private static List<VulnerabilityIssue> getDependencyGroupedVulnerabilityIssues(LogContext logContext, CheckRunExtraData extraData, List<Issue> scmIssues, List<VulnerabilityIssue> libraryVulnerabilities, LorleRixScanResults lorleRixSecurityScanResults, String repoName, CvssDisplayMode cvssDisplayMode, RepositorySettings repoSettings) {
		Map<String, DependencyGroupedVulnerabilityIssue> dependencyIssues = extraData.getDependencyGroupedVulnerabilityIssueMap();
		// A precomputed grouping in the extra data takes precedence; only when absent is it
		// derived from the scan results.
		if (dependencyIssues == null) {
			dependencyIssues = IssueUtils.getDependencyGroupedVulnerabilityIssues(logContext, repoSettings, lorleRixSecurityScanResults, repoName, cvssDisplayMode);
		}
		// The keys of this grouping must match the dependency identifiers above for any SCM issue
		// to be found.
		Map<String, List<Issue>> existingScmIssues = IssueUtils.groupScmIssuesByDirectDependency(scmIssues);
		for (Map.Entry<String, DependencyGroupedVulnerabilityIssue> dependencyIssue : dependencyIssues.entrySet()) {
			String depIdentifier = dependencyIssue.getKey();
			Map<String, VulnerabilityIssue> vulnerabilityIssues = dependencyIssue.getValue().getVulnerabilityIssues();

			Issue scmIssue = null;
			if (existingScmIssues.containsKey(depIdentifier)) {
				// When several SCM issues share one dependency, only the first in the grouped list
				// is attached.
				scmIssue = existingScmIssues.get(depIdentifier).get(0);
			}

			for (Map.Entry<String, VulnerabilityIssue> vulnerability : vulnerabilityIssues.entrySet()) {
				VulnerabilityIssue vulnerabilityIssue = vulnerability.getValue();
				// Every vulnerability of the dependency gets the same SCM issue, and null is
				// written when none matched, overwriting any earlier value.
				vulnerabilityIssue.setScmIssue(scmIssue);
				// A single-library issue is added as is; otherwise one copy is made per library.
				// Example: an issue touching three libraries contributes three entries, and one
				// with no libraries contributes none.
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
	 * Same flattening as the dependency variant, but SCM issues are matched per vulnerability
	 * identifier.
	 */
	private static List<VulnerabilityIssue> getVulnerabilityIssues(CheckRunExtraData extraData, List<Issue> scmIssues, List<VulnerabilityIssue> libraryVulnerabilities, LorleRixScanResults lorleRixSecurityScanResults, String repoName, CvssDisplayMode cvssDisplayMode, RepositorySettings repoSettings) {
		Map<String, VulnerabilityIssue> vulnerabilities = extraData.getVulnerabilityIssueMap();
		// Prefers the precomputed map from the extra data and builds one from the scan results
		// only when it is missing.
		if (vulnerabilities == null) {
			vulnerabilities = IssueUtils.getVulnerabilityIssues(repoSettings, lorleRixSecurityScanResults, repoName, cvssDisplayMode);
		}
		Map<String, List<Issue>> existingScmIssues = IssueUtils.groupScmIssuesByVulnerability(scmIssues);
		for (Map.Entry<String, VulnerabilityIssue> vulnerability : vulnerabilities.entrySet()) {
			String vulIdentifier = vulnerability.getKey();
			VulnerabilityIssue vulnerabilityIssue = vulnerability.getValue();
			// Unlike the dependency variant, an unmatched vulnerability keeps whatever SCM issue
			// it already carried instead of being reset to null.
			if (existingScmIssues.containsKey(vulIdentifier)) {
				Issue scmIssue = existingScmIssues.get(vulIdentifier).get(0);
				vulnerabilityIssue.setScmIssue(scmIssue);
			}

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
	 * License issues are always derived from the scan results, since no precomputed map is
	 * consulted, and then matched to SCM issues by library key.
	 */
	private static Collection<LicenseIssue> getLicenseViolations(List<Issue> scmIssues, CheckRunExtraData extraData) {
		// Published license SCM issues are merged in so violations already reported are linked to
		// their issue.
		List<Issue> allScmIssues = mergePublishedScmIssues(scmIssues, extraData.getPublishedLicenseScmIssues());
		LorleRixScanResults lorleRixSecurityScanResults = new LorleRixScanResults(extraData.getAlerts(), null, extraData.getRepoHierarchy(), extraData.getRepoLibLocations());
		String repoName = extraData.getRepo();
		Map<String, LicenseIssue> licenseViolations = IssueUtils.getLicenseIssues(lorleRixSecurityScanResults, repoName);
		Map<String, List<Issue>> existingScmIssues = IssueUtils.groupScmIssuesByLibrary(allScmIssues);
		for (Map.Entry<String, LicenseIssue> vulnerability : licenseViolations.entrySet()) {
			String vulIdentifier = vulnerability.getKey();
			LicenseIssue licenseIssue = vulnerability.getValue();
			if (existingScmIssues.containsKey(vulIdentifier)) {
				// As with vulnerabilities, only the first SCM issue grouped under a library is
				// attached.
				Issue scmIssue = existingScmIssues.get(vulIdentifier).get(0);
				licenseIssue.setScmIssue(scmIssue);
			}
		}
		// Returns the map's values directly; license issues are not split per library the way
		// vulnerabilities are.
		return licenseViolations.values();
	}
}
