/*
 * Handles a GH app installation webhook in two steps that share the token, user and
 * global-settings fields. shouldHandleEvent checks the payload and sender and puts the owner and
 * repo names on the log context. It then gets a token, checks the rate limit and loads global
 * settings, and it removes the installation when the settings say stop or the owner is ignored.
 * handleEvent creates a user for the installation and resolves org identifiers, creating or
 * attaching as needed. It creates a product in MANY_TO_ONE mode and initializes the repositories
 * against the org entitlement. It then scans them in one batch call or one repository at a time,
 * depending on newScaScanLogicEnabled.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

public class GhInstallationEvent extends ScmEventImpl {
    /**
     * These fields are filled by shouldHandleEvent and read by handleEvent, so shouldHandleEvent
     * must have returned true on this instance first.
     */
    private String ghAccessToken;
    private Account ghUser;
    private GlobalSettings globalSettings;
    /**
     * Passed as the origin only on the batch scan path in handleEvent.
     */
    private final static String REQUEST_ORIGIN = "bolt-4-op-github-scanner";

    public GhInstallationEvent(IocContainer ioc) {
        super(ioc);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException {
        // The action is set before any check, so the log entries of rejected events also carry
        // "created".
        logContext.setAction("created");
        InstallationPayload installationPayload = (InstallationPayload) payload;
        logger.info(logContext, "Start handling installation event");
        if (installationPayload == null) {
            logger.error(logContext, "Installation event payload is empty - ignoring installation event");
            return false;
        }

        Installation installation = installationPayload.getInstallation();
        logContext.setInstallationId(installation.getId());

        Account sender = installationPayload.getSender();
        if (sender == null) {
            logger.error(logContext, "Sender is empty - ignoring installation event");
            return false;
        }

        // Runs before the token request, so the later log entries, including failures, carry the
        // owner and the repository list.
        updateLog(logContext, installationPayload);
        this.ghAccessToken = scmService.getInstallationAccessToken(logContext, installation.getId(), ghApplicationId, this.secretName);
        if (StringUtils.isBlank(ghAccessToken)) {
            logger.error(logContext, "Unable to extract valid GH access token - ignoring installation event");
            return false;
        }
        validateRateLimit(logContext, ghAccessToken, installation.getId());

        Account account = installationPayload.getAccount();
        this.ghUser = scmService.getUserByName(logContext, this.ghAccessToken, sender.getName());
        // A blank account id rejects the event after the token and user lookup have already been
        // done.
        if (StringUtils.isBlankOrWhitespace(account.getId())) {
            logger.error(logContext, "Unable to extract GH account info - ignoring installation event");
            return false;
        }
        String accountName = account.getName();

        IntegrationSettings integrationSettings = configManager.getGlobalSettings(logContext, this.ghAccessToken, new ScmOwnerIdentifiers(accountName));
        this.globalSettings = integrationSettings.getGlobalSettings();

        // Unlike the earlier checks, a stop here also uninstalls the app, not just ignores the
        // event.
        if (integrationSettings.shouldStopWorkFlow()) {
            logger.warn(logContext, "Failed to get global settings. Deleting installation.");
            scmService.removeInstallation(logContext, ghApplicationId, this.secretName, installation.getId());
            return false;
        }
        // An owner outside the allow list is handled like a settings failure: the installation is
        // removed and the event is rejected.
        boolean shouldIgnoreOwner = shouldIgnoreOwner(logContext, account, this.globalSettings);
        if (shouldIgnoreOwner) {
            logger.warn(logContext, "Installed account is not part of the allow list. Deleting installation.");
            scmService.removeInstallation(logContext, ghApplicationId, this.secretName, installation.getId());
            return false;
        }
        return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        InstallationPayload installationPayload = (InstallationPayload) payload;
        Installation installation = installationPayload.getInstallation();
        Account account = installationPayload.getAccount();
        String accountName = account.getName();
        //create user for this GH installation
        String uniqueScmInstallId = this.wsOrgToken + "_" + installation.getId();
        // The user is created before identifiers are resolved and keyed by the inherited org token
        // plus the install id, so it exists even if resolution later returns ERROR.
        wsUserService.createWsUser(logContext, wssUrl, this.wsUserKey, wsAdminEmail, null, null, uniqueScmInstallId);

        String uniqueAccountId = this.wsOrgToken + "_" + account.getId();
        LorleRixIdentifiers lorleRixIdentifiers;
        // The configured account only looks up existing identifiers by account. Any other account
        // goes through multi-org creation and, when the mode comes back OFF, the app is attached
        // to the existing org.
        if (configurationAccountName.equals(accountName)) {
            lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
                    LorleRixIdentifiersParameters.multiOrgGetByAccount(accountName, uniqueAccountId));
        } else {
            lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
                    LorleRixIdentifiersParameters.multiOrgCreation(accountName, uniqueAccountId, uniqueScmInstallId));
            if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.OFF) {
                wsOrgService.attachAppToWsOrg(logContext, wssUrl, lorleRixIdentifiers.getUserKey(), lorleRixIdentifiers.getOrgToken(),
                        uniqueAccountId, accountName, uniqueScmInstallId);
            }
        }
        // This covers both branches above; returning here leaves the already created user in
        // place.
        if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
            logger.error(logContext, "Failed to get Mend identifiers");
            return;
        }

        // These locals hide the inherited wsUserKey and wsOrgToken fields, so from here on the
        // resolved identifiers are used, while uniqueScmInstallId and uniqueAccountId above were
        // built from the inherited token.
        String wsUserKey = lorleRixIdentifiers.getUserKey();
        String wsOrgToken = lorleRixIdentifiers.getOrgToken();
        String setupOrgToken = lorleRixIdentifiers.getSetupOrgToken();
        MultiOrgMode multiOrgMode = lorleRixIdentifiers.getMultiOrgMode();

        createWsProductAndGroups(logContext, lorleRixIdentifiers, accountName, uniqueAccountId);

        List<Repository> repositories = installationPayload.getRepositories();
        // The entitlement is fetched with the resolved credentials; initializeRepo returns the
        // repository list that is actually scanned.
        OrganizationEntitlement entitlement = orgManager.getOrganizationEntitlement(logContext, wssUrl, wsUserKey,"", wsOrgToken);
        repositories = orgManager.initializeRepo(logContext, account, repositories, this.ghAccessToken, null, ScmApplicationType.LORLERIX_FOR_GITHUB_ENTERPRISE, entitlement);

        if (!newScaScanLogicEnabled) {
            // In ONE_TO_ONE mode no account name is passed, and setupOrgToken goes into the
            // second-to-last argument only when multi-org is not OFF.
            projectManager.performRepositoryScan(logContext, wssUrl, wsUserKey, setupOrgToken, wsOrgToken, wsAdminEmail,
                    account, ghAccessToken, installation.getId(), repositories, REQUEST_ORIGIN, ghApplicationId, this.secretName,
                    setupOrgToken,
                    multiOrgMode == MultiOrgMode.ONE_TO_ONE ? null : accountName,
                    true,
                    multiOrgMode != MultiOrgMode.OFF ? setupOrgToken : null,
                    null);
        } else {
            // The counter is the 1-based position of the repository, so the third repository is
            // scanned with counter 3.
            int counter = 0;
            for (Repository repository : repositories) {
                counter++;
                performGhRepositoryOnboardingScan(logContext, lorleRixIdentifiers, account, repository, this.ghAccessToken, installation.getId(), ghApplicationId, this.secretName, counter);
            }
        }
    }

    /**
     * A product is created only in MANY_TO_ONE mode for an account other than the configured one;
     * OFF, the configured account and any other mode return without action. A null product is only
     * logged, and the caller goes on to scan regardless.
     */
    private void createWsProductAndGroups(ScmLogContext logContext, LorleRixIdentifiers lorleRixIdentifiers, String accountName, String uniqueAccountId){
        String wsUserKey = lorleRixIdentifiers.getUserKey();
        String wsOrgToken = lorleRixIdentifiers.getOrgToken();
        MultiOrgMode multiOrgMode = lorleRixIdentifiers.getMultiOrgMode();
        if (multiOrgMode == MultiOrgMode.OFF || configurationAccountName.equals(accountName)) {
            return;
        } else if (multiOrgMode == MultiOrgMode.MANY_TO_ONE) {
            Product product = wsProductService.createScmProduct(logContext, wssUrl, wsUserKey, wsOrgToken, accountName, null, uniqueAccountId, false, true);
            if (product == null) {
                logger.error(logContext, "Failed to create product for scm account: " + accountName);
                return;
            }
        }
    }

    private void updateLog(ScmLogContext logContext, InstallationPayload installation) {
        logContext.setOwner(installation.getAccount().getName());
        // Each name is followed by a comma, so repos "a" and "b" give "Repositories:a,b," with a
        // trailing comma.
        StringBuilder sb = new StringBuilder("Repositories:");
        for (Repository repository : installation.getRepositories()) {
            sb.append(repository.getName()).append(",");
        }
        logContext.setRepo(sb.toString());
    }
}
