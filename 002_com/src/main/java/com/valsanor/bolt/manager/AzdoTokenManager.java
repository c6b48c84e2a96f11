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
 * Checks the integration user's access tokens for one collection and publishes maintenance notices
 * for those close to expiry into the collection's "lorlerix-config" repository.
 */
public class AzdoTokenManager {

    private static final String AZDO_TOKEN_TIME_TO_NOTIFY_BEFORE_EXPIRE_KEY = "azdo.token.time.to.notify.before.expire";
    /**
     * Number of days before expiry to start warning, used when the config key is absent.
     */
    private static final int    AZDO_TOKEN_TIME_TO_NOTIFY_BEFORE_EXPIRE_VALUE = 14; // DEFAULT VALUE - TWO WEEKS

    // ----------------------------------------------------------------
    // Members
    // ----------------------------------------------------------------
    private ScmService              scmService;
    private Logger                  logger;
    private ConfigurationMgr        config;
    private MaintenanceNoticeIssuePublisher maintenanceNoticeIssuePublisher;
    private OrganizationService     organizationService;


    // ----------------------------------------------------------------
    // Construction and initialization
    // ----------------------------------------------------------------

    public AzdoTokenManager(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(AzdoTokenManager.class);
        this.scmService = ioc.get(ScmService.class);
        this.config = ioc.get(ConfigurationMgr.class);
        this.organizationService = ioc.get(OrganizationService.class);

        this.maintenanceNoticeIssuePublisher = new MaintenanceNoticeIssuePublisher(ioc);

    }

    // ----------------------------------------------------------------
    // Public / protected API
    // ----------------------------------------------------------------

    public void notifyIfTokenExpiring(LogContext logContext, String token, AzdoIntegrationProperties integrationProperties, Installation azdoInstallation) {
        // The installation's name and id serve as the collection name and id in all calls below.
        String collectionName = azdoInstallation.getName();
        String collectionId = azdoInstallation.getId();

        // Fetch the active private access tokens of the integration user in this collection
        List<ApiAccessTokenMeta> tokens = scmService.getActivePrivateAcessTokenMetaData(logContext, token, integrationProperties.getAzdoUserId(), collectionName);
        // botUser is dereferenced only when at least one token falls in the warning window.
        User botUser = scmService.getConnectedUser(logContext, token);


        //For each token belonging to the collection - check if token is about to expire in the next two weeks, and if so, create maintenance notice
        List<MaintenanceNotice> notices = new ArrayList<>();
        for (ApiAccessTokenMeta t: tokens){
            // The window is read from config on every iteration, so each token is checked against
            // the current time.
            int notificationDays = config.getInt(AZDO_TOKEN_TIME_TO_NOTIFY_BEFORE_EXPIRE_KEY, AZDO_TOKEN_TIME_TO_NOTIFY_BEFORE_EXPIRE_VALUE);
            Date expireThreshold = DateTimeUtils.addDaysFromCurrentDate(notificationDays); // add number of days (notificationDays) to current day

            // Both bounds are strict. With notificationDays 14, a token valid for 10 more days
            // gets a notice, while one valid for 20 more days or one already expired gets none.
            if (t.getValidTo().before(expireThreshold) && t.getValidTo().after(new Date())){ // expiration is later than now, but sooner than two weeks from now
                // The org lookup runs once per expiring token. A null result is logged and stored
                // as "unknown".
                Organization wsOrg = organizationService.getOrgByToken(logContext, integrationProperties.getWsEnvUrl(), integrationProperties.getWsServiceUserKey(), integrationProperties.getWsOrgToken());
                String wsOrgName = (wsOrg != null) ? wsOrg.getName() : "unknown";
                // The formatted date is used only in the log line; the notice stores the raw Date.
                String pattern = "MM-dd-yyyy";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                String formattedDate = simpleDateFormat.format(t.getValidTo());
                logger.info(logContext,"Token for accessing collection " + collectionName + " is set to expire in the next two weeks. [ORG_NAME=" + wsOrgName + ";ENV=" + integrationProperties.getWsEnvUrl() + ";EXPIRATION=" + formattedDate + "]");
                MaintenanceNotice notice = new MaintenanceNotice(collectionName,t.getDisplayName());
                notice.setWsOrg(wsOrgName);
                notice.setBotEmail(botUser.getEmail());
                notice.setBotUser(botUser.getName());
                notice.setExpirationDt(t.getValidTo());
                notices.add(notice);
            }
        }
        // Notices go to a fixed repository, "lorlerix-config", on branch "main", in the same
        // collection.
        ScmRepoBranchIdentifiers scmRepoIdentifiers = new ScmRepoBranchIdentifiers(collectionId, collectionName, "lorlerix-config","lorlerix-config", "main");
        Repository configRepo = scmService.getRepository(logContext, token, scmRepoIdentifiers);
        // publishIssues is called whenever the repository exists, even if no token produced a
        // notice.
        if ( configRepo != null ){ // issues are published only when the config repository exists
            logger.info(logContext,"Creating an issue for an expired token.");
            RepositorySettings repoSettings = new RepositorySettings();
            // Fresh settings with an empty base branch set are passed instead of any settings of
            // the config repository.
            repoSettings.getScanSettings().setBaseBranches(new HashSet<>());
            maintenanceNoticeIssuePublisher.publishIssues(logContext, token, scmRepoIdentifiers, Collections.singletonList(new LorleRixScanResults(notices,collectionName)), true, true, null, null, null, null, repoSettings);
        }

    }
}
