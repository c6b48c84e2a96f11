/*
 * Reconciles the Azure DevOps collections and projects reachable with an integration's token
 * against the database and the product service, turning differences into installation or deletion
 * messages on a webhook queue. syncCollections is the entry point: it claims each collection
 * through entitySyncService markers and hands it to syncAzdoCollection, which either registers a
 * collection seen for the first time or defers to syncProjects for one already stored. For each
 * project, a webhook map fetched once per collection decides whether to leave the project alone,
 * repair its webhooks in place or queue an installation message. Config repos of projects without
 * webhooks are initialized before that per-project loop. Collections and products that are no
 * longer seen are removed through queued deletion messages, and the product-to-account map is
 * built on first need and kept on the instance.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.Webhook;
import com.valsanor.bolt.model.scheduler.InstallationSyncMessagePayload;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.th.AzdoIntegrationCollections;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.service.EntitySyncService;
import com.valsanor.bolt.service.ProductService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.bolt.webhook.AzdoEventTypes;
import com.valsanor.bolt.webhook.WebHookMsg;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * One instance keeps the product-to-account map across calls, so what syncProjects deletes depends
 * on earlier calls made on the same instance.
 */
public class AzdoSyncManager {
    /**
     * Config key for the name of the queue that receives every installation and deletion message
     * built here; the name falls back to the default below.
     */
    private static final String WEBHOOK_QUEUE_NAME_KEY = "bolt4gh.webhook.queue.name";
    private static final String WEBHOOK_QUEUE_NAME_DEFAULT_VALUE = "webhook";

    private static final String COLLECTION_SYNC_TIMEOUT_KEY =
            "bolt.azdo.collection.sync.timeout";
    /**
     * Default of 7200 (2 * 60 * 60), passed as the timeout argument to entitySyncService.get when
     * checking whether a collection marker blocks its sync or removal.
     */
    private static final int COLLECTION_SYNC_TIMEOUT_DEFAULT_VALUE = 2 * 60 * 60;

    private static final String PROJECT_SYNC_TIMEOUT_KEY =
            "bolt.azdo.project.sync.timeout";
    /**
     * Default of 3600 (60 * 60), the matching timeout argument for project markers.
     */
    private static final int PROJECT_SYNC_TIMEOUT_DEFAULT_VALUE = 60 * 60;

	/**
	 * Separator used to split stored attribute values in getProductToAccountMap, where the part
	 * after the first separator is the id.
	 */
	public static final String UNDERSCORE = "_";

    private Logger logger;
    private BoltDataService dataService;
    private ScmService scmService;
    private ConfigurationMgr config;

    private JsonSerializer jsonSerializer;
    private ProductService productService;
    private QueueProducer webhoookQueue;
    private LorleRixIdentifiersService wsIdentifiersService;
    private EntitySyncService entitySyncService;

    private OrganizationManager organizationManager;

    /**
     * Collection id mapped to (account id mapped to Account), built from product attributes; it
     * stays null until the first syncProjects call, which fills it once.
     */
    private Map<String, Map<String,Account>> wsAllAccountsMap = null;

    /**
     * Event types that each project must carry a webhook for; the three webhook checks and
     * fixWebhooks all loop over this list.
     */
    private List<String> allowedWebhookTypes;

    private int collectionSyncTimeout;
    private int projectSyncTimeout;
    /**
     * Repository name looked up in every project during initializeConfigRepos.
     */
    private String configurationRepoName;
    /**
     * Project name whose config repo is initialized ahead of all others.
     */
    private String configurationAccountName;

	private AzdoTokenManager tokenManager;

    public AzdoSyncManager(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(AzdoSyncManager.class);

        this.dataService = ioc.get(BoltDataService.class);
        this.scmService = ioc.get(ScmService.class);
        this.config = ioc.get(ConfigurationMgr.class);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        this.productService = ioc.get(ProductService.class);
        this.wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        // scmService has to be resolved above before this line; the list is read once here and
        // reused by every webhook check.
        this.allowedWebhookTypes = scmService.getSupportedWebhookTypes();
        this.entitySyncService = ioc.get(EntitySyncService.class);

        // Each manager creates its own OrganizationManager, used only to initialize config repos.
        this.organizationManager = new OrganizationManager(ioc);

        this.collectionSyncTimeout =
                this.config.getInt(COLLECTION_SYNC_TIMEOUT_KEY, COLLECTION_SYNC_TIMEOUT_DEFAULT_VALUE);
        this.projectSyncTimeout =
                this.config.getInt(PROJECT_SYNC_TIMEOUT_KEY, PROJECT_SYNC_TIMEOUT_DEFAULT_VALUE);
        // Both configuration names are read once, so changes made later through scmService are not
        // seen by this instance.
        this.configurationRepoName = this.scmService.getConfigurationRepoName();
        this.configurationAccountName = this.scmService.getConfigurationAccountName();

        String webhookQueueName = this.config.getString(WEBHOOK_QUEUE_NAME_KEY, WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
        QueueFactory queueFactory = ioc.get(QueueFactory.class);
        // The producer is resolved once from the configured name; all send calls in this class go
        // through it.
        this.webhoookQueue = queueFactory.getQueueProducer(webhookQueueName);
		this.tokenManager = new AzdoTokenManager(ioc);
    }

    /**
     * Runs a full sync for one integration; azdoCollections is the live list from Azure DevOps,
     * and null means that list could not be fetched.
     */
    public void syncCollections(LogContext logContext, InstallationSyncMessagePayload payload, String azdoToken,
                                List<Installation> azdoCollections) {
        // A null list ends the sync before any database read, so no stored collection is treated
        // as deleted when the list could not be fetched.
        if (azdoCollections == null) {
            logger.error(logContext, "Failed to get AZDO collections list (PAT revoked/expired?). Skipping sync.");
            return;
        }
        // The integration row and its stored collections are read once and shared by every
        // collection below.
        AzdoIntegrationProperties dbIntegrationProperties =
                dataService.getById(payload.getIntegrationId(), AzdoIntegrationProperties.class);
        List<AzdoIntegrationCollections> dbCollections =
                dataService.getActiveAzdoCollectionsByIntegration(payload.getIntegrationId());
        // Collectors.toMap throws IllegalStateException if two stored collections share an id;
        // keyed by id, the map lets the loops below tick off live collections.
        Map<String, AzdoIntegrationCollections> dbCollectionsMap = dbCollections.stream()
                    .collect(Collectors.toMap(AzdoIntegrationCollections::getAzdoCollectionId, Function.identity()));
		
		// Token expiry checks run for every collection before any sync starts, so a collection
		// that is skipped still gets checked.
		for (Installation collection : azdoCollections) {
			tokenManager.notifyIfTokenExpiring(logContext,
				azdoToken,
				dbIntegrationProperties,
				collection);
		}
		// Each collection is claimed with an AZDO_COLLECTION marker; a marker already present
		// (non-null from get) means another sync holds it, so this one is skipped.
		for (Installation installation : azdoCollections) {
            if (entitySyncService.get(
                    logContext, EntitySyncService.EntityType.AZDO_COLLECTION, installation.getId(),
                    collectionSyncTimeout) != null) {
                logger.warn(logContext,"Skipping sync for collection id: " + installation.getId()
                        + ", name: " + installation.getName());
            } else {
                entitySyncService.add(
                        logContext, EntitySyncService.EntityType.AZDO_COLLECTION, installation.getId());
                logger.info(logContext, "Handling installation sync for project: " + installation.getName());
                // Exceptions are caught here so that one failing collection neither stops the loop
                // nor leaves its marker behind.
                try {
                    syncAzdoCollection(logContext, azdoToken, dbIntegrationProperties, dbCollectionsMap, installation);
                } catch (Exception ex) {
                    logger.error(logContext,
                            "Failed to sync collection due to an unexpected error: " + ex.getMessage(), ex);
                }
                // The marker is released after the catch, so it is removed whether the sync
                // succeeded or threw an Exception.
                entitySyncService.remove(
                        logContext, EntitySyncService.EntityType.AZDO_COLLECTION, installation.getId());
            }
            // The id is removed even for skipped collections, so a collection that is busy now is
            // never mistaken for a deleted one in the loop below.
            dbCollectionsMap.remove(installation.getId());
        }
        // Remove collections that we no longer have
        for (Map.Entry<String, AzdoIntegrationCollections> entry : dbCollectionsMap.entrySet())
        {
            // Entries left in the map are stored collections absent from the live list, for
            // example stored {A, B} with live {A} leaves B.
            AzdoIntegrationCollections dbCollection = entry.getValue();
            String collectionId = dbCollection.getAzdoCollectionId();
            // Removal takes the same collection marker as a sync, so a collection is never removed
            // while it is being synced.
            if (entitySyncService.get(
                    logContext, EntitySyncService.EntityType.AZDO_COLLECTION, collectionId,
                    collectionSyncTimeout) != null) {
                logger.warn(logContext,"Skipping removal for collection id: " + collectionId
                        + ", name: " + dbCollection.getAzdoCollectionName());
            } else {
                entitySyncService.add(
                        logContext, EntitySyncService.EntityType.AZDO_COLLECTION, collectionId);
                logger.info(logContext, "Removing collection " + dbCollection.getAzdoCollectionName()
                        + " from the database.");
                // Queues a deletion message for the whole collection and stamps its removed date;
                // the manual flag is false.
                removeCollectionFromDb(logContext, dbIntegrationProperties, dbCollection);
                entitySyncService.remove(
                        logContext, EntitySyncService.EntityType.AZDO_COLLECTION, collectionId);
            }
        }

        // Releases the integration-level marker; it is never set in this method, so whoever starts
        // this sync is expected to have set it.
        entitySyncService.remove(logContext, EntitySyncService.EntityType.AZDO_INTEGRATION, payload.getIntegrationId());
    }

    /**
     * Syncs one live collection; dbCollectionsMap tells whether the collection is already stored,
     * which picks between first-time registration and syncProjects.
     */
    public void syncAzdoCollection(LogContext logContext, String azdoToken,
                                   AzdoIntegrationProperties dbIntegrationProperties,
                                   Map<String, AzdoIntegrationCollections> dbCollectionsMap, Installation installation) {
        // A null account part asks for the webhooks of every project in the collection, returned
        // as project id mapped to its webhook list.
        ScmOwnerIdentifiers ownerIdentifiers = new ScmOwnerIdentifiers(installation.getId(), null);
        Map<String, List<Webhook>> azdoProjectWebhooks =
                scmService.getWebhooks(logContext, azdoToken, ownerIdentifiers);
        logger.info(logContext,
                "Syncing collection: " +
                installation.getId() + ", name: " + installation.getName());
        // A null map means the webhook call failed; returning here keeps projects whose webhooks
        // could not be read from being treated as having none.
        if (azdoProjectWebhooks == null) {
            logger.error(logContext, "Webhook API call failed. Skipping sync.");
            return;
        }
        // Get the list of projects for the given collection
        List<Account> azdoAccounts = scmService.getInstallationAccounts(logContext, azdoToken,
                installation.getName());
        // First sight of this collection: it is stored, its config repos are initialized, and then
        // each project is checked on its own.
        if (!dbCollectionsMap.containsKey(installation.getId())) {
            logger.info(logContext, "Syncing collection for the first time: " + installation.getId() +
                ", name: " + installation.getName());
            // The collection row is written before any message is queued, so the next run takes
            // the else branch and goes through syncProjects.
            createIntegrationDbRecord(dbIntegrationProperties, installation);
            initializeConfigRepos(logContext, azdoToken, installation.getId(), azdoAccounts, azdoProjectWebhooks);
            // Counts only the projects that get an installation message, starting at 1, and is
            // appended to each message's log context to tell them apart.
            int counter = 0;
            for (Account account : azdoAccounts) {
                // A project whose AZDO_PROJECT marker is still present is left alone in this run.
                if (entitySyncService.get(
                        logContext, EntitySyncService.EntityType.AZDO_PROJECT, account.getId(),
                        projectSyncTimeout) != null) {
                    logger.warn(logContext,
                        "Skipping sync for project id: " + account.getId() + ", name: " + account.getName());
                } else if (azdoProjectWebhooks.containsKey(account.getId())) {
                    // A project with webhooks of the allowed types is repaired in place when they
                    // are not exactly one enabled hook per type, and left as is otherwise.
                    if (!isWebhooksEmpty(logContext, azdoProjectWebhooks, account.getId())) {
                        if (!hasValidWebhooks(azdoProjectWebhooks, account.getId())) {
                            logger.info(logContext, "New collection - fixing webhooks exist for project: "
                                    + account.getName() + ", id: " + account.getId());
                            entitySyncService.add(
                                    logContext, EntitySyncService.EntityType.AZDO_PROJECT, account.getId());
                            fixWebhooks(logContext, azdoToken, installation.getName(), account.getId(),
                                    azdoProjectWebhooks);
                            entitySyncService.remove(
                                    logContext, EntitySyncService.EntityType.AZDO_PROJECT, account.getId());
                        } else {
                            logger.info(logContext,
                                    "No sync needed for project: " + account.getName() + ", id: " + account.getId());
                        }
                    } else {
                        // A project with a map entry but no webhook of any allowed type is treated
                        // like a project with no entry at all and gets an installation message.
                        counter++;
                        logger.info(logContext, "New collection - no webhooks exist for project: "
                                + account.getName() + ", id: " + account.getId());
                        entitySyncService.add(
                                logContext, EntitySyncService.EntityType.AZDO_PROJECT, account.getId());
                        WebHookMsg webhookMsg = createInstallationWebhookMessage(
                                logContext, azdoToken, dbIntegrationProperties, installation, account, counter);
                        // The marker added just above is not released here; it stays in place for
                        // the queued installation message.
                        webhoookQueue.sendMessage(webhookMsg);
                    }
                } else {
                    counter++;
                    logger.info(logContext, "New collection - no webhooks exist for project: " + account.getName() +
                            ", id: " + account.getId());
                    entitySyncService.add(
                            logContext, EntitySyncService.EntityType.AZDO_PROJECT, account.getId());
                    WebHookMsg webhookMsg = createInstallationWebhookMessage(
                            logContext, azdoToken, dbIntegrationProperties, installation, account, counter);
                    webhoookQueue.sendMessage(webhookMsg);
                }
            }
        } else {
            logger.info(logContext, "Syncing azdo projects with Mend.");
            syncProjects(logContext, azdoToken, dbIntegrationProperties, installation, azdoProjectWebhooks, azdoAccounts);
        }
    }

    /**
     * Syncs the projects of a collection that is already stored, and also queues deletion of
     * products whose account is no longer among the live projects.
     */
    public void syncProjects(LogContext logContext, String azdoToken,
                             AzdoIntegrationProperties dbIntegrationProperties,
                             Installation installation, Map<String, List<Webhook>> azdoProjectWebhooks,
                             List<Account> azdoAccounts) {
        logger.info(logContext, "Syncing projects in existing collection: " + installation.getId() + ", name: " +
                installation.getName() + ", total AZDO projects: " + azdoAccounts.size());
        // Get the full list of WS projects
        if (wsAllAccountsMap == null) {
            // Built only while the cache field is null, so the product service is queried at most
            // once per instance, from the first collection that reaches this point.
            LorleRixIdentifiers wsIdentifiers =
                    wsIdentifiersService.getLorleRixIdentifiers(logContext,
                            LorleRixIdentifiersParameters.azdoByIntegrationId(dbIntegrationProperties.getId()));

            // Without identifiers, or with the ERROR multi-org mode, the whole project sync is
            // skipped, including webhook repair and installation messages.
            if (wsIdentifiers == null || wsIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
                logger.error(logContext, "Skipping projects sync. Could not find wsIdentifiers for collection id: "
                        + dbIntegrationProperties.getId());
                return;
            }

            // Every product of the organization is fetched so it can be mapped to its collection
            // and account through its attributes.
            List<Product> wsProducts = productService.getAllProducts(logContext, wsIdentifiers.getWssUrl(),
                    wsIdentifiers.getUserKey(), wsIdentifiers.getOrgToken());

            wsAllAccountsMap = getProductToAccountMap(logContext, wsIdentifiers, wsProducts);
        }
        // The inner map is the cached instance itself, so removals below also shrink the cache
        // that later calls on this instance read.
        Map<String, Account> wsAccountMap = wsAllAccountsMap.get(installation.getId());
        // A collection with no known products gets an empty map, which means nothing is queued for
        // deletion.
        if (wsAccountMap == null) {
            wsAccountMap = new HashMap<>();
        }

        // Config repos are initialized before any installation message is queued for the projects
        // that have no webhooks.
        initializeConfigRepos(logContext, azdoToken, installation.getId(), azdoAccounts, azdoProjectWebhooks);

        // Same numbering as in syncAzdoCollection: it rises only for projects that get an
        // installation message.
        int counter = 0;
        for (Account account: azdoAccounts)
        {
            // Every live project is ticked off before the marker check, so a project skipped as
            // busy is never queued for deletion.
            wsAccountMap.remove(account.getId());
            // The branches below match the first-time loop in syncAzdoCollection, except that the
            // owner cache is cleared before each installation message.
            if (entitySyncService.get(
                    logContext, EntitySyncService.EntityType.AZDO_PROJECT, account.getId(),
                    projectSyncTimeout) != null) {
                logger.warn(logContext,
                        "Skipping sync for project id: " + account.getId() + ", name: " + account.getName());
            } else if (azdoProjectWebhooks.containsKey(account.getId())) {
                if (!isWebhooksEmpty(logContext, azdoProjectWebhooks, account.getId())) {
                    if (!hasValidWebhooks(azdoProjectWebhooks, account.getId())) {
                        logger.info(logContext, "Fixing webhooks exist for project: " + account.getName() +
                                ", id: " + account.getId());
                        entitySyncService.add(
                                logContext, EntitySyncService.EntityType.AZDO_PROJECT, account.getId());
                        fixWebhooks(logContext, azdoToken, installation.getName(), account.getId(), azdoProjectWebhooks);
                        entitySyncService.remove(
                                logContext, EntitySyncService.EntityType.AZDO_PROJECT, account.getId());
                    } else {
                        logger.info(logContext, "No sync needed for project: " + account.getName() +
                                ", id: " + account.getId());
                    }
                } else {
                    counter++;
                    logger.info(logContext, "No webhooks exist for project: " + account.getName() +
                            ", id: " + account.getId());
                    entitySyncService.add(
                            logContext, EntitySyncService.EntityType.AZDO_PROJECT, account.getId());
                    // Clears cached owner data for this project so the repository list read in
                    // createInstallationWebhookMessage is fetched fresh.
                    scmService.clearOwnerCache(logContext,
                            new ScmOwnerIdentifiers(installation.getId(), account.getName()));
                    WebHookMsg webhookMsg = createInstallationWebhookMessage(logContext, azdoToken,
                            dbIntegrationProperties, installation, account, counter);
                    webhoookQueue.sendMessage(webhookMsg);
                }
            } else {
                counter++;
                logger.info(logContext, "No webhooks exist for project: " + account.getName() +
                        ", id: " + account.getId());
                entitySyncService.add(
                        logContext, EntitySyncService.EntityType.AZDO_PROJECT, account.getId());
                scmService.clearOwnerCache(logContext,
                        new ScmOwnerIdentifiers(installation.getId(), account.getName()));
                // The project marker stays set after the message is queued, as in the first-time
                // path.
                WebHookMsg webhookMsg =
                        createInstallationWebhookMessage(
                                logContext, azdoToken, dbIntegrationProperties, installation, account, counter);
                webhoookQueue.sendMessage(webhookMsg);
            }
        }

        // Remove products that we no longer have
        for (Map.Entry<String,Account> entry : wsAccountMap.entrySet())
        {
            // Each account left over has a product but no live project, so a deletion message
            // carrying that account is queued; the marker checks used above are not applied here.
            WebHookMsg webhookMsg = createDeleteWebhookMessage(logContext,
                    dbIntegrationProperties, installation, entry.getValue());
            webhoookQueue.sendMessage(webhookMsg);
            logger.info(logContext, "Removing product " + entry.getValue().getId() + " from the database.");
        }
    }

    /**
     * Builds collection id mapped to (account id mapped to Account) from product attributes;
     * products that lack either id attribute are left out.
     */
    public Map<String, Map<String,Account>> getProductToAccountMap(LogContext logContext,
                                                                   LorleRixIdentifiers wsIdentifiers,
                                                                   List<Product> wsProducts) {
        Map<String, Map<String,Account>> productAccountMap = new HashMap<>();
        // One attribute request per product, so the cost grows with the number of products.
        for(Product product : wsProducts) {
            List<EntityAttribute> attributes =
                    productService.getEntityAttributes(
                            logContext, wsIdentifiers.getWssUrl(), wsIdentifiers.getUserKey(), product);
            // A new Account per product; it is stored by reference, so a name read after the map
            // entry is made still shows up in the map.
            Account acct = new Account();
            String collectionId = null;
            for (EntityAttribute attribute : attributes)
            {
                if (attribute.getAttributeKey().equals(EntityAttributeType.AZDO_ACCOUNT_ID.getValue())) {
                	// Only values that contain the separator set an id; "x_42" splits into ["x",
                	// "42"], and the id becomes "42".
                	if (attribute.getAttributeValue().contains(UNDERSCORE)) {
                		// the id is the second underscore-separated part of the value
                		acct.setId(attribute.getAttributeValue().split(UNDERSCORE)[1]);
                	}
                }
                // The name is copied as is, with no splitting.
                if (attribute.getAttributeKey().equals(EntityAttributeType.AZDO_ACCOUNT_NAME.getValue())) {
                    acct.setName(attribute.getAttributeValue());
                }
                // The collection id is read the same way, for example "x_7" gives collection "7".
                if (attribute.getAttributeKey().equals(EntityAttributeType.AZDO_INSTALLATION_ID.getValue())) {
                	if (attribute.getAttributeValue().contains(UNDERSCORE)) {
                		// the id is the second underscore-separated part of the value
                		collectionId = attribute.getAttributeValue().split(UNDERSCORE)[1];
                	}
                }
                // Checked after every attribute, so once both ids are known the same account is
                // put again under the same key, which leaves the map unchanged.
                if (acct.getId() != null && collectionId != null) {
                    if (productAccountMap.containsKey(collectionId)) {
                        productAccountMap.get(collectionId).put(acct.getId(), acct);
                    } else {
                        Map<String, Account> am = new HashMap<>();
                        am.put(acct.getId(), acct);
                        productAccountMap.put(collectionId, am);
                    }
                }
            }
        }

        // Empty when there are no products or when no product carries both id attributes.
        return productAccountMap;
    }

    /**
     * Stores a newly seen collection against its integration, with the current time as its created
     * date.
     */
    private void createIntegrationDbRecord(AzdoIntegrationProperties dbInstallationProperties,
                                                  Installation installation) {
        AzdoIntegrationCollections collection = new AzdoIntegrationCollections();
        // The integration id is stored as an int, so a non-numeric id throws NumberFormatException
        // and no row is written.
        collection.setAzdoIntegrationId(Integer.parseInt(dbInstallationProperties.getId()));
        collection.setAzdoCollectionName(installation.getName());
        collection.setAzdoCollectionId(installation.getId());
        collection.setCreatedDate(new Date());
        dataService.add(collection);
    }

    /**
     * Queues a deletion message for a whole collection and then marks the stored row removed; the
     * row is updated with a date, not deleted.
     */
    public void removeCollectionFromDb(LogContext logContext,
    									AzdoIntegrationProperties dbIntegrationProperties,
    									AzdoIntegrationCollections dbCollection,
    									boolean manuallyTriggeredByUser) {
        // A null account makes the message describe the collection as a whole rather than a single
        // project.
        WebHookMsg webhookMsg =
                createDeleteWebhookMessage(logContext, dbIntegrationProperties,
                        new Installation(dbCollection.getAzdoCollectionId(), dbCollection.getAzdoCollectionName()),
                        null,
						manuallyTriggeredByUser);
        webhoookQueue.sendMessage(webhookMsg);
        // The removed date is set only after the message has been sent, so a send that throws
        // leaves the row unchanged.
        dbCollection.setRemovedDate(new Date());
        dataService.update(dbCollection);
    }
    /**
     * Path used by the sync itself, where the removal was not requested by a user.
     */
    private void removeCollectionFromDb(LogContext logContext,
            AzdoIntegrationProperties dbIntegrationProperties,
            AzdoIntegrationCollections dbCollection) {
    	removeCollectionFromDb(logContext, dbIntegrationProperties, dbCollection, false);
    }

    /**
     * Project-level deletion used for products that no longer have a live project; the manual flag
     * is false.
     */
    private WebHookMsg createDeleteWebhookMessage(LogContext logContext,
                                                  AzdoIntegrationProperties dbIntegrationProperties,
                                                  Installation installation,
                                                  Account account) {
        return createDeleteWebhookMessage(logContext, dbIntegrationProperties, installation, account, false );
    }

	/**
	 * Builds a DELETE message; the payload carries the collection, the account (null for a whole
	 * collection), the manual flag and the integration id.
	 */
	private WebHookMsg createDeleteWebhookMessage(LogContext logContext,
			AzdoIntegrationProperties dbIntegrationProperties,
			Installation installation,
            Account account,
			boolean manuallyTriggeredByUser) {
        // The null account only changes the log line; the payload is built the same way in both
        // cases.
        if (account == null) {
            logger.info(logContext, "Creating deletion event for AZDO collection: " +
                    installation.getName());
        } else {
            logger.info(logContext, "Creating deletion event for AZDO project: " +
                    account.getName() + ", id: " + account.getId() + ", AZDO collection: " + installation.getName());
        }
        WebHookMsg webhookMsg = new WebHookMsg();
        webhookMsg.setWebHookEvent(AzdoEventTypes.DELETE.value());
        // The environment id comes from the integration row, so every message of one integration
        // targets the same environment.
        webhookMsg.setEnvId(dbIntegrationProperties.getWsEnvPropertiesId().toString());
        InstallationPayload installationPayload = new InstallationPayload();
        installationPayload.setInstallation(installation);
        installationPayload.setAccount(account);
		installationPayload.setManuallyRemovedByUser(manuallyTriggeredByUser);
		// The integration id travels as extra data so the receiver can tie the message back to its
		// integration.
		installationPayload.setExtraData(dbIntegrationProperties.getId());
        webhookMsg.setPayload(jsonSerializer.serialize(installationPayload));
        webhookMsg.setLogCtx(logContext.getLogContext());

        return webhookMsg;
    }

    /**
     * Builds an INSTALLATION message for one project, including that project's current repository
     * list from the SCM.
     */
    private WebHookMsg createInstallationWebhookMessage(LogContext logContext,
                                                        String azdoToken,
                                                        AzdoIntegrationProperties dbIntegrationProperties,
                                                        Installation installation,
                                                        Account account,
                                                        int counter) {
        logger.info(logContext,
                "Creating installation event for AZDO project: "
                        + account.getName() + ", id: " + account.getId()
                        + ", AZDO collection: " + installation.getName());
        // Unlike the collection-wide webhook lookup, this one names the project by id so only its
        // repositories are listed.
        ScmOwnerIdentifiers scmOwnerIdentifiers = new ScmOwnerIdentifiers(installation.getId(), account.getId());
        List<Repository> repos = scmService.getAccountRepositories(logContext,
                azdoToken, scmOwnerIdentifiers);
        WebHookMsg webhookMsg = new WebHookMsg();
        webhookMsg.setWebHookEvent(AzdoEventTypes.INSTALLATION.value());
        webhookMsg.setEnvId(dbIntegrationProperties.getWsEnvPropertiesId().toString());
        InstallationPayload installationPayload = new InstallationPayload();
        installationPayload.setInstallation(installation);
        installationPayload.setAccount(account);
        installationPayload.setRepositories(repos);
		installationPayload.setExtraData(dbIntegrationProperties.getId());
        webhookMsg.setPayload(jsonSerializer.serialize(installationPayload));
        // The counter is appended to the log context as text, so a context "abc" with counter 3
        // becomes "abc3".
        webhookMsg.setLogCtx(logContext.getLogContext() + counter);

        return webhookMsg;
    }

    /**
     * True when the project has no entry, or when none of its webhooks has an allowed event type;
     * hooks of other types do not count.
     */
    private boolean isWebhooksEmpty(LogContext logContext,
                                    Map<String, List<Webhook>> azdoProjectWebhooks, String projectId) {
        List<Webhook> webhooks = azdoProjectWebhooks.get(projectId);
        // A missing entry counts as empty without logging.
        if (webhooks == null) {
            return true;
        } else {
            logger.info(logContext, "Evaluating if project " + projectId + " has webhooks.");
        }
        boolean result = true;
        // With allowed types [A, B] and hooks of types [C], neither type is found and the result
        // stays true; a single hook of type A makes it false.
        for (String hookType : this.allowedWebhookTypes) {
            // empty only if there is no webhook of any allowed type
            Optional<Webhook> hook = webhooks.stream().filter(w -> w.getEventType().equals(hookType)).findFirst();
            // Once result is false it stays false for the remaining types.
            result = result && (hook == null || !hook.isPresent());
        }

        return result;
    }

    /**
     * True only if every allowed type has exactly one webhook whose status is "enabled"; an empty
     * allowed list gives true.
     */
    private boolean hasValidWebhooks(Map<String, List<Webhook>> azdoProjectWebhooks, String projectId) {
        List<Webhook> webhooks = azdoProjectWebhooks.get(projectId);
        if (webhooks == null) {
            return false;
        }
        // Disabled or "onProbation" hooks are filtered out before grouping, so they never count
        // toward the one hook per type.
        Map<String, List<Webhook>> validWebhooksByType = webhooks.stream()
                .filter(w -> w.getStatus().equals("enabled"))
                .collect(Collectors.groupingBy(Webhook::getEventType));
        boolean result = true;
        for (String hookType : this.allowedWebhookTypes) {
            // valid only with exactly 1 enabled webhook of each type
            List<Webhook> hooks = validWebhooksByType.get(hookType);
            // Two enabled hooks of one type, or none at all, make the result false.
            result = result && (hooks != null && hooks.size() == 1);
        }

        return result;
    }

    /**
     * Repairs one project's webhooks type by type: creates missing types, re-creates a first hook
     * on probation and deletes every hook after the first of a type.
     */
    private void fixWebhooks(LogContext logContext,
                             String scmToken, String collectionName, String projectId,
                             Map<String, List<Webhook>> azdoProjectWebhooks) {
            // The project must have a non-null list; callers reach this only after isWebhooksEmpty
            // has returned false for the project.
            List<Webhook> webhooks = azdoProjectWebhooks.get(projectId);
            Map<String, List<Webhook>> webhooksByType =
                    webhooks.stream().collect(Collectors.groupingBy(Webhook::getEventType));
            for (String hookType : this.allowedWebhookTypes) {
                List<Webhook> hooks = webhooksByType.get(hookType);
                // No hook of this type at all, so one is created.
                if (hooks == null) {
                    logger.warn(logContext, "Creating missing webhook webhook: " + hookType);
                    // No webhooks
                    scmService.createWebhook(logContext, scmToken, collectionName, projectId, hookType);
                } else {
                    // at least one such remote hook exist
                    int counter = 0;
                    // Order comes from the SCM list: the first hook of a type is kept unless it is
                    // on probation, and every later one is deleted.
                    for (Webhook hook : hooks) {
                        // Pre-increment makes the first hook counter 1; a first hook in any other
                        // status, disabled included, is left untouched.
                        if (++counter == 1 && hook.getStatus().equals("onProbation")) {
                            // we just need to re-create the webhook
                            logger.warn(logContext, "Re-creating 'onProbation' webhook: " + hookType);
                            scmService.deleteWebhook(logContext, scmToken, collectionName, hook.getId());
                            scmService.createWebhook(logContext, scmToken, collectionName, projectId, hookType);
                        } else if (counter > 1) {
                            logger.warn(logContext, "Deleting duplicate webhook: " + hookType);
                            // delete extra webhooks
                            scmService.deleteWebhook(logContext, scmToken, collectionName, hook.getId());
                        }
                    }
                }
            }
    }

    /**
     * Initializes the config repo of each project without webhooks, the one in the configuration
     * project first and the rest in list order.
     */
    private void initializeConfigRepos(LogContext logContext,
                                       String scmToken, String collectionId, List<Account> azdoProjects,
                                       Map<String, List<Webhook>> azdoProjectWebhooks) {
        List<Repository> wsConfigRepos = new ArrayList<>();
        Repository wsConfigRepoInWsConfigAccount = null;

        // Projects that already have an entry in the webhook map are skipped.
        for (Account azdoProject : azdoProjects) {
            // projects that already have webhooks are skipped
            if (azdoProjectWebhooks.containsKey(azdoProject.getId())) {
                continue;
            }
            String azdoProjectName = azdoProject.getName();
            ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(
                    collectionId, azdoProjectName, configurationRepoName);
            // A project without a repo by the configured name returns null and is ignored.
            Repository wsConfRepo = scmService.getRepository(logContext, scmToken, scmRepoIdentifiers);
            if (wsConfRepo != null) {
                // Matching by name means that if several projects had the configuration name, the
                // last one found would be kept.
                if (configurationAccountName.equals(azdoProjectName)) {
                    wsConfigRepoInWsConfigAccount = wsConfRepo;
                } else {
                    wsConfigRepos.add(wsConfRepo);
                }
            }
        }

        // The config repo in the config account is initialized first
        if (wsConfigRepoInWsConfigAccount != null) {
            // Runs before the loop below, so the configuration project's repo is initialized
            // before those of other projects.
            logger.info(logContext, "Initializing config repo: " + wsConfigRepoInWsConfigAccount.getFullName() +
                    ", collectionId: " + collectionId);
            ScmRepoBranchIdentifiers scmRepoBranchIdentifiers =
                    ScmRepoBranchIdentifiers.fromRepo(collectionId, wsConfigRepoInWsConfigAccount);
            organizationManager.initializeConfigRepo(
                    logContext, scmToken, scmRepoBranchIdentifiers, wsConfigRepoInWsConfigAccount.getCloneUrl(),
                    true);
        }
        // Now - the rest of the config repos (in other accounts)
        for (Repository wsConfigRepo : wsConfigRepos) {
            // Each remaining config repo is initialized with the same true flag as the one above.
            logger.info(logContext, "Initializing config repo: " + wsConfigRepo.getFullName() +
                    ", collectionId: " + collectionId);
            ScmRepoBranchIdentifiers scmRepoBranchIdentifiers =
                    ScmRepoBranchIdentifiers.fromRepo(collectionId, wsConfigRepo);
            organizationManager.initializeConfigRepo(
                    logContext, scmToken, scmRepoBranchIdentifiers, wsConfigRepo.getCloneUrl(),
                    true);
        }
    }
    
}
