/*
 * Looks for Azure DevOps personal access tokens that are close to expiry and publishes a
 * maintenance notice for each one as an issue. notifyIfTokenExpiring skips integrations whose auth
 * type is OAUTH. Otherwise it loads the active token metadata and the connected user, then builds
 * one MaintenanceNotice for each token that expires within a configured number of days. It then
 * looks up the collection's "lorlerix-config" repository and, if that repository is found, hands
 * the notices to MaintenanceNoticeIssuePublisher.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.model.gh.ApiAccessTokenMeta;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.maintenance.notice.MaintenanceNotice;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.utils.MaintenanceNoticeIssuePublisher;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Checks the Azure DevOps personal access tokens of an integration and publishes a maintenance
 * notice for each one about to expire into the collection's lorlerix-config repository.
 */
public class AzdoTokenManager {

    /**
     * Configuration key for how many days before expiry a token gets a notice; the default on the
     * next line (14) is used when the key is not set.
     */
    private static final String AZDO_TOKEN_TIME_TO_NOTIFY_BEFORE_EXPIRE_KEY = "azdo.token.time.to.notify.before.expire";
    private static final int AZDO_TOKEN_TIME_TO_NOTIFY_BEFORE_EXPIRE_VALUE = 14;

    private ScmService scmService;
    private Logger logger;
    private ConfigurationMgr config;
    private MaintenanceNoticeIssuePublisher maintenanceNoticeIssuePublisher;
    private OrganizationService organizationService;

    /**
     * Takes the logger, SCM service, configuration and organization service from the container,
     * but builds its own MaintenanceNoticeIssuePublisher from the same container.
     */
    public AzdoTokenManager(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(AzdoTokenManager.class);
        this.scmService = ioc.get(ScmService.class);
        this.config = ioc.get(ConfigurationMgr.class);
        this.organizationService = ioc.get(OrganizationService.class);

        maintenanceNoticeIssuePublisher = new MaintenanceNoticeIssuePublisher(ioc);
    }

    public void notifyIfTokenExpiring(LogContext logContext, String token, AzdoIntegrationProperties integrationProperties, Installation azdoInstallation) {
        // The literal is compared with the auth type, not the other way round, so a null auth type
        // does not throw and falls through to the PAT check.
        if ("OAUTH".equalsIgnoreCase(integrationProperties.getAuthType())) {
            logger.debug(logContext, "Integration authenticates with Entra, skipping the PAT expiry check");
            return;
        }
        String collectionName = azdoInstallation.getName();
        String collectionId = azdoInstallation.getId();
        // Lists the active tokens of the integration's Azure DevOps user within this collection
        // only.
        List<ApiAccessTokenMeta> tokens = scmService.getActivePrivateAcessTokenMetaData(logContext,
                token,
                integrationProperties.getAzdoUserId(),
                collectionName);
        // Fetched once, outside the loop, because every notice carries the same bot name and
        // email.
        User botUser = scmService.getConnectedUser(logContext, token);

        List<MaintenanceNotice> notices = new ArrayList<>();
        for (ApiAccessTokenMeta t : tokens) {
            int notificationDays = config.getInt(AZDO_TOKEN_TIME_TO_NOTIFY_BEFORE_EXPIRE_KEY, AZDO_TOKEN_TIME_TO_NOTIFY_BEFORE_EXPIRE_VALUE);
            // Worked example with the default of 14: a token valid for 10 more days is before the
            // threshold and after now, so it gets a notice; one valid for 20 days fails the before
            // test; one that expired yesterday fails the after test.
            Date expireThreshold = DateTimeUtils.addDaysFromCurrentDate(notificationDays);
            /* If token is set to expire in the next <notificationDays> days, create an issue that states it */
            if (t.getValidTo().before(expireThreshold) && t.getValidTo().after(new Date())) {
                // Looked up again for each expiring token; when the lookup returns null, the name
                // "unknown" is used.
                Organization wsOrg = organizationService.getOrgByToken(
                        logContext,
                        integrationProperties.getWsEnvUrl(),
                        integrationProperties.getWsServiceUserKey(),
                        integrationProperties.getWsOrgToken());
                String wsOrgName = wsOrg != null ? wsOrg.getName() : "unknown";
                // Zero-padded month-day-year format; the formatted date goes only into the log
                // line, while the notice keeps the Date itself.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy");
                String formattedDate = simpleDateFormat.format(t.getValidTo());
                logger.info(logContext, "Token for accessing collection " + collectionName + " is set to expire in the next two weeks." +
                        " [ORG_NAME=" + wsOrgName + ";" +
                        "ENV=" + integrationProperties.getWsEnvUrl() + ";" +
                        "EXPIRATION=" + formattedDate + "]");
                // Each notice is identified by the collection name and the token's display name.
                MaintenanceNotice notice = new MaintenanceNotice(collectionName, t.getDisplayName());
                notice.setWsOrg(wsOrgName);
                notice.setBotEmail(botUser.getEmail());
                notice.setBotUser(botUser.getName());
                notice.setExpirationDt(t.getValidTo());
                notices.add(notice);
            }
        }
        // Notices always go to the repository "lorlerix-config" on branch "main" of the
        // collection, not to any scanned repository.
        ScmRepoBranchIdentifiers scmRepoIdentifiers = new ScmRepoBranchIdentifiers(
                collectionId,
                collectionName,
                "lorlerix-config", "lorlerix-config",
                "main");
        // A null result means the config repository could not be retrieved, and then nothing is
        // published.
        Repository configRepo = scmService.getRepository(logContext, token, scmRepoIdentifiers);
        if (configRepo != null) {
            logger.info(logContext, "Creating an issue for an expired token.");
            // A fresh settings object with an empty base-branch set is passed in place of any
            // scanned repository's settings.
            RepositorySettings repoSettings = new RepositorySettings();
            repoSettings.getScanSettings().setBaseBranches(new HashSet<>());
            // The token is passed as a supplier lambda, and all notices are wrapped in a single
            // results object named after the collection; the boolean and null arguments are the
            // publisher's positional parameters.
            maintenanceNoticeIssuePublisher.publishIssues(logContext,
                    () -> token,
                    scmRepoIdentifiers,
                    Collections.singletonList(new LorleRixScanResults(notices, collectionName)),
                    true,
                    true,
                    null,
                    null,
                    null,
                    null,
                    repoSettings);
        }
    }
}
