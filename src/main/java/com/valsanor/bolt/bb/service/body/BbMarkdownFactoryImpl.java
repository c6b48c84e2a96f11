/*
 * Maps each kind of publishable event on this platform (issues, check-run states and comments) to
 * a markdown object by overriding the per-kind hooks of MarkdownFactoryImpl. Each hook either
 * wraps the publish model it receives in a new platform-specific markdown, returns null, or throws
 * UnsupportedOperationException. The class has no fields, so calls share no state and repeated
 * calls give independent objects. Vulnerability issue kinds that need JSON output get the caller's
 * JsonSerializer passed straight to their constructors. Hooks that share a name are overloads told
 * apart by the publish model's declared type, so the type the caller holds decides which branch
 * runs.
 */
package com.valsanor.bolt.bb.service.body;

import com.valsanor.bolt.bb.service.body.checks.markdown.ManualScanFailedMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.ManualScanFinishedMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.ManualScanInProgressMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.ManualScanStartedMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.configuration.change.ConfigurationChangeFailedMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.configuration.change.ConfigurationChangeFinishedMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.iac.FoundIaCViolationsMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.iac.NoIaCViolationsMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.license.FoundLicenseViolationsMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.license.LicenseNeutralMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.license.NoLicenseViolationsMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.migration.MigrationFailedMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.migration.MigrationFinishedMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.migration.MigrationInProgressMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.migration.MigrationStartedMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.vulnerability.CompleteFailureMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.vulnerability.CompleteFoundVulnerabilitiesMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.vulnerability.CompleteSuccessMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.vulnerability.InProgressMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.vulnerability.InvalidProjectTokenMarkdown;
import com.valsanor.bolt.bb.service.body.checks.markdown.vulnerability.NeutralMarkdown;
import com.valsanor.bolt.bb.service.body.issues.markdown.config.ConfigIssueMarkdown;
import com.valsanor.bolt.bb.service.body.issues.markdown.iac.IaCIssueMarkdown;
import com.valsanor.bolt.bb.service.body.issues.markdown.license.PackageLicenseIssueMarkdown;
import com.valsanor.bolt.bb.service.body.issues.markdown.license.SourceLibraryLicenseIssueMarkdown;
import com.valsanor.bolt.bb.service.body.issues.markdown.vulnerability.MultipleLibraryVulnerabilityIssueMarkdown;
import com.valsanor.bolt.bb.service.body.issues.markdown.vulnerability.PackageVulnerabilityIssueMarkdown;
import com.valsanor.bolt.bb.service.body.issues.markdown.vulnerability.SourceLibraryVulnerabilityIssueMarkdown;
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
 * Bitbucket markdown factory. Each override returns one of three things: a markdown for this
 * platform, null, or an UnsupportedOperationException. The base factory's handling of null is not
 * shown here, so keep each method's outcome unless callers are checked too.
 */
public class BbMarkdownFactoryImpl extends MarkdownFactoryImpl {

    /**
     * Wraps the issue model in a new package license markdown; the model is passed through as
     * given and nothing is cached, so each call builds a fresh instance.
     */
    @Override
    protected Markdown getPackageLicenseIssueMarkdown(IssuePublishModel publishModel) {
        return new PackageLicenseIssueMarkdown(publishModel);
    }

    /**
     * Source library license issues get their own markdown type, separate from the package variant
     * above, built the same way from the model alone.
     */
    @Override
    protected Markdown getSourceLibraryLicenseIssueMarkdown(IssuePublishModel publishModel) {
        return new SourceLibraryLicenseIssueMarkdown(publishModel);
    }

    /**
     * Unlike the license issues, this vulnerability markdown also receives the caller's
     * JsonSerializer, which goes straight to the constructor; the factory does no serialization
     * itself.
     */
    @Override
    protected Markdown getPackageVulnerabilityIssueMarkdown(
            IssuePublishModel publishModel, JsonSerializer jsonSerializer) {
        return new PackageVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
    }

    /**
     * The source library vulnerability markdown takes no serializer, so this hook's signature has
     * none even though the package and multiple-library variants need one.
     */
    @Override
    protected Markdown getSourceLibraryVulnerabilityIssueMarkdown(IssuePublishModel publishModel) {
        return new SourceLibraryVulnerabilityIssueMarkdown(publishModel);
    }

    /**
     * Multiple-library vulnerability issues receive both the model and the serializer, the same
     * pair the package vulnerability issue gets.
     */
    @Override
    protected Markdown getMultipleLibraryVulnerabilityIssueMarkdown(IssuePublishModel publishModel,
                                                                    JsonSerializer jsonSerializer) {
        return new MultipleLibraryVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
    }

    /**
     * Neither argument is read, and the exception carries no message, so a caller sees only the
     * exception type.
     */
    @Override
    protected Markdown getDependencyGroupedVulnerabilityIssueMarkdown(IssuePublishModel publishModel,
                                                                      JsonSerializer jsonSerializer) {
        // Dependency-grouped vulnerability issues throw here instead of returning null.
        throw new UnsupportedOperationException();
    }

    /**
     * IaC vulnerability issues are built from the model alone; no serializer is involved.
     */
    @Override
    protected Markdown getIaCVulnerabilityIssueMarkdown(IssuePublishModel publishModel) {
        return new IaCIssueMarkdown(publishModel);
    }

    /**
     * Configuration error issues likewise need only the model.
     */
    @Override
    protected Markdown getConfigErrorIssueMarkdown(IssuePublishModel publishModel) {
        return new ConfigIssueMarkdown(publishModel);
    }

    /**
     * The model is never read, so even a null model yields null here rather than an exception.
     */
    @Override
    protected Markdown getMaintenanceNoticeIssueMarkdown(IssuePublishModel publishModel) {
        // No maintenance notice issue markdown exists for Bitbucket.
        return null;
    }

    @Override
    protected Markdown getSastRepoIssueMarkdown(IssuePublishModel publishModel,
                                                JsonSerializer jsonSerializer) {
        // SAST issue kinds throw here. SAST check runs and comments below return null instead.
        throw new UnsupportedOperationException();
    }

    /**
     * Like the SAST repo hook above, this ignores both arguments and throws before anything is
     * built.
     */
    @Override
    protected Markdown getSastFindingIssueMarkdown(IssuePublishModel publishModel,
                                                   JsonSerializer jsonSerializer) {
        throw new UnsupportedOperationException();
    }

    /**
     * From here through the invalid-token case, each vulnerability check-run hook builds a
     * markdown from the model, except the queued state; which markdown results depends only on
     * which hook the caller invokes.
     */
    @Override
    protected Markdown getCompleteFailureMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        return new CompleteFailureMarkdown(publishModel);
    }

    /**
     * The success state gets its own markdown type, distinct from the found-vulnerabilities case
     * that follows.
     */
    @Override
    protected Markdown getCompleteSuccessMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        return new CompleteSuccessMarkdown(publishModel);
    }

    /**
     * Takes only the model, unlike the SAST overload further down, which also accepts a
     * JsonSerializer and so differs in arity as well as parameter type.
     */
    @Override
    protected Markdown getCompleteFoundVulnerabilitiesMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        return new CompleteFoundVulnerabilitiesMarkdown(publishModel);
    }

    /**
     * Overload resolution picks this hook for a VulnerabilityCheckRunPublishModel and yields an
     * InProgressMarkdown; the same call with a SastCheckRunPublishModel resolves to the SAST
     * overload below and yields null.
     */
    @Override
    protected Markdown getInProgressMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        return new InProgressMarkdown(publishModel);
    }

    @Override
    protected Markdown getQueuedMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        // The queued state throws. Every other vulnerability check-run state returns a markdown.
        throw new UnsupportedOperationException();
    }

    @Override
    protected Markdown getNeutralMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        return new NeutralMarkdown(publishModel);
    }

    /**
     * The invalid project token state is handled like the other vulnerability states: a new
     * markdown wrapping the model.
     */
    @Override
    protected Markdown getInvalidProjectTokenMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        return new InvalidProjectTokenMarkdown(publishModel);
    }

    @Override
    protected Markdown getPrevVulnerabilityCheckRunStatusMarkdown(
            VulnerabilityCheckRunPublishModel publishModel) {
        // No previous-status markdown is produced for vulnerability check runs.
        return null;
    }

    /**
     * The overload is chosen by the publish model's static type. The vulnerability version above
     * returns a markdown, and this SAST version returns null.
     */
    @Override
    protected Markdown getCompleteFailureMarkdown(SastCheckRunPublishModel publishModel) {
        return null;
    }

    /**
     * Every SAST check-run hook from here through the invalid-credentials case returns null
     * without reading its model.
     */
    @Override
    protected Markdown getCompleteSuccessMarkdown(SastCheckRunPublishModel publishModel) {
        return null;
    }

    /**
     * The JsonSerializer parameter is required by the overridden signature but is not used.
     */
    @Override
    protected Markdown getCompleteFoundVulnerabilitiesMarkdown(SastCheckRunPublishModel publishModel,
                                                               JsonSerializer jsonSerializer) {
        return null;
    }

    /**
     * The initial-scan hook appears only for the SAST model; no vulnerability counterpart is
     * overridden in this class.
     */
    @Override
    protected Markdown getInitialScanMarkdown(SastCheckRunPublishModel publishModel) {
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
     * License check runs map found and no violations to two separate markdown types, each built
     * from the same license model.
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
        // No previous-status markdown is produced for license check runs either.
        return null;
    }

    @Override
    protected Markdown getNeutralMarkdown(LicenseCheckRunPublishModel publishModel) {
        // This overload takes the license model and builds LicenseNeutralMarkdown. The overload
        // for the vulnerability model builds NeutralMarkdown.
        return new LicenseNeutralMarkdown(publishModel);
    }

    /**
     * The four migration states each build a distinct markdown from the same model; none returns
     * null or throws on this platform.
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
     * Only the finished and failed configuration change states are overridden here, and both build
     * markdowns from the model.
     */
    @Override
    protected Markdown getConfigurationChangeFinishedMarkdown(ConfigurationChangeCheckRunPublishModel
                                                                      publishModel) {
        return new ConfigurationChangeFinishedMarkdown(publishModel);
    }

    @Override
    protected Markdown getConfigurationChangeFailedMarkdown(ConfigurationChangeCheckRunPublishModel publishModel) {
        return new ConfigurationChangeFailedMarkdown(publishModel);
    }

    /**
     * IaC check runs map found and no violations to separate markdowns, mirroring the license
     * check-run pair.
     */
    @Override
    protected Markdown getFoundIaCViolationsMarkdown(IaCViolationCheckRunPublishModel publishModel) {
        return new FoundIaCViolationsMarkdown(publishModel);
    }

    @Override
    protected Markdown getNoIaCViolationsMarkdown(IaCViolationCheckRunPublishModel publishModel) {
        return new NoIaCViolationsMarkdown(publishModel);
    }

    @Override
    protected Markdown getBusinessUnitSyncStartedMarkdown(
            BusinessUnitSyncCheckRunPublishModel publishModel) {
        // All business unit sync states return null on this platform.
        return null;
    }

    @Override
    protected Markdown getBusinessUnitSyncInProgressMarkdown(
            BusinessUnitSyncCheckRunPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getBusinessUnitSyncFailedMarkdown(
            BusinessUnitSyncCheckRunPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getBusinessUnitSyncFinishedMarkdown(
            BusinessUnitSyncCheckRunPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getManualScanStartedMarkdown(ManualScanCheckRunPublishModel publishModel) {
        // All four manual scan states have a markdown.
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

    @Override
    protected Markdown getSastPullRequestCommentMarkdown(PullRequestCommentPublishModel publishModel,
                                                         JsonSerializer jsonSerializer) {
        // All SAST comment markdowns return null on this platform.
        return null;
    }

    /**
     * The in-progress and error comment hooks take the plain CommentPublishModel rather than a
     * SAST-specific one, but still return null without reading it.
     */
    @Override
    protected Markdown getSastInProgressCommentMarkdown(CommentPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getSastErrorCommentMarkdown(CommentPublishModel publishModel) {
        return null;
    }

    /**
     * The three hooks taking a SastFindingCommentPublishModel, for success, suppression and
     * suppression requests, all return null as well.
     */
    @Override
    protected Markdown getSastSuccessSuppressionCommentMarkdown(
            SastFindingCommentPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getSastSuccessSuppressionRequestCommentMarkdown(
            SastFindingCommentPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getSastSuccessCommentMarkdown(
            SastFindingCommentPublishModel publishModel) {
        return null;
    }

    /**
     * External comment hooks take an ExternalCommentPublishModel; this one and the two suppression
     * variants at the end all return null.
     */
    @Override
    protected Markdown getSastExternalCommentMarkdown(ExternalCommentPublishModel publishModel) {
        return null;
    }

    /**
     * The too-long error variant shares the plain comment model with the in-progress and error
     * hooks and also yields null.
     */
    @Override
    protected Markdown getSastErrorTooLongCommentMarkdown(CommentPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getSastExternalSuppressionMarkdown(ExternalCommentPublishModel publishModel) {
        return null;
    }

    /**
     * A rejected external suppression yields null, the same result as the accepted suppression
     * hook just above.
     */
    @Override
    protected Markdown getSastExternalSuppressionRejectedMarkdown(ExternalCommentPublishModel publishModel) {
        return null;
    }
}
