/*
 * Supplies the Azure DevOps markdown factory by overriding the parent factory's protected hooks,
 * one per kind of issue body, check-run status or comment. Each hook takes a publish model, and
 * sometimes a JsonSerializer. It then either wraps the model in a newly built Markdown object from
 * the azdo body packages, returns null, or, for SAST finding issues, throws
 * UnsupportedOperationException. The class keeps no fields, so results depend only on each call's
 * arguments and no call order is required. Several hook names are overloaded on the model type, so
 * the compile-time type of the argument decides which body is built.
 */
package com.valsanor.bolt.azdo.service.body;

import com.valsanor.bolt.azdo.service.body.checks.markdown.configuration.change.ConfigurationChangeFailedMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.configuration.change.ConfigurationChangeFinishedMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.iac.FoundIaCViolationsMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.iac.NoIaCViolationsMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.license.FoundLicenseViolationsMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.license.LicenseNeutralMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.license.NoLicenseViolationsMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.manual.scan.ManualScanFailedMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.manual.scan.ManualScanFinishedMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.manual.scan.ManualScanInProgressMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.manual.scan.ManualScanStartedMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.migration.MigrationFailedMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.migration.MigrationFinishedMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.migration.MigrationInProgressMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.migration.MigrationStartedMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.sast.SastCompleteFailureMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.sast.SastCompleteFoundVulnerabilitiesMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.sast.SastCompleteSuccessMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.sast.SastInProgressMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.sast.SastInvalidTokenMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.sast.SastNoSupportedLanguagesDetectedMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.vulnerability.CompleteFailureMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.vulnerability.CompleteFoundVulnerabilitiesMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.vulnerability.CompleteSuccessMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.vulnerability.InProgressMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.vulnerability.InvalidProjectTokenMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.vulnerability.NeutralMarkdown;
import com.valsanor.bolt.azdo.service.body.checks.markdown.vulnerability.QueuedMarkdown;
import com.valsanor.bolt.azdo.service.body.issues.markdown.config.ConfigIssueMarkdown;
import com.valsanor.bolt.azdo.service.body.issues.markdown.iac.IaCIssueMarkdown;
import com.valsanor.bolt.azdo.service.body.issues.markdown.license.PackageLicenseIssueMarkdown;
import com.valsanor.bolt.azdo.service.body.issues.markdown.license.SourceLibraryLicenseIssueMarkdown;
import com.valsanor.bolt.azdo.service.body.issues.markdown.maintenance.notice.MaintenanceNoticeIssueMarkdown;
import com.valsanor.bolt.azdo.service.body.issues.markdown.sast.SastIssueMarkdown;
import com.valsanor.bolt.azdo.service.body.issues.markdown.vulnerability.DependencyGroupedVulnerabilityIssueMarkdown;
import com.valsanor.bolt.azdo.service.body.issues.markdown.vulnerability.MultipleLibraryVulnerabilityIssueMarkdown;
import com.valsanor.bolt.azdo.service.body.issues.markdown.vulnerability.PackageVulnerabilityIssueMarkdown;
import com.valsanor.bolt.azdo.service.body.issues.markdown.vulnerability.SourceLibraryVulnerabilityIssueMarkdown;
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
 * Holds no state of its own, and every hook builds a new Markdown instance per call, so two calls
 * with the same model yield two distinct objects rather than a cached one.
 */
public class AzdoMarkdownFactoryImpl extends MarkdownFactoryImpl {
    /**
     * License issues have two hooks, one for packages and one for source libraries, and each
     * passes only the issue model to its body constructor.
     */
    @Override
    protected Markdown getPackageLicenseIssueMarkdown(final IssuePublishModel publishModel) {
        return new PackageLicenseIssueMarkdown(publishModel);
    }

    @Override
    protected Markdown getSourceLibraryLicenseIssueMarkdown(final IssuePublishModel publishModel) {
        return new SourceLibraryLicenseIssueMarkdown(publishModel);
    }

    /**
     * The package, multiple-library and dependency-grouped vulnerability hooks hand the
     * JsonSerializer to the body constructor along with the model, while the source-library hook
     * just below takes the model alone.
     */
    @Override
    protected Markdown getPackageVulnerabilityIssueMarkdown(final IssuePublishModel publishModel, final JsonSerializer jsonSerializer) {
        return new PackageVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
    }

    @Override
    protected Markdown getSourceLibraryVulnerabilityIssueMarkdown(final IssuePublishModel publishModel) {
        return new SourceLibraryVulnerabilityIssueMarkdown(publishModel);
    }

    @Override
    protected Markdown getMultipleLibraryVulnerabilityIssueMarkdown(final IssuePublishModel publishModel, final JsonSerializer jsonSerializer) {
        return new MultipleLibraryVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
    }

    @Override
    protected Markdown getDependencyGroupedVulnerabilityIssueMarkdown(final IssuePublishModel publishModel, final JsonSerializer jsonSerializer) {
        return new DependencyGroupedVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
    }

    /**
     * This hook maps to IaCIssueMarkdown even though its name speaks of a vulnerability issue, so
     * a maintainer looking for this body should look in the iac issue package.
     */
    @Override
    protected Markdown getIaCVulnerabilityIssueMarkdown(final IssuePublishModel publishModel) {
        return new IaCIssueMarkdown(publishModel);
    }

    /**
     * Config error issues render through ConfigIssueMarkdown, and maintenance notices just below
     * render through MaintenanceNoticeIssueMarkdown; both need only the issue model.
     */
    @Override
    protected Markdown getConfigErrorIssueMarkdown(IssuePublishModel publishModel) {
        return new ConfigIssueMarkdown(publishModel);
    }

    @Override
    protected Markdown getMaintenanceNoticeIssueMarkdown(final IssuePublishModel publishModel) {
        return new MaintenanceNoticeIssueMarkdown(publishModel);
    }

    @Override
    protected Markdown getSastRepoIssueMarkdown(IssuePublishModel publishModel, final JsonSerializer jsonSerializer) {
        return new SastIssueMarkdown(publishModel);
    }

    /**
     * Calling this hook always throws UnsupportedOperationException with no message, so this
     * factory cannot give SAST finding issues a body. Any path that reaches it fails at that point
     * instead of producing markdown.
     */
    @Override
    protected Markdown getSastFindingIssueMarkdown(IssuePublishModel publishModel, JsonSerializer jsonSerializer) {
        throw new UnsupportedOperationException();
    }

    /**
     * Each vulnerability check-run status maps to its own body type: complete failure, complete
     * success, found vulnerabilities, in progress, queued, neutral and invalid project token. SAST
     * overloads further down share some of these names. Java picks the overload from the declared
     * type of the model argument, so a VulnerabilityCheckRunPublishModel always lands in this
     * group.
     */
    @Override
    protected Markdown getCompleteFailureMarkdown(final VulnerabilityCheckRunPublishModel publishModel) {
        return new CompleteFailureMarkdown(publishModel);
    }

    @Override
    protected Markdown getCompleteSuccessMarkdown(final VulnerabilityCheckRunPublishModel publishModel) {
        return new CompleteSuccessMarkdown(publishModel);
    }

    @Override
    protected Markdown getCompleteFoundVulnerabilitiesMarkdown(final VulnerabilityCheckRunPublishModel publishModel) {
        return new CompleteFoundVulnerabilitiesMarkdown(publishModel);
    }

    /**
     * No initial-scan body is produced for SAST, because the hook returns null, so any caller must
     * handle a null Markdown rather than render it.
     */
    @Override
    protected Markdown getInitialScanMarkdown(final SastCheckRunPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getInProgressMarkdown(final VulnerabilityCheckRunPublishModel publishModel) {
        return new InProgressMarkdown(publishModel);
    }

    @Override
    protected Markdown getQueuedMarkdown(final VulnerabilityCheckRunPublishModel publishModel) {
        return new QueuedMarkdown(publishModel);
    }

    @Override
    protected Markdown getNeutralMarkdown(final VulnerabilityCheckRunPublishModel publishModel) {
        return new NeutralMarkdown(publishModel);
    }

    @Override
    protected Markdown getInvalidProjectTokenMarkdown(final VulnerabilityCheckRunPublishModel publishModel) {
        return new InvalidProjectTokenMarkdown(publishModel);
    }

    /**
     * Returns null, so no previous-status body is produced for vulnerability check runs; the
     * license counterpart further down does the same.
     */
    @Override
    protected Markdown getPrevVulnerabilityCheckRunStatusMarkdown(final VulnerabilityCheckRunPublishModel publishModel) {
        return null;
    }

    /**
     * These are the SAST check-run overloads. A SastCheckRunPublishModel argument selects them
     * over the vulnerability methods of the same name, and each returns the Sast-prefixed body
     * type.
     */
    @Override
    protected Markdown getCompleteFailureMarkdown(final SastCheckRunPublishModel publishModel) {
        return new SastCompleteFailureMarkdown(publishModel);
    }

    @Override
    protected Markdown getCompleteSuccessMarkdown(final SastCheckRunPublishModel publishModel) {
        return new SastCompleteSuccessMarkdown(publishModel);
    }

    /**
     * Unlike the one-argument vulnerability version, this overload also takes a JsonSerializer, so
     * a caller must supply both arguments to reach the SAST found-vulnerabilities body.
     */
    @Override
    protected Markdown getCompleteFoundVulnerabilitiesMarkdown(
            final SastCheckRunPublishModel publishModel, final JsonSerializer jsonSerializer) {
        return new SastCompleteFoundVulnerabilitiesMarkdown(publishModel);
    }

    @Override
    protected Markdown getInProgressMarkdown(final SastCheckRunPublishModel publishModel) {
        return new SastInProgressMarkdown(publishModel);
    }

    /**
     * A dedicated body is built when no supported languages are detected, whereas the
     * no-supported-files case just below yields null.
     */
    @Override
    protected Markdown getNoSupportedLanguagesMarkdown(final SastCheckRunPublishModel publishModel) {
        return new SastNoSupportedLanguagesDetectedMarkdown(publishModel);
    }

    @Override
    protected Markdown getNoSupportedFilesMarkdown(final SastCheckRunPublishModel publishModel) {
        return null;
    }

    /**
     * Invalid SAST credentials are rendered with SastInvalidTokenMarkdown, the SAST counterpart of
     * the invalid project token body used for vulnerability check runs.
     */
    @Override
    protected Markdown getInvalidCredentialsMarkdown(final SastCheckRunPublishModel publishModel) {
        return new SastInvalidTokenMarkdown(publishModel);
    }

    /**
     * License check runs produce a body for found violations, for no violations and for the
     * neutral state; only their previous-status hook returns null.
     */
    @Override
    protected Markdown getFoundLicenseViolationsMarkdown(final LicenseCheckRunPublishModel publishModel) {
        return new FoundLicenseViolationsMarkdown(publishModel);
    }

    @Override
    protected Markdown getNoLicenseViolationsMarkdown(final LicenseCheckRunPublishModel publishModel) {
        return new NoLicenseViolationsMarkdown(publishModel);
    }

    @Override
    protected Markdown getPrevLicenseCheckRunStatusMarkdown(final LicenseCheckRunPublishModel publishModel) {
        return null;
    }

    /**
     * Overloads getNeutralMarkdown on the license model: a LicenseCheckRunPublishModel picks
     * LicenseNeutralMarkdown, while a vulnerability model picks NeutralMarkdown.
     */
    @Override
    protected Markdown getNeutralMarkdown(LicenseCheckRunPublishModel publishModel) {
        return new LicenseNeutralMarkdown(publishModel);
    }

    /**
     * Migration check runs cover four stages, started, in progress, failed and finished, and each
     * stage has its own body built from the migration model.
     */
    @Override
    protected Markdown getMigrationStartedMarkdown(final MigrationCheckRunPublishModel publishModel) {
        return new MigrationStartedMarkdown(publishModel);
    }

    @Override
    protected Markdown getMigrationInProgressMarkdown(final MigrationCheckRunPublishModel publishModel) {
        return new MigrationInProgressMarkdown(publishModel);
    }

    @Override
    protected Markdown getMigrationFailedMarkdown(final MigrationCheckRunPublishModel publishModel) {
        return new MigrationFailedMarkdown(publishModel);
    }

    @Override
    protected Markdown getMigrationFinishedMarkdown(final MigrationCheckRunPublishModel publishModel) {
        return new MigrationFinishedMarkdown(publishModel);
    }

    /**
     * Configuration-change check runs have only finished and failed bodies here, because this
     * class defines no started or in-progress hook for them.
     */
    @Override
    protected Markdown getConfigurationChangeFinishedMarkdown(final ConfigurationChangeCheckRunPublishModel publishModel) {
        return new ConfigurationChangeFinishedMarkdown(publishModel);
    }

    @Override
    protected Markdown getConfigurationChangeFailedMarkdown(final ConfigurationChangeCheckRunPublishModel publishModel) {
        return new ConfigurationChangeFailedMarkdown(publishModel);
    }

    /**
     * IaC violation check runs choose between a body for found violations and one for none.
     */
    @Override
    protected Markdown getFoundIaCViolationsMarkdown(final IaCViolationCheckRunPublishModel publishModel) {
        return new FoundIaCViolationsMarkdown(publishModel);
    }

    @Override
    protected Markdown getNoIaCViolationsMarkdown(final IaCViolationCheckRunPublishModel publishModel) {
        return new NoIaCViolationsMarkdown(publishModel);
    }

    /**
     * All four business-unit sync stages return null, so this factory produces no markdown for
     * that check-run type at any stage, and callers must treat the result as absent.
     */
    @Override
    protected Markdown getBusinessUnitSyncStartedMarkdown(final BusinessUnitSyncCheckRunPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getBusinessUnitSyncInProgressMarkdown(final BusinessUnitSyncCheckRunPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getBusinessUnitSyncFailedMarkdown(final BusinessUnitSyncCheckRunPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getBusinessUnitSyncFinishedMarkdown(final BusinessUnitSyncCheckRunPublishModel publishModel) {
        return null;
    }

    /**
     * Manual scan check runs follow the same four stages as migrations, each with a body built
     * from the manual scan model.
     */
    @Override
    protected Markdown getManualScanStartedMarkdown(final ManualScanCheckRunPublishModel publishModel) {
        return new ManualScanStartedMarkdown(publishModel);
    }

    @Override
    protected Markdown getManualScanInProgressMarkdown(final ManualScanCheckRunPublishModel publishModel) {
        return new ManualScanInProgressMarkdown(publishModel);
    }

    @Override
    protected Markdown getManualScanFailedMarkdown(final ManualScanCheckRunPublishModel publishModel) {
        return new ManualScanFailedMarkdown(publishModel);
    }

    @Override
    protected Markdown getManualScanFinishedMarkdown(final ManualScanCheckRunPublishModel publishModel) {
        return new ManualScanFinishedMarkdown(publishModel);
    }

    /**
     * Every SAST comment hook from here to the end returns null. That covers pull request,
     * in-progress, error, error-too-long, success, suppression, suppression-request and external
     * comments, so this factory renders no SAST comments.
     */
    @Override
    protected Markdown getSastPullRequestCommentMarkdown(final PullRequestCommentPublishModel publishModel, final JsonSerializer jsonSerializer) {
        return null;
    }

    /**
     * The in-progress, error and error-too-long hooks take the plain CommentPublishModel rather
     * than a finding-specific or external model.
     */
    @Override
    protected Markdown getSastInProgressCommentMarkdown(final CommentPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getSastErrorCommentMarkdown(final CommentPublishModel publishModel) {
        return null;
    }

    /**
     * The three success-related hooks take a SastFindingCommentPublishModel, which is tied to a
     * single finding, and all of them return null.
     */
    @Override
    protected Markdown getSastSuccessSuppressionCommentMarkdown(final SastFindingCommentPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getSastSuccessSuppressionRequestCommentMarkdown(final SastFindingCommentPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getSastSuccessCommentMarkdown(final SastFindingCommentPublishModel publishModel) {
        return null;
    }

    /**
     * The external comment hooks take an ExternalCommentPublishModel and, like the rest of this
     * group, return null for the plain, suppression and suppression-rejected cases.
     */
    @Override
    protected Markdown getSastExternalCommentMarkdown(final ExternalCommentPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getSastErrorTooLongCommentMarkdown(final CommentPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getSastExternalSuppressionMarkdown(final ExternalCommentPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getSastExternalSuppressionRejectedMarkdown(final ExternalCommentPublishModel publishModel) {
        return null;
    }
}
