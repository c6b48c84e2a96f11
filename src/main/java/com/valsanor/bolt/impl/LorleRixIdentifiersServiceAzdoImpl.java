/*
 * Resolves the identifiers for an Azure DevOps integration, found by integration id or by
 * collection id, and caches the result in memory. The lookup first builds a cache key. On a miss
 * it reads the integration properties from BoltDataService, rejects environments the
 * EnvironmentsProvider says to ignore, and copies the stored tokens, keys and URLs into a new
 * identifiers object. Every failure returns a fresh object in MultiOrgMode.ERROR, and such objects
 * are never cached.
 */
package com.valsanor.bolt.impl;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.environment.EnvironmentsProvider;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

public class LorleRixIdentifiersServiceAzdoImpl implements LorleRixIdentifiersService {
    private Logger logger;

    private BoltDataService boltDataService;
    private EnvironmentsProvider envProvider;
    /**
     * In-memory cache holding resolved identifiers, keyed by the "integration_" or "collection_"
     * keys built below.
     */
    private Cache<LorleRixIdentifiers> wsIdentifiersCache;

    public LorleRixIdentifiersServiceAzdoImpl(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(LorleRixIdentifiersServiceAzdoImpl.class);

        boltDataService = ioc.get(BoltDataService.class);
        envProvider = ioc.get(EnvironmentsProvider.class);

        CacheFactory cacheFactory = ioc.get(CacheFactory.class);
        // TODO: implement expiration event to remove from cache if integration is changed or deleted
        wsIdentifiersCache = cacheFactory.createCache(CacheType.IN_MEMORY, LorleRixIdentifiers.class, 1000, 60);
    }

    @Override
    public LorleRixIdentifiers getLorleRixIdentifiers(LogContext logContext, LorleRixIdentifiersParameters parameters) {
        // The SAST publishers name the collection as the installation id
        String collectionId = StringUtils.isNotBlankOrWhitespace(parameters.getCollectionId())
                ? parameters.getCollectionId() : parameters.getInstallationId();
        // May be blank; in that case the collection id, or the installation id it falls back to,
        // drives the lookup.
        String integrationId = parameters.getIntegrationId();

        // The cache key prefers the integration id, matching the database lookup below, which
        // uses the integration id when both ids are given.
        String cacheKey;
        // The prefixes keep the two id spaces apart. Example: integration id "7" gives
        // "integration_7", while a request with only collection id "7" gives "collection_7".
        if (StringUtils.isNotBlankOrWhitespace(integrationId)) {
            cacheKey = "integration_" + integrationId;
        } else if (StringUtils.isNotBlankOrWhitespace(collectionId)) {
            cacheKey = "collection_" + collectionId;
        } else {
            logger.error(logContext, "Got empty AZDO integration identifiers");
            // Returned without caching, so every call with empty identifiers logs again.
            return new LorleRixIdentifiers(MultiOrgMode.ERROR);
        }

        LorleRixIdentifiers lorleRixIdentifiers = wsIdentifiersCache.get(logContext, cacheKey);
        if (lorleRixIdentifiers == null) {
            AzdoIntegrationProperties integrationProperties;
            if (StringUtils.isNotBlankOrWhitespace(integrationId)) {
                // When an integration id is given, the lookup is by id alone and the collection id
                // is ignored.
                integrationProperties = boltDataService.getById(integrationId, AzdoIntegrationProperties.class);
            } else {
                List<AzdoIntegrationProperties> azdoIntegrations = boltDataService.getAzdoIntegrationByCollectionId(collectionId);
                if (azdoIntegrations == null || azdoIntegrations.isEmpty()) {
                    logger.warn(logContext, "Could not find AZDO integration by collection id: " + collectionId);
                    // Not cached, so a collection that gets an integration later is picked up on
                    // the next call.
                    return new LorleRixIdentifiers(MultiOrgMode.ERROR);
                }
                if (azdoIntegrations.size() > 1) {
                    logger.warn(logContext, "Found more than one integration for collection id: " + collectionId);
                }
                // When several integrations share a collection id, the first one in the returned
                // list is used.
                integrationProperties = azdoIntegrations.get(0);
            }

            // Return bad identifiers if the given setup should be ignored
            if (envProvider.shouldIgnoreEnv(integrationProperties.getWsEnvUniqueIdentifier())) {
                logger.error(logContext, "Ignoring env: " + integrationProperties.getWsEnvUniqueIdentifier() + ", " +
                    "cacheKey: " + cacheKey);
                // This rejection is not cached either, so the environment check runs again on
                // every cache miss.
                return new LorleRixIdentifiers(MultiOrgMode.ERROR);
            }

            // Fields are filled purely from the stored properties. The service user key also
            // serves as the user key, and the org token also serves as the SCM secret name.
            lorleRixIdentifiers = new LorleRixIdentifiers();

            // OrgToken
            lorleRixIdentifiers.setOrgToken(integrationProperties.getWsOrgToken());
            // setupOrgToken
            lorleRixIdentifiers.setSetupOrgToken(integrationProperties.getWsEnvUniqueIdentifier());
            // ServiceUserKey
            lorleRixIdentifiers.setServiceUserKey(integrationProperties.getWsServiceUserKey());
            // UserKey, AdminEmail and ServiceUserEmail
            lorleRixIdentifiers.setUserKey(integrationProperties.getWsServiceUserKey());
            // The service user email is copied into both the admin email and the service user
            // email.
            lorleRixIdentifiers.setAdminEmail(integrationProperties.getWsServiceUserEmail());
            lorleRixIdentifiers.setServiceUserEmail(integrationProperties.getWsServiceUserEmail());

            // ShadowOrgToken
            lorleRixIdentifiers.setShadowOrgToken(integrationProperties.getWsShadowOrgToken());
            //ShadowserviceUserKey
            lorleRixIdentifiers.setShadowUserKey(integrationProperties.getWsShadowServiceUserKey());
            // WssEnvId
            lorleRixIdentifiers.setWssEnvId(integrationProperties.getWsEnvPropertiesId().toString());
            // WssUrl
            lorleRixIdentifiers.setWssUrl(integrationProperties.getWsEnvUrl());
            // MultiOrgMode
            lorleRixIdentifiers.setMultiOrgMode(MultiOrgMode.OFF);
            // scmUserId
            lorleRixIdentifiers.setScmUserId(integrationProperties.getAzdoUserId());
            // scmSecretName
            lorleRixIdentifiers.setScmSecretName(integrationProperties.getWsOrgToken());

            // Only complete results are cached. The same integration reached through its
            // integration id and through its collection id is stored under two separate keys.
            wsIdentifiersCache.put(logContext, cacheKey, lorleRixIdentifiers);
        }

        // Either the cached object or the newly built one, which is the same instance that was
        // cached.
        return lorleRixIdentifiers;
    }
}
