/*
 * Handles an Azure DevOps work-item update in which the manual-scan tag was newly added to a work
 * item that already had the SAST vulnerability tag, and starts a SAST scan of the repository's
 * default branch. shouldHandleEvent does the filtering and also loads the identifiers, access
 * token and settings into inherited fields that handleEvent then uses. The repository is found by
 * trying the work item's other labels as repository names. After the scan starts, the
 * manual-trigger hint in the work item body is replaced with an in-progress marker and the work
 * item is saved.
 */
package com.valsanor.bolt.op.webhook.handler.events.azdo;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.IssuesPayload;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import com.valsanor.bolt.model.gh.pojo.PropertyChange;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("java:S1192")
public class AzdoWorkItemUpdatedEvent extends AzdoScannableEvent {
    /**
     * Matched verbatim against the work item body; if the body does not contain this exact text,
     * the replacement leaves the body unchanged.
     */
    private static final String SAST_SCAN_PATTERN = "To manually trigger a scan add tag <b><tt>trigger SAST scan</tt></b> to this work item.";
    private static final String SAST_SCAN_TRIGGERED_MARKDOWN = "⛑️ Scan in progress...";
    /**
     * The key in the payload's changes map that holds the before and after tag strings.
     */
    private static final String SYSTEM_TAGS_CHANGE_KEY = "System.Tags";

    /**
     * Both names are read from scmService once at construction. Tags are lowercased before
     * comparison, so these names match only when they are lowercase themselves.
     */
    private final String manualSastScanLabelName;
    private final String sastVulnerabilityLabelName;

    public AzdoWorkItemUpdatedEvent(IocContainer ioc) {
        super(ioc);
        manualSastScanLabelName = this.scmService.getManualSastScanLabelName();
        sastVulnerabilityLabelName = this.scmService.getSastVulnerabilityLabelName();
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        IssuesPayload issuesPayload = (IssuesPayload) payload;

        final String shadowOrgToken = lorleRixIdentifiers.getShadowOrgToken();
        String wsOrgToken = lorleRixIdentifiers.getOrgToken();
        String wsUserKey = lorleRixIdentifiers.getUserKey();
        String wsUserEmail = lorleRixIdentifiers.getAdminEmail();
        String wssUrl = lorleRixIdentifiers.getWssUrl();
        String collectionId = issuesPayload.getInstallation().getId();
        // Formed as org token, underscore, collection id, so "abc" and "42" give "abc_42".
        String uniqueInstallationId = wsOrgToken + "_" + collectionId;

        logger.info(logContext, "Retrieving SAST token");
        String sastToken = sastManager.getSastToken(logContext, wssUrl, wsUserKey, wsOrgToken);
        // A missing SAST token ends handling with only a log entry: no check run is posted and the
        // work item is not changed.
        if (StringUtils.isBlankOrWhitespace(sastToken)) {
            logger.error(logContext, "Sast Token was null or empty. Skipping SAST scan.");
        } else {
            String defaultBranch = issuesPayload.getRepository().getDefaultBranch();
            ScmRepoBranchIdentifiers scmRepoIdentifiers = issuesPayload.getScmRepoBranchIdentifiers();
            // The last commit of the payload's branch identifiers supplies the commit URL and id
            // for the scan.
            Commit lastCommit = scmService.getLastCommit(logContext, scmAccessToken, scmRepoIdentifiers);

            // defaultBranch is passed as both the default branch and the scanned branch, so the
            // scan always covers the default branch.
            boolean scanTriggered = triggerSastScan(logContext, lastCommit.getUrl(), issuesPayload.getRepository(), defaultBranch, lastCommit.getId(), defaultBranch, shadowOrgToken, wsOrgToken, wsUserEmail, wsUserKey, wssUrl, scmRepoIdentifiers, uniqueInstallationId);
            // Returning here leaves the work item body with its trigger hint, so the tag can be
            // used again.
            if (!scanTriggered) {
                logger.error(logContext, "SAST scan failed to trigger");
                return;
            }
            Issue issue = issuesPayload.getIssue();
            String newBody = updateIssueBodyAfterSastScan(logContext, issue, SAST_SCAN_TRIGGERED_MARKDOWN);
            IssueRequestParams issueRequestParams = new IssueRequestParams();
            // The collection id comes from getInstallationId, while handleEvent's own collectionId
            // came from getInstallation().getId().
            issueRequestParams.setCollectionId(issuesPayload.getInstallationId());
            issueRequestParams.setOwner(issuesPayload.getRepository().getAccount().getName());
            issueRequestParams.setRepository(issuesPayload.getRepository().getName());
            issueRequestParams.setIssueBody(newBody);
            logger.info("Updating SAST Dashboard issue");
            scmService.updateIssue(logContext, scmAccessToken, issue.getNumber(), issueRequestParams);
        }
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException {
        IssuesPayload issuesPayload = (IssuesPayload) payload;
        Map<String, PropertyChange> changes = issuesPayload.getChanges();
        // A null changes map or an update without a tag change means the event is not handled.
        PropertyChange tagsChanges = changes!= null ? changes.get(SYSTEM_TAGS_CHANGE_KEY) : null;
        if (tagsChanges == null) {
            return false;
        }

        // Tags are split on semicolons, then trimmed and lowercased, so "A; b" becomes {"a", "b"}
        // for both the before and after sets.
        Set<String> tagsBefore = Arrays.stream(tagsChanges.getBefore().split(";")).map(String::trim).map(String::toLowerCase).collect(Collectors.toSet());
        Set<String> tagsAfter = Arrays.stream(tagsChanges.getAfter().split(";")).map(String::trim).map(String::toLowerCase).collect(Collectors.toSet());

        // All three conditions must hold: the manual tag is present now, was absent before, and
        // the vulnerability tag was already there. Removing the manual tag and adding it again
        // triggers a new scan.
        if (tagsAfter.contains(manualSastScanLabelName) && !tagsBefore.contains(manualSastScanLabelName)
                && tagsBefore.contains(sastVulnerabilityLabelName)) {

            // This method also fills lorleRixIdentifiers, scmAccessToken, globalSettings and
            // repoWsConf. handleEvent and triggerSastScan read these, so this method must run
            // first.
            String collectionId = issuesPayload.getInstallation().getId();
            lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
                    LorleRixIdentifiersParameters.azdoByCollectionId(collectionId));

            // An ERROR multi-org mode rejects the event before any access token is requested.
            if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
                logger.error(logContext, "Failed to get Mend identifiers");
                return false;
            }

            scmAccessToken = scmService.getInstallationAccessToken(logContext, null, null, lorleRixIdentifiers.getOrgToken());
            if (StringUtils.isBlankOrWhitespace(scmAccessToken)) {
                logger.error(logContext, "Failed to acquire access token - push ignored");
                return false;
            }
            // May throw RateLimitException, which propagates to the caller instead of returning
            // false.
            validateRateLimit(logContext, scmAccessToken, collectionId);

            Set<String> labelsToExcludeWhenSearchingTheRepo =
                    Stream.of(sastVulnerabilityLabelName, manualSastScanLabelName).collect(Collectors.toSet());

            // The two special tags are removed, and each remaining label is tried in order as a
            // repository name in the payload's project. The first one that resolves is stored on
            // the payload and updates the log context.
            List<Label> labels = issuesPayload.getIssue().getLabels().stream()
                            .filter(l -> !labelsToExcludeWhenSearchingTheRepo.contains(l.getName()))
                            .collect(Collectors.toList());
            Repository repository = null;
            for (Label label : labels) {
                ScmRepoIdentifiers repoIdentifiers = new ScmRepoIdentifiers(issuesPayload.getInstallationId(), issuesPayload.getProjectName(), label.getName());
                repository = scmService.getRepository(logContext, scmAccessToken, repoIdentifiers);
                if (repository != null) {
                    issuesPayload.setRepository(repository);
                    updateLogContext(logContext, issuesPayload);
                    break;
                }
            }

            // No label resolved to a repository, so there is nothing to scan.
            if (repository == null) {
                logger.error(logContext, "Could not find the repository of this workItem, check if the tag stating the project got removed");
                return false;
            }

            ScmRepoBranchIdentifiers scmRepoIdentifiers = issuesPayload.getScmRepoBranchIdentifiers();
            IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, scmAccessToken, scmRepoIdentifiers, null);

            // Integration settings can halt the flow before the global and repository settings are
            // stored.
            if (integrationSettings.shouldStopWorkFlow()) {
                return false;
            }

            globalSettings = integrationSettings.getGlobalSettings();
            repoWsConf = integrationSettings.getRepositorySettings();

            // Scanning also requires SAST to be enabled in the repository scan settings; otherwise
            // the event is dropped.
            if (!repoWsConf.getScanSettings().isEnableSAST()) {
                return false;
            }
            // The repository ignore check against the global settings is the last filter, and it
            // runs only after every field handleEvent needs has been filled.
            return !shouldIgnoreRepository(logContext, repository, globalSettings);
        }
        return false;
    }

    /**
     * Called after the repository is resolved, so later log lines carry the installation, owner
     * and repository name.
     */
    private void updateLogContext(ScmLogContext logContext, IssuesPayload issuesPayload) {
        logContext.setInstallationId(issuesPayload.getInstallation().getId());
        logContext.setOwner(issuesPayload.getRepository().getAccount().getName());
        logContext.setRepo(issuesPayload.getRepository().getName());
    }

    /**
     * String.replace swaps every occurrence of the hint, and the issue object's own body is left
     * untouched; only the returned string is sent in the update.
     */
    private String updateIssueBodyAfterSastScan(LogContext logContext, Issue issue, String change) {
        String body = issue.getBody();
        return body.replace(SAST_SCAN_PATTERN, change);
    }
}
