/*
 * Declares the storage contract for model entities. It has generic create, read, update and delete
 * calls plus lookups, and each takes a Class token that picks which entity type is read or
 * written. It also has named queries for app installation and integration records and their
 * collections and sync entries. Every generic method bounds T to AbsModel, so only types extending
 * it pass through these calls.
 */
package com.valsanor.bolt.dal.db.DataService;

import com.valsanor.bolt.model.AbsModel;
import com.valsanor.bolt.model.th.AzdoEntitySync;
import com.valsanor.bolt.model.th.AzdoIntegrationCollections;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.bolt.model.th.BitbucketAppInstallationProperties;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;

import java.util.Date;
import java.util.List;

public interface BoltDataService {
	public <T extends AbsModel> T add(T entity);
	public <T extends AbsModel> T add(T entity, Class<T> entityClass);
	/**
	 * Batch form of add; the returned list is typed like the input list.
	 */
	public <T extends AbsModel> List<T> add(List<T> entities);
	public <T extends AbsModel> T update(T entity);
	public <T extends AbsModel> T update(T entity, Class<T> entityClass);
	/**
	 * Deletion is addressed by id plus the entity class, not by an entity instance.
	 */
	public <T extends AbsModel> void delete(String id, Class<T> entityClass);
	public <T extends AbsModel> T getById(String id, Class<T> entityClass);
	public <T extends AbsModel> List<T> getAllByIdIn(List<String> ids, Class<T> entityClass);
	public <T extends AbsModel> List<T> getAll(Class<T> entityClass);
	/**
	 * Matches a single named field against a string value and returns every entity of the given
	 * class that matches.
	 */
	public <T extends AbsModel> List<T> getEntitiesByField(String fieldName, String value, Class<T> entityClass);
	
	public List<GitHubAppInstallationProperties> getActiveInstallationFromDate(Date date);
	public List<GitHubAppInstallationProperties> getAllActiveInstallationsByStatusAndType(String status, String type);
	public List<AzdoIntegrationProperties> getAllActiveAzdoIntegrations();
	/**
	 * Takes an age in whole months as an int rather than a Date cutoff.
	 */
	public List<AzdoIntegrationProperties> getRemovedAzdoIntegrationsWithExistingPAT(int monthsOld);
	public List<AzdoIntegrationProperties> getAzdoIntegrationByCollectionId(String collectionId);
	public List<AzdoIntegrationProperties> getAzdoIntegrationByAzdoUser(String azdoUser);
	public List<AzdoIntegrationProperties> getAzdoIntegrationByWsOrg(String wsOrg);
	public List<AzdoIntegrationCollections> getActiveAzdoCollectionsByIntegration(String refId);
	public List<AzdoIntegrationCollections> getActiveAzdoCollection(String refId, String collectionId);
	public List<BitbucketAppInstallationProperties> getAllActiveBitbucketAppInstallations();
	public List<BitbucketAppInstallationProperties> getBitbucketAppInstallationByClientId(String clientId);
	public List<BitbucketAppInstallationProperties> getBitbucketAppInstallationByWsOrg(String wsOrg);
	/**
	 * Filters sync records by both a reference id and an entity type string.
	 */
	public List<AzdoEntitySync> getEntitySync(String refId, String entityType);

	public String valueAsString(String value);
	public String valueAsNum(String value);
}
