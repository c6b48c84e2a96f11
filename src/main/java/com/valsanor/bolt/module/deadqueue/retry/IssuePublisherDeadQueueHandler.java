package com.valsanor.bolt.module.deadqueue.retry;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.scan.results.queue.B4GScanInitiatedMsg;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.AgentService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;

import java.util.List;

/**
 * Dead-letter handler for B4GScanInitiatedMsg. Requests that timed out in the queue or ended
 * FAILED are rerun with their original identifiers. Any other dead-lettered message is only tagged
 * with its environment id on Azure DevOps.
 */
public class IssuePublisherDeadQueueHandler extends DeadQueueHandler<B4GScanInitiatedMsg> {
    public static final String BOLT_ENVIRONMENT_TYPE_KEY = "bolt.environment.type";
    public static final EnvironmentType BOLT_ENVIRONMENT_TYPE_DEFAULT = EnvironmentType.SAAS;

    private static final String WSS_API_URL = "wss.api.url";

    public static final String WSS_ORG_ADMIN_KEY = "wss.org.admin.key";

    public static final String SOURCE_CONTROL_MANAGER_TYPE_KEY = "source.control.manager.type";
    public static final ScmType SOURCE_CONTROL_MANAGER_TYPE_DEFAULT = ScmType.GITHUB;

    private AgentService agentService;
    private ConfigurationMgr config;
    private EnvironmentType boltEnvType;
    private BoltDataService boltDataService;
    private ScmType scmType;
    private LorleRixIdentifiersService lorleRixIdentifiersService;

    public IssuePublisherDeadQueueHandler(IocContainer ioc, String queueName, int maxRetries) {
        super(ioc, queueName, maxRetries, B4GScanInitiatedMsg.class);
        this.agentService = ioc.get(AgentService.class);
        this.config = ioc.get(ConfigurationMgr.class);
        String strScmType = this.config.getString(SOURCE_CONTROL_MANAGER_TYPE_KEY,
                SOURCE_CONTROL_MANAGER_TYPE_DEFAULT.toString());
        this.scmType = ScmType.getType(strScmType);
        // This service is resolved only for Azure DevOps and stays null otherwise. Every use of it
        // must sit behind the same scmType check.
        if (scmType == ScmType.AZURE_DEVOPS) {
            this.lorleRixIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        }
        String strEnvType = this.config.getString(BOLT_ENVIRONMENT_TYPE_KEY, BOLT_ENVIRONMENT_TYPE_DEFAULT.toString());
        this.boltEnvType = EnvironmentType.getType(strEnvType);
        // On premise there is no data service; the field is null. getWsEnvProp, the only user, is
        // reached only when the environment is not ON_PREMISE.
        if (this.boltEnvType != EnvironmentType.ON_PREMISE) {
            boltDataService = ioc.get(BoltDataService.class);
        } else {
            boltDataService = null;
        }
    }

    /**
     * Handles logic that is additional to the base class's DLQ handling, and is specific
     * to the messages processed by this handler.
     *
     * @param logContext {@link LogContext} for using with logger
     * @param msg        {@link B4GScanInitiatedMsg} to process
     * @return true
     */
    @Override
    protected boolean additionalHandleLogic(LogContext logContext, B4GScanInitiatedMsg msg) {
        String failReason = msg.getExtraProperties().getFailReason();
        // The fail reason is matched by prefix, so these texts must match what the producer
        // writes. Any other reason, or a null one, takes the tagging path instead of a rerun.
        if (failReason != null && (failReason.startsWith("Msg has been more than 4 hours in the queue") ||
                failReason.startsWith("B4G scan request state is FAILED"))) {
            // Rerun the request with original identifiers
            String wssUrl;
            String wsUserKey;
            // The on-premise check comes first because the data service is null there. An
            // on-premise Azure DevOps install therefore uses the configured URL and admin key, not
            // the identifiers service.
            if (boltEnvType == EnvironmentType.ON_PREMISE) {
                wssUrl = config.getString(WSS_API_URL);
                wsUserKey = config.getString(WSS_ORG_ADMIN_KEY);
            } else if (scmType == ScmType.AZURE_DEVOPS) {
                String collectionId = getCollectionId(msg);

                LorleRixIdentifiers lorleRixIdentifiers = lorleRixIdentifiersService
                        .getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.azdoByCollectionId(collectionId));
                wssUrl = lorleRixIdentifiers.getWssUrl();
                wsUserKey = lorleRixIdentifiers.getUserKey();
                // The resolved environment id is written onto the message so it travels with the
                // rerun.
                msg.setEnvId(lorleRixIdentifiers.getWssEnvId());
            } else {
                WssEnvProperties envProp = getWsEnvProp(logContext, msg.getUserOrgToken());
                wssUrl = envProp.getEnvironmentUrl();
                wsUserKey = envProp.getWssAccessToken();
            }

            String responseMessage = agentService.rerunPluginAuditRequest(logContext, wssUrl,
                    wsUserKey, msg.getUserOrgToken(), msg.getRequestToken());
            logger.info(logContext, "Response from rerunPluginAuditRequest: " + responseMessage);
        } else {
            // Update dead lettered message with envId
            if (scmType == ScmType.AZURE_DEVOPS) {
                String collectionId = getCollectionId(msg);
                LorleRixIdentifiers lorleRixIdentifiers = lorleRixIdentifiersService
                        .getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.azdoByCollectionId(collectionId));
                msg.setEnvId(lorleRixIdentifiers.getWssEnvId());
            }
        }
        // Always true, whichever branch ran.
        return true;
    }

    /**
     * Gets the log context for the provided message.
     *
     * @param msg {@link B4GScanInitiatedMsg} from which to get the log context
     * @return log context string,
     * or null if no log context found
     */
    @Override
    protected String getLogContext(LogContext logContext, B4GScanInitiatedMsg msg) {
        return msg.getLogCtx();
    }

    /**
     * Attempt to fetch the environment properties using the ws org token from a message.
     *
     * @param logContext  used to get logger
     * @param wsOrgToken  ws org token corresponding to installation
     * @return the environment properties or null if no matching installation found
     */
    private WssEnvProperties getWsEnvProp(LogContext logContext, String wsOrgToken) {
        // Looks up the installation stored for the org token, then loads the environment
        // properties it points to.
        List<GitHubAppInstallationProperties> instProperties;
        WssEnvProperties envProperties = null;
        instProperties = boltDataService.getEntitiesByField(
                "wsOrgToken",
                boltDataService.valueAsString(wsOrgToken),
                GitHubAppInstallationProperties.class);

        if (instProperties != null && !instProperties.isEmpty()) {
            // If several installations share the org token, only the first is used.
            String wsEnvId = instProperties.get(0).getWsEnvPropertiesId();
            envProperties = boltDataService.getById(wsEnvId, WssEnvProperties.class);

        } else {
            logger.error(logContext, "No installation found in DB (has user removed the Mend Application?)");
        }
        return envProperties;
    }

    /**
     * Attempt to parse uniqueInstallationId to fetch collectionId. Azure DevOps integration stores
     * the collectionId as part of uniqueInstallationId.
     *
     * @param msg Message that has scmInstallationId (installationId) and inside it we store collectionId.
     * @return collectionId for Azure DevOps integration
     */
    private String getCollectionId(B4GScanInitiatedMsg msg) {
        String collectionId = null;
        String uniqueInstallationId = msg.getExtraProperties().getScmInstallationId();
        // collectionId is the second underscore-separated segment, not the rest of the string. For
        // example, "12_ab_cd" yields "ab". With no underscore the result is null. The installation
        // id must be non-null.
        if (uniqueInstallationId.contains("_")) {
            collectionId = uniqueInstallationId.split("_")[1];
        }
        return collectionId;
    }
}
