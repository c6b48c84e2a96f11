/*
 * Turns a MarkdownModel into a Markdown by dispatching twice on the model's type: first on which
 * type family the MarkdownType belongs to, using instanceof, then on the exact constant within
 * that family. Each family casts the model to its matching publish-model class and hands it to one
 * abstract builder method, so subclasses supply every rendering and this class only routes. The
 * JsonSerializer is passed through untouched and only to the builders that declare it. No state is
 * kept between calls, and any family or constant not listed ends in UnsupportedOperationException.
 */
package com.valsanor.bolt.markdown;

import com.valsanor.bolt.model.markdown.checkrun.BusinessUnitSyncCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.BusinessUnitSyncCheckRunType;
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
import com.valsanor.bolt.model.markdown.comment.CommentMarkdownType;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.markdown.comment.ExternalCommentPublishModel;
import com.valsanor.bolt.model.markdown.comment.PullRequestCommentPublishModel;
import com.valsanor.bolt.model.markdown.comment.SastFindingCommentPublishModel;
import com.valsanor.bolt.model.markdown.issue.IssueMarkdownType;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.markdown.MarkdownFactory;
import com.valsanor.common.markdown.MarkdownModel;
import com.valsanor.common.markdown.MarkdownType;

/**
 * Subclasses must implement every abstract builder below, even ones they never expect to be
 * reached, because getMarkdown may route to any of them depending on the model's type.
 */
public abstract class MarkdownFactoryImpl implements MarkdownFactory {

    /**
     * The model must be non-null, since its type is read at once. A family's model cast happens
     * before its constant is checked, except for comments, where each constant casts separately.
     */
    @Override
    public Markdown getMarkdown(MarkdownModel model, JsonSerializer jsonSerializer) {
        // Left unassigned on purpose; every branch either assigns it or throws, which the compiler
        // checks, so a new branch that forgets to assign will not build.
        Markdown markdown;
        // Read once for the family tests; a null type fails every instanceof and falls through to
        // the final exception rather than causing a NullPointerException.
        MarkdownType markdownType = model.getType();
        if (markdownType instanceof IssueMarkdownType) {
            // If a model reports an IssueMarkdownType but is not an IssuePublishModel, this cast
            // throws ClassCastException before any constant is examined.
            IssuePublishModel issuePublishModel = (IssuePublishModel) model;
            // Constants are compared with ==, so getType must return the very same constant
            // instance, not an equal copy.
            if (model.getType() == IssueMarkdownType.LICENSE_PACKAGE_LIBRARY) {
                markdown = getPackageLicenseIssueMarkdown(issuePublishModel);
            } else if (model.getType() == IssueMarkdownType.LICENSE_SOURCE_LIBRARY) {
                markdown = getSourceLibraryLicenseIssueMarkdown(issuePublishModel);
            } else if (model.getType() == IssueMarkdownType.DEPENDENCY_GROUPED_VULNERABILITY) {
                // Only some issue builders take the serializer; the dependency-grouped,
                // package-vulnerability, multiple-library and both SAST issue builders receive it,
                // the rest do not.
                markdown = getDependencyGroupedVulnerabilityIssueMarkdown(issuePublishModel, jsonSerializer);
            } else if (model.getType() == IssueMarkdownType.VULNERABILITY_PACKAGE_LIBRARY) {
                markdown = getPackageVulnerabilityIssueMarkdown(issuePublishModel, jsonSerializer);
            } else if (model.getType() == IssueMarkdownType.VULNERABILITY_SOURCE_LIBRARY) {
                markdown = getSourceLibraryVulnerabilityIssueMarkdown(issuePublishModel);
            } else if (model.getType() == IssueMarkdownType.VULNERABILITY_MULTIPLE_LIBRARIES) {
                markdown = getMultipleLibraryVulnerabilityIssueMarkdown(issuePublishModel, jsonSerializer);
            } else if (model.getType() == IssueMarkdownType.IAC_VIOLATION) {
                markdown = getIaCVulnerabilityIssueMarkdown(issuePublishModel);
            } else if (model.getType() == IssueMarkdownType.CONFIG_ERROR) {
                markdown = getConfigErrorIssueMarkdown(issuePublishModel);
            } else if (model.getType() == IssueMarkdownType.MAINTENANCE_NOTICE) {
                markdown = getMaintenanceNoticeIssueMarkdown(issuePublishModel);
            } else if (model.getType() == IssueMarkdownType.SAST_REPO_REPORT) {
                markdown = getSastRepoIssueMarkdown(issuePublishModel, jsonSerializer);
            } else if (model.getType() == IssueMarkdownType.SAST_FINDING_REPORT) {
                markdown = getSastFindingIssueMarkdown(issuePublishModel, jsonSerializer);
            } else {
                // Reached by an issue constant with no branch here; adding a constant to the
                // family needs both a new branch and a new builder, or it fails at runtime with no
                // message.
                throw new UnsupportedOperationException();
            }
        } else if (markdownType instanceof VulnerabilityCheckRunType) {
            // The cast fixes the static type used for overload choice below, which is what picks
            // the vulnerability versions of the shared builder names.
            VulnerabilityCheckRunPublishModel checkRunModel = (VulnerabilityCheckRunPublishModel) model;
            if (model.getType() == VulnerabilityCheckRunType.FAILED) {
                // getCompleteFailureMarkdown is overloaded; with checkRunModel typed as
                // VulnerabilityCheckRunPublishModel the compiler binds the vulnerability overload,
                // not the SAST one.
                markdown = getCompleteFailureMarkdown(checkRunModel);
            } else if (model.getType() == VulnerabilityCheckRunType.NO_VULNERABILITIES) {
                markdown = getCompleteSuccessMarkdown(checkRunModel);
            } else if (model.getType() == VulnerabilityCheckRunType.FOUND_VULNERABILITIES) {
                markdown = getCompleteFoundVulnerabilitiesMarkdown(checkRunModel);
            } else if (model.getType() == VulnerabilityCheckRunType.IN_PROGRESS) {
                markdown = getInProgressMarkdown(checkRunModel);
            } else if (model.getType() == VulnerabilityCheckRunType.QUEUED) {
                markdown = getQueuedMarkdown(checkRunModel);
            } else if (model.getType() == VulnerabilityCheckRunType.NEUTRAL) {
                // Neutral appears in both the vulnerability and license families; each calls its
                // own overload of getNeutralMarkdown.
                markdown = getNeutralMarkdown(checkRunModel);
            } else if (model.getType() == VulnerabilityCheckRunType.INVALID_PROJECT_TOKEN) {
                markdown = getInvalidProjectTokenMarkdown(checkRunModel);
            } else if (model.getType() == VulnerabilityCheckRunType.PREV_CHECK_RUN_STATUS) {
                markdown = getPrevVulnerabilityCheckRunStatusMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (markdownType instanceof LicenseCheckRunType) {
            LicenseCheckRunPublishModel checkRunModel = (LicenseCheckRunPublishModel) model;
            if (model.getType() == LicenseCheckRunType.FOUND_VIOLATIONS) {
                markdown = getFoundLicenseViolationsMarkdown(checkRunModel);
            } else if (model.getType() == LicenseCheckRunType.NO_VIOLATIONS) {
                markdown = getNoLicenseViolationsMarkdown(checkRunModel);
            } else if (model.getType() == LicenseCheckRunType.PREV_CHECK_RUN_STATUS) {
                markdown = getPrevLicenseCheckRunStatusMarkdown(checkRunModel);
            } else if (model.getType() == LicenseCheckRunType.NEUTRAL) {
                // Example: a model typed LicenseCheckRunType.NEUTRAL passes the license
                // instanceof, is cast to LicenseCheckRunPublishModel, and so calls
                // getNeutralMarkdown(LicenseCheckRunPublishModel) even though the same name also
                // exists for vulnerability models.
                markdown = getNeutralMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (markdownType instanceof MigrationCheckRunType) {
            // Migration, business-unit sync and manual scan families share a started, in-progress,
            // failed, finished shape, each mapped to its own four builders.
            MigrationCheckRunPublishModel checkRunModel = (MigrationCheckRunPublishModel) model;
            if (model.getType() == MigrationCheckRunType.STARTED) {
                markdown = getMigrationStartedMarkdown(checkRunModel);
            } else if (model.getType() == MigrationCheckRunType.IN_PROGRESS) {
                markdown = getMigrationInProgressMarkdown(checkRunModel);
            } else if (model.getType() == MigrationCheckRunType.FAILED) {
                markdown = getMigrationFailedMarkdown(checkRunModel);
            } else if (model.getType() == MigrationCheckRunType.FINISHED) {
                markdown = getMigrationFinishedMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (markdownType instanceof ConfigurationChangeCheckRunType) {
            // Configuration changes have only finished and failed outcomes; any other constant in
            // this family throws.
            ConfigurationChangeCheckRunPublishModel checkRunModel = (ConfigurationChangeCheckRunPublishModel) model;
            if (model.getType() == ConfigurationChangeCheckRunType.FINISHED) {
                markdown = getConfigurationChangeFinishedMarkdown(checkRunModel);
            } else if (model.getType() == ConfigurationChangeCheckRunType.FAILED) {
                markdown = getConfigurationChangeFailedMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (markdownType instanceof IaCViolationCheckRunType) {
            IaCViolationCheckRunPublishModel checkRunModel = (IaCViolationCheckRunPublishModel) model;
            if (model.getType() == IaCViolationCheckRunType.FOUND_VIOLATIONS) {
                markdown = getFoundIaCViolationsMarkdown(checkRunModel);
            } else if (model.getType() == IaCViolationCheckRunType.NO_VIOLATIONS) {
                markdown = getNoIaCViolationsMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (markdownType instanceof BusinessUnitSyncCheckRunType) {
            BusinessUnitSyncCheckRunPublishModel checkRunModel = (BusinessUnitSyncCheckRunPublishModel) model;
            if (model.getType() == BusinessUnitSyncCheckRunType.STARTED) {
                markdown = getBusinessUnitSyncStartedMarkdown(checkRunModel);
            } else if (model.getType() == BusinessUnitSyncCheckRunType.IN_PROGRESS) {
                markdown = getBusinessUnitSyncInProgressMarkdown(checkRunModel);
            } else if (model.getType() == BusinessUnitSyncCheckRunType.FAILED) {
                markdown = getBusinessUnitSyncFailedMarkdown(checkRunModel);
            } else if (model.getType() == BusinessUnitSyncCheckRunType.FINISHED) {
                markdown = getBusinessUnitSyncFinishedMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (markdownType instanceof ManualScanCheckRunType) {
            ManualScanCheckRunPublishModel checkRunModel = (ManualScanCheckRunPublishModel) model;
            if (ManualScanCheckRunType.STARTED.equals(model.getType())
                || VulnerabilityCheckRunType.QUEUED.equals(model.getType())) {
                markdown = getManualScanStartedMarkdown(checkRunModel);
            } else if (model.getType() == ManualScanCheckRunType.IN_PROGRESS) {
                markdown = getManualScanInProgressMarkdown(checkRunModel);
            } else if (model.getType() == ManualScanCheckRunType.FAILED) {
                markdown = getManualScanFailedMarkdown(checkRunModel);
            } else if (model.getType() == ManualScanCheckRunType.FINISHED) {
                markdown = getManualScanFinishedMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (markdownType instanceof SastCheckRunType) {
            // SAST reuses the names getCompleteFailureMarkdown, getCompleteSuccessMarkdown and
            // getInProgressMarkdown; the SastCheckRunPublishModel static type selects the SAST
            // overloads at compile time.
            SastCheckRunPublishModel checkRunModel = (SastCheckRunPublishModel) model;
            if (model.getType() == SastCheckRunType.FAILED) {
                markdown = getCompleteFailureMarkdown(checkRunModel);
            } else if (model.getType() == SastCheckRunType.INVALID_CREDENTIALS) {
                markdown = getInvalidCredentialsMarkdown(checkRunModel);
            } else if (model.getType() == SastCheckRunType.NO_VULNERABILITIES) {
                markdown = getCompleteSuccessMarkdown(checkRunModel);
            } else if (model.getType() == SastCheckRunType.FOUND_VULNERABILITIES) {
                // Unlike its vulnerability counterpart, the SAST found-vulnerabilities builder
                // also takes the serializer, so the two overloads differ in arity as well as model
                // type.
                markdown = getCompleteFoundVulnerabilitiesMarkdown(checkRunModel, jsonSerializer);
            } else if (model.getType() == SastCheckRunType.INITIAL_SCAN) {
                markdown = getInitialScanMarkdown(checkRunModel);
            } else if (model.getType() == SastCheckRunType.IN_PROGRESS) {
                markdown = getInProgressMarkdown(checkRunModel);
            } else if (model.getType() == SastCheckRunType.NO_SUPPORTED_LANGUAGES_DETECTED) {
                markdown = getNoSupportedLanguagesMarkdown(checkRunModel);
            } else if (model.getType() == SastCheckRunType.NO_SUPPORTED_FILES_DETECTED) {
                markdown = getNoSupportedFilesMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (markdownType instanceof CommentMarkdownType) {
            // Casts happen inside each branch because comment constants use different model
            // classes; a mismatched model therefore throws ClassCastException only after its
            // constant has matched.
            if (model.getType() == CommentMarkdownType.SAST_PULL_REQUEST_COMMENT) {
                PullRequestCommentPublishModel commentModel = (PullRequestCommentPublishModel) model;
                markdown = getSastPullRequestCommentMarkdown(commentModel, jsonSerializer);
            } else if (model.getType() == CommentMarkdownType.SAST_SUCCESS_SUPPRESSION_COMMENT) {
                SastFindingCommentPublishModel commentModel = (SastFindingCommentPublishModel) model;
                markdown = getSastSuccessSuppressionCommentMarkdown(commentModel);
            } else if (model.getType() == CommentMarkdownType.SAST_SUCCESS_SUPPRESSION_REQUEST_COMMENT) {
                SastFindingCommentPublishModel commentModel = (SastFindingCommentPublishModel) model;
                markdown = getSastSuccessSuppressionRequestCommentMarkdown(commentModel);
            } else if (model.getType() == CommentMarkdownType.SAST_SUCCESS_COMMENT) {
                SastFindingCommentPublishModel commentModel = (SastFindingCommentPublishModel) model;
                markdown = getSastSuccessCommentMarkdown(commentModel);
            } else if (model.getType() == CommentMarkdownType.SAST_EXTERNAL_COMMENT) {
                ExternalCommentPublishModel commentModel = (ExternalCommentPublishModel) model;
                markdown = getSastExternalCommentMarkdown(commentModel);
            } else if (model.getType() == CommentMarkdownType.SAST_IN_PROGRESS_COMMENT) {
                // In-progress and error comments accept the CommentPublishModel type itself, so
                // any model of that type with these constants is accepted here.
                CommentPublishModel commentModel = (CommentPublishModel) model;
                markdown = getSastInProgressCommentMarkdown(commentModel);
            } else if (model.getType() == CommentMarkdownType.SAST_ERROR_COMMENT) {
                CommentPublishModel commentModel = (CommentPublishModel) model;
                markdown = getSastErrorCommentMarkdown(commentModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else {
            // Covers types from none of the listed families, including a null type; the exception
            // carries no message, so callers see only the exception class.
            throw new UnsupportedOperationException();
        }
        // Never null from dispatch itself; whatever the chosen builder returns is passed back
        // unchanged.
        return markdown;
    }

    /**
     * Issue builders all take IssuePublishModel; which one runs depends only on the
     * IssueMarkdownType constant, not on any subtype of the model.
     */
    protected abstract Markdown getPackageLicenseIssueMarkdown(IssuePublishModel issuePublishModel);

    protected abstract Markdown getSourceLibraryLicenseIssueMarkdown(IssuePublishModel issuePublishModel);

    /**
     * Builders that declare a JsonSerializer get the caller's instance as given to getMarkdown.
     */
    protected abstract Markdown getDependencyGroupedVulnerabilityIssueMarkdown(IssuePublishModel issuePublishModel, JsonSerializer jsonSerializer);

    protected abstract Markdown getPackageVulnerabilityIssueMarkdown(IssuePublishModel issuePublishModel, JsonSerializer jsonSerializer);

    protected abstract Markdown getSourceLibraryVulnerabilityIssueMarkdown(IssuePublishModel issuePublishModel);

    protected abstract Markdown getMultipleLibraryVulnerabilityIssueMarkdown(IssuePublishModel issuePublishModel, JsonSerializer jsonSerializer);

    protected abstract Markdown getIaCVulnerabilityIssueMarkdown(IssuePublishModel issuePublishModel);

    protected abstract Markdown getConfigErrorIssueMarkdown(IssuePublishModel issuePublishModel);

    protected abstract Markdown getMaintenanceNoticeIssueMarkdown(IssuePublishModel issuePublishModel);

    protected abstract Markdown getSastRepoIssueMarkdown(IssuePublishModel issuePublishModel, JsonSerializer jsonSerializer);

    protected abstract Markdown getSastFindingIssueMarkdown(IssuePublishModel issuePublishModel, JsonSerializer jsonSerializer);

    /**
     * Vulnerability check-run builders; several share names with SAST and license builders and are
     * told apart only by parameter type.
     */
    protected abstract Markdown getCompleteFailureMarkdown(VulnerabilityCheckRunPublishModel checkRunModel);

    protected abstract Markdown getCompleteSuccessMarkdown(VulnerabilityCheckRunPublishModel checkRunModel);

    protected abstract Markdown getCompleteFoundVulnerabilitiesMarkdown(VulnerabilityCheckRunPublishModel checkRunModel);

    protected abstract Markdown getInProgressMarkdown(VulnerabilityCheckRunPublishModel checkRunModel);

    protected abstract Markdown getQueuedMarkdown(VulnerabilityCheckRunPublishModel checkRunModel);

    protected abstract Markdown getNeutralMarkdown(VulnerabilityCheckRunPublishModel checkRunModel);

    protected abstract Markdown getInvalidProjectTokenMarkdown(VulnerabilityCheckRunPublishModel checkRunModel);

    protected abstract Markdown getPrevVulnerabilityCheckRunStatusMarkdown(VulnerabilityCheckRunPublishModel checkRunModel);

    /**
     * SAST overloads of the names above; renaming or changing a parameter type here can silently
     * move a call to the other overload or break the build.
     */
    protected abstract Markdown getCompleteFailureMarkdown(SastCheckRunPublishModel checkRunModel);

    protected abstract Markdown getCompleteSuccessMarkdown(SastCheckRunPublishModel checkRunModel);

    /**
     * Only builder among the check-run overloads that also takes the serializer.
     */
    protected abstract Markdown getCompleteFoundVulnerabilitiesMarkdown(SastCheckRunPublishModel checkRunModel, JsonSerializer jsonSerializer);

    protected abstract Markdown getInitialScanMarkdown(SastCheckRunPublishModel checkRunModel);

    protected abstract Markdown getInProgressMarkdown(SastCheckRunPublishModel checkRunModel);

    protected abstract Markdown getNoSupportedLanguagesMarkdown(SastCheckRunPublishModel checkRunModel);

    protected abstract Markdown getNoSupportedFilesMarkdown(SastCheckRunPublishModel checkRunModel);

    protected abstract Markdown getInvalidCredentialsMarkdown(SastCheckRunPublishModel checkRunModel);

    protected abstract Markdown getFoundLicenseViolationsMarkdown(LicenseCheckRunPublishModel checkRunModel);

    protected abstract Markdown getNoLicenseViolationsMarkdown(LicenseCheckRunPublishModel checkRunModel);

    protected abstract Markdown getPrevLicenseCheckRunStatusMarkdown(LicenseCheckRunPublishModel checkRunModel);

    /**
     * License overload of getNeutralMarkdown; chosen for LicenseCheckRunType.NEUTRAL because of
     * the cast to LicenseCheckRunPublishModel.
     */
    protected abstract Markdown getNeutralMarkdown(LicenseCheckRunPublishModel checkRunModel);

    protected abstract Markdown getMigrationStartedMarkdown(MigrationCheckRunPublishModel checkRunModel);

    protected abstract Markdown getMigrationInProgressMarkdown(MigrationCheckRunPublishModel checkRunModel);

    protected abstract Markdown getMigrationFailedMarkdown(MigrationCheckRunPublishModel checkRunModel);

    protected abstract Markdown getMigrationFinishedMarkdown(MigrationCheckRunPublishModel checkRunModel);

    protected abstract Markdown getConfigurationChangeFinishedMarkdown(ConfigurationChangeCheckRunPublishModel checkRunModel);

    protected abstract Markdown getConfigurationChangeFailedMarkdown(ConfigurationChangeCheckRunPublishModel checkRunModel);

    protected abstract Markdown getFoundIaCViolationsMarkdown(IaCViolationCheckRunPublishModel checkRunModel);

    protected abstract Markdown getNoIaCViolationsMarkdown(IaCViolationCheckRunPublishModel checkRunModel);

    protected abstract Markdown getBusinessUnitSyncStartedMarkdown(BusinessUnitSyncCheckRunPublishModel checkRunModel);

    protected abstract Markdown getBusinessUnitSyncInProgressMarkdown(BusinessUnitSyncCheckRunPublishModel checkRunModel);

    protected abstract Markdown getBusinessUnitSyncFailedMarkdown(BusinessUnitSyncCheckRunPublishModel checkRunModel);

    protected abstract Markdown getBusinessUnitSyncFinishedMarkdown(BusinessUnitSyncCheckRunPublishModel checkRunModel);

    /**
     * Manual-scan started builder; it is the branch taken for ManualScanCheckRunType.STARTED.
     */
    protected abstract Markdown getManualScanStartedMarkdown(ManualScanCheckRunPublishModel checkRunModel);

    protected abstract Markdown getManualScanInProgressMarkdown(ManualScanCheckRunPublishModel checkRunModel);

    protected abstract Markdown getManualScanFailedMarkdown(ManualScanCheckRunPublishModel checkRunModel);

    protected abstract Markdown getManualScanFinishedMarkdown(ManualScanCheckRunPublishModel checkRunModel);

    /**
     * Only comment builder that receives the serializer; the pull-request comment model is cast
     * just before this call.
     */
    protected abstract Markdown getSastPullRequestCommentMarkdown(PullRequestCommentPublishModel commentModel, JsonSerializer jsonSerializer);

    /**
     * In-progress and error comment builders take the CommentPublishModel type, while suppression
     * and success comments require SastFindingCommentPublishModel.
     */
    protected abstract Markdown getSastInProgressCommentMarkdown(CommentPublishModel commentModel);

    protected abstract Markdown getSastErrorCommentMarkdown(CommentPublishModel commentModel);

    protected abstract Markdown getSastSuccessSuppressionCommentMarkdown(SastFindingCommentPublishModel commentModel);

    protected abstract Markdown getSastSuccessSuppressionRequestCommentMarkdown(SastFindingCommentPublishModel commentModel);

    protected abstract Markdown getSastSuccessCommentMarkdown(SastFindingCommentPublishModel commentModel);

    /**
     * External comments need ExternalCommentPublishModel; a different model with
     * SAST_EXTERNAL_COMMENT fails at the cast.
     */
    protected abstract Markdown getSastExternalCommentMarkdown(ExternalCommentPublishModel commentModel);

}
