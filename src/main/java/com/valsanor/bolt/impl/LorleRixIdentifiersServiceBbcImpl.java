/*
 * Resolves the identifiers for a Bitbucket Cloud app installation, found by client id, and caches
 * the result in memory. The installation id from the parameters is used as the client id. On a
 * cache miss the installation properties are read from BoltDataService and copied into a new
 * identifiers object, which is cached. A blank id or a missing installation returns a fresh,
 * uncached object in MultiOrgMode.ERROR.
 */
package com.valsanor.bolt.impl;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.th.BitbucketAppInstallationProperties;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

public class LorleRixIdentifiersServiceBbcImpl implements LorleRixIdentifiersService {
    private Logger logger;
    private BoltDataService boltDataService;
    /**
     * In-memory cache of resolved identifiers, keyed by "BB_client_id_" followed by the client id.
     */
    private Cache<LorleRixIdentifiers> wsIdentifiersCache;

    public LorleRixIdentifiersServiceBbcImpl(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(LorleRixIdentifiersServiceBbcImpl.class);

        boltDataService = ioc.get(BoltDataService.class);

        CacheFactory cacheFactory = ioc.get(CacheFactory.class);
        // TODO: implement expiration event to remove from cache if integration is changed or deleted
        wsIdentifiersCache = cacheFactory.createCache(CacheType.IN_MEMORY, LorleRixIdentifiers.class, 1000, 60);
    }

    @Override
    public LorleRixIdentifiers getLorleRixIdentifiers(LogContext logContext, LorleRixIdentifiersParameters parameters) {
        // The installation id carries the Bitbucket client id; no other parameter is read.
        String clientId = parameters.getInstallationId();

        if (StringUtils.isBlankOrWhitespace(clientId)) {
            logger.error(logContext, "Got empty BB Cloud integration identifiers");
            return new LorleRixIdentifiers(MultiOrgMode.ERROR);
        }

        // Example: client id "abc" gives the cache key "BB_client_id_abc".
        String cacheKey = "BB_client_id_" + clientId;
        LorleRixIdentifiers lorleRixIdentifiers = wsIdentifiersCache.get(logContext, cacheKey);
        if (lorleRixIdentifiers == null) {
            List<BitbucketAppInstallationProperties> bbInstallations = boltDataService.getBitbucketAppInstallationByClientId(clientId);
            if (bbInstallations == null || bbInstallations.isEmpty()) {
                logger.error(logContext, "Could not find BB installation by client id: " + clientId);
                // Not cached, so the database is queried again on each call until an installation
                // exists.
                return new LorleRixIdentifiers(MultiOrgMode.ERROR);
            }
            if (bbInstallations.size() > 1) {
                logger.warn(logContext, "Found more than one BB installation for client id: " + clientId);
            }

            // When several installations share a client id, the first one in the returned list is
            // used.
            BitbucketAppInstallationProperties integrationProperties = bbInstallations.get(0);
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
            // email, and the service user key also serves as the user key.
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

            // scmUserId
            lorleRixIdentifiers.setScmUserId(integrationProperties.getBbAccountId());
            // MultiOrgMode
            lorleRixIdentifiers.setMultiOrgMode(MultiOrgMode.OFF);
            // Registration status
            lorleRixIdentifiers.setRegistrationStatus(integrationProperties.getRegistrationStatus());

            // Cached together with the registration status read at this point, so a later status
            // change is not seen while this entry stays in the cache.
            wsIdentifiersCache.put(logContext, cacheKey, lorleRixIdentifiers);
        }

        return lorleRixIdentifiers;
    }
}
