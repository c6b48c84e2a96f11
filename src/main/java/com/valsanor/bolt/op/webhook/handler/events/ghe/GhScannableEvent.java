/*
 * Base for GitHub events that can trigger scans. It supplies the ordered filter rules that decide
 * whether an event is scanned. It also provides a shared SAST flow: check connection data, verify
 * the commits touch supported files, create the project and queue a SAST scan. Rule priorities
 * come from each rule's position in the list, so inserting or removing a rule renumbers every rule
 * after it.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.op.webhook.handler.events.ScannableEvent;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;
import com.valsanor.bolt.webhook.filter.rules.BaseRule;
import com.valsanor.bolt.webhook.filter.rules.FileExtensionAndStateRule;
import com.valsanor.bolt.webhook.filter.rules.IaCFileExtensionRule;
import com.valsanor.bolt.webhook.filter.rules.IgnoreBranchNameRule;
import com.valsanor.bolt.webhook.filter.rules.InstallationPropertiesRule;
import com.valsanor.bolt.webhook.filter.rules.PackageManifestRule;
import com.valsanor.bolt.webhook.filter.rules.ReachabilityModifiedFileRule;
import com.valsanor.bolt.webhook.filter.rules.UserConfRule;
import com.valsanor.bolt.webhook.filter.rules.LorlerixFileCreatedRule;
import com.valsanor.bolt.webhook.filter.rules.LorlerixFileUpdatedRule;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Logic common to scannable GH events.
 */
abstract class GhScannableEvent extends ScannableEvent {
    /**
     * Priority numbers start at 1 for the first rule in the list.
     */
    private static final int TOP_PRIORITY = 1;
    /**
     * These initializers run after super(ioc) returns, so they read config as the superclass
     * constructor leaves it; the defaults apply when a key is absent.
     */
    private int maxManifestFiles = this.config.getInt(PackageManifestRule.MAX_SMART_MANIFEST_FILES_KEY,
            Integer.valueOf(PackageManifestRule.MAX_SMART_MANIFEST_FILES_DEFAULT));
    private int maxManifestCommits = this.config.getInt(PackageManifestRule.MAX_SMART_MANIFEST_COMMITS_KEY,
            Integer.valueOf(PackageManifestRule.MAX_SMART_MANIFEST_COMMITS_DEFAULT));

    public GhScannableEvent(IocContainer ioc) {
        super(ioc);
    }

    @Override
    protected List<BaseRule> getRulesList() {
        List<BaseRule> result = new ArrayList<>();

        // The remediate-branch rule is added only when remediate branches are not scanned. When
        // present it takes priority 1, so the "lorlerix/configure" rule gets 2 instead of 1.
        if (!scanRemediateBranches) {
            logger.info("Ignoring lorlerix-remediate branch scanning");
            // TOP_PRIORITY + result.size() gives each added rule the next consecutive number.
            result.add(new IgnoreBranchNameRule(TOP_PRIORITY + result.size(), ScmService.REMEDIATE_BRANCH_PATTERN));
        }
        // Branches matching these two fixed patterns are always given ignore rules, whatever the
        // settings.
        result.add(new IgnoreBranchNameRule(TOP_PRIORITY + result.size(), Pattern.compile("lorlerix/configure")));
        result.add(new IgnoreBranchNameRule(TOP_PRIORITY + result.size(), Pattern.compile("lorlerix/migrate-configuration")));

        result.add(new InstallationPropertiesRule(TOP_PRIORITY + result.size(), logger));
        result.add(new UserConfRule(TOP_PRIORITY + result.size()));

        // The manifest rule receives the container and the config home path.
        result.add(new PackageManifestRule(ioc, TOP_PRIORITY + result.size(),
                this.config.getConfigHomePath()));
        // The supported file extensions come from the "supportedFileExtensions" config list.
        result.add(new FileExtensionAndStateRule(TOP_PRIORITY + result.size(), this.config.getList("supportedFileExtensions", String.class)));

        result.add(new IaCFileExtensionRule(TOP_PRIORITY + result.size(), this.config.getConfigHomePath()));
        result.add(new LorlerixFileCreatedRule(TOP_PRIORITY + result.size(), this.config.getConfigHomePath()));
        result.add(new LorlerixFileUpdatedRule(TOP_PRIORITY + result.size(), this.config.getConfigHomePath()));
        // Added last, so this rule has the highest priority number; its extensions come from the
        // reachability manager.
        result.add(new ReachabilityModifiedFileRule(TOP_PRIORITY + result.size(), this.reachabilityManager.getReachabilityExtensions()));
        return result;
    }


    /**
     * Perform SAST scan
     *
     * @param logContext log context
     * @return the resulting SAST check run type
     */
    protected SastCheckRunType performSastScan(ScmLogContext logContext,
                                               LorleRixIdentifiers wsIdentifiers,
                                               RepositorySettings repoWsConf,
                                               GlobalSettings globalSettings,
                                               SastManager sastManager,
                                               String ghAccessToken,
                                               String ghInstallId,
                                               Repository repository,
                                               ScmRepoIdentifiers scmRepoIdentifiers,
                                               String commitId,
                                               String branch,
                                               String baseBranch,
                                               String commitUrl,
                                               List<Commit> commits,
                                               String customProductName,
                                               String prId) {
        // The URL comes from the identifiers passed in, not from the inherited wssUrl used
        // elsewhere.
        final String wssUrl = wsIdentifiers.getWssUrl();
        final String orgToken = wsIdentifiers.getOrgToken();
        final String userKey = wsIdentifiers.getUserKey();
        final String userEmail = wsIdentifiers.getServiceUserEmail();

        // Missing connection data returns INVALID_CREDENTIALS before any metadata, cache or
        // project work.
        SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
        if (connectionData == null) {
            logger.error(logContext, "Failed to get SAST API connection data");
            return SastCheckRunType.INVALID_CREDENTIALS;
        }
        logger.info(logContext, "SAST configuration is valid, continuing...");
        List<Metadata> metadataList = sastManager.createMetadata(logContext, commits, ghAccessToken, scmRepoIdentifiers, commitId, ghInstallId, repository, branch, repoWsConf, globalSettings);
        // If the commits touch no supported files, the method returns before the cache update,
        // project creation and scan.
        boolean supportedFilesDetected = sastManager.verifyCommitMetadata(logContext, metadataList, scmRepoIdentifiers, commits);
        if (!supportedFilesDetected) {
            return SastCheckRunType.NO_SUPPORTED_FILES_DETECTED;
        }
        logger.info(logContext, "Triggering SAST scan...");
        // The cache is updated by repository id before the project is created.
        sastManager.updateCache(logContext, repository.getId());
        String uniqueGhInstallId = wsOrgToken + "_" + ghInstallId;
        String accountId = repository.getAccount().getId();
        String uniqueAccountId = wsOrgToken + "_" + accountId;
        MultiOrgMode multiOrgMode = wsIdentifiers.getMultiOrgMode();
        // ONE_TO_ONE passes a null owner, and MANY_TO_ONE enables group creation; both derive from
        // the identifiers' multi-org mode.
        String owner = multiOrgMode == MultiOrgMode.ONE_TO_ONE ? null : repository.getAccount().getName();
        String setupOrgToken = wsIdentifiers.getSetupOrgToken();
        boolean createGroups = multiOrgMode == MultiOrgMode.MANY_TO_ONE;
        // The scan settings choose the project branch name from the repository's default branch
        // and the base branch.
        String branchNameForProject = repoWsConf.getScanSettings().getBranchNameForWsProject(repository.getDefaultBranch(), baseBranch);
        // baseBranch, not the pushed branch, is passed as the project's branch argument.
        Project wsProject = projectManager.createWsProject(logContext, wssUrl, userEmail, userKey, repository, uniqueGhInstallId, orgToken, setupOrgToken, uniqueAccountId,
                owner, branchNameForProject, baseBranch, createGroups, commitId, customProductName, repoWsConf);
        String secretName = wsIdentifiers.getScmSecretName();
        String ghAppId = wsIdentifiers.getScmAppId();
        Set<String> activeFeatures = sastManager.getActiveFeatures(logContext, connectionData);
        // The app id and secret name come from the identifiers, and the active features come from
        // the SAST connection. IN_PROGRESS is returned once createSastScan returns, without
        // waiting for any scan result.
        scanManager.createSastScan(logContext, repository, ghAppId, secretName, commitId, commitUrl, branch, baseBranch, ghInstallId,
                wsIdentifiers, wsProject, wsProject.getToken(), repoWsConf.getSastScanConfig(), repoWsConf.getSASTSettings(), prId, activeFeatures);
        return SastCheckRunType.IN_PROGRESS;
    }
}
