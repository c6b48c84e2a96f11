/*
 * Maps each kind of publish model, and each state within that kind, to a concrete GitHub markdown
 * body by overriding the inherited protected factory methods of MarkdownFactoryImpl. Every
 * override but one constructs a fresh body from the model it receives, and passes the caller's
 * JsonSerializer only where that body's constructor takes one. The class declares no fields, so
 * calls share no state and need no order. Vulnerability, SAST and license methods share names and
 * differ by parameter type, and the maintenance-notice hook returns null.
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
import com.valsanor.bolt.gh.service.body.checks.markdown.sast.SastSupersededMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.vulnerability.CompleteFailureMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.vulnerability.CompleteFoundVulnerabilitiesMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.vulnerability.CompleteSuccessMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.vulnerability.InProgressMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.vulnerability.InvalidProjectTokenMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.vulnerability.NeutralMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.vulnerability.PrevVulnerabilityCheckRunStatusMarkdown;
import com.valsanor.bolt.gh.service.body.checks.markdown.vulnerability.QueuedMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastErrorCommentMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastErrorTooLongCommentMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastExternalCommentMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastExternalSuppressionMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastExternalSuppressionRejectedMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastInProgressCommentMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastPullRequestCommentMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastPullRequestSummaryCommentMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastSuccessCommentMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastSuccessSuppressionCommentMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastSuccessSuppressionRequestCommentMarkdown;
import com.valsanor.bolt.gls.service.body.issues.markdown.config.ConfigIssueMarkdown;
import com.valsanor.bolt.gls.service.body.issues.markdown.iac.IaCIssueMarkdown;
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
 * GitHub-specific factory. Each hook returns a new GitHub markdown object bound to the given
 * publish model, so nothing is cached or shared between calls. Several hooks are overloaded on the
 * publish-model type: vulnerability, SAST and license. Java picks an overload by the argument's
 * static type at compile time, so changing a parameter type here can route a model to a different
 * body.
 */
public class GhMarkdownFactoryImpl extends MarkdownFactoryImpl {

    /**
     * Issue bodies. License issues come in a package form and a source-library form, and neither
     * takes a serializer.
     */
    @Override
    protected Markdown getPackageLicenseIssueMarkdown(IssuePublishModel publishModel) {
        // The model goes to the constructor unchanged and is not checked for null here, so any
        // validation of publishModel is left to PackageLicenseIssueMarkdown or to the caller.
        return new PackageLicenseIssueMarkdown(publishModel);
    }

    /**
     * Same shape as the package variant above: one argument, no serializer, and a new body on each
     * call, so two calls with the same model yield two distinct objects.
     */
    @Override
    protected Markdown getSourceLibraryLicenseIssueMarkdown(IssuePublishModel publishModel) {
        return new SourceLibraryLicenseIssueMarkdown(publishModel);
    }

    /**
     * The serializer goes only to the dependency-grouped, package and multiple-library
     * vulnerability issues and to both SAST issue bodies. The source-library, IaC and config
     * bodies take the model alone.
     */
    @Override
    protected Markdown getDependencyGroupedVulnerabilityIssueMarkdown(IssuePublishModel publishModel,
                                                                      JsonSerializer jsonSerializer) {
        // Both arguments are forwarded in the order the constructor declares them, and because the
        // factory holds no serializer of its own, the body receives exactly the instance the
        // caller passed.
        return new DependencyGroupedVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
    }

    /**
     * One of the three vulnerability issue bodies that take the serializer; the two-argument
     * constructor call must stay in step with this signature if either one changes.
     */
    @Override
    protected Markdown getPackageVulnerabilityIssueMarkdown(IssuePublishModel publishModel,
                                                            JsonSerializer jsonSerializer) {
        return new PackageVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
    }

    /**
     * Unlike its package counterpart this hook has no serializer parameter, so a source-library
     * issue body cannot be handed one from the factory without changing the inherited signature.
     */
    @Override
    protected Markdown getSourceLibraryVulnerabilityIssueMarkdown(IssuePublishModel publishModel) {
        return new SourceLibraryVulnerabilityIssueMarkdown(publishModel);
    }

    /**
     * Multiple-library issues pair the model with the serializer, the same argument pattern as the
     * dependency-grouped and package hooks above.
     */
    @Override
    protected Markdown getMultipleLibraryVulnerabilityIssueMarkdown(IssuePublishModel publishModel,
                                                                    JsonSerializer jsonSerializer) {
        return new MultipleLibraryVulnerabilityIssueMarkdown(publishModel, jsonSerializer);
    }

    /**
     * The method name speaks of an IaC vulnerability issue, while the body it builds is
     * IaCIssueMarkdown, which takes only the model.
     */
    @Override
    protected Markdown getIaCVulnerabilityIssueMarkdown(IssuePublishModel publishModel) {
        return new IaCIssueMarkdown(publishModel);
    }

    /**
     * Config errors map to ConfigIssueMarkdown, again from the model alone.
     */
    @Override
    protected Markdown getConfigErrorIssueMarkdown(IssuePublishModel publishModel) {
        return new ConfigIssueMarkdown(publishModel);
    }

    /**
     * No maintenance-notice body is supplied for this platform, so callers always receive null
     * from this hook.
     */
    @Override
    protected Markdown getMaintenanceNoticeIssueMarkdown(IssuePublishModel publishModel) {
        // Because no Markdown object comes back on this path, any caller that dereferences the
        // result without a null check would throw a NullPointerException.
        return null;
    }

    /**
     * SAST issues exist at two levels, one for the repository and one per finding, and both
     * receive the serializer.
     */
    @Override
    protected Markdown getSastRepoIssueMarkdown(IssuePublishModel publishModel,
                                                JsonSerializer jsonSerializer) {
        // Repository-level SAST issues get the caller's serializer directly; the factory itself
        // keeps no fields, so nothing from this call stays in the factory afterwards.
        return new SastRepoIssueMarkdown(publishModel, jsonSerializer);
    }

    @Override
    protected Markdown getSastFindingIssueMarkdown(IssuePublishModel publishModel,
                                                   JsonSerializer jsonSerializer) {
        // The per-finding body takes the same two arguments as the repository body, so a caller
        // that passes one serializer object to both hooks gives both SAST issue bodies the same
        // instance.
        return new SastFindingIssueMarkdown(publishModel, jsonSerializer);
    }

    /**
     * Vulnerability check-run bodies, one per state: failure, success, found vulnerabilities, in
     * progress, queued, neutral, invalid project token and previous-run status.
     */
    @Override
    protected Markdown getCompleteFailureMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        // Each method in this group takes a VulnerabilityCheckRunPublishModel and builds a body
        // from the vulnerability package.
        return new CompleteFailureMarkdown(publishModel);
    }

    @Override
    protected Markdown getCompleteSuccessMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        // Success body for a vulnerability run; its SAST twin,
        // getCompleteSuccessMarkdown(SastCheckRunPublishModel), builds SastCompleteSuccessMarkdown
        // instead.
        return new CompleteSuccessMarkdown(publishModel);
    }

    @Override
    protected Markdown getCompleteFoundVulnerabilitiesMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        // This vulnerability variant takes one argument, while the SAST method of the same name
        // also takes a serializer, so the two differ in arity as well as in parameter type.
        return new CompleteFoundVulnerabilitiesMarkdown(publishModel);
    }

    @Override
    protected Markdown getInProgressMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        // Example of overload selection: an argument declared as VulnerabilityCheckRunPublishModel
        // reaches InProgressMarkdown, and one declared as SastCheckRunPublishModel reaches
        // SastInProgressMarkdown through the overload below.
        return new InProgressMarkdown(publishModel);
    }

    @Override
    protected Markdown getQueuedMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        // Queued has no SAST overload in this class, so here only the vulnerability model can
        // reach a queued body.
        return new QueuedMarkdown(publishModel);
    }

    @Override
    protected Markdown getNeutralMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        // Any change to this parameter type must not collide with the LicenseCheckRunPublishModel
        // overload of the same name, or the class would declare two methods with one signature and
        // fail to compile.
        return new NeutralMarkdown(publishModel);
    }

    @Override
    protected Markdown getInvalidProjectTokenMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        // Invalid project token is a vulnerability-only state; the SAST side has its own
        // credentials state in getInvalidCredentialsMarkdown, which has a different name and so is
        // not an overload of this one.
        return new InvalidProjectTokenMarkdown(publishModel);
    }

    @Override
    protected Markdown getPrevVulnerabilityCheckRunStatusMarkdown(VulnerabilityCheckRunPublishModel publishModel) {
        // The previous-run status body is built from the model passed in now; the license section
        // has a parallel PrevLicenseCheckRunStatusMarkdown hook that takes the license model.
        return new PrevVulnerabilityCheckRunStatusMarkdown(publishModel);
    }

    /**
     * SAST overload of getCompleteFailureMarkdown. It is chosen only when the argument's static
     * type is SastCheckRunPublishModel. getCompleteSuccessMarkdown,
     * getCompleteFoundVulnerabilitiesMarkdown and getInProgressMarkdown are split the same way.
     */
    @Override
    protected Markdown getCompleteFailureMarkdown(SastCheckRunPublishModel publishModel) {
        return new SastCompleteFailureMarkdown(publishModel);
    }

    @Override
    protected Markdown getCompleteSuccessMarkdown(SastCheckRunPublishModel publishModel) {
        // The one-argument shape matches the vulnerability twin above, so the parameter type alone
        // tells these two methods apart.
        return new SastCompleteSuccessMarkdown(publishModel);
    }

    /**
     * The serializer is part of the overridden signature but is not passed on. This SAST body is
     * built from the model alone, unlike the SAST pull-request comment and SAST issue bodies,
     * which receive it.
     */
    @Override
    protected Markdown getCompleteFoundVulnerabilitiesMarkdown(SastCheckRunPublishModel publishModel,
                                                               JsonSerializer jsonSerializer) {
        return new SastCompleteFoundVulnerabilitiesMarkdown(publishModel);
    }

    /**
     * SAST-only states with no vulnerability counterpart: initial scan, no supported languages, no
     * supported files, superseded and invalid credentials.
     */
    @Override
    protected Markdown getInitialScanMarkdown(SastCheckRunPublishModel publishModel) {
        // Initial scan has no vulnerability overload, so it can be called only with a SAST model.
        return new SastInitialScanMarkdown(publishModel);
    }

    @Override
    protected Markdown getInProgressMarkdown(SastCheckRunPublishModel publishModel) {
        return new SastInProgressMarkdown(publishModel);
    }

    @Override
    protected Markdown getNoSupportedLanguagesMarkdown(SastCheckRunPublishModel publishModel) {
        // No supported languages and no supported files map to two distinct bodies, so a caller
        // that merges the two cases would lose a distinction the factory keeps.
        return new SastNoSupportedLanguagesDetectedMarkdown(publishModel);
    }

    @Override
    protected Markdown getNoSupportedFilesMarkdown(SastCheckRunPublishModel publishModel) {
        return new SastNoSupportedFilesDetectedMarkdown(publishModel);
    }

    @Override
    protected Markdown getSupersededMarkdown(SastCheckRunPublishModel publishModel) {
        // Superseded gets its own body rather than reusing the failure or success body.
        return new SastSupersededMarkdown(publishModel);
    }

    @Override
    protected Markdown getInvalidCredentialsMarkdown(SastCheckRunPublishModel publishModel) {
        // The SAST credentials state and the vulnerability project-token state use different
        // method names, so they are independent hooks rather than overloads.
        return new SastInvalidCredentialsMarkdown(publishModel);
    }

    /**
     * License check-run bodies: violations found, none found, previous-run status and neutral.
     */
    @Override
    protected Markdown getFoundLicenseViolationsMarkdown(LicenseCheckRunPublishModel publishModel) {
        // Found-violations and no-violations are separate classes, and the choice between them is
        // left to whichever code calls these hooks.
        return new FoundLicenseViolationsMarkdown(publishModel);
    }

    @Override
    protected Markdown getNoLicenseViolationsMarkdown(LicenseCheckRunPublishModel publishModel) {
        return new NoLicenseViolationsMarkdown(publishModel);
    }

    @Override
    protected Markdown getPrevLicenseCheckRunStatusMarkdown(LicenseCheckRunPublishModel publishModel) {
        return new PrevLicenseCheckRunStatusMarkdown(publishModel);
    }

    /**
     * License overload of getNeutralMarkdown. A LicenseCheckRunPublishModel gets
     * LicenseNeutralMarkdown, while the vulnerability model gets NeutralMarkdown.
     */
    @Override
    protected Markdown getNeutralMarkdown(LicenseCheckRunPublishModel publishModel) {
        return new LicenseNeutralMarkdown(publishModel);
    }

    /**
     * Migration check runs have four states: started, in progress, failed and finished.
     */
    @Override
    protected Markdown getMigrationStartedMarkdown(MigrationCheckRunPublishModel publishModel) {
        // Each migration state maps to its own class, and none of the four takes a serializer, so
        // migration bodies get only what the model carries.
        return new MigrationStartedMarkdown(publishModel);
    }

    @Override
    protected Markdown getMigrationInProgressMarkdown(MigrationCheckRunPublishModel publishModel) {
        return new MigrationInProgressMarkdown(publishModel);
    }

    @Override
    protected Markdown getMigrationFailedMarkdown(MigrationCheckRunPublishModel publishModel) {
        // Failed and finished are distinct end states with distinct bodies.
        return new MigrationFailedMarkdown(publishModel);
    }

    @Override
    protected Markdown getMigrationFinishedMarkdown(MigrationCheckRunPublishModel publishModel) {
        return new MigrationFinishedMarkdown(publishModel);
    }

    /**
     * Configuration changes get only finished and failed bodies from this factory.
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
     * IaC check runs are either found-violations or no-violations.
     */
    @Override
    protected Markdown getFoundIaCViolationsMarkdown(IaCViolationCheckRunPublishModel publishModel) {
        // IaC check-run bodies take only the model, which matches the IaC issue body earlier, as
        // that one also gets no serializer.
        return new FoundIaCViolationsMarkdown(publishModel);
    }

    @Override
    protected Markdown getNoIaCViolationsMarkdown(IaCViolationCheckRunPublishModel publishModel) {
        return new NoIaCViolationsMarkdown(publishModel);
    }

    /**
     * Business-unit sync uses the same four states as migration.
     */
    @Override
    protected Markdown getBusinessUnitSyncStartedMarkdown(BusinessUnitSyncCheckRunPublishModel publishModel) {
        // Business-unit sync has its own model type and its own body classes, so it shares no
        // bodies with the migration flow even though the states line up.
        return new BusinessUnitSyncStartedMarkdown(publishModel);
    }

    @Override
    protected Markdown getBusinessUnitSyncInProgressMarkdown(BusinessUnitSyncCheckRunPublishModel publishModel) {
        return new BusinessUnitSyncInProgressMarkdown(publishModel);
    }

    @Override
    protected Markdown getBusinessUnitSyncFailedMarkdown(BusinessUnitSyncCheckRunPublishModel publishModel) {
        return new BusinessUnitSyncFailedMarkdown(publishModel);
    }

    @Override
    protected Markdown getBusinessUnitSyncFinishedMarkdown(BusinessUnitSyncCheckRunPublishModel publishModel) {
        return new BusinessUnitSyncFinishedMarkdown(publishModel);
    }

    /**
     * Manual scans also use the four states started, in progress, failed and finished.
     */
    @Override
    protected Markdown getManualScanStartedMarkdown(ManualScanCheckRunPublishModel publishModel) {
        // Each manual-scan hook builds a separate body class, and no instance is shared across the
        // four states.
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
     * Pull-request comment bodies. The full comment receives the serializer, while the summary is
     * built from the model alone.
     */
    @Override
    protected Markdown getSastPullRequestCommentMarkdown(PullRequestCommentPublishModel publishModel,
                                                         JsonSerializer jsonSerializer) {
        // Within the comment hooks this is the only body that receives a serializer.
        return new SastPullRequestCommentMarkdown(publishModel, jsonSerializer);
    }

    @Override
    protected Markdown getSastPullRequestSummaryCommentMarkdown(PullRequestCommentPublishModel publishModel) {
        return new SastPullRequestSummaryCommentMarkdown(publishModel);
    }

    /**
     * These comments take the base CommentPublishModel, which carries no finding-level data.
     */
    @Override
    protected Markdown getSastInProgressCommentMarkdown(CommentPublishModel publishModel) {
        // The in-progress comment and the two error comments all take this base model type, so one
        // model object can feed any of the three.
        return new SastInProgressCommentMarkdown(publishModel);
    }

    @Override
    protected Markdown getSastErrorCommentMarkdown(CommentPublishModel publishModel) {
        return new SastErrorCommentMarkdown(publishModel);
    }

    @Override
    protected Markdown getSastErrorTooLongCommentMarkdown(CommentPublishModel publishModel) {
        // Too-long errors get a body separate from ordinary errors, and the choice between the two
        // is made by the caller, not here.
        return new SastErrorTooLongCommentMarkdown(publishModel);
    }

    /**
     * Finding-level comments: suppression, suppression request and plain success, all built from a
     * SastFindingCommentPublishModel.
     */
    @Override
    protected Markdown getSastSuccessSuppressionCommentMarkdown(SastFindingCommentPublishModel publishModel) {
        // Suppression and suppression request map to different classes even though both take the
        // finding model.
        return new SastSuccessSuppressionCommentMarkdown(publishModel);
    }

    @Override
    protected Markdown getSastSuccessSuppressionRequestCommentMarkdown(SastFindingCommentPublishModel publishModel) {
        return new SastSuccessSuppressionRequestCommentMarkdown(publishModel);
    }

    @Override
    protected Markdown getSastSuccessCommentMarkdown(SastFindingCommentPublishModel publishModel) {
        return new SastSuccessCommentMarkdown(publishModel);
    }

    /**
     * Bodies built from an ExternalCommentPublishModel: comment, suppression and rejected
     * suppression.
     */
    @Override
    protected Markdown getSastExternalCommentMarkdown(ExternalCommentPublishModel publishModel) {
        // Plain external comment; its two suppression siblings below take the same model type.
        return new SastExternalCommentMarkdown(publishModel);
    }

    @Override
    protected Markdown getSastExternalSuppressionMarkdown(ExternalCommentPublishModel publishModel) {
        // Accepted and rejected suppressions are separate bodies, and which one applies is decided
        // by the caller.
        return new SastExternalSuppressionMarkdown(publishModel);
    }

    @Override
    protected Markdown getSastExternalSuppressionRejectedMarkdown(ExternalCommentPublishModel publishModel) {
        return new SastExternalSuppressionRejectedMarkdown(publishModel);
    }
}
