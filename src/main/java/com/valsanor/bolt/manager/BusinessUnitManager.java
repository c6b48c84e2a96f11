/*
 * Runs a background resync that compares the business unit each SCM organization installation is
 * recorded under on the WS side with the business unit a mapping provider assigns it, then
 * re-onboards every mismatched installation. syncOrganizations picks a strategy, either all
 * installations or those named in a sync file, and starts a thread that runs
 * syncOrganzationsInner. That method creates a check run, reads installations and WS entity
 * attributes, and computes discrepancies. For each discrepancy it removes the entity attributes,
 * deletes the product and queues an installation payload. Progress and the final outcome are
 * written to the check run with a pause after SCM calls, and each exit path of the sync ends by
 * deleting bu-sync.json from the config repo.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.business.unit.BuAllOrganizationsStrategy;
import com.valsanor.bolt.business.unit.BuFilteredOrganizationsStrategy;
import com.valsanor.bolt.business.unit.BuOrganizationStrategy;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.bu.sync.SyncSummary;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.BusinessUnitOrganization;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.markdown.checkrun.BusinessUnitSyncCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.BusinessUnitMapping;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.Assignment;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.Group;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.service.BusinessUnitMappingProvider;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.bolt.service.ProductService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.webhook.GhWebHookEventTypes;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The strategy chosen by syncOrganizations is kept in a field that the background thread reads, so
 * the field is assigned before the thread starts in both sync entry points.
 */
public class BusinessUnitManager {
    /**
     * Milliseconds slept by pauseBetweenApiCalls after SCM calls; it is read once in the
     * constructor, so 600 applies when the key is absent.
     */
    private static final String API_CALL_PAUSE_KEY = "github.api.calls.pause";
    private static final int API_CALL_PAUSE_DEFAULT_VALUE = 600;

    /**
     * Used when an SCM organization has no mapping entry: the expected name becomes the setup org
     * token, an underscore, then this value, e.g. abc_DEFAULT_BU_NAME when the key is unset and
     * the token is abc.
     */
    private static final String DEFAULT_BU_NAME_KEY = "default.business.unit.name";
    private static final String DEFAULT_BU_NAME_DEFAULT = "DEFAULT_BU_NAME";

    private int pauseBetweenApiCalls;
    private ScmService scmService;
    private Logger logger;
    private ConfigurationMgr config;
    private BusinessUnitMappingProvider mappingProvider;
    private OrganizationService organizationService;
    private ProductService productService;
    private OrganizationManager organizationManager;
    private GhePayloadManager payloadManager;
    private String defaultBusinessUnitName;
    /**
     * Parses the sync file, supplies the installations map and decides whether the discrepancy
     * count is too high.
     */
    private BuOrganizationStrategy buStrategy;
    private IocContainer ioc;

    /**
     * Services are resolved from the container, while the organization and payload managers are
     * built new from the same container; both configuration values stay fixed for the life of the
     * instance.
     */
    public BusinessUnitManager(IocContainer ioc) {
        this.ioc = ioc;

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(BusinessUnitManager.class);

        this.config = ioc.get(ConfigurationMgr.class);
        this.pauseBetweenApiCalls = config.getInt(API_CALL_PAUSE_KEY, API_CALL_PAUSE_DEFAULT_VALUE);
        this.defaultBusinessUnitName = config.getString(DEFAULT_BU_NAME_KEY, DEFAULT_BU_NAME_DEFAULT);
        this.scmService = ioc.get(ScmService.class);
        this.mappingProvider = ioc.get(BusinessUnitMappingProvider.class);
        this.organizationService = ioc.get(OrganizationService.class);
        this.productService = ioc.get(ProductService.class);
        this.organizationManager = new OrganizationManager(ioc);
        this.payloadManager = new GhePayloadManager(ioc);

    }

    /**
     * Returns as soon as the worker thread has started, so success or failure reaches only the
     * check run and the log, never the caller. A blank or whitespace-only sync file means every
     * installation is considered; otherwise the file contents restrict the set.
     */
    public void syncOrganizations(ScmLogContext logContext, String buFileContents, String scmToken,
                                  ScmRepoBranchIdentifiers configRepo, RepositorySettings repoSettings, String commitId,
                                  String ghAppId, String ghInstallationId, String secretName, String wsOrgToken,
                                  String wssUrl, String wsUserKey) {
        if (StringUtils.isBlankOrWhitespace(buFileContents)) {
            syncAllOrganizations(logContext, scmToken, configRepo, repoSettings, commitId, ghAppId, ghInstallationId,
                    secretName, wsOrgToken, wssUrl, wsUserKey);
        } else {
            syncByOrganizations(logContext, buFileContents, scmToken, configRepo, repoSettings, commitId, ghAppId,
                    ghInstallationId, secretName, wsOrgToken, wssUrl, wsUserKey);
        }
    }

    private void syncAllOrganizations(ScmLogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo,
                                      RepositorySettings repoSettings, String commitId,
                                      String ghAppId, String ghInstallationId, String secretName, String wsOrgToken,
                                      String wssUrl, String wsUserKey) {
        buStrategy = new BuAllOrganizationsStrategy(ioc, logContext);
        // The sync runs on a new thread so the caller is not blocked by the per-call pauses and WS
        // lookups.
        new Thread(() -> {
            syncOrganzationsInner(logContext, scmToken, configRepo, repoSettings, commitId, ghAppId, ghInstallationId,
                    secretName, wsOrgToken, wssUrl, wsUserKey);
        }).start();
    }

    private void syncByOrganizations(ScmLogContext logContext, String buSyncFileContents, String scmToken,
                                     ScmRepoBranchIdentifiers configRepo, RepositorySettings repoSettings, String commitId,
                                     String ghAppId, String ghInstallationId, String secretName, String wsOrgToken,
                                     String wssUrl, String wsUserKey) {
        // The filtered strategy keeps the raw file contents and only parses them inside the
        // thread, when parseSyncFile is called.
        buStrategy = new BuFilteredOrganizationsStrategy(ioc, logContext, buSyncFileContents);
        new Thread(() -> {
            syncOrganzationsInner(logContext, scmToken, configRepo, repoSettings, commitId, ghAppId, ghInstallationId,
                    secretName, wsOrgToken, wssUrl, wsUserKey);
        }).start();
    }

    /**
     * Each step needs the previous result: check run, sync file parse, mapping check,
     * installations, WS mapping, discrepancies, threshold check, resync. Every early exit, and any
     * exception, still deletes bu-sync.json and marks the check run FAILED with the reason as its
     * error text.
     */
    private void syncOrganzationsInner(ScmLogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo,
                                       RepositorySettings repoSettings, String commitId, String ghAppId,
                                       String ghInstallationId, String secretName, String wsOrgToken,
                                       String wssUrl, String wsUserKey) {
        // Declared outside the try so the catch block can still report against the check run; it
        // stays null when creation failed.
        String checkRunId = null;
        logger.info(logContext, "Starting sync process...");
        try {
            //Create check run to indicate sync started
            checkRunId = createCheckRun(logContext, scmToken, configRepo, repoSettings, commitId);
            // A parse failure stops the run before any installation or WS lookup is made.
            if (!buStrategy.parseSyncFile()) {
                deleteSyncFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, "Failed to parse bu-sync.json file.", checkRunId);
                return;
            }
            // The provider is validated only here; the later per-organization lookups assume it
            // loaded without error.
            if (mappingProvider == null || mappingProvider.isEmpty() ||
                    mappingProvider.getInitializationError() != null) {
                //Failed to get business mapping
                logger.error(logContext, "Failed to get business mapping.");
                deleteSyncFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, "Failed to get business mapping.", checkRunId);
                return;
            }

            //Get installations through the strategy
            Map<String, Installation> installationLookup = buStrategy.getInstallationsMap(ghAppId, secretName);

            SyncSummary syncSummary = new SyncSummary();
            syncSummary.setTotalInstallations(installationLookup.size());
            // The progress update returns the SCM token, refreshed if it had expired, so it is
            // reassigned and later calls use the newest one.
            scmToken = updateInProgressCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, syncSummary, checkRunId, ghInstallationId, ghAppId, secretName);

            //Calculate existing MEND business mapping
            //if error, delete sync file and exit
            Pair<String, List<BusinessUnitOrganization>> wsBuMappingResults = getWsMapping(logContext, wssUrl, wsUserKey, wsOrgToken, installationLookup);
            // The pair carries error text in its key and the mapping in its value; a non-null key
            // means the value is null and the run stops.
            if (wsBuMappingResults.getKey() != null) {
                logger.error(logContext, "Failed to calculate existing Mend business unit mapping - " + wsBuMappingResults.getKey());
                deleteSyncFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, "Failed to calculate existing Mend business unit mapping - " + wsBuMappingResults.getKey(), checkRunId);
                return;
            }

            //Calculate discrepancies
            List<BusinessUnitOrganization> wsBuMapping = wsBuMappingResults.getValue();
            // The setup org token is passed so the default business unit name can be built for
            // unmapped organizations.
            List<BusinessUnitOrganization> discrepancies = calculateMappingDiscrepancies(logContext, wsBuMapping, wsOrgToken);
            // The strategy weighs the discrepancy count against the installation count, e.g. 30
            // mismatches out of 40 installations, and supplies its own error text when it refuses;
            // nothing has been changed on either side yet.
            if (buStrategy.aboveMaximumThreshold(discrepancies.size(), installationLookup.size())) {
                String message = buStrategy.getErrorMessage();
                deleteSyncFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, message, checkRunId);
                return;
            }

            // Recorded only after the threshold check passes, so a refused run reports no
            // discrepancy total.
            syncSummary.setTotalDiscrepancies(discrepancies.size());
            scmToken = updateInProgressCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, syncSummary, checkRunId, ghInstallationId, ghAppId, secretName);

            //Resync wrongly mapped GH orgs by removing old mapping, deleting the product and sending an installation event
            scmToken = syncMappingDiscrepancies(logContext, discrepancies, scmToken, configRepo, repoSettings, commitId, syncSummary,
                    checkRunId, ghInstallationId, ghAppId, secretName, wssUrl, wsUserKey, wsOrgToken);

            //Delete sync file and update check run with sync summary
            deleteSyncFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, syncSummary, checkRunId);

            logger.info(logContext, "Sync finished.");
        } catch (Exception ex) {
            // Failures from the per-organization steps also land here; organizations already
            // processed before the failure stay resynced.
            logger.error(logContext, "Sync failed.", ex);
            deleteSyncFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, "Unexpected exception: " + ex.getMessage(), checkRunId);
        }
    }

    /**
     * Returns null when the SCM call fails, and then skips the pause; later updates pass that null
     * id, and updateCheckRun creates a new check run if its update returns nothing.
     */
    private String createCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers configRepo,
                                  RepositorySettings repoSettings, String commitId) {
        CheckRun checkRun = scmService.createCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, BusinessUnitSyncCheckRunType.STARTED, null);
        if (checkRun == null) {
            logger.error(logContext, "Failed to create check run.");
            return null;
        }
        pauseBetweenApiCalls();
        return checkRun.getId();
    }

    /**
     * Failure form: no summary, FAILED status, with the message shown on the check run.
     */
    private void deleteSyncFileAndUpdateCheckRun(LogContext logContext, String scmToken,
                                                 ScmRepoBranchIdentifiers configRepo, RepositorySettings repoSettings,
                                                 String commitId, String errorMessage, String checkRunId) {
        deleteSyncFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, errorMessage, null, BusinessUnitSyncCheckRunType.FAILED, checkRunId);
    }

    /**
     * Success form: no error text, FINISHED status carrying the summary counts.
     */
    private void deleteSyncFileAndUpdateCheckRun(LogContext logContext, String scmToken,
                                                 ScmRepoBranchIdentifiers configRepo, RepositorySettings repoSettings,
                                                 String commitId, SyncSummary syncSummary, String checkRunId) {
        deleteSyncFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, null, syncSummary, BusinessUnitSyncCheckRunType.FINISHED, checkRunId);
    }

    /**
     * Never throws: a failed delete or update is only logged, so callers inside catch blocks do
     * not raise a second exception. The final update passes null installation and app ids, so an
     * expired token is not refreshed here, and the returned token is discarded.
     */
    private void deleteSyncFileAndUpdateCheckRun(LogContext logContext, String scmToken,
                                                 ScmRepoBranchIdentifiers configRepo, RepositorySettings repoSettings, String commitId, String errorMessage,
                                                 SyncSummary syncSummary, BusinessUnitSyncCheckRunType checkRunType, String checkRunId) {
        try {
            //delete sync file
            FileRequestParams fileRequestParams = new FileRequestParams(configRepo, "bu-sync.json");
            // The same commit message is used on failure paths as on success.
            fileRequestParams.setCommitMsg("Sync finished. Delete sync file.");
            scmService.deleteFile(logContext, scmToken, fileRequestParams);
            pauseBetweenApiCalls();

            //update check run with the final state
            updateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, errorMessage, syncSummary, checkRunType, checkRunId, null, null, null);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to delete migration file and update check run", ex);
        }
    }

    /**
     * Passes the installation, app and secret so updateCheckRun can fetch a new token when the
     * first update fails.
     */
    private String updateInProgressCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers configRepo,
                                            RepositorySettings repoSettings, String commitId, SyncSummary syncSummary,
                                            String checkRunId, String installationId, String appId, String secretName) {
        return updateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, null, syncSummary,
                BusinessUnitSyncCheckRunType.IN_PROGRESS, checkRunId, installationId, appId, secretName);
    }

    /**
     * Makes up to three SCM calls: an update; if that returns null and appId is set, a new
     * installation token is fetched and the update retried; if still null, a new check run is
     * created with the same status and extra data. Returns the refreshed token when a refresh
     * happened, else the input token.
     */
    private String updateCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers configRepo,
                                  RepositorySettings repoSettings, String commitId, String errorMessage, SyncSummary syncSummary, BusinessUnitSyncCheckRunType checkRunType,
                                  String checkRunId, String installationId, String appId, String secretName) {
        CheckRunExtraData checkRunExtraData = new CheckRunExtraData(errorMessage, syncSummary);
        CheckRun checkRun = scmService.updateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, checkRunId, checkRunType, checkRunExtraData);
        // A null result is treated as an expired token; a null appId, as in the final updates,
        // skips the refresh.
        if (checkRun == null && appId != null) {
            //access token could be expired, get new token and retry checkrun update
            logger.info(logContext, "SCM API access token has expired. Generating new one and retrying check run update...");
            scmToken = scmService.getInstallationAccessToken(logContext, installationId, appId, secretName);
            checkRun = scmService.updateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, checkRunId, checkRunType, checkRunExtraData);
        }
        // The id of a check run created here is not passed back, so callers keep using their
        // original checkRunId.
        if (checkRun == null) {
            logger.error(logContext, "Failed to update check run. Trying to create one instead...");
            pauseBetweenApiCalls();

            //failed to update check run, create one
            checkRun = scmService.createCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, checkRunType, checkRunExtraData);
            if (checkRun == null) {
                logger.error(logContext, "Failed to create check run after failed update.");
            } else {
                logger.info(logContext, "Check run created successfully after failed update.");
            }
        }
        // The trailing pause happens whether or not the update or the fallback succeeded.
        pauseBetweenApiCalls();
        return scmToken;
    }

    /**
     * An interruption or other exception while sleeping is logged as a warning and the sync
     * continues without the full pause.
     */
    private void pauseBetweenApiCalls() {
        try {
            Thread.sleep(pauseBetweenApiCalls);
        } catch (Exception ex) {
            logger.warn("pauseBetweenApiCalls (" + pauseBetweenApiCalls + "ms) failed!", ex);
        }
    }

    /**
     * Builds the current business unit assignment from the entity attributes of each WS
     * organization returned for the setup token. Returns error text with a null list when no
     * organizations come back or when any organization has no attributes, which aborts the whole
     * mapping; attributes that cannot be matched to a known installation are skipped with a log
     * entry.
     */
    private Pair<String, List<BusinessUnitOrganization>> getWsMapping(LogContext logContext, String wssUrl, String wsUserKey, String wsOrgToken,
                                                                      Map<String, Installation> installationLookup) {
        // Get all setup org orgs
        List<Organization> orgs = organizationService.getOrgsBySetupToken(logContext, wssUrl, wsUserKey, wsOrgToken);

        if (orgs == null || orgs.isEmpty()) {
            //could not get orgs from mend
            return new Pair<>("could not find WS organizations representing business units.", null);

        }

        //loop over all orgs and check if business unit mapping
        List<BusinessUnitOrganization> wsBuMapping = new ArrayList<>();
        for (Organization org : orgs) {

            // Get entity attributes
            List<EntityAttribute> attributes = organizationService.getOrgEntityAttributes(logContext, wssUrl, wsUserKey, org);
            if (attributes == null || attributes.isEmpty()) {
                //could not get entity attributes from mend
                return new Pair<>("could not get WS organization entity attributes. Name: " + org.getName() + ", id: " + org.getId(), null);
            }

            // Parse entity attributes
            Set<BusinessUnitOrganization> unnamedBuOrgs = new HashSet<>();
            // buName is tracked per organization: installation entries met before the name
            // attribute are held in the pending set and named once it appears, while entries after
            // it take the name at creation.
            String buName = null;
            for (EntityAttribute attribute : attributes) {
                if (attribute.getAttributeKey().equals(EntityAttributeType.GH_INSTALLATION_ID.getValue())) {
                    // The installation id is the second underscore-separated part, e.g. abc_123
                    // gives 123; anything after a second underscore is ignored, and a value with
                    // no underscore is skipped.
                    String[] parts = attribute.getAttributeValue().split("_");
                    if (parts.length < 2) {
                        logger.error(logContext, "Error extracting the gh Installation ID from Entity Attributes for organization " + org.getId() + " " + org.getName());
                        continue;
                    }

                    String installationId = parts[1];
                    // Installations outside the strategy's map, such as those left out by the sync
                    // file, are skipped and so never become discrepancies.
                    Installation install = installationLookup.get(installationId);
                    if (install == null) {
                        logger.warn(logContext, "Failed to find installation id: " + installationId);
                        continue;
                    }
                    Account ghAccount = install.getAccount();
                    String orgName = ghAccount.getName();
                    String orgId = ghAccount.getId();
                    // Keeps the WS org id and token together with the installation so the resync
                    // can act on that organization and rebuild its payload later.
                    BusinessUnitOrganization buo = new BusinessUnitOrganization(installationId, orgName, orgId, buName, org.getId(), org.getToken(), install);
                    wsBuMapping.add(buo);
                    if (buName == null) {
                        unnamedBuOrgs.add(buo);
                    }
                }

                // A second name attribute would rename the pending entries again, because the
                // pending set is not cleared after the first name.
                if (attribute.getAttributeKey().equals(EntityAttributeType.GH_BU_NAME.getValue())) {
                    buName = attribute.getAttributeValue();
                    for (BusinessUnitOrganization b : unnamedBuOrgs) {
                        b.setBuName(buName);
                    }
                }
            }
        }
        return new Pair<>(null, wsBuMapping);
    }

    /**
     * An entry is a discrepancy when its recorded name differs from the expected one. An
     * organization with no name attribute leaves the entry's name null, and equals(null) is false,
     * so such an entry counts, e.g. expected abc_DEFAULT_BU_NAME versus null.
     */
    private List<BusinessUnitOrganization> calculateMappingDiscrepancies(LogContext logContext, List<BusinessUnitOrganization> wsBuMapping, String setupOrgToken) {
        List<BusinessUnitOrganization> discrepancies = new ArrayList<>();
        for (BusinessUnitOrganization entry : wsBuMapping) {
            // Looked up by SCM organization name, not by id.
            BusinessUnitMapping businessUnitMapping = mappingProvider.get(logContext, entry.getGhOrgName());
            String newBuName;
            if (businessUnitMapping == null) {
                //if github organization is not in mapping file, use default business unit name (format: <setup org token>_<default bu name>)
                newBuName = setupOrgToken + "_" + defaultBusinessUnitName;
            } else {
                //if github organization is in mapping file, use business unit name that mapping file points to
                newBuName = businessUnitMapping.getBusinessUnitName();
            }
            if (!newBuName.equals(entry.getBuName())) {
                discrepancies.add(entry);
            }
        }
        return discrepancies;
    }

    /**
     * Handles discrepancies in list order. Only a missing service user key is recorded as a failed
     * sync and skipped; exceptions from the other steps propagate to syncOrganzationsInner and end
     * the whole run. The check run is updated after each successful entry and once more at the
     * end, and the latest token is returned.
     */
    private String syncMappingDiscrepancies(ScmLogContext logContext, List<BusinessUnitOrganization> discrepancies,
                                          String scmToken, ScmRepoIdentifiers configRepo, RepositorySettings repoSettings, String commitId,
                                          SyncSummary syncSummary, String checkRunId, String configRepoInstallationId,
                                          String ghAppId, String secretName, String wssUrl, String wsUserKey, String setupOrgToken) {
        int successfulSyncs = 0;
        List<String> ghOrgsFailedToSync = new ArrayList<>();
        syncSummary.setFailedSyncs(ghOrgsFailedToSync);
        for (BusinessUnitOrganization entry : discrepancies) {
            String wsOrgToken = entry.getWsOrgToken();
            String ghOrgName = entry.getGhOrgName();
            String ghOrgId = entry.getGhOrgId();
            String installationId = entry.getGhInstallationId();

            // Get the service user key
            String serviceUserKey = organizationManager.getOrgServiceUserKey(logContext, wssUrl, wsUserKey, wsOrgToken);
            if (serviceUserKey == null) {
                //fail to sync GH org because cannot get Mend service user from org
                logger.error(logContext, "Failed to sync GH org - Mend service user not found. GH org id: " + ghOrgId + ", GH org name: " + ghOrgName);
                ghOrgsFailedToSync.add(ghOrgName);
                continue;
            }

            // Product lookup key: setup org token, underscore, SCM org id, e.g. abc_42.
            String uniqueAccountId = setupOrgToken + "_" + ghOrgId;

            Product product = productService.getProductByAccountId(logContext, wssUrl, serviceUserKey, uniqueAccountId);
            //if product is null or token is null, skip step to delete from mend
            String wsProductToken = null;
            // This list is filled from the product's admin group before the product is deleted.
            List<User> productUsers = new ArrayList<>();
            // A missing product still lets the attributes be removed and the installation event be
            // sent, only with no users carried over.
            if (product == null || StringUtils.isBlankOrWhitespace(product.getToken())) {
                logger.warn(logContext, "Mend product not found. GH org id: " + ghOrgId + ", GH org name: " + ghOrgName);
            } else {
                wsProductToken = product.getToken();
                // getProductUsers logs and swallows its own errors, so a lookup problem does not
                // stop this entry.
                productUsers = getProductUsers(logContext, wssUrl, serviceUserKey, wsProductToken, ghOrgName);
            }

            // Same format as the attribute values parsed in getWsMapping, e.g. abc_123 for setup
            // token abc and installation 123.
            String uniqueInstallId = setupOrgToken + "_" + installationId;

            //remove entity attributes
            organizationManager.removeInstallationEntityAttributes(logContext, wssUrl, serviceUserKey, uniqueInstallId, uniqueAccountId, ghOrgName, wsOrgToken, wsProductToken);

            //delete product
            if (wsProductToken != null) {
                // A failed delete is only logged; the entry still counts as a successful sync.
                boolean productDeleted = productService.deleteProduct(logContext, wssUrl, serviceUserKey, wsOrgToken, wsProductToken);
                if (!productDeleted) {
                    logger.warn(logContext, "Failed to delete Mend product: " + product.getName() + ", id: " + product.getId());
                }
            }

            //send installation event
            //get all GH org repositories
            String repoAccessToken = scmService.getInstallationAccessToken(logContext, installationId, ghAppId, secretName);
            // Uses a token for this organization's own installation, not the config repo token, to
            // list the repositories that installation can reach.
            List<Repository> repos = scmService.getInstallationRepositories(logContext, repoAccessToken);

            // Queues an INSTALLATION event carrying the installation, its repositories and the
            // former product admins.
            createInstallationEvent(logContext, entry, repos, productUsers);

            //increment syncsummary and updateCheckRun
            successfulSyncs++;
            syncSummary.setSuccessfulSyncs(successfulSyncs);

            // Token refresh uses the config repo's installation id, because the check run lives in
            // that repo.
            scmToken = updateInProgressCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, syncSummary, checkRunId, configRepoInstallationId, ghAppId, secretName);
        }

        // Repeats the final count and makes one more progress update, which also runs when the
        // discrepancy list is empty.
        syncSummary.setSuccessfulSyncs(successfulSyncs);
        return updateInProgressCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, syncSummary, checkRunId, configRepoInstallationId, ghAppId, secretName);
    }

    private void createInstallationEvent(LogContext logContext, BusinessUnitOrganization org, List<Repository> repositories, List<User> productUsers) {
        String payload = payloadManager.createInstallationPayload(logContext, org.getInstallation(), repositories, productUsers);
        payloadManager.sendPayloadToQueue(logContext, GhWebHookEventTypes.INSTALLATION, payload);
    }

    /**
     * Collects users from ADMIN groups whose name or description equals the SCM org name followed
     * by " product admins", e.g. "acme product admins" for org acme. A missing assignment or ADMIN
     * role gives an empty list, and on any exception the users gathered so far are returned.
     */
    private List<User> getProductUsers(LogContext logContext, String wssUrl,
                                       String wsUserKey, String wsProductToken, String ghOrgName) {
        List<User> productUsers = new ArrayList<>();
        try {
            // Get the product assignment
            Assignment assignment = productService.getProductAssignment(logContext, wssUrl, wsUserKey, wsProductToken);

            // Get the product admin group
            String groupName = ghOrgName + " product admins";
            if (assignment != null && assignment.getGroupRoles().containsKey("ADMIN")) {
                for (Group group : assignment.getGroupRoles().get("ADMIN")) {
                    // Users from several matching groups are all added; duplicates are not
                    // removed.
                    if ((groupName.equals(group.getDescription())) || (groupName.equals(group.getName()))) {
                        // Get the users
                        if (group.getUsers() != null) {
                            productUsers.addAll(group.getUsers());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed to get installer emails for Mend product: " + wsProductToken + ", GH org name: " + ghOrgName);
        }

        return productUsers;
    }
}
