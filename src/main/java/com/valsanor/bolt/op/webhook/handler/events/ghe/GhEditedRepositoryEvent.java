/*
 * Handles a repository-edited webhook in two steps on one instance. shouldHandleEvent gets an
 * installation access token, checks the rate limit, clears the repo cache and loads integration
 * settings, and keeps the token and the settings in fields. It accepts only topic changes or
 * renames. handleEvent then reads those fields, resolves identifiers with multi-org creation
 * parameters and creates one project per base branch. It therefore needs a prior call to
 * shouldHandleEvent that returned true.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.RepositoryPayload;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.op.webhook.handler.WebhookHandlerModule;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class GhEditedRepositoryEvent extends ScmEventImpl {

    /**
     * Set by shouldHandleEvent and read by handleEvent; each call overwrites the previous event's
     * values.
     */
    private String ghAccessToken;
    private GlobalSettings globalSettings;
    private RepositorySettings repoWsConf;

    public GhEditedRepositoryEvent(IocContainer ioc) {
        super(ioc);
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        RepositoryPayload repositoryPayload = (RepositoryPayload) payload;
        Repository repository = repositoryPayload.getRepository();
        String ghInstallId = repositoryPayload.getInstallation().getId();
        // The install id is prefixed with the inherited org token, so token "abc" and install "42"
        // give "abc_42"; the account id is built the same way below.
        String uniqueGhInstallId = wsOrgToken + "_" + ghInstallId;
        String accountId = repository.getAccount().getId();
        String owner = repository.getAccount().getName();
        String defaultBranch = repository.getDefaultBranch();
        String uniqueAccountId = wsOrgToken + "_" + accountId;
        LorleRixIdentifiers lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
                LorleRixIdentifiersParameters.multiOrgCreation(owner, uniqueAccountId, uniqueGhInstallId));
        // An ERROR mode stops the handler before any project is created.
        if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
            logger.error(logContext, "Failed to get Mend identifiers");
            return;
        }
        String customProductName = getCustomProductName(logContext,
                ScmRepoIdentifiers.fromRepo(ghInstallId, repository), repository, globalSettings, ghAccessToken);
        String setupOrgToken = lorleRixIdentifiers.getSetupOrgToken();
        List<String> branches = new ArrayList<>();
        // With no configured base branches, only the default branch gets a project: base [] and
        // default "main" give one project for "main", while base ["dev","rel"] give two. The
        // configured list is copied into a new ArrayList.
        if (repoWsConf.getScanSettings().getBaseBranches().size() == 0) {
            branches.add(defaultBranch);
        } else {
            branches = new ArrayList<>(repoWsConf.getScanSettings().getBaseBranches());
        }
        for (String base_branche : branches) {
            // The project's branch name comes from the scan settings, which combine the default
            // branch with the current base branch.
            projectManager.createWsProject(logContext, wssUrl, wsAdminEmail, wsUserKey, repository, uniqueGhInstallId,
                    wsOrgToken, setupOrgToken, uniqueAccountId, owner,
                    repoWsConf.getScanSettings().getBranchNameForWsProject(defaultBranch, base_branche), defaultBranch,
                    true, "", customProductName, repoWsConf);
        }
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException {
        RepositoryPayload repositoryPayload = (RepositoryPayload) payload;
        String ghAppId = config.getString("gh.application.id");
        String ghInstallId = repositoryPayload.getInstallation().getId();

        // The token is kept in a field because handleEvent later passes it to
        // getCustomProductName.
        ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, ghAppId, secretName);
        if (StringUtils.isBlankOrWhitespace(ghAccessToken)) {
            logger.error(logContext, "Failed to acquire access token - push ignored");
            return false;
        }
        validateRateLimit(logContext, ghAccessToken, ghInstallId);

        // The cache is cleared before the settings lookup below, so these two calls run in this
        // order.
        scmService.clearRepoCache(logContext, ScmRepoIdentifiers.fromRepo(repositoryPayload.getRepository()));
        IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken,
                ScmRepoIdentifiers.fromRepo(repositoryPayload.getRepository()), null, true, "");
        // On a stop, the settings fields are not reassigned and keep whatever an earlier event
        // left in them.
        if (integrationSettings.shouldStopWorkFlow()) {
            return false;
        }
        globalSettings = integrationSettings.getGlobalSettings();
        repoWsConf = integrationSettings.getRepositorySettings();

        // Only a topics change or a rename is handled. Any other edit, such as a description
        // change, returns false after the token, rate-limit and cache steps have already run.
        return (repositoryPayload.getChanges() != null && repositoryPayload.getChanges().getTopics() != null)
                || WebhookHandlerModule.ActionTypes.RENAMED.value().equals(repositoryPayload.getAction());

    }
}
