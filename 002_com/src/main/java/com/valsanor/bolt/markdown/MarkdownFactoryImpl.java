/*
 * Turns a MarkdownModel into Markdown by choosing one rendering hook from the model's type,
 * leaving the rendering itself to a subclass. getMarkdown reads the type, uses instanceof to
 * decide which of ten type families it belongs to, and casts the model to that family's
 * publish-model class. It then compares the type with that family's constants to pick one abstract
 * method. The JsonSerializer argument is passed on only to the hooks that declare it. A type with
 * no matching branch ends in UnsupportedOperationException, and the class keeps no state between
 * calls.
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
import com.valsanor.bolt.model.markdown.issue.IssueMarkdownType;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.markdown.MarkdownFactory;
import com.valsanor.common.markdown.MarkdownModel;
import com.valsanor.common.markdown.MarkdownType;

/**
 * Declares no fields, so each getMarkdown call depends only on its two arguments and on what the
 * subclass hooks do.
 */
public abstract class MarkdownFactoryImpl implements MarkdownFactory {

    @Override
    public Markdown getMarkdown(final MarkdownModel model, final JsonSerializer jsonSerializer) {
        // Declared final and left unassigned so the compiler checks that every branch below either
        // assigns it once or throws. A new branch that does neither will not compile.
        final Markdown markdown;

        // Read once here to choose the family. A null type fails every instanceof test and reaches
        // the last else, which throws UnsupportedOperationException. A null model throws
        // NullPointerException on this line before any hook runs.
        final MarkdownType markdownType = model.getType();

        if (markdownType instanceof IssueMarkdownType) {
            // The cast relies on the model's class matching its type family. A model that reports
            // an IssueMarkdownType but is not an IssuePublishModel throws ClassCastException here,
            // before any constant is compared.
            final IssuePublishModel issuePublishModel = (IssuePublishModel) model;

            // Within a family, constants are compared by reference with == against a fresh getType
            // call, so only a constant of this family can match. For example,
            // LICENSE_SOURCE_LIBRARY fails this test and is routed by the next one to
            // getSourceLibraryLicenseIssueMarkdown.
            if (model.getType() == IssueMarkdownType.LICENSE_PACKAGE_LIBRARY) {
                markdown = getPackageLicenseIssueMarkdown(issuePublishModel);
            } else if (model.getType() == IssueMarkdownType.LICENSE_SOURCE_LIBRARY) {
                markdown = getSourceLibraryLicenseIssueMarkdown(issuePublishModel);
            } else if (model.getType() == IssueMarkdownType.DEPENDENCY_GROUPED_VULNERABILITY) {
                // Among issue kinds, only the dependency-grouped, package-vulnerability,
                // multiple-library, SAST repo and SAST finding branches hand on the serializer.
                // The other issue hooks render from the model alone.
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
                // A constant of the issue family that has no branch above throws here and is never
                // tried against another family.
                throw new UnsupportedOperationException();
            }
        } else if (markdownType instanceof VulnerabilityCheckRunType) {
            // Vulnerability check runs need a VulnerabilityCheckRunPublishModel. The declared type
            // of this local decides which overloads the calls below resolve to.
            final VulnerabilityCheckRunPublishModel checkRunModel = (VulnerabilityCheckRunPublishModel) model;

            if (model.getType() == VulnerabilityCheckRunType.FAILED) {
                // getCompleteFailureMarkdown is overloaded, and Java picks the overload from the
                // compile-time type of checkRunModel, so this call reaches the vulnerability
                // variant. The same name in the SAST branch reaches the SastCheckRunPublishModel
                // variant. Changing the local's declared type would change which hook runs.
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
                markdown = getNeutralMarkdown(checkRunModel);
            } else if (model.getType() == VulnerabilityCheckRunType.INVALID_PROJECT_TOKEN) {
                markdown = getInvalidProjectTokenMarkdown(checkRunModel);
            } else if (model.getType() == VulnerabilityCheckRunType.PREV_CHECK_RUN_STATUS) {
                // PREV_CHECK_RUN_STATUS appears in both the vulnerability and license families,
                // and each family sends it to its own hook.
                markdown = getPrevVulnerabilityCheckRunStatusMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (markdownType instanceof LicenseCheckRunType) {
            final LicenseCheckRunPublishModel checkRunModel = (LicenseCheckRunPublishModel) model;

            if (model.getType() == LicenseCheckRunType.FOUND_VIOLATIONS) {
                markdown = getFoundLicenseViolationsMarkdown(checkRunModel);
            } else if (model.getType() == LicenseCheckRunType.NO_VIOLATIONS) {
                markdown = getNoLicenseViolationsMarkdown(checkRunModel);
            } else if (model.getType() == LicenseCheckRunType.PREV_CHECK_RUN_STATUS) {
                markdown = getPrevLicenseCheckRunStatusMarkdown(checkRunModel);
            } else if (model.getType() == LicenseCheckRunType.NEUTRAL) {
                // Resolves to the LicenseCheckRunPublishModel overload of getNeutralMarkdown, not
                // to the vulnerability variant used for VulnerabilityCheckRunType.NEUTRAL.
                markdown = getNeutralMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (markdownType instanceof MigrationCheckRunType) {
            final MigrationCheckRunPublishModel checkRunModel = (MigrationCheckRunPublishModel) model;

            // The migration and business-unit sync families use the same four state names:
            // STARTED, IN_PROGRESS, FAILED and FINISHED. Each family maps them to separate hooks,
            // so the two can be rendered differently.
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
            final ConfigurationChangeCheckRunPublishModel checkRunModel = (ConfigurationChangeCheckRunPublishModel) model;

            // Configuration-change check runs are handled only for FINISHED and FAILED. Any other
            // constant of this family throws.
            if (model.getType() == ConfigurationChangeCheckRunType.FINISHED) {
                markdown = getConfigurationChangeFinishedMarkdown(checkRunModel);
            } else if (model.getType() == ConfigurationChangeCheckRunType.FAILED) {
                markdown = getConfigurationChangeFailedMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (markdownType instanceof IaCViolationCheckRunType) {
            final IaCViolationCheckRunPublishModel checkRunModel = (IaCViolationCheckRunPublishModel) model;

            // IaC check runs have two outcomes, FOUND_VIOLATIONS and NO_VIOLATIONS, each with its
            // own hook.
            if (model.getType() == IaCViolationCheckRunType.FOUND_VIOLATIONS) {
                markdown = getFoundIaCViolationsMarkdown(checkRunModel);
            } else if (model.getType() == IaCViolationCheckRunType.NO_VIOLATIONS) {
                markdown = getNoIaCViolationsMarkdown(checkRunModel);
            } else {
                throw new UnsupportedOperationException();
            }
        } else if (markdownType instanceof BusinessUnitSyncCheckRunType) {
            final BusinessUnitSyncCheckRunPublishModel checkRunModel = (BusinessUnitSyncCheckRunPublishModel) model;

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
            // Manual scan check runs need a ManualScanCheckRunPublishModel. Its four states map to
            // the four getManualScan hooks.
            final ManualScanCheckRunPublishModel checkRunModel = (ManualScanCheckRunPublishModel) model;

            if (ManualScanCheckRunType.STARTED.equals(model.getType()) || VulnerabilityCheckRunType.QUEUED.equals(model.getType())) {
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
            // SAST check runs branch eight ways, through the overloads chosen by this local's type
            // and through the SAST-only hooks for credentials, initial scan and unsupported
            // languages or files.
            final SastCheckRunPublishModel checkRunModel = (SastCheckRunPublishModel) model;

            if (model.getType() == SastCheckRunType.FAILED) {
                markdown = getCompleteFailureMarkdown(checkRunModel);
            } else if (model.getType() == SastCheckRunType.INVALID_CREDENTIALS) {
                markdown = getInvalidCredentialsMarkdown(checkRunModel);
            } else if (model.getType() == SastCheckRunType.NO_VULNERABILITIES) {
                markdown = getCompleteSuccessMarkdown(checkRunModel);
            } else if (model.getType() == SastCheckRunType.FOUND_VULNERABILITIES) {
                // FOUND_VULNERABILITIES is the only SAST check-run state that gets the serializer.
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
            // Comment models are cast to CommentPublishModel. SAST_COMMENT is the only type this
            // family handles, and any other comment type throws.
            final CommentPublishModel commentModel = (CommentPublishModel) model;

            if (model.getType() == CommentMarkdownType.SAST_COMMENT) {
                markdown = getSastCommentMarkdown(commentModel, jsonSerializer);
            } else {
                throw new UnsupportedOperationException();
            }
        } else {
            // Reached when the type belongs to none of the ten families tested above, including
            // when it is null.
            throw new UnsupportedOperationException();
        }

        // Reached only after a hook has assigned markdown, since every other path throws.
        return markdown;
    }

    /**
     * Rendering hooks for issue types. Each one receives the model already cast to
     * IssuePublishModel and is called only for its single IssueMarkdownType constant.
     */
    protected abstract Markdown getPackageLicenseIssueMarkdown(IssuePublishModel issuePublishModel);

    protected abstract Markdown getSourceLibraryLicenseIssueMarkdown(IssuePublishModel issuePublishModel);

    /**
     * Takes the serializer in addition to the model, unlike the license and source-library hooks.
     */
    protected abstract Markdown getDependencyGroupedVulnerabilityIssueMarkdown(IssuePublishModel issuePublishModel,
                                                                                 JsonSerializer jsonSerializer);

    protected abstract Markdown getPackageVulnerabilityIssueMarkdown(IssuePublishModel issuePublishModel,
                                                                       JsonSerializer jsonSerializer);

    protected abstract Markdown getSourceLibraryVulnerabilityIssueMarkdown(IssuePublishModel issuePublishModel);

    protected abstract Markdown getMultipleLibraryVulnerabilityIssueMarkdown(IssuePublishModel issuePublishModel,
                                                                               JsonSerializer jsonSerializer);

    protected abstract Markdown getIaCVulnerabilityIssueMarkdown(IssuePublishModel issuePublishModel);

    protected abstract Markdown getConfigErrorIssueMarkdown(IssuePublishModel issuePublishModel);

    protected abstract Markdown getMaintenanceNoticeIssueMarkdown(IssuePublishModel issuePublishModel);

    /**
     * The SAST repo and SAST finding hooks both receive the serializer passed to getMarkdown.
     */
    protected abstract Markdown getSastRepoIssueMarkdown(IssuePublishModel issuePublishModel,
                                                           final JsonSerializer jsonSerializer);

    protected abstract Markdown getSastFindingIssueMarkdown(IssuePublishModel issuePublishModel,
                                                              final JsonSerializer jsonSerializer);

    /**
     * Vulnerability check-run hooks. Several share names with SAST hooks and are told apart only
     * by the parameter type.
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
     * SAST overload of getCompleteFailureMarkdown, reached only from the SastCheckRunType.FAILED
     * branch.
     */
    protected abstract Markdown getCompleteFailureMarkdown(SastCheckRunPublishModel checkRunModel);

    protected abstract Markdown getCompleteSuccessMarkdown(SastCheckRunPublishModel checkRunModel);

    /**
     * The only check-run hook that also takes the serializer.
     */
    protected abstract Markdown getCompleteFoundVulnerabilitiesMarkdown(SastCheckRunPublishModel checkRunModel,
                                                                          final JsonSerializer jsonSerializer);

    protected abstract Markdown getInitialScanMarkdown(SastCheckRunPublishModel checkRunModel);

    protected abstract Markdown getInProgressMarkdown(SastCheckRunPublishModel checkRunModel);

    protected abstract Markdown getNoSupportedLanguagesMarkdown(SastCheckRunPublishModel checkRunModel);

    protected abstract Markdown getNoSupportedFilesMarkdown(SastCheckRunPublishModel checkRunModel);

    /**
     * Called for SastCheckRunType.INVALID_CREDENTIALS. No other family calls it.
     */
    protected abstract Markdown getInvalidCredentialsMarkdown(SastCheckRunPublishModel checkRunModel);

    /**
     * License check-run hooks, covering found violations, no violations, previous status and
     * neutral.
     */
    protected abstract Markdown getFoundLicenseViolationsMarkdown(LicenseCheckRunPublishModel checkRunModel);

    protected abstract Markdown getNoLicenseViolationsMarkdown(LicenseCheckRunPublishModel checkRunModel);

    protected abstract Markdown getPrevLicenseCheckRunStatusMarkdown(LicenseCheckRunPublishModel checkRunModel);

    /**
     * License overload of getNeutralMarkdown. It is separate from the vulnerability overload even
     * though both are named alike.
     */
    protected abstract Markdown getNeutralMarkdown(LicenseCheckRunPublishModel checkRunModel);

    /**
     * Migration hooks, one for each of the four migration states.
     */
    protected abstract Markdown getMigrationStartedMarkdown(MigrationCheckRunPublishModel checkRunModel);

    protected abstract Markdown getMigrationInProgressMarkdown(MigrationCheckRunPublishModel checkRunModel);

    protected abstract Markdown getMigrationFailedMarkdown(MigrationCheckRunPublishModel checkRunModel);

    protected abstract Markdown getMigrationFinishedMarkdown(MigrationCheckRunPublishModel checkRunModel);

    /**
     * Configuration-change hooks, called for FINISHED and FAILED only.
     */
    protected abstract Markdown getConfigurationChangeFinishedMarkdown(ConfigurationChangeCheckRunPublishModel checkRunModel);

    protected abstract Markdown getConfigurationChangeFailedMarkdown(ConfigurationChangeCheckRunPublishModel checkRunModel);

    /**
     * IaC violation check-run hooks, one for each of the two outcomes.
     */
    protected abstract Markdown getFoundIaCViolationsMarkdown(IaCViolationCheckRunPublishModel checkRunModel);

    protected abstract Markdown getNoIaCViolationsMarkdown(IaCViolationCheckRunPublishModel checkRunModel);

    /**
     * Business-unit sync hooks, one for each of the four sync states.
     */
    protected abstract Markdown getBusinessUnitSyncStartedMarkdown(BusinessUnitSyncCheckRunPublishModel checkRunModel);

    protected abstract Markdown getBusinessUnitSyncInProgressMarkdown(BusinessUnitSyncCheckRunPublishModel checkRunModel);

    protected abstract Markdown getBusinessUnitSyncFailedMarkdown(BusinessUnitSyncCheckRunPublishModel checkRunModel);

    protected abstract Markdown getBusinessUnitSyncFinishedMarkdown(BusinessUnitSyncCheckRunPublishModel checkRunModel);

    /**
     * Manual scan hooks. The started hook is reached from the first manual scan branch.
     */
    protected abstract Markdown getManualScanStartedMarkdown(ManualScanCheckRunPublishModel checkRunModel);

    protected abstract Markdown getManualScanInProgressMarkdown(ManualScanCheckRunPublishModel checkRunModel);

    protected abstract Markdown getManualScanFailedMarkdown(ManualScanCheckRunPublishModel checkRunModel);

    protected abstract Markdown getManualScanFinishedMarkdown(ManualScanCheckRunPublishModel checkRunModel);

    /**
     * The only comment hook, called for CommentMarkdownType.SAST_COMMENT together with the
     * serializer passed to getMarkdown.
     */
    protected abstract Markdown getSastCommentMarkdown(CommentPublishModel commentModel, final JsonSerializer jsonSerializer);
}
