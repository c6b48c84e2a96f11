package com.valsanor.bolt.dal.db.DataService;

import com.valsanor.bolt.model.AbsModel;
import com.valsanor.bolt.model.th.AzdoEntitySync;
import com.valsanor.bolt.model.th.AzdoIntegrationCollections;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.bolt.model.th.BitbucketAppInstallationProperties;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;

import java.util.Date;
import java.util.List;

/**
 * Storage access for AbsModel types. Ids travel as strings; the SQL implementation parses them as
 * int, so a non-numeric id fails with NumberFormatException.
 */
public interface BoltDataService {
    <T extends AbsModel> T add(T model);
    <T extends AbsModel> T add(T model, Class<T> clazz);
    <T extends AbsModel> List<T> add(List<T> modelList);
    <T extends AbsModel> T update(T model);
    <T extends AbsModel> T update(T model, Class<T> clazz);
    <T extends AbsModel> void delete(String id, Class<T> tClass);
    <T extends AbsModel> T getById(String id, Class<T> tClass);
    <T extends AbsModel> List<T> getAllByIdIn(List<String> id, Class<T> tClass);
    <T extends AbsModel> List<T> getAll(Class<T> tClass);
    <T extends AbsModel> List<T> getEntitiesByField(String fieldName, String fieldValue, Class<T> tClass);
    /**
     * Returns GitHub installations counted as active from the given date.
     */
    List<GitHubAppInstallationProperties> getActiveInstallationFromDate(Date date);
    List<GitHubAppInstallationProperties> getAllActiveInstallationsByStatusAndType(String registrationStatus, String registrationType);
    /**
     * Returns a batch of github installations eligible for token rotation.
     *
     * @param ignoreKeysAfter time cutoff; installations rotated after it are skipped.
     * @param batchSize       max number of installations to return.
     * @param includeFailed   when {@code true} installations whose previous
     *                        rotation failed are included as well.
     */
    List<GitHubAppInstallationProperties> getGithubInstallationsNeedingRotation(Date ignoreKeysAfter, int batchSize, boolean includeFailed);
    /**
     * Count of installations left out of the rotation batch because a previous
     * rotation failed.
     */
    long countGithubInstallationsSkippedPreviouslyFailed(Date ignoreKeysAfter);
    /**
     * Records the time at which the installation's rotation failed.
     */
    void setGithubInstallationRotationFailedAt(String id, Date failedAt);
    /**
     * All active Azdo integrations, without batching or a rotation cutoff.
     */
    List<AzdoIntegrationProperties> getAllActiveAzdoIntegrations();
    /**
     * Returns a batch of Azdo integrations eligible for token rotation.
     *
     * @param ignoreKeysAfter time cutoff; integrations updated after it are skipped.
     * @param batchSize       max number of integrations to return.
     * @param includeFailed   when {@code true} integrations whose previous
     *                        rotation failed are included as well.
     */
    List<AzdoIntegrationProperties> getAzdoIntegrationsNeedingRotation(Date ignoreKeysAfter, int batchSize, boolean includeFailed);
    /**
     * Count of Azdo integrations left out of the rotation batch because a
     * previous rotation failed.
     */
    long countAzdoIntegrationsSkippedPreviouslyFailed(Date ignoreKeysAfter);
    /**
     * Records the time at which the Azdo integration's rotation failed.
     */
    void setAzdoIntegrationRotationFailedAt(String id, Date failedAt);
    /**
     * Returns the OAuth Azdo integrations that have not been refreshed since
     * {@code refreshedBefore}.
     *
     * @param refreshedBefore cutoff date for the last refresh.
     */
    List<AzdoIntegrationProperties> getAzdoIntegrationsNeedingOauthKeepAlive(Date refreshedBefore);
    /**
     * Records the time of the OAuth Azdo integration's last refresh.
     */
    void setAzdoIntegrationOauthRefreshedAt(String wsOrgToken, Date refreshedAt);
    /**
     * Each lookup below returns a list, which is empty when nothing matches.
     */
    List<AzdoIntegrationProperties> getAzdoIntegrationByCollectionId(String collectionId);
    List<AzdoIntegrationProperties> getAzdoIntegrationByAzdoUser(String azdoUserId);
    List<AzdoIntegrationProperties> getAzdoIntegrationByWsOrg(String wsOrgToken);
    /**
     * Returns integrations removed within the last {@code daysBack} days that
     * still have a PAT.
     */
    List<AzdoIntegrationProperties> getRemovedAzdoIntegrationsWithExistingPAT(int daysBack);
    /**
     * integrationId must be numeric in the SQL implementation, since it is converted with
     * Integer.valueOf.
     */
    List<AzdoIntegrationCollections> getActiveAzdoCollectionsByIntegration(String integrationId);
    List<AzdoIntegrationCollections> getActiveAzdoCollection(String integrationId, String collectionId);
    List<BitbucketAppInstallationProperties> getAllActiveBitbucketAppInstallations();
    /**
     * Returns a batch of Bitbucket installations eligible for token rotation.
     * See {@link #getGithubInstallationsNeedingRotation(Date, int, boolean)} for
     * the shared semantics; the only difference is the underlying entity.
     */
    List<BitbucketAppInstallationProperties> getBitbucketAppInstallationsNeedingRotation(Date ignoreKeysAfter, int batchSize, boolean includeFailed);
    /**
     * Bitbucket counterpart of countGithubInstallationsSkippedPreviouslyFailed, using the same
     * cutoff as the rotation batch query.
     */
    long countBitbucketAppInstallationsSkippedPreviouslyFailed(Date ignoreKeysAfter);
    /**
     * id must be numeric, as with the GitHub and Azdo failure setters.
     */
    void setBitbucketAppInstallationRotationFailedAt(String id, Date failedAt);
    List<BitbucketAppInstallationProperties> getBitbucketAppInstallationByClientId(String bbClientId);
    List<BitbucketAppInstallationProperties> getBitbucketAppInstallationByWsOrg(String wsOrgToken);
    /**
     * Sync records for one entity, matched by both its type and its id.
     */
    List<AzdoEntitySync> getEntitySync(String entityType, String entityId);
    /**
     * The SQL implementation wraps val in single quotes and does not change it otherwise.
     */
    String valueAsString(String val);
    /**
     * Returns val unchanged, with no numeric check.
     */
    String valueAsNum(String val);
}
