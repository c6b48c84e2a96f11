/*
 * Maps each publish model, by its kind and by the state a caller asks for, to the Markdown object
 * that renders it, by overriding the protected hooks inherited from MarkdownFactoryImpl. Every
 * override either passes its arguments straight into a new markdown constructor or returns null
 * without reading them. Many hook names are overloaded, so the body built depends on the
 * compile-time type of the model argument: vulnerability, SAST and licence check run models pick
 * different classes under the same method name. The class declares no fields, so calls share no
 * state and need no particular order.
 */
package com.valsanor.bolt.gls.service.body;

import com.valsanor.bolt.gls.service.body.checks.markdown.configuration.change.ConfigurationChangeFailedMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.configuration.change.ConfigurationChangeFinishedMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.iac.FoundIaCViolationsMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.iac.NoIaCViolationsMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.license.FoundLicenseViolationsMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.license.LicenseNeutralMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.license.NoLicenseViolationsMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.license.PrevLicenseCheckRunStatusMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.manual.scan.ManualScanFailedMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.manual.scan.ManualScanFinishedMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.manual.scan.ManualScanInProgressMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.manual.scan.ManualScanStartedMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.migration.MigrationFailedMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.migration.MigrationFinishedMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.migration.MigrationInProgressMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.migration.MigrationStartedMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.sast.SastCompleteFailureMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.sast.SastCompleteFoundVulnerabilitiesMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.sast.SastCompleteSuccessMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.sast.SastInProgressMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.sast.SastInitialScanMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.sast.SastInvalidCredentialsMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.sast.SastNoSupportedFilesDetectedMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.sast.SastNoSupportedLanguagesDetectedMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.vulnerability.CompleteFailureMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.vulnerability.CompleteFoundVulnerabilitiesMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.vulnerability.CompleteSuccessMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.vulnerability.InProgressMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.vulnerability.InvalidProjectTokenMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.vulnerability.NeutralMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.vulnerability.PrevVulnerabilityCheckRunStatusMarkdown;
import com.valsanor.bolt.gls.service.body.checks.markdown.vulnerability.QueuedMarkdown;
import com.valsanor.bolt.gls.service.body.issues.markdown.config.ConfigIssueMarkdown;
import com.valsanor.bolt.gls.service.body.issues.markdown.iac.IaCIssueMarkdown;
import com.valsanor.bolt.gls.service.body.issues.markdown.license.PackageLicenseIssueMarkdown;
import com.valsanor.bolt.gls.service.body.issues.markdown.license.SourceLibraryLicenseIssueMarkdown;
import com.valsanor.bolt.gls.service.body.issues.markdown.sast.SastFindingIssueMarkdown;
import com.valsanor.bolt.gls.service.body.issues.markdown.sast.SastRepoIssueMarkdown;
import com.valsanor.bolt.gls.service.body.issues.markdown.vulnerability.DependencyGroupedVulnerabilityIssueMarkdown;
import com.valsanor.bolt.gls.service.body.issues.markdown.vulnerability.MultipleLibraryVulnerabilityIssueMarkdown;
import com.valsanor.bolt.gls.service.body.issues.markdown.vulnerability.PackageVulnerabilityIssueMarkdown;
import com.valsanor.bolt.gls.service.body.issues.markdown.vulnerability.SourceLibraryVulnerabilityIssueMarkdown;
import com.valsanor.bolt.markdown.MarkdownFactoryImpl;
import com.valsanor.bolt.model.markdown.checkrun.BusinessUnitSyncCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.markdown.comment.ExternalCommentPublishModel;
import com.valsanor.bolt.model.markdown.comment.PullRequestCommentPublishModel;
import com.valsanor.bolt.model.markdown.comment.SastFindingCommentPublishModel;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.markdown.Markdown;

/**
 * Supplies the concrete Markdown for each publish model. Every method builds a new object per
 * call, and none caches or shares results.
 */
public class GlsMarkdownFactoryImpl extends MarkdownFactoryImpl {

	/**
	 * Package and source library licence issues get separate markdown classes. Both receive the
	 * issue model unchanged, and no null check is made here, so a null model reaches the
	 * constructor as is.
	 */
	@Override
	protected Markdown getPackageLicenseIssueMarkdown(IssuePublishModel publishModel) {
		return new PackageLicenseIssueMarkdown(publishModel);
	}

	/**
	 * Source library counterpart of the package licence hook above; like it, this hook takes no
	 * serializer.
	 */
	@Override
	protected Markdown getSourceLibraryLicenseIssueMarkdown(IssuePublishModel publishModel) {
		return new SourceLibraryLicenseIssueMarkdown(publishModel);
	}

	/**
	 * Only some builders take the JsonSerializer, and it is passed to the markdown as given.
	 */
	@Override
	protected Markdown getPackageVulnerabilityIssueMarkdown(IssuePublishModel publishModel, JsonSerializer jsonSerializer) {
		return new PackageVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
	}

	/**
	 * The source library vulnerability markdown is built from the model alone, while the package,
	 * multiple library and dependency grouped variants around it also receive the serializer.
	 */
	@Override
	protected Markdown getSourceLibraryVulnerabilityIssueMarkdown(IssuePublishModel publishModel) {
		return new SourceLibraryVulnerabilityIssueMarkdown(publishModel);
	}

	/**
	 * All of these issue hooks share the IssuePublishModel parameter type, so the method name the
	 * caller picks, not the argument type, decides which markdown class is returned.
	 */
	@Override
	protected Markdown getMultipleLibraryVulnerabilityIssueMarkdown(IssuePublishModel publishModel, JsonSerializer jsonSerializer) {
		return new MultipleLibraryVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
	}

	/**
	 * Dependency grouped variant. As with the other serializer-taking hooks, the serializer is
	 * forwarded without being used or checked in this class.
	 */
	@Override
	protected Markdown getDependencyGroupedVulnerabilityIssueMarkdown(IssuePublishModel publishModel, JsonSerializer jsonSerializer) {
		return new DependencyGroupedVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
	}

	/**
	 * The name says vulnerability, but this returns the IaC issue markdown.
	 */
	@Override
	protected Markdown getIaCVulnerabilityIssueMarkdown(IssuePublishModel publishModel) {
		return new IaCIssueMarkdown(publishModel);
	}

	/**
	 * Configuration error issues also arrive as a plain IssuePublishModel, so only the hook name
	 * selects ConfigIssueMarkdown over the other issue bodies.
	 */
	@Override
	protected Markdown getConfigErrorIssueMarkdown(IssuePublishModel publishModel) {
		return new ConfigIssueMarkdown(publishModel);
	}

	/**
	 * Always returns null. This factory builds no maintenance notice body, so any caller must
	 * handle a missing result.
	 */
	@Override
	protected Markdown getMaintenanceNoticeIssueMarkdown(IssuePublishModel publishModel) {
		// The argument is not read, so a real model and a null one give the same result.
		return null;
	}

	/**
	 * SAST issues come in two forms, one for the repository and one per finding, and both pass the
	 * serializer on to their markdown.
	 */
	@Override
	protected Markdown getSastRepoIssueMarkdown(IssuePublishModel publishModel, JsonSerializer jsonSerializer) {
		return new SastRepoIssueMarkdown(publishModel, jsonSerializer);
	}

	@Override
	protected Markdown getSastFindingIssueMarkdown(IssuePublishModel publishModel, JsonSerializer jsonSerializer) {
		return new SastFindingIssueMarkdown(publishModel, jsonSerializer);
	}

	/**
	 * Vulnerability check run states. Each method wraps the same model in the markdown for one
	 * state.
	 */
	@Override
	protected Markdown getCompleteFailureMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
		// For example, a call to getCompleteFailureMarkdown with a variable typed
		// VulnerabilityCheckRunPublishModel returns CompleteFailureMarkdown, while the same call
		// with a SastCheckRunPublishModel variable resolves to the SAST overload further down.
		return new CompleteFailureMarkdown(publishModel);
	}

	/**
	 * Success and found-vulnerabilities are separate hooks, so choosing the outcome is left to the
	 * caller; this class only builds the markdown for the state it is asked for.
	 */
	@Override
	protected Markdown getCompleteSuccessMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
		return new CompleteSuccessMarkdown(publishModel);
	}

	@Override
	protected Markdown getCompleteFoundVulnerabilitiesMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
		return new CompleteFoundVulnerabilitiesMarkdown(publishModel);
	}

	/**
	 * In-progress and queued are likewise distinct states, each with its own markdown class and no
	 * shared body.
	 */
	@Override
	protected Markdown getInProgressMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
		return new InProgressMarkdown(publishModel);
	}

	@Override
	protected Markdown getQueuedMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
		return new QueuedMarkdown(publishModel);
	}

	@Override
	protected Markdown getNeutralMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
		return new NeutralMarkdown(publishModel);
	}

	/**
	 * Among the overrides here, a SAST credential failure goes through
	 * getInvalidCredentialsMarkdown rather than through this token hook.
	 */
	@Override
	protected Markdown getInvalidProjectTokenMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
		return new InvalidProjectTokenMarkdown(publishModel);
	}

	/**
	 * Renders the status of a previous vulnerability check run from the same model type; the
	 * licence check has its own previous-status hook further down.
	 */
	@Override
	protected Markdown getPrevVulnerabilityCheckRunStatusMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
		return new PrevVulnerabilityCheckRunStatusMarkdown(publishModel);
	}

	/**
	 * Overloads of the vulnerability methods above, chosen at compile time by the model's static
	 * type. A SAST model passed as a supertype would not reach these.
	 */
	@Override
	protected Markdown getCompleteFailureMarkdown(SastCheckRunPublishModel publishModel) {
		return new SastCompleteFailureMarkdown(publishModel);
	}

	/**
	 * SAST success and failure take only the model, unlike the found-vulnerabilities overload that
	 * follows.
	 */
	@Override
	protected Markdown getCompleteSuccessMarkdown(SastCheckRunPublishModel publishModel) {
		return new SastCompleteSuccessMarkdown(publishModel);
	}

	/**
	 * Unlike the vulnerability overload, this one also needs the serializer.
	 */
	@Override
	protected Markdown getCompleteFoundVulnerabilitiesMarkdown(SastCheckRunPublishModel publishModel, JsonSerializer jsonSerializer) {
		return new SastCompleteFoundVulnerabilitiesMarkdown(publishModel, jsonSerializer);
	}

	/**
	 * Initial scan appears only for the SAST model among these overrides; no vulnerability
	 * overload of this name is defined in this class.
	 */
	@Override
	protected Markdown getInitialScanMarkdown(SastCheckRunPublishModel publishModel) {
		return new SastInitialScanMarkdown(publishModel);
	}

	/**
	 * Overloads getInProgressMarkdown, so a SastCheckRunPublishModel argument yields
	 * SastInProgressMarkdown instead of InProgressMarkdown.
	 */
	@Override
	protected Markdown getInProgressMarkdown(SastCheckRunPublishModel publishModel) {
		return new SastInProgressMarkdown(publishModel);
	}

	/**
	 * Languages and files are separate cases, each with its own markdown.
	 */
	@Override
	protected Markdown getNoSupportedLanguagesMarkdown(SastCheckRunPublishModel publishModel) {
		return new SastNoSupportedLanguagesDetectedMarkdown(publishModel);
	}

	/**
	 * Files counterpart of the languages hook above, taking the same SAST model.
	 */
	@Override
	protected Markdown getNoSupportedFilesMarkdown(SastCheckRunPublishModel publishModel) {
		return new SastNoSupportedFilesDetectedMarkdown(publishModel);
	}

	@Override
	protected Markdown getInvalidCredentialsMarkdown(SastCheckRunPublishModel publishModel) {
		return new SastInvalidCredentialsMarkdown(publishModel);
	}

	/**
	 * Licence check run states are found violations, none, neutral and previous status, each
	 * wrapping the LicenseCheckRunPublishModel unchanged.
	 */
	@Override
	protected Markdown getFoundLicenseViolationsMarkdown(LicenseCheckRunPublishModel publishModel) {
		return new FoundLicenseViolationsMarkdown(publishModel);
	}

	@Override
	protected Markdown getNoLicenseViolationsMarkdown(LicenseCheckRunPublishModel publishModel) {
		return new NoLicenseViolationsMarkdown(publishModel);
	}

	/**
	 * Shares its name with the vulnerability neutral method. The License model type selects this
	 * overload and its License-specific markdown.
	 */
	@Override
	protected Markdown getNeutralMarkdown(LicenseCheckRunPublishModel publishModel) {
		return new LicenseNeutralMarkdown(publishModel);
	}

	/**
	 * Licence counterpart of the previous vulnerability run status hook, kept apart by its own
	 * method name rather than by overloading.
	 */
	@Override
	protected Markdown getPrevLicenseCheckRunStatusMarkdown(LicenseCheckRunPublishModel publishModel) {
		return new PrevLicenseCheckRunStatusMarkdown(publishModel);
	}

	/**
	 * Migration check run states: started, in progress, failed and finished.
	 */
	@Override
	protected Markdown getMigrationStartedMarkdown(MigrationCheckRunPublishModel publishModel) {
		return new MigrationStartedMarkdown(publishModel);
	}

	/**
	 * Each migration state builds its own class from the same model, so which state applies is
	 * decided by whoever calls these hooks.
	 */
	@Override
	protected Markdown getMigrationInProgressMarkdown(MigrationCheckRunPublishModel publishModel) {
		return new MigrationInProgressMarkdown(publishModel);
	}

	@Override
	protected Markdown getMigrationFailedMarkdown(MigrationCheckRunPublishModel publishModel) {
		// Failed and finished are separate hooks, so a run that ends is rendered by whichever of
		// the two the caller picks.
		return new MigrationFailedMarkdown(publishModel);
	}

	@Override
	protected Markdown getMigrationFinishedMarkdown(MigrationCheckRunPublishModel publishModel) {
		return new MigrationFinishedMarkdown(publishModel);
	}

	/**
	 * Only finished and failed are overridden for configuration changes.
	 */
	@Override
	protected Markdown getConfigurationChangeFinishedMarkdown(ConfigurationChangeCheckRunPublishModel publishModel) {
		return new ConfigurationChangeFinishedMarkdown(publishModel);
	}

	@Override
	protected Markdown getConfigurationChangeFailedMarkdown(ConfigurationChangeCheckRunPublishModel publishModel) {
		// Failed counterpart of the finished hook, likewise built from the model alone.
		return new ConfigurationChangeFailedMarkdown(publishModel);
	}

	/**
	 * The IaC check run has only two outcomes: violations found or none.
	 */
	@Override
	protected Markdown getFoundIaCViolationsMarkdown(IaCViolationCheckRunPublishModel publishModel) {
		return new FoundIaCViolationsMarkdown(publishModel);
	}

	@Override
	protected Markdown getNoIaCViolationsMarkdown(IaCViolationCheckRunPublishModel publishModel) {
		// No-violations counterpart of the found hook above, built from the same IaC model.
		return new NoIaCViolationsMarkdown(publishModel);
	}

	/**
	 * All four business unit sync states return null, so no sync markdown is ever produced here.
	 */
	@Override
	protected Markdown getBusinessUnitSyncStartedMarkdown(BusinessUnitSyncCheckRunPublishModel publishModel) {
		// Because the argument is ignored, a null model gives the same null result as a real one,
		// in this and the three sync hooks below.
		return null;
	}

	@Override
	protected Markdown getBusinessUnitSyncInProgressMarkdown(BusinessUnitSyncCheckRunPublishModel publishModel) {
		return null;
	}

	@Override
	protected Markdown getBusinessUnitSyncFailedMarkdown(BusinessUnitSyncCheckRunPublishModel publishModel) {
		return null;
	}

	@Override
	protected Markdown getBusinessUnitSyncFinishedMarkdown(BusinessUnitSyncCheckRunPublishModel publishModel) {
		return null;
	}

	/**
	 * Manual scan states mirror the migration ones, one markdown per state.
	 */
	@Override
	protected Markdown getManualScanStartedMarkdown(ManualScanCheckRunPublishModel publishModel) {
		return new ManualScanStartedMarkdown(publishModel);
	}

	@Override
	protected Markdown getManualScanInProgressMarkdown(ManualScanCheckRunPublishModel publishModel) {
		// In-progress state of the manual scan, built from the same model type as the started
		// hook.
		return new ManualScanInProgressMarkdown(publishModel);
	}

	@Override
	protected Markdown getManualScanFailedMarkdown(ManualScanCheckRunPublishModel publishModel) {
		// Failed and finished use distinct classes, as with migration, so each of the four manual
		// scan states stays a separate hook.
		return new ManualScanFailedMarkdown(publishModel);
	}

	@Override
	protected Markdown getManualScanFinishedMarkdown(ManualScanCheckRunPublishModel publishModel) {
		return new ManualScanFinishedMarkdown(publishModel);
	}

	/**
	 * Every SAST comment kind returns null, so no SAST comment body is built here.
	 */
	@Override
	protected Markdown getSastPullRequestCommentMarkdown(PullRequestCommentPublishModel publishModel, JsonSerializer jsonSerializer) {
		// The pull request comment hook is the only one in this group that takes a serializer, and
		// it is ignored along with the model.
		return null;
	}

	@Override
	protected Markdown getSastInProgressCommentMarkdown(CommentPublishModel publishModel) {
		// In-progress, error and too-long error comments take the plain CommentPublishModel, while
		// the suppression and success hooks take SastFindingCommentPublishModel and the external
		// ones ExternalCommentPublishModel.
		return null;
	}

	@Override
	protected Markdown getSastErrorCommentMarkdown(CommentPublishModel publishModel) {
		return null;
	}

	@Override
	protected Markdown getSastErrorTooLongCommentMarkdown(CommentPublishModel publishModel) {
		return null;
	}

	@Override
	protected Markdown getSastSuccessSuppressionCommentMarkdown(SastFindingCommentPublishModel publishModel) {
		// The suppression and suppression request comments share one model type and return the
		// same null result, so these hooks do not tell them apart.
		return null;
	}

	@Override
	protected Markdown getSastSuccessSuppressionRequestCommentMarkdown(SastFindingCommentPublishModel publishModel) {
		return null;
	}

	@Override
	protected Markdown getSastSuccessCommentMarkdown(SastFindingCommentPublishModel publishModel) {
		return null;
	}

	@Override
	protected Markdown getSastExternalCommentMarkdown(ExternalCommentPublishModel publishModel) {
		// External comment kinds cover the comment itself, a suppression and a rejected
		// suppression, all with the same model type and a null result.
		return null;
	}

	@Override
	protected Markdown getSastExternalSuppressionMarkdown(ExternalCommentPublishModel publishModel) {
		return null;
	}

	@Override
	protected Markdown getSastExternalSuppressionRejectedMarkdown(ExternalCommentPublishModel publishModel) {
		return null;
	}
}
