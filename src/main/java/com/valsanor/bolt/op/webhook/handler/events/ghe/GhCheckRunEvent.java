/*
 * Re-runs a scan when a user asks for one of its check runs to be re-run. shouldHandleEvent
 * accepts only the three known check-run names, drops a retry while an earlier retry of the same
 * check run is still cached, and then caches this one. It also gets an access token, checks the
 * rate limit, and loads global and repository settings into fields. handleEvent needs those
 * fields. It recovers the branch and base-branch names from hidden tags in the check-run summary
 * and picks a feature-branch commit project in the shadow org or the base-branch project. It then
 * starts either a SAST scan or an SCA scan and updates the check run.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunPayload;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.bolt.utils.IssueUtils;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.StringUtils;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class GhCheckRunEvent extends GhScannableEvent {
    /**
     * These markers wrap the branch name in HTML comments inside the summary. For example, "<!--
     * <BRANCH_NAME>main</BRANCH_NAME> -->" yields "main".
     */
    private static final String BRANCH_NAME_TAG_START = "<!-- <BRANCH_NAME>";
    private static final String BRANCH_NAME_TAG_END = "</BRANCH_NAME> -->";
    private static final String BASE_BRANCH_NAME_TAG_START = "<!-- <BASE_BRANCH_NAME>";
    private static final String BASE_BRANCH_NAME_TAG_END = "</BASE_BRANCH_NAME> -->";

    /**
     * Set by shouldHandleEvent and read by handleEvent, so shouldHandleEvent must run and return
     * true first.
     */
    private GlobalSettings globalSettings;
    private RepositorySettings repoWsConf;

    private String ghAccessToken;
    private String branchName;
    /**
     * Built in shouldHandleEvent from the installation id and repository; handleEvent reuses it
     * for commits, SAST and check-run updates.
     */
    private ScmRepoIdentifiers scmRepoIdentifiers;

    private SastManager sastManager;

    public GhCheckRunEvent(IocContainer ioc) {
        super(ioc);

        this.wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        this.sastManager = new SastManager(ioc);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException {
        CheckRunPayload checkRunPayload = (CheckRunPayload) payload;
        CheckRun checkRun = checkRunPayload.getCheckRun();
        if (checkRun == null) {
            return false;
        }
        // A check run whose name is not one of the three exact names is ignored, which keeps
        // unrelated check runs from triggering scans.
        if (!"Mend Security Check".equals(checkRun.getName()) &&
                !"LorleRix Security Check".equals(checkRun.getName()) &&
                !"Mend Code Security Check".equals(checkRun.getName())) {
            return false;
        }

        // Avoid handling repeat calls from the user.
        String checkRunCachedId = scmService.getCheckRunRetryCache(logContext, checkRun.getId());
        if (checkRunCachedId != null) {
            logger.info(logContext, "User requested a retry before the last retry's cache has expired. Ignoring.");
            return false;
        }

        // The retry is cached only after the lookup misses, so the first request proceeds and any
        // repeat for the same check-run id is refused until the cache entry expires.
        scmService.cacheCheckRunRetry(logContext, checkRun.getId());

        this.scmRepoIdentifiers = ScmRepoIdentifiers.fromRepo(checkRunPayload.getInstallationId(), checkRunPayload.getRepository());
        this.ghAccessToken = scmService.getInstallationAccessToken(logContext, checkRunPayload.getInstallationId(), this.ghApplicationId, this.secretName);
        validateRateLimit(logContext, this.ghAccessToken, checkRunPayload.getInstallationId());

        IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken, scmRepoIdentifiers, checkRunPayload.getCheckRun().getHeadSha(), false);
        // When the settings ask to stop, the event is rejected before the settings fields are
        // assigned.
        if (integrationSettings.shouldStopWorkFlow()) {
            return false;
        }

        this.globalSettings = integrationSettings.getGlobalSettings();
        this.repoWsConf = integrationSettings.getRepositorySettings();
        return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        final CheckRunPayload checkRunPayload = (CheckRunPayload) payload;
        logger.info(logContext, "Start handling check run rerequested event");

        // The branch name is read from hidden tags in the check run summary.
        if(checkRunPayload == null || checkRunPayload.getCheckRun() == null
                || checkRunPayload.getCheckRun().getOutput() == null || StringUtils.isBlank(checkRunPayload.getCheckRun().getOutput().getSummary())){
            logger.warn(logContext, "Could not obtain checkrun text. Skipping rerun request.");
            return;
        }
        final String checkRunText = checkRunPayload.getCheckRun().getOutput().getSummary();
        // indexOf finds the first occurrence of each tag; a missing tag gives -1, which the next
        // check rejects.
        int hiddenBranchTagStart = checkRunText.indexOf(BRANCH_NAME_TAG_START);
        int hiddenBranchTagStop = checkRunText.indexOf(BRANCH_NAME_TAG_END);
        if(hiddenBranchTagStart < 0 || hiddenBranchTagStop < 0){
            logger.info(logContext, "Checkrun text did not have hidden text containing the branch name. Skipping rerun request.");
            return;
        }


        // The name runs from just after the start tag to the end tag. For "x<!--
        // <BRANCH_NAME>main</BRANCH_NAME> -->", the start is 1, the start tag has 18 characters,
        // so the name spans 19 to 23 and is "main". The end tag must appear after the start tag
        // for this substring to be valid.
        this.branchName = checkRunText.substring(hiddenBranchTagStart + BRANCH_NAME_TAG_START.length(), hiddenBranchTagStop);
        if(StringUtils.isBlankOrWhitespace(this.branchName)){
            logger.warn(logContext, "Checkrun had hidden text, but it did not contain branch name. Skipping rerun request.");
            return;
        }

        checkRunPayload.setBranch(this.branchName);

        // Without usable base-branch tags, the base branch is the same as the branch.
        String baseBranchName = this.branchName;

        String baseBranchNameTmp;
        final int hiddenBaseBranchTagStart = checkRunText.indexOf(BASE_BRANCH_NAME_TAG_START);
        final int hiddenBaseBranchTagStop = checkRunText.indexOf(BASE_BRANCH_NAME_TAG_END);
        // The base tags replace the default only when both are found and the text between them is
        // not empty.
        if (hiddenBaseBranchTagStart > 0 && hiddenBaseBranchTagStop > 0) {
            baseBranchNameTmp = checkRunText
                    .substring(
                            hiddenBaseBranchTagStart + BASE_BRANCH_NAME_TAG_START.length(), hiddenBaseBranchTagStop);
            if (ObjectUtils.isNotEmpty(baseBranchNameTmp)) {
                baseBranchName = baseBranchNameTmp;
            }
        }

        String ghInstallId = checkRunPayload.getInstallationId();
        if (StringUtils.isBlankOrWhitespace(ghInstallId)) {
            logger.warn(logContext, "InstallationId could not be found. Skipping rerun request.");
            return;
        }

        if(checkRunPayload.getRepository() == null || checkRunPayload.getInstallation() == null){
            logger.warn(logContext, "Could not get repository or installation from check run event.");
        }

        final String wssUrl = config.getString("wss.api.url");
        final String adminEmail = config.getString("wss.org.admin.email");
        Repository repository = checkRunPayload.getRepository();
        String accountId = repository.getAccount().getId();
        String uniqueAccountId = this.wsOrgToken + "_" + accountId;
        String uniqueGhInstallId = this.wsOrgToken + "_" + ghInstallId;
        String owner = repository.getAccount().getName();
        // Identifiers are looked up by owner and the org-token-prefixed account id only. The
        // installation id is not part of this lookup.
        LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.multiOrgGetByAccount(owner, uniqueAccountId));
        String userKey = wsIdentifiers.getUserKey();
        final String shadowUserKey = wsIdentifiers.getShadowUserKey();
        final String shadowOrgToken = wsIdentifiers.getShadowOrgToken();

        // Both the WS API URL and the user key are required, because every later project and scan
        // call uses them.
        if(StringUtils.isBlanks(wssUrl, userKey)){
            logger.warn(logContext, "WS Identifiers are missing. Skipping rerun request.");
            return;
        }
        String secretName = wsIdentifiers.getScmSecretName();
        String ghAppId = wsIdentifiers.getScmAppId();
        String defaultBranch = repository.getDefaultBranch();
        String commitId = checkRunPayload.getCheckRun().getHeadSha();

        // The placeholder branch name stands for the repository's default branch.
        if(StringUtils.isNotBlank(defaultBranch) && IssueUtils.DEFAULT_BRANCH_PLACEHOLDER.equals(this.branchName)){
            this.branchName = defaultBranch;
        }
        // The payload is updated again here because the placeholder may have been replaced after
        // the first setBranch.
        checkRunPayload.setBranch(this.branchName);

        // The scan settings decide whether this branch gets the base project. If they do not, it
        // is handled as a feature branch with a per-commit project.
        boolean isBaseBranch = repoWsConf.getScanSettings().shouldCreateWsProjectForBranch(defaultBranch, this.branchName);

        final String customProductName = getCustomProductName(logContext, this.scmRepoIdentifiers, repository, this.globalSettings, this.ghAccessToken);

        Project wsProject;
        String tempUserKey = userKey;
        String shadowOrg = null;
        // Feature branches switch to the shadow user key and shadow org. tempUserKey and shadowOrg
        // are later passed to the legacy scan request.
        if (!isBaseBranch) {
            logger.info(logContext, "Feature branch, creating/getting feature branch ws project.");
            tempUserKey = shadowUserKey;
            shadowOrg = shadowOrgToken;

            wsProject = projectManager.createWsCommitProject(logContext, wsIdentifiers.getWssUrl(), shadowUserKey,
                    checkRunPayload.getRepository().getName(),
                    commitId, ghInstallId, null, null, shadowOrgToken, wsIdentifiers.getOrgToken(), userKey, this.ghAccessToken, null, repository,
                    this.repoWsConf.getScanSettings().isEnableLicenseViolations(),this.repoWsConf, globalSettings);
        }
        else {
            logger.info(logContext, "Base branch, creating/getting base branch ws project.");
            final MultiOrgMode multiOrgMode = wsIdentifiers.getMultiOrgMode();
            final String setupOrgToken = wsIdentifiers.getSetupOrgToken();
            // Groups are created only in MANY_TO_ONE mode, and the owner name is passed in every
            // mode except ONE_TO_ONE.
            boolean createGroups = multiOrgMode ==  MultiOrgMode.MANY_TO_ONE;
            wsProject = projectManager.createWsProject(logContext, wssUrl, adminEmail, tempUserKey, repository, uniqueGhInstallId, wsOrgToken, setupOrgToken, uniqueAccountId,
                    (multiOrgMode == MultiOrgMode.ONE_TO_ONE ? null : owner),
                    repoWsConf.getScanSettings().getBranchNameForWsProject(defaultBranch, this.branchName), this.branchName, createGroups, null, customProductName, this.repoWsConf);

            // On the base branch, only a retry on the commit last recorded in the project is allowed.
            String baseBranchCommitId = null;
            // The scan is allowed only if the project's commit-id attribute matches the check
            // run's head commit. The attribute key depends on the SCM type, and the first matching
            // attribute is used.
            List<EntityAttribute> entityAttributes = wsProjectService.getProjectEntityAttributes(logContext, wssUrl, userKey, wsProject);
            String commitIdEntityAttributeKey = EntityAttributeType.COMMIT_ID.getScmType(this.scmService.getScmType()).getValue();
            if (entityAttributes != null) {
                for (EntityAttribute entityAttribute : entityAttributes) {
                    String key = entityAttribute.getAttributeKey();
                    if (commitIdEntityAttributeKey.equals(key)) {
                        baseBranchCommitId = entityAttribute.getAttributeValue();
                        break;
                    }
                }
            }
            // If no commit-id attribute exists, baseBranchCommitId stays null, the comparison
            // fails, and the retry is refused.
            if (!commitId.equals(baseBranchCommitId)) {
                logger.info(logContext, "User attempted to retry checkrun on old commit on base branch. This is not allowed, skipping retry attempt.");
                return;
            }
        }

         // SAST runs only when it is enabled for the repository and the check run has the
         // code-check name. Every other accepted check run takes the SCA path below.
         if(this.repoWsConf.isSastEnabled(repository, this.globalSettings) && "Mend Code Security Check".equals(checkRunPayload.getCheckRun().getName())){
            // Passing the commit sha as the branch resolves that exact commit. Its URL and the
            // single-element commit list feed the SAST scan.
            Commit commit = scmService.getLastCommit(logContext, ghAccessToken, this.scmRepoIdentifiers.withBranch(commitId));
            SastCheckRunType checkRunType = performSastScan(logContext, wsIdentifiers, this.repoWsConf, this.globalSettings, sastManager, ghAccessToken,
                    ghInstallId, repository, this.scmRepoIdentifiers, commitId, this.branchName, baseBranchName, commit.getUrl(), Collections.singletonList(commit),
                    customProductName, null);

             CheckRunExtraData extraData = new CheckRunExtraData();
             extraData.setBranchName(this.branchName);
            extraData.setBaseBranchName(baseBranchName);
            CheckRun checkRun = scmService.updateCheckRun(logContext, ghAccessToken, this.scmRepoIdentifiers, this.repoWsConf, commitId, checkRunPayload.getCheckRun().getId(), checkRunType, extraData);
            // A message is created only while the SAST check run is still in progress, with the
            // two visibility delays controlling when it becomes visible.
            if(checkRunType == SastCheckRunType.IN_PROGRESS) {
                projectManager.createCheckRunCreatedMsg(logContext, checkRun, this.scmRepoIdentifiers, commitId, ghAppId, ghInstallId, secretName, true, extraData,
                        checkRunType, this.messageVisibilityDelayInSeconds, this.prevCheckrunMessageVisibilityDelayInSeconds);
            }
        }
        else{
            // If SCA scanning is off for the org, the retry ends silently with no check-run
            // update.
            final boolean scanSca = orgManager.isScanSca(logContext, wssUrl, this.wsUserKey, this.wsUserKey, wsOrgToken);
            if(!scanSca){
                return;
            }

            if(wsProject == null){
                logger.error(logContext, "No project available, unable to retry scan request - retry ignored");
                return;
            }

            boolean success = false;
            // The flag selects the legacy scan-request path or createScaScan. In the legacy path,
            // success means only that a request object was built and sent.
            if(!this.newScaScanLogicEnabled){
                ConnectorSourceControlScanRequestParams request = createScanRequestParams(logContext, payload, wsProject, tempUserKey, shadowOrg, checkRunPayload.getCheckRun().getId(), this.repoWsConf,
                        (wsIdentifiers.getMultiOrgMode() != MultiOrgMode.OFF ? wsIdentifiers.getSetupOrgToken() : null));
                if(request != null){
                    success = true;
                    this.scanManager.setScannerSettings(logContext, request, this.repoWsConf);
                    this.wsAgentService.scanRequest(logContext, wssUrl, tempUserKey, wsIdentifiers.getSetupOrgToken(), request);
                }
            }
            else{
                success = createScaScan(logContext, payload, wsIdentifiers, this.repoWsConf, isBaseBranch, wsProject, checkRunPayload.getCheckRun().getId());
            }

            // On success the check run goes back to in-progress, carrying the branch, the
            // base-branch flag and the project token.
            if(success) {
                CheckRunExtraData data = new CheckRunExtraData(ScmApplicationType.LORLERIX_FOR_GITHUB_ENTERPRISE);
                data.setBranchName(this.branchName);
                data.setBaseBranch(isBaseBranch);
                data.setProjectToken(wsProject.getToken());
                scmService.updateCheckRun(logContext, ghAccessToken, this.scmRepoIdentifiers, this.repoWsConf, commitId, checkRunPayload.getCheckRun().getId(), VulnerabilityCheckRunType.IN_PROGRESS, data);
            }
            else{
                logger.error(logContext, "Unable to retry scan request. Failed to create scan request.");
            }
        }

    }
}
