/*
 * Handles a Bitbucket Cloud repository-created webhook by reusing the installation flow of
 * BbcInstallEvent. shouldHandleEvent checks the installation id, registration status, access token
 * and account, attaches the app to the org, loads owner-level settings and fetches the repository,
 * leaving identifiers, token and the fetched repository for handleEvent. handleEvent then wraps
 * the new repository in an installation payload and hands it to the inherited install handling.
 */
package com.valsanor.bolt.op.webhook.handler.events.bbc;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.gh.RepoCreatedPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

public class BbcRepoCreatedEvent extends BbcInstallEvent
{

    public BbcRepoCreatedEvent(IocContainer ioc)
    {
        super(ioc);

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        // Replaces the inherited logger so entries are attributed to this class.
        logger = loggerFactory.getLogger(BbcRepoCreatedEvent.class);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload)
    {
        logger.info(logContext, "Start handling repo created event");

        RepoCreatedPayload repoCreatedPayload = (RepoCreatedPayload) payload;

        // Without an installation id nothing else can be looked up, so the event stops here.
        if (repoCreatedPayload.getInstallation() == null
                || repoCreatedPayload.getInstallation().getId() == null)
        {
            logger.error(logContext, "clientId is empty - repo created event ignored");
            return false;
        }

        // fetch/update root configuration
        String installationId = repoCreatedPayload.getInstallation().getId();
        logContext.setInstallationId(installationId);
        LorleRixIdentifiersParameters params = LorleRixIdentifiersParameters.byInstallationId(installationId);
        // Kept in a field together with the token fetched below, for use by the later install
        // handling.
        this.lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, params);
        if (this.lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR)
        {
            logger.error(logContext, "Failed to get Mend identifiers");
            return false;
        }

        if (!RegistrationStatus.SUCCESS.equals(this.lorleRixIdentifiers.getRegistrationStatus()))
        {
            logger.info(logContext, "Installation registration process has not ended - repo created ignored");
            return false;
        }

        scmAccessToken = scmService.getInstallationAccessToken(logContext, installationId, null, null);
        if (StringUtils.isBlankOrWhitespace(scmAccessToken))
        {
            logger.error(logContext, "Failed to get access token - repo created event ignored");
            return false;
        }

        Account account = repoCreatedPayload.getRepository().getAccount();
        if (account == null)
        {
            logger.error(logContext, "account is empty - repo created event ignored");
            return false;
        }

        ScmOwnerIdentifiers scmOwnerIdentifiers = new ScmOwnerIdentifiers(account.getId());
        scmOwnerIdentifiers.setOwnerName(account.getName());
        logContext.setOwner(account.getName());

        String wssUrl = this.lorleRixIdentifiers.getWssUrl();
        String wsUserKey = this.lorleRixIdentifiers.getUserKey();
        String wsOrgToken = this.lorleRixIdentifiers.getOrgToken();
        // Ids are prefixed with the org token, e.g. tok and account id 42 give tok_42.
        String uniqueAccountId = wsOrgToken + "_" + account.getId();
        String uniqueInstallationId = wsOrgToken + "_" + installationId;

        Organization org = wsOrgService.attachAppToWsOrg(logContext, wssUrl, wsUserKey, wsOrgToken, uniqueAccountId,
                account.getName(), uniqueInstallationId);

        // A null org means attaching failed; the event is dropped with no further logging here.
        if (org == null)
        {
            return false;
        }
        logContext.setOrg(org.getName());

        // Settings are read at owner level because the repository has not been fetched yet; a stop
        // signal ends handling.
        IntegrationSettings integrationSettings = configManager
                .getGlobalSettings(logContext, scmAccessToken, scmOwnerIdentifiers);
        GlobalSettings globalSettings = integrationSettings.getGlobalSettings();
        boolean shouldStopWorkFlow = integrationSettings.shouldStopWorkFlow();

        if (shouldStopWorkFlow)
        {
            return false;
        }

        Repository repository = scmService.getRepository(logContext, scmAccessToken, repoCreatedPayload.getScmRepoBranchIdentifiers());
        repoCreatedPayload.setRepository(repository);

        // The configuration repository is always handled; any other repository is handled unless
        // the ignore check for this account and global settings excludes it.
        return scmService.getConfigurationRepoName().equals(repository.getName())
                || !shouldIgnoreRepository(logContext, account, repository, globalSettings);
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload)
    {
        // The new repository becomes the only repository of a built installation payload that
        // keeps the original installation and sender, so the superclass processes it like an
        // installation adding one repository.
        RepoCreatedPayload repoCreatedPayload = (RepoCreatedPayload) payload;
        InstallationPayload installationPayload = new InstallationPayload();
        installationPayload.setInstallation(repoCreatedPayload.getInstallation());
        installationPayload.getRepositories().add(repoCreatedPayload.getRepository());
        installationPayload.setSender(repoCreatedPayload.getSender());
        super.handleEvent(logContext, installationPayload);
    }
}
