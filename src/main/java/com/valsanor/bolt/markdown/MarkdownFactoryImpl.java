/*
 * Turns a publish model into a Markdown body by reading the model's type tag and calling the
 * matching protected hook. getMarkdown first uses instanceof to test which family the tag belongs
 * to: issues, one of eight check-run kinds, or comments. It then casts the model to that family's
 * publish model class and compares the tag by reference against each constant to pick one hook.
 * Nearly all hooks are abstract, so a concrete subclass supplies the text; two hooks throw
 * UnsupportedOperationException by default and one builds a short remediation reply itself. The
 * JsonSerializer passed in is only forwarded to hooks whose signatures take it.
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

/**
 * A subclass must implement every abstract hook to compile. The class holds no fields, so each
 * call depends only on the model and serializer passed to getMarkdown.
 */
public abstract class MarkdownFactoryImpl implements MarkdownFactory {

    @Override
    public Markdown getMarkdown(final MarkdownModel model, final JsonSerializer jsonSerializer) {
        // Declared final without an initializer; every branch either assigns it exactly once or
        // throws, and the compiler checks this, so a new branch that forgets to assign will not
        // compile.
        final Markdown markdown;

        // All issue tags share IssuePublishModel, so the cast happens once before the inner chain;
        // if the model's class does not match, the cast throws ClassCastException before any hook
        // runs.
        if (model.getType() instanceof IssueMarkdownType) {
            final IssuePublishModel issuePublishModel = (IssuePublishModel) model;

            // For example, a model whose getType() returns LICENSE_PACKAGE_LIBRARY lands here, and
            // its text comes entirely from the subclass's getPackageLicenseIssueMarkdown.
            if (model.getType() == IssueMarkdownType.LICENSE_PACKAGE_LIBRARY) {
                markdown = this.getPackageLicenseIssueMarkdown(issuePublishModel);
            } else if (model.getType() == IssueMarkdownType.LICENSE_SOURCE_LIBRARY) {
                markdown = this.getSourceLibraryLicenseIssueMarkdown(issuePublishModel);
            } else if (model.getType() == IssueMarkdownType.DEPENDENCY_GROUPED_VULNERABILITY) {
                // Only the dependency-grouped, package vulnerability, multiple-library and the two
                // SAST issue kinds receive the serializer; the other issue hooks get the model
                // alone.
                markdown = this.getDependencyGroupedVulnerabilityIssueMarkdown(issuePublishModel, jsonSerializer);
            } else if (model.getType() == IssueMarkdownType.VULNERABILITY_PACKAGE_LIBRARY) {
                markdown = this.getPackageVulnerabilityIssueMarkdown(issuePublishModel, jsonSerializer);
            } else if (model.getType() == IssueMarkdownType.VULNERABILITY_SOURCE_LIBRARY) {
                markdown = this.getSourceLibraryVulnerabilityIssueMarkdown(issuePublishModel);
            } else if (model.getType() == IssueMarkdownType.VULNERABILITY_MULTIPLE_LIBRARIES) {
                markdown = this.getMultipleLibraryVulnerabilityIssueMarkdown(issuePublishModel, jsonSerializer);
            } else if (model.getType() == IssueMarkdownType.IAC_VIOLATION) {
                markdown = this.getIaCVulnerabilityIssueMarkdown(issuePublishModel);
            } else if (model.getType() == IssueMarkdownType.CONFIG_ERROR) {
                markdown = this.getConfigErrorIssueMarkdown(issuePublishModel);
            } else if (model.getType() == IssueMarkdownType.MAINTENANCE_NOTICE) {
                markdown = this.getMaintenanceNoticeIssueMarkdown(issuePublishModel);
            } else if (model.getType() == IssueMarkdownType.SAST_REPO_REPORT) {
                markdown = this.getSastRepoIssueMarkdown(issuePublishModel, jsonSerializer);
            } else if (model.getType() == IssueMarkdownType.SAST_FINDING_REPORT) {
                markdown = this.getSastFindingIssueMarkdown(issuePublishModel, jsonSerializer);
            } else {
                // Reached for an IssueMarkdownType constant not named above; the exception is
                // created without a message.
                throw new UnsupportedOperationException();
            }
        } else if (model.getType() instanceof VulnerabilityCheckRunType) {
            // The hooks called in this branch are the VulnerabilityCheckRunPublishModel overloads
            // because checkRunModel has that static type, even though the SAST branch calls hooks
            // with the same names.
            final VulnerabilityCheckRunPublishModel checkRunModel = (VulnerabilityCheckRunPublishModel) model;

            if (model.getType() == VulnerabilityCheckRunType.FAILED) {
                markdown = this.getCompleteFailureMarkdown(checkRunModel);
            } else if (model.getType() == VulnerabilityCheckRunType.NO_VULNERABILITIES) {
                markdown = this.getCompleteSuccessMarkdown(checkRunModel);
            } else if (model.getType() == VulnerabilityCheckRunType.FOUND_VULNERABILITIES) {
                markdown = this.getCompleteFoundVulnerabilitiesMarkdown(checkRunModel);
            } else if (model.getType() == VulnerabilityCheckRunType.IN_PROGRESS) {
                markdown = this.getInProgressMarkdown(checkRunModel);
            } else if (model.getType() == VulnerabilityCheckRunType.QUEUED) {
                markdown = this.getQueuedMarkdown(checkRunModel);
            } else if (model.getType() == VulnerabilityCheckRunType.NEUTRAL) {
                // NEUTRAL resolves to the vulnerability overload of getNeutralMarkdown; the
                // license branch below reaches the other overload with the same name.
                markdown = this.getNeutralMarkdown(checkRunModel);
            } else if (model.getType() == VulnerabilityCheckRunType.INVALID_PROJECT_TOKEN) {
                markdown = this.getInvalidProjectTokenMarkdown(checkRunModel);
            } else if (model.getType() == VulnerabilityCheckRunType.PREV_CHECK_RUN_STATUS) {
                markdown = this.getPrevVulnerabilityCheckRunStatusMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (model.getType() instanceof LicenseCheckRunType) {
            // License check runs have four handled states, each with its own hook, except NEUTRAL,
            // which shares its method name with the vulnerability family.
            final LicenseCheckRunPublishModel checkRunModel = (LicenseCheckRunPublishModel) model;

            if (model.getType() == LicenseCheckRunType.FOUND_VIOLATIONS) {
                markdown = this.getFoundLicenseViolationsMarkdown(checkRunModel);
            } else if (model.getType() == LicenseCheckRunType.NO_VIOLATIONS) {
                markdown = this.getNoLicenseViolationsMarkdown(checkRunModel);
            } else if (model.getType() == LicenseCheckRunType.PREV_CHECK_RUN_STATUS) {
                markdown = this.getPrevLicenseCheckRunStatusMarkdown(checkRunModel);
            } else if (model.getType() == LicenseCheckRunType.NEUTRAL) {
                markdown = this.getNeutralMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (model.getType() instanceof MigrationCheckRunType) {
            // Migration states STARTED, IN_PROGRESS, FAILED and FINISHED each map to their own
            // hook; any other tag of this type throws.
            final MigrationCheckRunPublishModel checkRunModel = (MigrationCheckRunPublishModel) model;

            if (model.getType() == MigrationCheckRunType.STARTED) {
                markdown = this.getMigrationStartedMarkdown(checkRunModel);
            } else if (model.getType() == MigrationCheckRunType.IN_PROGRESS) {
                markdown = this.getMigrationInProgressMarkdown(checkRunModel);
            } else if (model.getType() == MigrationCheckRunType.FAILED) {
                markdown = this.getMigrationFailedMarkdown(checkRunModel);
            } else if (model.getType() == MigrationCheckRunType.FINISHED) {
                markdown = this.getMigrationFinishedMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (model.getType() instanceof ConfigurationChangeCheckRunType) {
            // Only FINISHED and FAILED are handled for configuration changes, so any other state
            // of this type reaches the exception.
            final ConfigurationChangeCheckRunPublishModel checkRunModel = (ConfigurationChangeCheckRunPublishModel) model;

            if (model.getType() == ConfigurationChangeCheckRunType.FINISHED) {
                markdown = this.getConfigurationChangeFinishedMarkdown(checkRunModel);
            } else if (model.getType() == ConfigurationChangeCheckRunType.FAILED) {
                markdown = this.getConfigurationChangeFailedMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (model.getType() instanceof IaCViolationCheckRunType) {
            // IaC check runs only distinguish found versus no violations; the IAC_VIOLATION issue
            // tag is handled separately in the issue branch.
            final IaCViolationCheckRunPublishModel checkRunModel = (IaCViolationCheckRunPublishModel) model;

            if (model.getType() == IaCViolationCheckRunType.FOUND_VIOLATIONS) {
                markdown = this.getFoundIaCViolationsMarkdown(checkRunModel);
            } else if (model.getType() == IaCViolationCheckRunType.NO_VIOLATIONS) {
                markdown = this.getNoIaCViolationsMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (model.getType() instanceof BusinessUnitSyncCheckRunType) {
            // Business unit sync uses the same four-state set as migration but its own model class
            // and hooks.
            final BusinessUnitSyncCheckRunPublishModel checkRunModel = (BusinessUnitSyncCheckRunPublishModel) model;

            if (model.getType() == BusinessUnitSyncCheckRunType.STARTED) {
                markdown = this.getBusinessUnitSyncStartedMarkdown(checkRunModel);
            } else if (model.getType() == BusinessUnitSyncCheckRunType.IN_PROGRESS) {
                markdown = this.getBusinessUnitSyncInProgressMarkdown(checkRunModel);
            } else if (model.getType() == BusinessUnitSyncCheckRunType.FAILED) {
                markdown = this.getBusinessUnitSyncFailedMarkdown(checkRunModel);
            } else if (model.getType() == BusinessUnitSyncCheckRunType.FINISHED) {
                markdown = this.getBusinessUnitSyncFinishedMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (model.getType() instanceof ManualScanCheckRunType) {
            // STARTED, IN_PROGRESS, FAILED and FINISHED each lead to their own manual scan hook;
            // the cast to ManualScanCheckRunPublishModel happens before any state is checked.
            final ManualScanCheckRunPublishModel checkRunModel = (ManualScanCheckRunPublishModel) model;

            if (ManualScanCheckRunType.STARTED.equals(model.getType()) || VulnerabilityCheckRunType.QUEUED.equals(model.getType())) {
                markdown = this.getManualScanStartedMarkdown(checkRunModel);
            } else if (model.getType() == ManualScanCheckRunType.IN_PROGRESS) {
                markdown = this.getManualScanInProgressMarkdown(checkRunModel);
            } else if (model.getType() == ManualScanCheckRunType.FAILED) {
                markdown = this.getManualScanFailedMarkdown(checkRunModel);
            } else if (model.getType() == ManualScanCheckRunType.FINISHED) {
                markdown = this.getManualScanFinishedMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (model.getType() instanceof SastCheckRunType) {
            // The names getCompleteFailureMarkdown, getCompleteSuccessMarkdown and
            // getInProgressMarkdown are shared with the vulnerability branch; the
            // SastCheckRunPublishModel static type of checkRunModel selects the SAST overloads at
            // compile time.
            final SastCheckRunPublishModel checkRunModel = (SastCheckRunPublishModel) model;

            if (model.getType() == SastCheckRunType.FAILED) {
                markdown = this.getCompleteFailureMarkdown(checkRunModel);
            } else if (model.getType() == SastCheckRunType.INVALID_CREDENTIALS) {
                markdown = this.getInvalidCredentialsMarkdown(checkRunModel);
            } else if (model.getType() == SastCheckRunType.NO_VULNERABILITIES) {
                markdown = this.getCompleteSuccessMarkdown(checkRunModel);
            } else if (model.getType() == SastCheckRunType.FOUND_VULNERABILITIES) {
                // Unlike its vulnerability counterpart, the SAST found-vulnerabilities overload
                // also takes the serializer.
                markdown = this.getCompleteFoundVulnerabilitiesMarkdown(checkRunModel, jsonSerializer);
            } else if (model.getType() == SastCheckRunType.INITIAL_SCAN) {
                markdown = this.getInitialScanMarkdown(checkRunModel);
            } else if (model.getType() == SastCheckRunType.IN_PROGRESS) {
                markdown = this.getInProgressMarkdown(checkRunModel);
            } else if (model.getType() == SastCheckRunType.NO_SUPPORTED_LANGUAGES_DETECTED) {
                markdown = this.getNoSupportedLanguagesMarkdown(checkRunModel);
            } else if (model.getType() == SastCheckRunType.NO_SUPPORTED_FILES_DETECTED) {
                markdown = this.getNoSupportedFilesMarkdown(checkRunModel);
            } else if (model.getType() == SastCheckRunType.SUPERSEDED) {
                markdown = this.getSupersededMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (model.getType() instanceof CommentMarkdownType) {
            // Comment tags do not share one model class, so each branch casts separately to a
            // pull-request, SAST finding, external or base CommentPublishModel; a model of the
            // wrong class for its tag throws ClassCastException.
            if (model.getType() == CommentMarkdownType.SAST_PULL_REQUEST_COMMENT) {
                final PullRequestCommentPublishModel commentModel = (PullRequestCommentPublishModel) model;
                markdown = this.getSastPullRequestCommentMarkdown(commentModel, jsonSerializer);
            } else if (model.getType() == CommentMarkdownType.SAST_PULL_REQUEST_SUMMARY_COMMENT) {
                final PullRequestCommentPublishModel commentModel = (PullRequestCommentPublishModel) model;
                markdown = this.getSastPullRequestSummaryCommentMarkdown(commentModel);
            } else if (model.getType() == CommentMarkdownType.SAST_SUCCESS_SUPPRESSION_COMMENT) {
                final SastFindingCommentPublishModel commentModel = (SastFindingCommentPublishModel) model;
                markdown = this.getSastSuccessSuppressionCommentMarkdown(commentModel);
            } else if (model.getType() == CommentMarkdownType.SAST_SUCCESS_SUPPRESSION_REQUEST_COMMENT) {
                final SastFindingCommentPublishModel commentModel = (SastFindingCommentPublishModel) model;
                markdown = this.getSastSuccessSuppressionRequestCommentMarkdown(commentModel);
            } else if (model.getType() == CommentMarkdownType.SAST_SUCCESS_COMMENT) {
                final SastFindingCommentPublishModel commentModel = (SastFindingCommentPublishModel) model;
                markdown = this.getSastSuccessCommentMarkdown(commentModel);
            } else if (model.getType() == CommentMarkdownType.SAST_EXTERNAL_COMMENT) {
                final ExternalCommentPublishModel commentModel = (ExternalCommentPublishModel) model;
                markdown = this.getSastExternalCommentMarkdown(commentModel);
            } else if (model.getType() == CommentMarkdownType.SAST_EXTERNAL_SUPPRESSION) {
                final ExternalCommentPublishModel commentModel = (ExternalCommentPublishModel) model;
                markdown = this.getSastExternalSuppressionMarkdown(commentModel);
            } else if (model.getType() == CommentMarkdownType.SAST_EXTERNAL_SUPPRESSION_REJECTED) {
                final ExternalCommentPublishModel commentModel = (ExternalCommentPublishModel) model;
                markdown = this.getSastExternalSuppressionRejectedMarkdown(commentModel);
            } else if (model.getType() == CommentMarkdownType.SAST_IN_PROGRESS_COMMENT) {
                final CommentPublishModel commentModel = (CommentPublishModel) model;
                markdown = this.getSastInProgressCommentMarkdown(commentModel);
            } else if (model.getType() == CommentMarkdownType.SAST_ERROR_COMMENT) {
                final CommentPublishModel commentModel = (CommentPublishModel) model;
                markdown = this.getSastErrorCommentMarkdown(commentModel);
            } else if (model.getType() == CommentMarkdownType.SAST_ERROR_TOO_LONG_COMMENT) {
                final CommentPublishModel commentModel = (CommentPublishModel) model;
                markdown = this.getSastErrorTooLongCommentMarkdown(commentModel);
            } else if (model.getType() == CommentMarkdownType.SAST_SUCCESS_REMEDIATION_PR_COMMENT) {
                final CommentPublishModel commentModel = (CommentPublishModel) model;
                // The four remediation result tags skip the abstract hooks and share
                // getSastRemediationResultCommentMarkdown, differing only in the fixed first line
                // passed as message.
                markdown = this.getSastRemediationResultCommentMarkdown(
                        commentModel,
                        ":heavy_check_mark: Remediation pull request created.");
            } else if (model.getType() == CommentMarkdownType.SAST_SUCCESS_REMEDIATION_COMMIT_COMMENT) {
                final CommentPublishModel commentModel = (CommentPublishModel) model;
                markdown = this.getSastRemediationResultCommentMarkdown(
                        commentModel,
                        ":heavy_check_mark: Remediation changes committed to the branch.");
            } else if (model.getType() == CommentMarkdownType.SAST_SUCCESS_REMEDIATION_FEEDBACK_COMMENT) {
                final CommentPublishModel commentModel = (CommentPublishModel) model;
                markdown = this.getSastRemediationResultCommentMarkdown(
                        commentModel,
                        ":heavy_check_mark: Thank you, your remediation feedback was recorded.");
            } else if (model.getType() == CommentMarkdownType.SAST_SUCCESS_REFRESH_COMMENT) {
                final CommentPublishModel commentModel = (CommentPublishModel) model;
                markdown = this.getSastRemediationResultCommentMarkdown(
                        commentModel, ":heavy_check_mark: Finding details refreshed.");
            } else {
                throw new UnsupportedOperationException();
            }
        } else {
            // Reached when the tag belongs to none of the ten families tested above, including
            // when getType() returns null.
            throw new UnsupportedOperationException();
        }

        return markdown;
    }

    /**
     * Builds the reply without a subclass. The lambda captures model and message and reads
     * getSupportToken() each time the returned Markdown is evaluated, not when it is created. With
     * message ":heavy_check_mark: Finding details refreshed." and token abc, it yields that line,
     * a blank line, then Support token: `abc` followed by two newlines. A null token is
     * concatenated as the text null.
     */
    protected Markdown getSastRemediationResultCommentMarkdown(final CommentPublishModel model, final String message) {
        return () -> message + "\n\n"
                + "Support token: `" + model.getSupportToken() + "`\n\n";
    }

    /**
     * Hooks for IssueMarkdownType tags; each receives the model already cast to IssuePublishModel
     * by getMarkdown.
     */
    protected abstract Markdown getPackageLicenseIssueMarkdown(final IssuePublishModel publishModel);

    protected abstract Markdown getSourceLibraryLicenseIssueMarkdown(final IssuePublishModel publishModel);

    /**
     * Called for DEPENDENCY_GROUPED_VULNERABILITY with the same serializer the caller passed to
     * getMarkdown, unchanged.
     */
    protected abstract Markdown getDependencyGroupedVulnerabilityIssueMarkdown(
            final IssuePublishModel publishModel,
            final JsonSerializer jsonSerializer);

    protected abstract Markdown getPackageVulnerabilityIssueMarkdown(
            final IssuePublishModel publishModel,
            final JsonSerializer jsonSerializer);

    protected abstract Markdown getSourceLibraryVulnerabilityIssueMarkdown(final IssuePublishModel publishModel);

    protected abstract Markdown getMultipleLibraryVulnerabilityIssueMarkdown(
            final IssuePublishModel publishModel,
            final JsonSerializer jsonSerializer);

    /**
     * Reached from the IAC_VIOLATION issue tag; IaC check-run results use
     * getFoundIaCViolationsMarkdown and getNoIaCViolationsMarkdown instead.
     */
    protected abstract Markdown getIaCVulnerabilityIssueMarkdown(final IssuePublishModel publishModel);

    protected abstract Markdown getConfigErrorIssueMarkdown(final IssuePublishModel publishModel);

    protected abstract Markdown getMaintenanceNoticeIssueMarkdown(final IssuePublishModel publishModel);

    protected abstract Markdown getSastRepoIssueMarkdown(final IssuePublishModel publishModel, final JsonSerializer jsonSerializer);

    protected abstract Markdown getSastFindingIssueMarkdown(final IssuePublishModel publishModel, final JsonSerializer jsonSerializer);

    /**
     * Vulnerability check-run hooks, one per VulnerabilityCheckRunType handled in getMarkdown;
     * none of them receives the serializer.
     */
    protected abstract Markdown getCompleteFailureMarkdown(final VulnerabilityCheckRunPublishModel publishModel);

    protected abstract Markdown getCompleteSuccessMarkdown(final VulnerabilityCheckRunPublishModel publishModel);

    protected abstract Markdown getCompleteFoundVulnerabilitiesMarkdown(final VulnerabilityCheckRunPublishModel publishModel);

    protected abstract Markdown getInProgressMarkdown(final VulnerabilityCheckRunPublishModel publishModel);

    /**
     * Reached from the QUEUED vulnerability state; the SAST branch has no queued hook of its own.
     */
    protected abstract Markdown getQueuedMarkdown(final VulnerabilityCheckRunPublishModel publishModel);

    protected abstract Markdown getNeutralMarkdown(final VulnerabilityCheckRunPublishModel publishModel);

    protected abstract Markdown getInvalidProjectTokenMarkdown(final VulnerabilityCheckRunPublishModel publishModel);

    protected abstract Markdown getPrevVulnerabilityCheckRunStatusMarkdown(final VulnerabilityCheckRunPublishModel publishModel);

    /**
     * SAST overloads of the failure, success and in-progress hooks. getMarkdown picks them over
     * the vulnerability versions only by the argument's static type, so changing the cast type in
     * the SAST branch would switch which overloads run.
     */
    protected abstract Markdown getCompleteFailureMarkdown(final SastCheckRunPublishModel publishModel);

    protected abstract Markdown getCompleteSuccessMarkdown(final SastCheckRunPublishModel publishModel);

    protected abstract Markdown getCompleteFoundVulnerabilitiesMarkdown(
            final SastCheckRunPublishModel publishModel,
            final JsonSerializer jsonSerializer);

    protected abstract Markdown getInitialScanMarkdown(final SastCheckRunPublishModel publishModel);

    protected abstract Markdown getInProgressMarkdown(final SastCheckRunPublishModel publishModel);

    protected abstract Markdown getNoSupportedLanguagesMarkdown(final SastCheckRunPublishModel publishModel);

    protected abstract Markdown getNoSupportedFilesMarkdown(final SastCheckRunPublishModel publishModel);

    /**
     * Used for SastCheckRunType.INVALID_CREDENTIALS; the vulnerability family's token problem goes
     * to getInvalidProjectTokenMarkdown instead.
     */
    protected abstract Markdown getInvalidCredentialsMarkdown(final SastCheckRunPublishModel publishModel);

    /**
     * A concrete default that throws, so unlike the abstract hooks a subclass compiles without it,
     * and SUPERSEDED check runs fail at run time until it is overridden.
     */
    protected Markdown getSupersededMarkdown(final SastCheckRunPublishModel publishModel) {
        throw new UnsupportedOperationException();
    }

    /**
     * License check-run hooks, reached after getMarkdown casts the model to
     * LicenseCheckRunPublishModel.
     */
    protected abstract Markdown getFoundLicenseViolationsMarkdown(final LicenseCheckRunPublishModel publishModel);

    protected abstract Markdown getNoLicenseViolationsMarkdown(final LicenseCheckRunPublishModel publishModel);

    protected abstract Markdown getPrevLicenseCheckRunStatusMarkdown(final LicenseCheckRunPublishModel publishModel);

    protected abstract Markdown getNeutralMarkdown(final LicenseCheckRunPublishModel publishModel);

    /**
     * Migration hooks, one per handled MigrationCheckRunType state.
     */
    protected abstract Markdown getMigrationStartedMarkdown(final MigrationCheckRunPublishModel publishModel);

    protected abstract Markdown getMigrationInProgressMarkdown(final MigrationCheckRunPublishModel publishModel);

    protected abstract Markdown getMigrationFailedMarkdown(final MigrationCheckRunPublishModel publishModel);

    protected abstract Markdown getMigrationFinishedMarkdown(final MigrationCheckRunPublishModel publishModel);

    /**
     * getMarkdown's chain has only two configuration change states, so this family has no started
     * or in-progress hook.
     */
    protected abstract Markdown getConfigurationChangeFinishedMarkdown(final ConfigurationChangeCheckRunPublishModel publishModel);

    protected abstract Markdown getConfigurationChangeFailedMarkdown(final ConfigurationChangeCheckRunPublishModel publishModel);

    protected abstract Markdown getFoundIaCViolationsMarkdown(final IaCViolationCheckRunPublishModel publishModel);

    protected abstract Markdown getNoIaCViolationsMarkdown(final IaCViolationCheckRunPublishModel publishModel);

    /**
     * Business unit sync hooks, matching the four states handled for BusinessUnitSyncCheckRunType.
     */
    protected abstract Markdown getBusinessUnitSyncStartedMarkdown(final BusinessUnitSyncCheckRunPublishModel publishModel);

    protected abstract Markdown getBusinessUnitSyncInProgressMarkdown(final BusinessUnitSyncCheckRunPublishModel publishModel);

    protected abstract Markdown getBusinessUnitSyncFailedMarkdown(final BusinessUnitSyncCheckRunPublishModel publishModel);

    protected abstract Markdown getBusinessUnitSyncFinishedMarkdown(final BusinessUnitSyncCheckRunPublishModel publishModel);

    /**
     * Manual scan hooks, each taking the model cast to ManualScanCheckRunPublishModel.
     */
    protected abstract Markdown getManualScanStartedMarkdown(final ManualScanCheckRunPublishModel publishModel);

    protected abstract Markdown getManualScanInProgressMarkdown(final ManualScanCheckRunPublishModel publishModel);

    protected abstract Markdown getManualScanFailedMarkdown(final ManualScanCheckRunPublishModel publishModel);

    protected abstract Markdown getManualScanFinishedMarkdown(final ManualScanCheckRunPublishModel publishModel);

    /**
     * The only comment hook that receives the serializer.
     */
    protected abstract Markdown getSastPullRequestCommentMarkdown(
            final PullRequestCommentPublishModel publishModel,
            final JsonSerializer jsonSerializer);

    /**
     * Throws by default, like getSupersededMarkdown, so SAST_PULL_REQUEST_SUMMARY_COMMENT renders
     * only when a subclass overrides it.
     */
    protected Markdown getSastPullRequestSummaryCommentMarkdown(final PullRequestCommentPublishModel publishModel) {
        throw new UnsupportedOperationException();
    }

    /**
     * Hooks for the in-progress and error comments, taking the base CommentPublishModel; the
     * remediation result tags use the same model class but go to
     * getSastRemediationResultCommentMarkdown.
     */
    protected abstract Markdown getSastInProgressCommentMarkdown(final CommentPublishModel publishModel);

    protected abstract Markdown getSastErrorCommentMarkdown(final CommentPublishModel publishModel);

    protected abstract Markdown getSastErrorTooLongCommentMarkdown(final CommentPublishModel publishModel);

    /**
     * SAST finding comment hooks for the suppression confirmation, suppression request and plain
     * success replies; getMarkdown casts to SastFindingCommentPublishModel before calling them.
     */
    protected abstract Markdown getSastSuccessSuppressionCommentMarkdown(final SastFindingCommentPublishModel publishModel);

    protected abstract Markdown getSastSuccessSuppressionRequestCommentMarkdown(final SastFindingCommentPublishModel publishModel);

    protected abstract Markdown getSastSuccessCommentMarkdown(final SastFindingCommentPublishModel publishModel);

    /**
     * External comment hooks, including the rejected suppression variant; the model must be an
     * ExternalCommentPublishModel, or getMarkdown's cast fails before these run.
     */
    protected abstract Markdown getSastExternalCommentMarkdown(final ExternalCommentPublishModel publishModel);

    protected abstract Markdown getSastExternalSuppressionMarkdown(final ExternalCommentPublishModel publishModel);

    protected abstract Markdown getSastExternalSuppressionRejectedMarkdown(final ExternalCommentPublishModel publishModel);
}
