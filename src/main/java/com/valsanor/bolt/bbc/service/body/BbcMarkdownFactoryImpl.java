/*
 * Supplies the Bitbucket-side Markdown builders that the base MarkdownFactoryImpl asks for, with
 * one protected override for each kind of issue, check run or comment. Each override takes a
 * publish model, plus a JsonSerializer where the base signature has one. It then does one of three
 * things: wraps the model in a concrete Markdown class from the body.checks or body.issues
 * packages, returns null, or throws UnsupportedOperationException. This class declares no fields,
 * so every call builds its result from its arguments alone and nothing carries over between calls.
 */
package com.valsanor.bolt.bbc.service.body;

import com.valsanor.bolt.bbc.service.body.checks.change.ConfigurationChangeFailedMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.change.ConfigurationChangeFinishedMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.iac.FoundIaCViolationsMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.iac.NoIaCViolationsMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.license.FoundLicenseViolationsMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.license.LicenseNeutralMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.license.NoLicenseViolationsMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.manualScan.ManualScanFailedMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.manualScan.ManualScanFinishedMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.manualScan.ManualScanInProgressMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.manualScan.ManualScanStartedMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.migration.MigrationFailedMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.migration.MigrationFinishedMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.migration.MigrationInProgressMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.migration.MigrationStartedMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.vulnerability.CompleteFailureMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.vulnerability.CompleteFoundVulnerabilitiesMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.vulnerability.CompleteSuccessMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.vulnerability.InProgressMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.vulnerability.InvalidProjectTokenMarkdown;
import com.valsanor.bolt.bbc.service.body.checks.vulnerability.NeutralMarkdown;
import com.valsanor.bolt.bbc.service.body.issues.config.ConfigIssueMarkdown;
import com.valsanor.bolt.bbc.service.body.issues.license.PackageLicenseIssueMarkdown;
import com.valsanor.bolt.bbc.service.body.issues.license.SourceLibraryLicenseIssueMarkdown;
import com.valsanor.bolt.bbc.service.body.issues.vulnerability.DependencyGroupedVulnerabilityIssueMarkdown;
import com.valsanor.bolt.bbc.service.body.issues.vulnerability.MultipleLibraryVulnerabilityIssueMarkdown;
import com.valsanor.bolt.bbc.service.body.issues.vulnerability.PackageVulnerabilityIssueMarkdown;
import com.valsanor.bolt.bbc.service.body.issues.vulnerability.SourceLibraryVulnerabilityIssueMarkdown;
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
 * Each method here overrides a base-class hook. The SAST check runs, the SAST comments, business
 * unit sync, the IaC vulnerability and maintenance notice issues, and the previous-status hooks
 * all return null. The SAST repo and finding issues and the queued vulnerability check run throw
 * instead.
 */
public class BbcMarkdownFactoryImpl extends MarkdownFactoryImpl {

   /**
    * The package and source-library license issues take only the model, because their builders
    * receive no serializer.
    */
   @Override
   protected Markdown getPackageLicenseIssueMarkdown(IssuePublishModel publishModel) {
      return new PackageLicenseIssueMarkdown(publishModel);
   }

   @Override
   protected Markdown getSourceLibraryLicenseIssueMarkdown(IssuePublishModel dto) {
      return new SourceLibraryLicenseIssueMarkdown(dto);
   }

   /**
    * The serializer is passed straight through to the builder along with the model, unlike the
    * license and source-library issue builders above and below.
    */
   @Override
   protected Markdown getPackageVulnerabilityIssueMarkdown(IssuePublishModel publishModel,
                                                           JsonSerializer jsonSerializer) {
      return new PackageVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
   }

   @Override
   protected Markdown getSourceLibraryVulnerabilityIssueMarkdown(IssuePublishModel dto) {
      return new SourceLibraryVulnerabilityIssueMarkdown(dto);
   }

   /**
    * Multiple-library vulnerability issues also forward the serializer, and so does the
    * dependency-grouped variant that follows.
    */
   @Override
   protected Markdown getMultipleLibraryVulnerabilityIssueMarkdown(IssuePublishModel publishModel,
                                                           JsonSerializer jsonSerializer) {
      return new MultipleLibraryVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
   }

   @Override
   protected Markdown getDependencyGroupedVulnerabilityIssueMarkdown(IssuePublishModel publishModel,
                                                           JsonSerializer jsonSerializer) {
      return new DependencyGroupedVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
   }

   /**
    * Returns null, so no IaC vulnerability issue body is built here. IaC results do have check-run
    * builders further down (found and no violations), but there is no issue builder.
    */
   @Override
   protected Markdown getIaCVulnerabilityIssueMarkdown(IssuePublishModel publishModel) {
      return null;
   }

   @Override
   protected Markdown getConfigErrorIssueMarkdown(IssuePublishModel dto) {
      return new ConfigIssueMarkdown(dto);
   }

   /**
    * The maintenance notice issue gets no body here and returns null, while the config error issue
    * just above maps to ConfigIssueMarkdown.
    */
   @Override
   protected Markdown getMaintenanceNoticeIssueMarkdown(IssuePublishModel dto) {
      return null;
   }

   /**
    * This throws rather than returning null, so a caller reaching it fails with an exception
    * instead of receiving an absent body. The SAST finding issue below behaves the same way.
    */
   @Override
   protected Markdown getSastRepoIssueMarkdown(IssuePublishModel dto, JsonSerializer jsonSerializer) {
      throw new UnsupportedOperationException();
   }

   @Override
   protected Markdown getSastFindingIssueMarkdown(IssuePublishModel publishModel, JsonSerializer jsonSerializer) {
      throw new UnsupportedOperationException();
   }

   /**
    * Overloaded by a version that takes SastCheckRunPublishModel further down. Java picks the
    * overload from the argument's static type at compile time, so a vulnerability model reaches
    * CompleteFailureMarkdown while a SAST model reaches the null-returning version. The same
    * pairing holds for complete success, found vulnerabilities and in progress.
    */
   @Override
   protected Markdown getCompleteFailureMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
      return new CompleteFailureMarkdown(publishModel);
   }

   @Override
   protected Markdown getCompleteSuccessMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
      return new CompleteSuccessMarkdown(publishModel);
   }

   @Override
   protected Markdown getCompleteFoundVulnerabilitiesMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
      return new CompleteFoundVulnerabilitiesMarkdown(publishModel);
   }

   /**
    * The SAST initial scan returns null, as does every SAST check-run hook from here through
    * invalid credentials.
    */
   @Override
   protected Markdown getInitialScanMarkdown(SastCheckRunPublishModel publishModel) {
      return null;
   }

   @Override
   protected Markdown getInProgressMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
      return new InProgressMarkdown(publishModel);
   }

   /**
    * The queued state of a vulnerability check run throws UnsupportedOperationException, whereas
    * the in-progress state above builds InProgressMarkdown from the same model type.
    */
   @Override
   protected Markdown getQueuedMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
      throw new UnsupportedOperationException();
   }

   /**
    * The vulnerability overload of the neutral hook maps to NeutralMarkdown; the license overload
    * below maps to LicenseNeutralMarkdown instead.
    */
   @Override
   protected Markdown getNeutralMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
      return new NeutralMarkdown(publishModel);
   }

   @Override
   protected Markdown getInvalidProjectTokenMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
      return new InvalidProjectTokenMarkdown(publishModel);
   }

   /**
    * The previous-status hook for vulnerability check runs returns null, as does the license one
    * further down.
    */
   @Override
   protected Markdown getPrevVulnerabilityCheckRunStatusMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
      return null;
   }

   @Override
   protected Markdown getCompleteFailureMarkdown(SastCheckRunPublishModel publishModel) {
      return null;
   }

   @Override
   protected Markdown getCompleteSuccessMarkdown(SastCheckRunPublishModel publishModel) {
      return null;
   }

   /**
    * This SAST overload accepts a serializer but ignores it and returns null, unlike the
    * vulnerability overload, which takes no serializer.
    */
   @Override
   protected Markdown getCompleteFoundVulnerabilitiesMarkdown(SastCheckRunPublishModel publishModel, JsonSerializer jsonSerializer) {
      return null;
   }

   @Override
   protected Markdown getInProgressMarkdown(SastCheckRunPublishModel publishModel) {
      return null;
   }

   @Override
   protected Markdown getNoSupportedLanguagesMarkdown(SastCheckRunPublishModel publishModel) {
      return null;
   }

   @Override
   protected Markdown getNoSupportedFilesMarkdown(SastCheckRunPublishModel publishModel) {
      return null;
   }

   @Override
   protected Markdown getInvalidCredentialsMarkdown(SastCheckRunPublishModel publishModel) {
      return null;
   }

   /**
    * Found and no license violations each have their own builder, so the choice between them rests
    * with the base class that calls these hooks.
    */
   @Override
   protected Markdown getFoundLicenseViolationsMarkdown(LicenseCheckRunPublishModel publishModel) {
      return new FoundLicenseViolationsMarkdown(publishModel);
   }

   @Override
   protected Markdown getNoLicenseViolationsMarkdown(LicenseCheckRunPublishModel publishModel) {
      return new NoLicenseViolationsMarkdown(publishModel);
   }

   @Override
   protected Markdown getPrevLicenseCheckRunStatusMarkdown(LicenseCheckRunPublishModel publishModel) {
      return null;
   }

   @Override
   protected Markdown getNeutralMarkdown(LicenseCheckRunPublishModel publishModel) {
      return new LicenseNeutralMarkdown(publishModel);
   }

   /**
    * Each of the four migration stages (started, in progress, failed, finished) maps one-to-one to
    * its own builder class.
    */
   @Override
   protected Markdown getMigrationStartedMarkdown(MigrationCheckRunPublishModel publishModel) {
      return new MigrationStartedMarkdown(publishModel);
   }

   @Override
   protected Markdown getMigrationInProgressMarkdown(MigrationCheckRunPublishModel publishModel) {
      return new MigrationInProgressMarkdown(publishModel);
   }

   @Override
   protected Markdown getMigrationFailedMarkdown(MigrationCheckRunPublishModel publishModel) {
      return new MigrationFailedMarkdown(publishModel);
   }

   @Override
   protected Markdown getMigrationFinishedMarkdown(MigrationCheckRunPublishModel publishModel) {
      return new MigrationFinishedMarkdown(publishModel);
   }

   /**
    * Configuration change check runs have builders for their finished and failed outcomes only.
    */
   @Override
   protected Markdown getConfigurationChangeFinishedMarkdown(ConfigurationChangeCheckRunPublishModel publishModel) {
      return new ConfigurationChangeFinishedMarkdown(publishModel);
   }

   @Override
   protected Markdown getConfigurationChangeFailedMarkdown(ConfigurationChangeCheckRunPublishModel publishModel) {
      return new ConfigurationChangeFailedMarkdown(publishModel);
   }

   /**
    * IaC violation check runs are rendered here, split into found and no violations, even though
    * the IaC issue hook above returns null.
    */
   @Override
   protected Markdown getFoundIaCViolationsMarkdown(IaCViolationCheckRunPublishModel publishModel) {
      return new FoundIaCViolationsMarkdown(publishModel);
   }

   @Override
   protected Markdown getNoIaCViolationsMarkdown(IaCViolationCheckRunPublishModel publishModel) {
      return new NoIaCViolationsMarkdown(publishModel);
   }

   /**
    * All four business unit sync stages return null, unlike the migration and manual scan stages,
    * which each build a body.
    */
   @Override
   protected Markdown getBusinessUnitSyncStartedMarkdown(BusinessUnitSyncCheckRunPublishModel publishModel) {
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
    * Each of the four manual scan stages maps to its own builder, mirroring the migration stages
    * above.
    */
   @Override
   protected Markdown getManualScanStartedMarkdown(ManualScanCheckRunPublishModel publishModel) {
      return new ManualScanStartedMarkdown(publishModel);
   }

   @Override
   protected Markdown getManualScanInProgressMarkdown(ManualScanCheckRunPublishModel publishModel) {
      return new ManualScanInProgressMarkdown(publishModel);
   }

   @Override
   protected Markdown getManualScanFailedMarkdown(ManualScanCheckRunPublishModel publishModel) {
      return new ManualScanFailedMarkdown(publishModel);
   }

   @Override
   protected Markdown getManualScanFinishedMarkdown(ManualScanCheckRunPublishModel publishModel) {
      return new ManualScanFinishedMarkdown(publishModel);
   }

   /**
    * This pull-request comment returns null and leaves its serializer unused, and every SAST
    * comment hook from here to the end of the class also returns null.
    */
   @Override
   protected Markdown getSastPullRequestCommentMarkdown(PullRequestCommentPublishModel publishModel, JsonSerializer jsonSerializer) {
      return null;
   }

   @Override
   protected Markdown getSastInProgressCommentMarkdown(CommentPublishModel publishModel) {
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

   /**
    * The three SAST finding comments (suppression, suppression request and success) all return
    * null.
    */
   @Override
   protected Markdown getSastSuccessSuppressionCommentMarkdown(SastFindingCommentPublishModel publishModel) {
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

   /**
    * The external SAST comment hooks, covering plain comments, suppression and rejected
    * suppression, return null as well.
    */
   @Override
   protected Markdown getSastExternalCommentMarkdown(ExternalCommentPublishModel publishModel) {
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
