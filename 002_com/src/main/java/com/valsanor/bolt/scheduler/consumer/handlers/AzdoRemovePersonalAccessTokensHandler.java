/*
 * Scheduled job that deletes stored PAT secrets for integrations that have been removed.
 * handleMessage checks the message, then asks the data service for removed integrations that still
 * have a PAT, passing the configured daysBack value. For each one it looks up integrations by the
 * same org token. If any are found, the secret is kept and only a removal date is recorded.
 * Otherwise the key-vault secret named from the org token's checksum is deleted. Each handled
 * integration is then saved with dataService.update, except those whose secret removal threw.
 */
package com.valsanor.bolt.scheduler.consumer.handlers;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.scheduler.ScheduledJobMsg;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandler;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.keyvault.KeyVault;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.utils.ChecksumCalculator;

import java.util.Date;
import java.util.List;

public class AzdoRemovePersonalAccessTokensHandler extends ScheduledJobHandler {
    private static final String BOLT4GH_KEY_VAULT_LOCATION_KEY = "bolt4gh.key.vault.location";
    /**
     * Config key for the daysBack value; when the key is absent, config.getInt falls back to
     * REMOVE_PAT_DAYS_BACK_DEFAULT_VALUE, which is 7.
     */
    private static final String REMOVE_PAT_DAYS_BACK_KEY = "bolt.azdo.remove.pap.days.back";
    private static final int REMOVE_PAT_DAYS_BACK_DEFAULT_VALUE = 7;

    private Logger logger;
    private BoltDataService dataService;
    private final KeyVault keyVault;
    private final String boltKeyVaultLocation;
    /**
     * The initial 0 is always overwritten in the constructor, so handleMessage only ever sees the
     * configured value or 7.
     */
    private int daysBack = 0;

    public AzdoRemovePersonalAccessTokensHandler(IocContainer ioc) {
        super(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(AzdoRemovePersonalAccessTokensHandler.class);
        dataService = ioc.get(BoltDataService.class);
        keyVault = ioc.get(KeyVault.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        daysBack = config.getInt(REMOVE_PAT_DAYS_BACK_KEY, REMOVE_PAT_DAYS_BACK_DEFAULT_VALUE);
        // Key-vault location that every secret removal in handleMessage targets.
        boltKeyVaultLocation = config.getString(BOLT4GH_KEY_VAULT_LOCATION_KEY);
    }

    @Override
    public JobType getJobType() {
        return JobType.AZDO_REMOVE_PAT;
    }

    @Override
    public HandleMessageResults handleMessage(LogContext logContext, ScheduledJobMsg msg) {
        if (!isValidMessage(logContext, msg)) {
            return HandleMessageResults.FAILED;
        }

        List<AzdoIntegrationProperties> removedIntegrations =
                dataService.getRemovedAzdoIntegrationsWithExistingPAT(daysBack);
        // Counters for removed, skipped and failed integrations are only logged at the end and
        // never change the returned result.
        logger.info(logContext, "Total integrations with PAT to remove: " + removedIntegrations.size());
        int removedCounter = 0;
        int skippedCounter = 0;
        int errorsCounter = 0;
        for (AzdoIntegrationProperties removedIntegration : removedIntegrations) {
            String wsOrgToken = removedIntegration.getWsOrgToken();
            String integrationId = removedIntegration.getId();
            List<AzdoIntegrationProperties> activeIntegrations =
                    dataService.getAzdoIntegrationByWsOrg(wsOrgToken);
            // A null list and an empty list are treated alike: in both cases the org has no
            // integration, so the secret is removed.
            if (activeIntegrations != null && !activeIntegrations.isEmpty()) {
                // skip this
                logger.info(
                        logContext,
                        "Mend org has an active integration - " +
                                "skipping PAT removal for integration: " +
                                integrationId
                );
                // The date is set to the creation date rather than now, so the record is saved as
                // handled without deleting the secret.
                removedIntegration.setPersonalAccessTokenRemovedDate(
                        removedIntegration.getCreatedDate()
                );
                skippedCounter++;
            } else {
                // The date is set before the removal is tried; if removeSecret throws, the
                // continue below skips the update, so this date is not persisted.
                removedIntegration.setPersonalAccessTokenRemovedDate(new Date());
                try {
                    logger.info(logContext, "Removing PAT for integration: " + integrationId);
                    // The secret name depends only on the org token, so every integration sharing
                    // that token maps to the same secret, and deleting it affects all of them.
                    String secretName = ChecksumCalculator.calculateSha1(wsOrgToken);
                    keyVault.removeSecret(boltKeyVaultLocation, secretName);
                    removedCounter++;
                } catch (Exception ex) {
                    errorsCounter++;
                    logger.error(logContext, "Failed to remove PAT", ex);
                    // Skips dataService.update for this integration, leaving its stored record
                    // unchanged.
                    continue;
                }
            }
            // Reached on both the skipped path and the successful-removal path.
            dataService.update(removedIntegration);
        }
        logger.info(
                logContext,
                "Finished removing integration PATs. " +
                        "Total Removed: " + removedCounter +
                        ", skipped: " + skippedCounter +
                        ", errors: " + errorsCounter
        );
        // SUCCESS is returned even when errorsCounter is above zero.
        return HandleMessageResults.SUCCESS;
    }

}
