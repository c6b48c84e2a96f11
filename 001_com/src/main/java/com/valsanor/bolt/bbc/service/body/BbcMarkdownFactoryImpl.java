/*
 * Supplies the concrete Markdown renderers that the MarkdownFactoryImpl base class requests
 * through protected hook methods, one hook per issue type, check-run state or comment kind. Each
 * override does one of three things: it builds a renderer from this package's checks or issues
 * subpackages around the given publish model, it returns null, or it throws
 * UnsupportedOperationException. The class holds no fields, so the hooks can be called in any
 * order, and each constructing call returns a new renderer. Some renderers also receive the
 * caller's JsonSerializer unchanged, while the others take only the model.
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

public class BbcMarkdownFactoryImpl extends MarkdownFactoryImpl {
    /**
     * License issue renderers come in two variants, package and source library, and each takes
     * only the publish model. This class does not choose between them; it answers whichever hook
     * is invoked.
     */
    @Override
    protected Markdown getPackageLicenseIssueMarkdown(IssuePublishModel publishModel) {
        return new PackageLicenseIssueMarkdown(publishModel);
    }

    @Override
    protected Markdown getSourceLibraryLicenseIssueMarkdown(IssuePublishModel publishModel) {
        return new SourceLibraryLicenseIssueMarkdown(publishModel);
    }

    /**
     * The package vulnerability renderer also receives the caller's JsonSerializer, passed through
     * as is, while the source-library variant below gets only the model.
     */
    @Override
    protected Markdown getPackageVulnerabilityIssueMarkdown(IssuePublishModel publishModel, JsonSerializer jsonSerializer) {
        return new PackageVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
    }

    @Override
    protected Markdown getSourceLibraryVulnerabilityIssueMarkdown(IssuePublishModel publishModel) {
        return new SourceLibraryVulnerabilityIssueMarkdown(publishModel);
    }

    /**
     * The multiple-library and dependency-grouped vulnerability renderers forward the
     * JsonSerializer in the same way as the package variant.
     */
    @Override
    protected Markdown getMultipleLibraryVulnerabilityIssueMarkdown(
            IssuePublishModel publishModel, JsonSerializer jsonSerializer) {
        return new MultipleLibraryVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
    }

    @Override
    protected Markdown getDependencyGroupedVulnerabilityIssueMarkdown(
            IssuePublishModel publishModel, JsonSerializer jsonSerializer) {
        return new DependencyGroupedVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
    }

    /**
     * Returns null instead of a renderer, so this factory gives IaC vulnerability issues no
     * markdown, and a caller of this hook receives null rather than an object.
     */
    @Override
    protected Markdown getIaCVulnerabilityIssueMarkdown(IssuePublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getConfigErrorIssueMarkdown(IssuePublishModel publishModel) {
        return new ConfigIssueMarkdown(publishModel);
    }

    /**
     * Maintenance notice issues also get null from this factory, the same as IaC vulnerability
     * issues.
     */
    @Override
    protected Markdown getMaintenanceNoticeIssueMarkdown(IssuePublishModel publishModel) {
        return null;
    }

    /**
     * The SAST repository and SAST finding issue hooks throw an unchecked
     * UnsupportedOperationException rather than returning null. A call that reaches either hook
     * ends in an exception and never produces a value to test.
     */
    @Override
    protected Markdown getSastRepoIssueMarkdown(IssuePublishModel publishModel, JsonSerializer jsonSerializer) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Markdown getSastFindingIssueMarkdown(IssuePublishModel publishModel, JsonSerializer jsonSerializer) {
        throw new UnsupportedOperationException();
    }

    /**
     * Each vulnerability check-run outcome (complete failure, complete success, vulnerabilities
     * found) maps to its own renderer built over the VulnerabilityCheckRunPublishModel.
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
     * These overloads share names with the vulnerability hooks, and Java picks between them by the
     * static type of the model argument. Every SAST check-run hook in this class returns null,
     * including the one that takes a JsonSerializer and ignores it.
     */
    @Override
    protected Markdown getCompleteFailureMarkdown(SastCheckRunPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getCompleteSuccessMarkdown(SastCheckRunPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getCompleteFoundVulnerabilitiesMarkdown(SastCheckRunPublishModel publishModel, JsonSerializer jsonSerializer) {
        return null;
    }

    /**
     * The in-progress state builds a renderer only for the vulnerability model. The SAST overload
     * below returns null.
     */
    @Override
    protected Markdown getInProgressMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        return new InProgressMarkdown(publishModel);
    }

    @Override
    protected Markdown getInProgressMarkdown(SastCheckRunPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getInitialScanMarkdown(SastCheckRunPublishModel publishModel) {
        return null;
    }

    /**
     * The queued state throws UnsupportedOperationException, although the other
     * vulnerability-model hooks here all construct renderers.
     */
    @Override
    protected Markdown getQueuedMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Markdown getNoSupportedLanguagesMarkdown(SastCheckRunPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getNoSupportedFilesMarkdown(SastCheckRunPublishModel publishModel) {
        return null;
    }

    /**
     * The neutral hook is overloaded by model type. The vulnerability model gets NeutralMarkdown
     * here, and the license model gets LicenseNeutralMarkdown further down.
     */
    @Override
    protected Markdown getNeutralMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        return new NeutralMarkdown(publishModel);
    }

    /**
     * An invalid project token gets its own vulnerability check-run renderer, separate from the
     * failure renderer.
     */
    @Override
    protected Markdown getInvalidProjectTokenMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        return new InvalidProjectTokenMarkdown(publishModel);
    }

    /**
     * The previous-status hooks return null for both the vulnerability model here and the license
     * model below, so this factory renders no previous-run status for either model.
     */
    @Override
    protected Markdown getPrevVulnerabilityCheckRunStatusMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        return null;
    }

    @Override
    protected Markdown getInvalidCredentialsMarkdown(SastCheckRunPublishModel publishModel) {
        return null;
    }

    /**
     * License check runs have renderers for found violations, no violations and the neutral case,
     * each built from the LicenseCheckRunPublishModel.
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
     * Each of the four migration states (started, in progress, failed, finished) maps to its own
     * renderer over the MigrationCheckRunPublishModel.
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
     * Configuration-change check runs get two outcome renderers in this class, one for finished
     * and one for failed.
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
     * IaC violation check runs build real renderers for both outcomes. This differs from the IaC
     * vulnerability issue hook above, which returns null.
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
     * All four business-unit sync states return null, so this factory produces no markdown for
     * that check-run type.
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
     * Manual scans follow the same four-state pattern as migrations, with one renderer per state
     * over the ManualScanCheckRunPublishModel.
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
     * Every SAST comment hook from here to the end of the class returns null. That includes the
     * pull-request comment hook, which ignores the JsonSerializer it is given.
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

    @Override
    protected Markdown getSastExternalCommentMarkdown(ExternalCommentPublishModel publishModel) {
        return null;
    }
}
