/*
 * Base class for Azure DevOps events that can start a SAST scan. It builds the ordered filter
 * rules that each event is checked against, and offers triggerSastScan, which validates the SAST
 * credentials, creates the project, launches the scan and posts a check run. Nothing here assigns
 * lorleRixIdentifiers, scmAccessToken or repoWsConf, so a subclass must set them before
 * triggerSastScan runs. The sastManager is built once in the constructor and reused for every
 * call.
 */
package com.valsanor.bolt.op.webhook.handler.events.azdo;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.op.webhook.handler.events.ScannableEvent;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.webhook.filter.rules.BaseRule;
import com.valsanor.bolt.webhook.filter.rules.FileExtensionAndStateRule;
import com.valsanor.bolt.webhook.filter.rules.IaCFileExtensionRule;
import com.valsanor.bolt.webhook.filter.rules.IgnoreBranchNameRule;
import com.valsanor.bolt.webhook.filter.rules.IgnoreRepositoryRule;
import com.valsanor.bolt.webhook.filter.rules.InstallationPropertiesRule;
import com.valsanor.bolt.webhook.filter.rules.PackageManifestRule;
import com.valsanor.bolt.webhook.filter.rules.UserConfRule;
import com.valsanor.bolt.webhook.filter.rules.LorlerixFileCreatedRule;
import com.valsanor.bolt.webhook.filter.rules.LorlerixFileUpdatedRule;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

abstract class AzdoScannableEvent extends ScannableEvent {

    /**
     * A subclass must assign these; triggerSastScan dereferences lorleRixIdentifiers and
     * repoWsConf without a null check.
     */
    protected LorleRixIdentifiers lorleRixIdentifiers;
    protected String scmAccessToken;
    protected GlobalSettings globalSettings;
    protected RepositorySettings repoWsConf;
    protected SastManager sastManager;

    /**
     * Each rule gets TOP_PRIORITY + result.size(), so priorities run 1, 2, 3… in the order rules
     * are added; for example, with remediate scanning on, the configure rule gets 1 instead of 2.
     */
    private static final int TOP_PRIORITY = 1;
    /**
     * The config key is read with a null default and this environment variable as a fallback, so
     * leaving both unset skips the repository exclusion rule.
     */
    private static final String REPO_PATTERNS_TO_EXCLUDE_KEY = "bolt.repo.patterns.to.exclude";
    private static final String REPO_PATTERNS_TO_EXCLUDE_ENV_VAR_NAME = "MEND_REPO_PATTERNS_TO_EXCLUDE";

    public AzdoScannableEvent(IocContainer ioc) {
        super(ioc);
        this.sastManager = new SastManager(ioc);
    }

    @Override
    protected List<BaseRule> getRulesList() {
        List<BaseRule> result = new ArrayList<>();


        // This rule is optional, so every rule after it shifts down by one priority when remediate
        // branches are scanned.
        if (!scanRemediateBranches) {
            logger.info("Ignoring lorlerix-remediate branch scanning");
            result.add(new IgnoreBranchNameRule(TOP_PRIORITY + result.size(), ScmService.REMEDIATE_BRANCH_PATTERN));
        }
        result.add(new IgnoreBranchNameRule(TOP_PRIORITY + result.size(), Pattern.compile("lorlerix/configure")));
        result.add(new IgnoreBranchNameRule(TOP_PRIORITY + result.size(), Pattern.compile("lorlerix/migrate-configuration")));

        String patternsToExcludeStr = config.getString(
                REPO_PATTERNS_TO_EXCLUDE_KEY, null, REPO_PATTERNS_TO_EXCLUDE_ENV_VAR_NAME);

        // A blank or whitespace-only value adds no IgnoreRepositoryRule and leaves later
        // priorities one lower.
        if (StringUtils.isNotBlankOrWhitespace(patternsToExcludeStr)) {
            result.add(new IgnoreRepositoryRule(TOP_PRIORITY + result.size(), getRepositoryNamePatternsToExclude(patternsToExcludeStr)));
        }

        result.add(new InstallationPropertiesRule(TOP_PRIORITY + result.size(), this.logger));
        result.add(new UserConfRule(TOP_PRIORITY + result.size()));
        result.add(new PackageManifestRule(this.ioc, TOP_PRIORITY + result.size(), config.getConfigHomePath()));

        // Only extensions listed under supportedFileExtensions in config pass this rule.
        result.add(new FileExtensionAndStateRule(TOP_PRIORITY + result.size(), config.getList("supportedFileExtensions", String.class)));
        result.add(new IaCFileExtensionRule(TOP_PRIORITY + result.size(), config.getConfigHomePath()));
        result.add(new LorlerixFileCreatedRule(TOP_PRIORITY + result.size(), config.getConfigHomePath()));
        result.add(new LorlerixFileUpdatedRule(TOP_PRIORITY + result.size(), config.getConfigHomePath()));
        return result;
    }

    /**
     * Returns true only on the valid-token path, after the scan is created; an invalid token posts
     * an INVALID_CREDENTIALS check run and returns false.
     */
    protected boolean triggerSastScan(ScmLogContext logContext, String commitUrl, Repository repository, String defaultBranch, String commitId, String branch, String shadowOrgToken, String wsOrgToken, String wsUserEmail, String wsUserKey, String wssUrl, ScmRepoIdentifiers scmRepoIdentifiers, String uniqueInstallationId) {
        boolean scanTriggered = false;
        String owner = repository.getAccount().getName();
        String repoId = repository.getId();
        String collectionId = scmRepoIdentifiers.getCollectionId();
        // The org token and account id are joined with an underscore, so "abc" and "42" give
        // "abc_42".
        String uniqueAccountId = wsOrgToken + "_" + repository.getAccount().getId();
        String secretName;

        // The SHA-1 of the org token is used as the secret name; if hashing throws, the error is
        // logged and null is passed on to the scan and check run instead of aborting.
        try {
            secretName = ChecksumCalculator.calculateSha1(wsOrgToken);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to calculate Mend org hash");
            secretName = null;
        }

        if (!sastManager.validateSastToken(logContext, wssUrl, wsUserKey, wsOrgToken)) {
            logger.warn(logContext, "Sast token is not valid. Creating invalid sast token checkrun");
            scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoWsConf, commitId, SastCheckRunType.INVALID_CREDENTIALS, null);
        } else {
            logger.info(logContext, "Sast token is valid, continuing with push event.");
            logger.info(logContext, "Triggering SAST scan...");
            // The repository's cache entry is refreshed before the project is created and the scan
            // launched.
            sastManager.updateCache(logContext, repoId);
            // The project's branch name comes from the repository scan settings, given both the
            // default branch and the scanned branch.
            Project wsProject = projectManager.createWsProject(logContext, wssUrl, wsUserEmail, wsUserKey, repository, uniqueInstallationId, wsOrgToken, shadowOrgToken, uniqueAccountId, owner, repoWsConf.getScanSettings().getBranchNameForWsProject(defaultBranch, branch), branch, commitId, repoWsConf);
            // wsProject.getToken() is read directly, so a null project from createWsProject would
            // throw here before any check run is posted.
            this.scanManager.createSastScan(logContext, repository, lorleRixIdentifiers.getWssEnvId(), secretName, commitId, commitUrl, branch, branch, collectionId, lorleRixIdentifiers,
                    wsProject, wsProject.getToken(), repoWsConf.getSastScanConfig(), repoWsConf.getSASTSettings(), null, Set.of());
            scanTriggered = true;
            // The IN_PROGRESS check run is posted only after createSastScan returns, so a failed
            // scan creation leaves no in-progress run.
            createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, commitId, lorleRixIdentifiers.getWssEnvId(), collectionId, secretName, repoWsConf,
                    SastCheckRunType.IN_PROGRESS);
        }

        return scanTriggered;
    }
}
