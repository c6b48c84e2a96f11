/*
 * Handles pull request webhook events in two steps on the same instance. shouldHandleEvent checks
 * the payload, the user's authorisation and the integration settings, and stores the global and
 * repository settings in fields. handleEvent reads those fields, so it depends on
 * shouldHandleEvent having returned true first. When a configuration pull request is closed or
 * merged, handleEvent records a metric and deletes the configuration branch if no other
 * configuration pull request is still open. For qualifying pull requests it also runs a SAST scan
 * on the head commit and reports the result as a check run.
 */
package com.valsanor.bolt.op.webhook.handler.events.gls;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.List;

public class GlsPullRequestEvent extends GlsScannableEvent {

    /**
     * Filled in only by shouldHandleEvent, after the stop-workflow check passes; until then these
     * settings stay null, and handleEvent and shouldSASTScanPR both read them.
     */
    private GlobalSettings globalSettings;
    private RepositorySettings repoWsConf;
    private SastManager sastManager;

    public GlsPullRequestEvent(IocContainer ioc) {
        super(ioc);
        // One manager per event instance, handed to performSastScan in handleEvent.
        sastManager = new SastManager(ioc);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        PullRequestPayload pullRequestPayload = (PullRequestPayload) payload;
        logger.info(logContext, "Start handling pull request event");
        // The cast above passes null through unchanged, so an empty payload is caught here before
        // any getter is called.
        if (pullRequestPayload == null) {
            logger.error(logContext, "Pull Request event payload is empty");
            return false;
        }
        ScmRepoIdentifiers scmRepoIdentifiers = pullRequestPayload.getScmRepoBranchIdentifiers();
        // Owner and repo are set on the log context early, so every later log line in this check
        // carries them.
        logContext.setOwner(scmRepoIdentifiers.getOwnerName());
        logContext.setRepo(scmRepoIdentifiers.getRepoName());

        String scmAccessToken = scmService.getInstallationAccessToken(logContext, null, null, null);

        // The check returns false at the first failure, in this order: authorisation,
        // stop-workflow, then the repository ignore rules from the global settings.
        if(!isUserAuthorised(logContext,scmAccessToken,scmRepoIdentifiers))
        {
            logger.debug(logContext, "User not authorised for repo - pull request ignored");
            return false;
        }
        Repository repository = pullRequestPayload.getRepository();
        IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, scmAccessToken, scmRepoIdentifiers);
        if (integrationSettings.shouldStopWorkFlow()) {
            return false;
        }

        // These assignments are the state handleEvent relies on. Moving them after the ignore
        // check would leave them unset for events that are still handled.
        globalSettings = integrationSettings.getGlobalSettings();
        repoWsConf = integrationSettings.getRepositorySettings();
        return !shouldIgnoreRepository(logContext, repository, globalSettings);
    }


    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        PullRequestPayload pullRequestPayload = (PullRequestPayload) payload;
        Repository repository = pullRequestPayload.getRepository();
        String repoName = repository.getName();
        String owner = repository.getAccount().getName();
        logContext.setOwner(owner);
        logContext.setRepo(repoName);
        String scmAccessToken = scmService.getInstallationAccessToken(logContext, null, null, null);
        ScmRepoIdentifiers scmRepoIdentifiers = pullRequestPayload.getScmRepoBranchIdentifiers();
        String defaultBranch = repository.getDefaultBranch();
        String prBaseBranch = pullRequestPayload.getPullRequest().getBaseRef();
        String prHeadBranch = pullRequestPayload.getPullRequest().getHeadRef();
        String headSha = pullRequestPayload.getPullRequest().getHeadSha();
        String prState = pullRequestPayload.getPullRequest().getState();

        // Matches only configuration pull requests, identified by title prefix, whose state is
        // exactly "closed" or "merged"; an "opened" one skips this block.
        if (pullRequestPayload.getPullRequest() != null && (PullRequestState.CLOSED.value().equals(prState) || PullRequestState.MERGED.value().equals(prState)) && pullRequestPayload.getPullRequest().getTitle().startsWith("Configure Mend for GitLab Server")) {
            // The state goes into a key=value string, e.g. a merged request gives
            // "WS_ONBOARDING_PR_STATUS=merged".
            orgManager.collectMetric(logContext, wssUrl, wsUserKey, null, "WS_ONBOARDING_PR_STATUS=" + prState, wsOrgToken, null);
            // The branch is kept while another configuration pull request is still open, since
            // that request would still need it.
            if (!scmService.isOpenConfigurationPullRequestsExist(logContext, scmAccessToken, scmRepoIdentifiers)) {
                logger.info(logContext, "Configuration pull request closed/merged - deleting configuration branch.");
                scmService.deleteConfigurationBranch(logContext, scmAccessToken, scmRepoIdentifiers);
            } else {
                logger.info(logContext, "Configuration pull request closed/merged, but other open configuration pull requests still exist.");
            }
        }
        if(repoWsConf.isSastEnabled(repository, globalSettings)  &&
                shouldSASTScanPR(prBaseBranch, defaultBranch, pullRequestPayload)) {
            OrganizationEntitlement entitlement = orgManager.getOrganizationEntitlement(logContext,
                    wssUrl,
                    wsUserKey,
                    "",
                    wsOrgToken);

            // When this returns false the whole scan is skipped, including the check run.
            if (!validateMissingLorlerixFile(logContext, scmAccessToken,scmRepoIdentifiers,globalSettings,repoWsConf,ScmApplicationType.LORLERIX_FOR_GITLAB_SERVER,defaultBranch,null,
                    entitlement)) {
                logger.info(logContext,"No .lorlerix file found in repository - PR ignored");
                return;
            }
            // The identifiers are copied with the head SHA as branch, so commits are read at the
            // pull request's head commit.
            List<Commit> commits = scmService.getPullRequestCommits(logContext,scmAccessToken,scmRepoIdentifiers.withBranch(headSha),pullRequestPayload.getPullRequest().getNumber());
            LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.allIntegrationsBasic(null));
            // The scan result type decides the check run reported below against the same head SHA.
            SastCheckRunType checkRunType = performSastScan(logContext, wsIdentifiers,repoWsConf,globalSettings,sastManager,scmAccessToken,repository,scmRepoIdentifiers,headSha,prHeadBranch,prBaseBranch,pullRequestPayload.getPullRequest().getUrl(),commits);
            // The extra data carries the head and base branch names alongside the check run.
            CheckRunExtraData data = new CheckRunExtraData();
            data.setBranchName(prHeadBranch);
            data.setBaseBranchName(prBaseBranch);
            scmService.createCheckRun(logContext,scmAccessToken,scmRepoIdentifiers,repoWsConf,headSha,checkRunType,data);
        }
    }

    /**
     * Returns true only if pull request scanning is enabled, the title lacks the configuration
     * prefix, the base branch is accepted, the state is "opened" and the action is open, reopen or
     * update. E.g. state "opened" with action "approved" gives false.
     */
    private boolean shouldSASTScanPR(String prBaseBranch, String defaultBranch, PullRequestPayload prPayload) {

        if (!repoWsConf.getSASTSettings().isScanPullRequests()) {
            return false;
        }

        PullRequest prDetails = prPayload.getPullRequest();

        // The null check guards the title before startsWith; pull requests whose title has this
        // prefix are never scanned.
        if(null != prDetails.getTitle() && prDetails.getTitle().startsWith("Configure Mend")) {
            return false;
        }

        return repoWsConf.getSASTSettings().isBaseBranch(defaultBranch, prBaseBranch)
                && PullRequestState.OPENED.value().equals(prDetails.getState())
                && (PullRequestAction.OPEN.value().equals(prPayload.getAction())
                || PullRequestAction.REOPEN.value().equals(prPayload.getAction())
                || PullRequestAction.UPDATE.value().equals(prPayload.getAction()));
    }

    /**
     * Each constant's value is compared with the payload's state string using equals, so the match
     * is exact and case-sensitive.
     */
    public enum PullRequestState{
        CLOSED("closed"),
        MERGED("merged"),
        OPENED("opened");

        private String state;

        PullRequestState(String state){
            this.state = state;
        }

        public String value(){
            return state;
        }
    }

    /**
     * Only UPDATE, OPEN and REOPEN are used to trigger scans; the other actions never match in
     * shouldSASTScanPR.
     */
    public enum PullRequestAction{
        UPDATE("update"),
        OPEN("open"),
        REOPEN("reopen"),
        CLOSE("close"),
        APPROVED("approved"),
        UNAPPROVED("unapproved");


        private String action;

        PullRequestAction(String action){
            this.action = action;
        }

        public String value(){
            return action;
        }
    }
}
