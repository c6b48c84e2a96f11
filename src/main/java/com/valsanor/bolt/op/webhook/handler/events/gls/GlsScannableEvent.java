/*
 * Base class for scannable events that supplies the ordered list of filter rules and a shared SAST
 * scan routine. getRulesList numbers each rule from the current list size, so priorities stay
 * consecutive whichever rules are included. performSastScan runs a fixed sequence: fetch
 * connection data, build and verify commit metadata, update the cache, create the project and then
 * create the scan. It returns a check-run status that reports the step where it stopped.
 */
package com.valsanor.bolt.op.webhook.handler.events.gls;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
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

abstract class GlsScannableEvent extends ScannableEvent {

    /**
     * Priority of the first rule. Each later rule gets this value plus the current list size,
     * giving 1, 2, 3 and so on.
     */
    private static final int TOP_PRIORITY = 1;

    public GlsScannableEvent(IocContainer ioc) {
        super(ioc);
    }

    @Override
    protected List<BaseRule> getRulesList() {
        List<BaseRule> result = new ArrayList<>();

        // The remediate-branch rule is added only when remediate branches are not scanned, and its
        // presence shifts every later priority by one. Without it the "lorlerix/configure" rule
        // gets 1; with it, that rule gets 2.
        if (!scanRemediateBranches) {
            logger.info("Ignoring lorlerix-remediate branch scanning");
            result.add(new IgnoreBranchNameRule(TOP_PRIORITY + result.size(), ScmService.REMEDIATE_BRANCH_PATTERN));
        }
        // The configure and migrate-configuration branches are ignored whatever the settings.
        result.add(new IgnoreBranchNameRule(TOP_PRIORITY + result.size(), Pattern.compile("lorlerix/configure")));

        result.add(new IgnoreBranchNameRule(TOP_PRIORITY + result.size(), Pattern.compile("lorlerix/migrate-configuration")));

        result.add(new InstallationPropertiesRule(TOP_PRIORITY + result.size(), logger));
        result.add(new UserConfRule(TOP_PRIORITY + result.size()));
        result.add(new PackageManifestRule(ioc, TOP_PRIORITY + result.size(), config.getConfigHomePath()));
        result.add(new FileExtensionAndStateRule(TOP_PRIORITY + result.size(), config.getList("supportedFileExtensions", String.class)));
        result.add(new IaCFileExtensionRule(TOP_PRIORITY + result.size(), config.getConfigHomePath()));

        result.add(new LorlerixFileCreatedRule(TOP_PRIORITY + result.size(), config.getConfigHomePath()));
        result.add(new LorlerixFileUpdatedRule(TOP_PRIORITY + result.size(), config.getConfigHomePath()));

        // The reachability rule is always added last, so it has the largest priority number in the
        // list.
        result.add(new ReachabilityModifiedFileRule(TOP_PRIORITY + result.size(), reachabilityManager.getReachabilityExtensions()));

        return result;
    }

    /**
     * Returns INVALID_CREDENTIALS when no connection data is available and
     * NO_SUPPORTED_FILES_DETECTED when metadata verification fails. Otherwise it returns
     * IN_PROGRESS after the scan-creation call. The early returns happen before the cache update
     * and before any project or scan is created.
     */
    protected SastCheckRunType performSastScan(ScmLogContext logContext,
                                               LorleRixIdentifiers wsIdentifiers,
                                               RepositorySettings repoWsConf,
                                               GlobalSettings globalSettings,
                                               SastManager sastManager,
                                               String scmAccessToken,
                                               Repository repository,
                                               ScmRepoIdentifiers scmRepoIdentifiers,
                                               String commitId,
                                               String branch,
                                               String baseBranch,
                                               String commitUrl,
                                               List<Commit> commits) {
        //Init
        String wssUrl = wsIdentifiers.getWssUrl();
        // The org token is used to build metadata, create the project and create the scan.
        String orgToken = wsIdentifiers.getOrgToken();
        String userKey = wsIdentifiers.getUserKey();
        String adminEmail = wsIdentifiers.getAdminEmail();

        SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);

        // This check runs first, so a missing connection skips metadata building and every later
        // step.
        if (connectionData == null) {
            logger.error(logContext, "Failed to get SAST API connection data");
            return SastCheckRunType.INVALID_CREDENTIALS;
        }

        logger.info(logContext, "SAST configuration is valid, continuing...");

        // Build metadata for the commits
        List<Metadata> metadataList = sastManager.createMetadata(logContext, commits, scmAccessToken, scmRepoIdentifiers, commitId, orgToken, repository, branch, repoWsConf, globalSettings);

        // Check that the commits contain files supported by SAST
        boolean supportedFilesDetected = sastManager.verifyCommitMetadata(logContext, metadataList, scmRepoIdentifiers, commits);
        if (!supportedFilesDetected) {
            return SastCheckRunType.NO_SUPPORTED_FILES_DETECTED;
        }

        logger.info(logContext, "Triggering SAST scan...");
        // The cache update is keyed by repository id and happens only after supported files were
        // found.
        sastManager.updateCache(logContext, repository.getId());

        String uniqueAccountId = generateUniqueAccountId(repository.getAccount());
        String owner = repository.getAccount().getName();
        // The project's branch name comes from the repository scan settings, which choose between
        // the repository default branch and the base branch.
        String branchNameForProject = repoWsConf.getScanSettings().getBranchNameForWsProject(repository.getDefaultBranch(), baseBranch);
        // The org token fills three separate argument positions here.
        Project wsProject = projectManager.createWsProject(logContext, wssUrl, adminEmail, userKey, repository, orgToken, orgToken, orgToken, uniqueAccountId, owner, branchNameForProject, branch, commitId, repoWsConf);

        // The active features come from the same connection data checked above and are passed with
        // the scan request.
        Set<String> activeFeatures = sastManager.getActiveFeatures(logContext, connectionData);

        // The scan is tied to the project created just above through that project's token,
        // together with the repository's SAST scan configuration and settings.
        scanManager.createSastScan(logContext, repository, null, null, commitId, commitUrl, branch, baseBranch, orgToken, wsIdentifiers, wsProject, wsProject.getToken(),
                repoWsConf.getSastScanConfig(), repoWsConf.getSASTSettings(), null, activeFeatures);

        return SastCheckRunType.IN_PROGRESS;
    }
}
