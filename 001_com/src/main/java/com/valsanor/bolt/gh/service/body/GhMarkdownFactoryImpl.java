/*
 * Picks the concrete Markdown renderer for each kind of issue, check run and comment by overriding
 * the protected hooks of MarkdownFactoryImpl, one hook per outcome. Each hook builds a fresh
 * renderer around the publish model it is given, except the maintenance-notice hook, which returns
 * null. No hook inspects the model or branches on its contents. The class declares no fields, so
 * calls share no state and may come in any order. Several hook names are overloaded on the model
 * type, so the declared type of the caller's argument fixes at compile time which renderer is
 * built.
 */
package com.valsanor.bolt.gh.service.body;

import com.valsanor.bolt.gh.service.body.checks.markdown.bu.sync.BusinessUnitSyncFailedMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.bu.sync.BusinessUnitSyncFinishedMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.bu.sync.BusinessUnitSyncInProgressMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.bu.sync.BusinessUnitSyncStartedMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.configuration.change.ConfigurationChangeFailedMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.configuration.change.ConfigurationChangeFinishedMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.iac.FoundIaCViolationsMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.iac.NoIaCViolationsMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.license.FoundLicenseViolationsMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.license.LicenseNeutralMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.license.NoLicenseViolationsMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.license.PrevLicenseCheckRunStatusMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.manual.scan.ManualScanFailedMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.manual.scan.ManualScanFinishedMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.manual.scan.ManualScanInProgressMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.manual.scan.ManualScanStartedMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.migration.MigrationFailedMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.migration.MigrationFinishedMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.migration.MigrationInProgressMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.migration.MigrationStartedMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.sast.SastCompleteFailureMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.sast.SastCompleteFoundVulnerabilitiesMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.sast.SastCompleteSuccessMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.sast.SastInProgressMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.sast.SastInitialScanMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.sast.SastInvalidCredentialsMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.sast.SastNoSupportedFilesDetectedMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.sast.SastNoSupportedLanguagesDetectedMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.vulnerability.CompleteFailureMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.vulnerability.CompleteFoundVulnerabilitiesMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.vulnerability.CompleteSuccessMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.vulnerability.InProgressMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.vulnerability.InvalidProjectTokenMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.vulnerability.NeutralMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.vulnerability.PrevVulnerabilityCheckRunStatusMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.vulnerability.QueuedMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastErrorCommentMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastExternalCommentMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastInProgressCommentMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastPullRequestCommentMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastSuccessCommentMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastSuccessSuppressionCommentMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastSuccessSuppressionRequestCommentMarkdown;
import com.valsanor.bolt.gh.service.body.issues.markdown.config.ConfigIssueMarkdown;
import com.valsanor.bolt.gh.service.body.issues.markdown.iac.IaCIssueMarkdown;
import com.valsanor.bolt.gh.service.body.issues.markdown.license.PackageLicenseIssueMarkdown;
import com.valsanor.bolt.gh.service.body.issues.markdown.license.SourceLibraryLicenseIssueMarkdown;
import com.valsanor.bolt.gh.service.body.issues.markdown.sast.SastFindingIssueMarkdown;
import com.valsanor.bolt.gh.service.body.issues.markdown.sast.SastRepoIssueMarkdown;
import com.valsanor.bolt.gh.service.body.issues.markdown.vulnerability.DependencyGroupedVulnerabilityIssueMarkdown;
import com.valsanor.bolt.gh.service.body.issues.markdown.vulnerability.MultipleLibraryVulnerabilityIssueMarkdown;
import com.valsanor.bolt.gh.service.body.issues.markdown.vulnerability.PackageVulnerabilityIssueMarkdown;
import com.valsanor.bolt.gh.service.body.issues.markdown.vulnerability.SourceLibraryVulnerabilityIssueMarkdown;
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
 * Every method here is a protected override, so a call made through a MarkdownFactoryImpl
 * reference on an instance of this class runs these bodies by ordinary dynamic dispatch. A new
 * outcome needs both a hook in the parent and an override here.
 */
public class GhMarkdownFactoryImpl extends MarkdownFactoryImpl {

  /**
   * Builds a new renderer on every call and keeps no reference to it, so two calls with the same
   * model yield two distinct objects that share only that model.
   */
  @Override
  protected Markdown getPackageLicenseIssueMarkdown(final IssuePublishModel publishModel) {
    return new PackageLicenseIssueMarkdown(publishModel);
  }

  /**
   * Source-library license issues get their own renderer, distinct from the package one above,
   * though both take the same IssuePublishModel type; choosing between them is the caller's job,
   * not this factory's.
   */
  @Override
  protected Markdown getSourceLibraryLicenseIssueMarkdown(final IssuePublishModel publishModel) {
    return new SourceLibraryLicenseIssueMarkdown(publishModel);
  }

  /**
   * Unlike the license hooks above, this one receives a JsonSerializer and forwards it unchanged
   * with the model; neither argument is checked or wrapped here, so a null reaches the renderer's
   * constructor as is.
   */
  @Override
  protected Markdown getDependencyGroupedVulnerabilityIssueMarkdown(
      final IssuePublishModel publishModel, final JsonSerializer jsonSerializer) {
    return new DependencyGroupedVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
  }

  /**
   * Same shape as the dependency-grouped hook: model and serializer go straight through, and only
   * the renderer class differs.
   */
  @Override
  protected Markdown getPackageVulnerabilityIssueMarkdown(final IssuePublishModel publishModel,
      final JsonSerializer jsonSerializer) {
    return new PackageVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
  }

  /**
   * Takes no serializer, so the source-library vulnerability renderer is built from the issue
   * model alone.
   */
  @Override
  protected Markdown getSourceLibraryVulnerabilityIssueMarkdown(
      final IssuePublishModel publishModel) {
    return new SourceLibraryVulnerabilityIssueMarkdown(publishModel);
  }

  /**
   * Forwards the serializer as the other multi-part vulnerability issue hooks do; the factory adds
   * nothing to either argument.
   */
  @Override
  protected Markdown getMultipleLibraryVulnerabilityIssueMarkdown(
      final IssuePublishModel publishModel, final JsonSerializer jsonSerializer) {
    return new MultipleLibraryVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
  }

  /**
   * The IaC hook name says vulnerability, but the renderer built is the IaC issue one from the IaC
   * package.
   */
  @Override
  protected Markdown getIaCVulnerabilityIssueMarkdown(final IssuePublishModel publishModel) {
    return new IaCIssueMarkdown(publishModel);
  }

  /**
   * Config error issues map to the config issue renderer with the model only.
   */
  @Override
  protected Markdown getConfigErrorIssueMarkdown(final IssuePublishModel publishModel) {
    return new ConfigIssueMarkdown(publishModel);
  }

  /**
   * Yields no renderer for this kind, so any code that uses the result of this hook has to cope
   * with null rather than a Markdown instance.
   */
  @Override
  protected Markdown getMaintenanceNoticeIssueMarkdown(final IssuePublishModel publishModel) {
    // No maintenance notice issue markdown in this factory
    return null;
  }

  /**
   * Repository-level SAST issues and single-finding SAST issues below both receive the serializer,
   * each passed through with its model.
   */
  @Override
  protected Markdown getSastRepoIssueMarkdown(final IssuePublishModel publishModel,
      final JsonSerializer jsonSerializer) {
    return new SastRepoIssueMarkdown(publishModel, jsonSerializer);
  }

  @Override
  protected Markdown getSastFindingIssueMarkdown(final IssuePublishModel publishModel,
      final JsonSerializer jsonSerializer) {
    return new SastFindingIssueMarkdown(publishModel, jsonSerializer);
  }

  /**
   * First of two getCompleteFailureMarkdown overloads: this one takes a
   * VulnerabilityCheckRunPublishModel and the SAST one further down takes a
   * SastCheckRunPublishModel. Java chooses between them from the argument's declared type, so a
   * caller holding the model under a wider type would not reach either of these.
   */
  @Override
  protected Markdown getCompleteFailureMarkdown(
      final VulnerabilityCheckRunPublishModel publishModel) {
    return new CompleteFailureMarkdown(publishModel);
  }

  /**
   * Overloaded on the model type like the failure hook: a SastCheckRunPublishModel argument
   * selects the SAST success renderer instead of this one.
   */
  @Override
  protected Markdown getCompleteSuccessMarkdown(
      final VulnerabilityCheckRunPublishModel publishModel) {
    return new CompleteSuccessMarkdown(publishModel);
  }

  /**
   * The vulnerability-model form takes only the model, while the SAST form of this name also takes
   * a serializer, so the two overloads differ in arity as well as model type.
   */
  @Override
  protected Markdown getCompleteFoundVulnerabilitiesMarkdown(
      final VulnerabilityCheckRunPublishModel publishModel) {
    return new CompleteFoundVulnerabilitiesMarkdown(publishModel);
  }

  /**
   * Another name shared with the SAST section; the vulnerability model argument routes here to the
   * plain in-progress renderer.
   */
  @Override
  protected Markdown getInProgressMarkdown(final VulnerabilityCheckRunPublishModel publishModel) {
    return new InProgressMarkdown(publishModel);
  }

  /**
   * Queued has no SAST counterpart in this class, so only the vulnerability check run gets a
   * queued rendering here.
   */
  @Override
  protected Markdown getQueuedMarkdown(final VulnerabilityCheckRunPublishModel publishModel) {
    return new QueuedMarkdown(publishModel);
  }

  /**
   * getNeutralMarkdown is also overloaded, with a LicenseCheckRunPublishModel version in the
   * license section that builds LicenseNeutralMarkdown instead.
   */
  @Override
  protected Markdown getNeutralMarkdown(final VulnerabilityCheckRunPublishModel publishModel) {
    return new NeutralMarkdown(publishModel);
  }

  /**
   * An invalid project token on a vulnerability check run maps to its own renderer, separate from
   * the SAST invalid-credentials one.
   */
  @Override
  protected Markdown getInvalidProjectTokenMarkdown(
      final VulnerabilityCheckRunPublishModel publishModel) {
    return new InvalidProjectTokenMarkdown(publishModel);
  }

  /**
   * Builds the renderer that reports a prior vulnerability check run's status from the same model
   * type as the other vulnerability hooks.
   */
  @Override
  protected Markdown getPrevVulnerabilityCheckRunStatusMarkdown(
      final VulnerabilityCheckRunPublishModel publishModel) {
    return new PrevVulnerabilityCheckRunStatusMarkdown(publishModel);
  }

  // SAST
  @Override
  protected Markdown getCompleteFailureMarkdown(final SastCheckRunPublishModel publishModel) {
    // SAST check run hooks reuse several vulnerability hook names; passing a
    // SastCheckRunPublishModel resolves to these overloads, each building the Sast-prefixed
    // renderer class.
    return new SastCompleteFailureMarkdown(publishModel);
  }

  @Override
  protected Markdown getCompleteSuccessMarkdown(final SastCheckRunPublishModel publishModel) {
    return new SastCompleteSuccessMarkdown(publishModel);
  }

  /**
   * Adds a serializer parameter that the vulnerability-model overload of this name lacks; the
   * renderer is constructed from the model.
   */
  @Override
  protected Markdown getCompleteFoundVulnerabilitiesMarkdown(
      final SastCheckRunPublishModel publishModel, final JsonSerializer jsonSerializer) {
    return new SastCompleteFoundVulnerabilitiesMarkdown(publishModel);
  }

  /**
   * Initial scan exists only for SAST in this class and has no vulnerability-model counterpart.
   */
  @Override
  protected Markdown getInitialScanMarkdown(final SastCheckRunPublishModel publishModel) {
    return new SastInitialScanMarkdown(publishModel);
  }

  /**
   * The SAST model selects this overload over the vulnerability one of the same name.
   */
  @Override
  protected Markdown getInProgressMarkdown(final SastCheckRunPublishModel publishModel) {
    return new SastInProgressMarkdown(publishModel);
  }

  /**
   * Detecting no supported languages and detecting no supported files are separate outcomes, each
   * with its own hook and renderer.
   */
  @Override
  protected Markdown getNoSupportedLanguagesMarkdown(final SastCheckRunPublishModel publishModel) {
    return new SastNoSupportedLanguagesDetectedMarkdown(publishModel);
  }

  @Override
  protected Markdown getNoSupportedFilesMarkdown(final SastCheckRunPublishModel publishModel) {
    return new SastNoSupportedFilesDetectedMarkdown(publishModel);
  }

  /**
   * Parallels the invalid project token hook for vulnerability check runs, but for the SAST model.
   */
  @Override
  protected Markdown getInvalidCredentialsMarkdown(final SastCheckRunPublishModel publishModel) {
    return new SastInvalidCredentialsMarkdown(publishModel);
  }

  // LICENSE

  @Override
  protected Markdown getFoundLicenseViolationsMarkdown(
      final LicenseCheckRunPublishModel publishModel) {
    // License check run hooks take a LicenseCheckRunPublishModel; found and no-violations outcomes
    // map to separate renderer classes rather than one renderer that branches.
    return new FoundLicenseViolationsMarkdown(publishModel);
  }

  @Override
  protected Markdown getNoLicenseViolationsMarkdown(
      final LicenseCheckRunPublishModel publishModel) {
    return new NoLicenseViolationsMarkdown(publishModel);
  }

  /**
   * Mirrors the vulnerability previous-status hook, but builds the license package's renderer.
   */
  @Override
  protected Markdown getPrevLicenseCheckRunStatusMarkdown(
      final LicenseCheckRunPublishModel publishModel) {
    return new PrevLicenseCheckRunStatusMarkdown(publishModel);
  }

  /**
   * The license overload of getNeutralMarkdown; a vulnerability model passed under its own type
   * goes to NeutralMarkdown instead.
   */
  @Override
  protected Markdown getNeutralMarkdown(final LicenseCheckRunPublishModel publishModel) {
    return new LicenseNeutralMarkdown(publishModel);
  }

  // MIGRATION
  @Override
  protected Markdown getMigrationStartedMarkdown(
      final MigrationCheckRunPublishModel publishModel) {
    // Migration check runs cover four stages (started, in progress, failed, finished), each with
    // its own hook and a one-to-one renderer.
    return new MigrationStartedMarkdown(publishModel);
  }

  @Override
  protected Markdown getMigrationInProgressMarkdown(
      final MigrationCheckRunPublishModel publishModel) {
    return new MigrationInProgressMarkdown(publishModel);
  }

  /**
   * Failure is a distinct renderer, not a flag on the finished one.
   */
  @Override
  protected Markdown getMigrationFailedMarkdown(final MigrationCheckRunPublishModel publishModel) {
    return new MigrationFailedMarkdown(publishModel);
  }

  @Override
  protected Markdown getMigrationFinishedMarkdown(
      final MigrationCheckRunPublishModel publishModel) {
    return new MigrationFinishedMarkdown(publishModel);
  }

  // CONFIGURATION CHANGE
  @Override
  protected Markdown getConfigurationChangeFinishedMarkdown(
      final ConfigurationChangeCheckRunPublishModel publishModel) {
    // Configuration change check runs expose only finished and failed outcomes here, with no
    // started or in-progress stage.
    return new ConfigurationChangeFinishedMarkdown(publishModel);
  }

  @Override
  protected Markdown getConfigurationChangeFailedMarkdown(
      final ConfigurationChangeCheckRunPublishModel publishModel) {
    return new ConfigurationChangeFailedMarkdown(publishModel);
  }

  // IaC VIOLATION

  @Override
  protected Markdown getFoundIaCViolationsMarkdown(
      final IaCViolationCheckRunPublishModel publishModel) {
    // IaC violation check runs have two outcomes, found and none, each built from the same
    // IaCViolationCheckRunPublishModel.
    return new FoundIaCViolationsMarkdown(publishModel);
  }

  @Override
  protected Markdown getNoIaCViolationsMarkdown(final IaCViolationCheckRunPublishModel publishModel) {
    return new NoIaCViolationsMarkdown(publishModel);
  }

  // BUSINESS UNIT SYNC

  @Override
  protected Markdown getBusinessUnitSyncStartedMarkdown(
      final BusinessUnitSyncCheckRunPublishModel publishModel) {
    // Business unit sync follows the same four-stage pattern as migration, with a
    // BusinessUnitSyncCheckRunPublishModel in place of the migration model.
    return new BusinessUnitSyncStartedMarkdown(publishModel);
  }

  @Override
  protected Markdown getBusinessUnitSyncInProgressMarkdown(
      final BusinessUnitSyncCheckRunPublishModel publishModel) {
    return new BusinessUnitSyncInProgressMarkdown(publishModel);
  }

  @Override
  protected Markdown getBusinessUnitSyncFailedMarkdown(
      final BusinessUnitSyncCheckRunPublishModel publishModel) {
    // Failed and finished are separate hooks, so the caller's choice of hook decides which
    // renderer a given sync result gets.
    return new BusinessUnitSyncFailedMarkdown(publishModel);
  }

  @Override
  protected Markdown getBusinessUnitSyncFinishedMarkdown(
      final BusinessUnitSyncCheckRunPublishModel publishModel) {
    return new BusinessUnitSyncFinishedMarkdown(publishModel);
  }

  // MANUAL SCAN
  @Override
  protected Markdown getManualScanStartedMarkdown(final ManualScanCheckRunPublishModel publishModel) {
    // Manual scan check runs repeat the four-stage pattern once more, each stage building its own
    // renderer from a ManualScanCheckRunPublishModel.
    return new ManualScanStartedMarkdown(publishModel);
  }

  @Override
  protected Markdown getManualScanInProgressMarkdown(final ManualScanCheckRunPublishModel publishModel) {
    return new ManualScanInProgressMarkdown(publishModel);
  }

  @Override
  protected Markdown getManualScanFailedMarkdown(final ManualScanCheckRunPublishModel publishModel) {
    // Failed and finished stay separate renderers here as in the other staged check runs.
    return new ManualScanFailedMarkdown(publishModel);
  }

  @Override
  protected Markdown getManualScanFinishedMarkdown(final ManualScanCheckRunPublishModel publishModel) {
    return new ManualScanFinishedMarkdown(publishModel);
  }

  // SAST COMMENTS
  @Override
  protected Markdown getSastPullRequestCommentMarkdown(
      final PullRequestCommentPublishModel publishModel, final JsonSerializer jsonSerializer) {
    // SAST comment hooks take several model types: pull request comments get a serializer, plain
    // comments a CommentPublishModel, and finding-level comments a SastFindingCommentPublishModel.
    return new SastPullRequestCommentMarkdown(publishModel, jsonSerializer);
  }

  /**
   * In-progress and error comments share CommentPublishModel and differ only in the renderer class
   * built.
   */
  @Override
  protected Markdown getSastInProgressCommentMarkdown(final CommentPublishModel publishModel) {
    return new SastInProgressCommentMarkdown(publishModel);
  }

  @Override
  protected Markdown getSastErrorCommentMarkdown(final CommentPublishModel publishModel) {
    return new SastErrorCommentMarkdown(publishModel);
  }

  /**
   * Three finding-level hooks (suppression, suppression request and success) take the same
   * SastFindingCommentPublishModel, so which renderer is used depends only on which hook the
   * caller invokes.
   */
  @Override
  protected Markdown getSastSuccessSuppressionCommentMarkdown(
      final SastFindingCommentPublishModel publishModel) {
    return new SastSuccessSuppressionCommentMarkdown(publishModel);
  }

  @Override
  protected Markdown getSastSuccessSuppressionRequestCommentMarkdown(
      final SastFindingCommentPublishModel publishModel) {
    return new SastSuccessSuppressionRequestCommentMarkdown(publishModel);
  }

  @Override
  protected Markdown getSastSuccessCommentMarkdown(
      final SastFindingCommentPublishModel publishModel) {
    return new SastSuccessCommentMarkdown(publishModel);
  }

  /**
   * External comments use their own ExternalCommentPublishModel and renderer, separate from the
   * pull request and finding comment models above.
   */
  @Override
  protected Markdown getSastExternalCommentMarkdown(final ExternalCommentPublishModel publishModel) {
    return new SastExternalCommentMarkdown(publishModel);
  }

}
