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

import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

/**
 * Removes the stored credentials of removed integrations once no active integration of the same
 * Mend org still uses them.
 */
public class AzdoRemovePersonalAccessTokensHandler extends ScheduledJobHandler {

    /**
     * Key Vault location holding the secrets this job removes.
     */
    private static final String BOLT4GH_KEY_VAULT_LOCATION_KEY = "bolt4gh.key.vault.location";

    private static final String REMOVE_PAT_DAYS_BACK_KEY = "bolt.azdo.remove.pap.days.back";

    /**
     * Applies when the config key is absent. The data service receives the value as is.
     */
    private static final int REMOVE_PAT_DAYS_BACK_DEFAULT_VALUE = 7;

    /**
     * The secret-name suffixes removed for a single Mend org. The empty suffix is the bare-hash
     * entry.
     */
    private static final List<String> SECRET_SUFFIXES =
            List.of("", "-oauth", "-oauth-access");

    private Logger logger;
    private BoltDataService dataService;
    private final KeyVault keyVault;
    private final String boltKeyVaultLocation;

    private int daysBack;

    public AzdoRemovePersonalAccessTokensHandler(IocContainer ioc) {
        super(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(AzdoRemovePersonalAccessTokensHandler.class);
        this.dataService = ioc.get(BoltDataService.class);
        this.keyVault = ioc.get(KeyVault.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        daysBack = config.getInt(REMOVE_PAT_DAYS_BACK_KEY, REMOVE_PAT_DAYS_BACK_DEFAULT_VALUE);
        boltKeyVaultLocation = config.getString(BOLT4GH_KEY_VAULT_LOCATION_KEY);
    }

    /**
     * Removes every Key Vault entry stored for the given Mend org.
     *
     * @param logContext the log context
     * @param wsOrgToken the org's Mend token, used to derive the secret name
     * @return true if all entries were removed
     */
    private boolean removeSecrets(LogContext logContext, String wsOrgToken) {

        String secretName;
        try {
            // Same SHA-1-of-org-token derivation as the remediate job, so the names match the
            // stored entries.
            secretName = ChecksumCalculator.calculateSha1(wsOrgToken);
        } catch (NoSuchAlgorithmException ex) {
            logger.error(logContext, "Failed to compute the secret name", ex);
            return false;
        }
        // Stays true only if every suffix removal returns without throwing.
        boolean allRemoved = true;
        for (String suffix : SECRET_SUFFIXES) {
            try {
                keyVault.removeSecretIfExists(boltKeyVaultLocation, secretName + suffix);
            } catch (Exception ex) {
                // Log and keep going - one failed secret must not stop the others.
                allRemoved = false;
                logger.warn(logContext, "Failed to remove secret with suffix '" + suffix
                        + "': " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            }
        }
        // False makes the caller skip the row update, so the row is selected again next run.
        return allRemoved;
    }

    @Override
    public JobType getJobType() {
        return JobType.AZDO_REMOVE_PAT;
    }

    @Override
    public HandleMessageResults handleMessage(LogContext logContext, ScheduledJobMsg msg) {
        if (isValidMessage(logContext, msg)) {
            List<AzdoIntegrationProperties> removedIntegrations =
                    dataService.getRemovedAzdoIntegrationsWithExistingPAT(daysBack);
            logger.info(logContext, "Total integrations with PAT to remove: " + removedIntegrations.size());
            int removedCounter = 0;
            int skippedCounter = 0;
            int errorsCounter = 0;
            for (AzdoIntegrationProperties removedIntegration : removedIntegrations) {
                String wsOrgToken = removedIntegration.getWsOrgToken();
                String integrationId = removedIntegration.getId();
                List<AzdoIntegrationProperties> activeIntegrations =
                        dataService.getAzdoIntegrationByWsOrg(wsOrgToken);
                // A null or empty list means no active integration of this Mend org still needs
                // its secrets.
                if (activeIntegrations != null && !activeIntegrations.isEmpty()) {
                    // PAT is needed by another integration of the same ws org
                    logger.info(logContext,
                            "Mend org has an active integration - skipping PAT removal for integration: "
                                    + integrationId);
                    // Still mark the row, using its own creation date, so it is not selected again
                    removedIntegration.setPersonalAccessTokenRemovedDate(
                            removedIntegration.getCreatedDate());
                    skippedCounter++;
                } else {
                    // No other integration uses the PAT
                    // Set credentials removed date to now
                    removedIntegration.setPersonalAccessTokenRemovedDate(new Date());
                    logger.info(logContext, "Removing credentials for integration: " + integrationId);
                    if (!removeSecrets(logContext, wsOrgToken)) {
                        errorsCounter++;
                        // Skip the update so the row is selected again and removal is retried next run.
                        continue;
                    }
                    removedCounter++;
                }
                // Reached for both skipped and removed rows. Writing the removed date stops the
                // row from being selected again.
                dataService.update(removedIntegration);
            }
            logger.info(logContext, "Finished removing integration PATs. "
                    + "Total Removed: " + removedCounter
                    + ", skipped: " + skippedCounter
                    + ", errors: " + errorsCounter);
            // Returns SUCCESS even when some removals failed; those rows are retried on the next
            // run.
            return HandleMessageResults.SUCCESS;
        }
        return HandleMessageResults.FAILED;
    }
}
