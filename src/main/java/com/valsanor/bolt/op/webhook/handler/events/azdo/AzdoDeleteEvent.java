/*
 * Cleans up after an Azure DevOps account or collection is removed. shouldHandleEvent looks up the
 * LorleRix identifiers (user key, org token, URL) using the integration id carried in the
 * payload's extra data. handleEvent then takes one of two branches. If the payload has an account,
 * only that account is cleaned up. Otherwise the whole collection is. Both branches delete
 * LorleRix project, product and organization attributes keyed by the org token joined to an id
 * with "_", and then delete webhooks. Collection removal also marks the matching active collection
 * record in the database as removed.
 */
package com.valsanor.bolt.op.webhook.handler.events.azdo;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.th.AzdoIntegrationCollections;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles removal of an Azure DevOps account or collection. shouldHandleEvent must run first on
 * the same instance, because it fills lorleRixIdentifiers, which handleEvent and its helpers
 * read.
 */
public class AzdoDeleteEvent extends ScmEventImpl {
	/**
	 * Used only to find and soft-delete the collection record in removeCollectionFromDB.
	 */
	private BoltDataService dataService;
	/**
	 * Written by shouldHandleEvent and read by both removal paths. handleEvent must not run on an
	 * instance whose shouldHandleEvent has not completed, or this is still null.
	 */
	private LorleRixIdentifiers lorleRixIdentifiers;

	public AzdoDeleteEvent(IocContainer ioc) {
		super(ioc);
		dataService = ioc.get(BoltDataService.class);
	}

	@Override
	public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
		logger.info(logContext, "Start handling delete event");
		logContext.setAction("modified");
		InstallationPayload installationPayload = (InstallationPayload) payload;

		String collectionId = installationPayload.getInstallation().getId();
		logContext.setInstallationId(collectionId);
		// The extra data holds the integration id. It is the key for the identifier lookup here
		// and, in removeCollection, for the database record.
		String integrationId = installationPayload.getExtraData();

		lorleRixIdentifiers = wsIdentifiersService
				.getLorleRixIdentifiers(logContext,
						LorleRixIdentifiersParameters.azdoByIntegrationId(integrationId));

		// ERROR marks a failed identifier lookup. Returning false reports that the event should
		// not be handled, so no cleanup runs with missing keys.
		if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
			logger.error(logContext, "Failed to get Mend identifiers");
			return false;
		}

		return true;
	}

	@Override
	public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
		InstallationPayload installationPayload = (InstallationPayload) payload;

		Account account = installationPayload.getAccount();
		String collectionId = installationPayload.getInstallation().getId();
		String integrationId = installationPayload.getExtraData();

		// An account in the payload means only that account is removed. Without one, the
		// collection and every account tied to it are cleaned up.
		if (account != null) {
			removeAccount(logContext, collectionId, account);
		} else {
			removeCollection(logContext, integrationId, collectionId, installationPayload.isManuallyRemovedByUser());
		}
	}

	private void removeAccount(LogContext logContext, String collectionId, Account account) {
		String accountName = account.getName();
		String wsUserKey = lorleRixIdentifiers.getUserKey();
		String wsOrgToken = lorleRixIdentifiers.getOrgToken();
		String wssUrl = lorleRixIdentifiers.getWssUrl();
		String accountId = account.getId();
		// Attributes are stored per org, so ids are prefixed with the org token. For example, org
		// token "abc" and account id "42" give "abc_42".
		String uniqueAccountId = wsOrgToken + "_" + accountId;

		// 1. Remove the account from LorleRix project attributes.
		wsProjectService.deleteProjectAttributeByAccountId(logContext, wssUrl, wsUserKey, uniqueAccountId);

		// 2. Remove the account from product custom attributes.
		Product product = wsProductService.getProductByAccountId(logContext, wssUrl, wsUserKey, uniqueAccountId);
		// No product carries this account, so there are no product attributes to delete.
		if (product != null) {
			wsProductService.deleteProductAttributes(logContext, wssUrl, wsUserKey, product);
		}

		// 3. Remove custom attribute from organization.
		Organization organization = wsOrgService.getOrgByToken(logContext, wssUrl, wsUserKey, wsOrgToken);
		if (organization != null) {
			Map<EntityAttributeType, String> attributesToDelete = new HashMap<>();
			ScmType scmType = scmService.getScmType();
			// Attribute keys depend on the current SCM type. The prefixed id and the plain account
			// name are deleted together in one call.
			attributesToDelete.put(EntityAttributeType.ACCOUNT_ID.getScmType(scmType), uniqueAccountId);
			attributesToDelete.put(EntityAttributeType.ACCOUNT_NAME.getScmType(scmType), accountName);

			wsOrgService.deleteOrganizationSpecificAttribute(logContext, wssUrl, wsUserKey, organization.getId(),
					attributesToDelete);
		}

		// 4. Remove the account webhook.
		String scmToken = scmService.getInstallationAccessToken(logContext, null, null,
				wsOrgToken);
		// A blank or whitespace-only account id is passed as the literal string "accountId" in the
		// owner identifiers.
		scmService.deleteAllWebhooks(logContext, scmToken, new ScmOwnerIdentifiers(collectionId,
				(StringUtils.isBlankOrWhitespace(accountId) ? "accountId" : accountId)));
	}

	private void removeCollection(LogContext logContext, String integrationId, String collectionId,
			boolean isManuallyRemovedByUser) {
		String wsUserKey = lorleRixIdentifiers.getUserKey();
		String wsOrgToken = lorleRixIdentifiers.getOrgToken();
		String wssUrl = lorleRixIdentifiers.getWssUrl();
		// Same prefixing as for accounts: org token "abc" and collection id "c1" give "abc_c1".
		String uniqueInstallationId = wsOrgToken + "_" + collectionId;

		// 1. Remove the collection from LorleRix project attributes.
		wsProjectService.deleteProjectAttributeByInstallationId(logContext, wssUrl, wsUserKey, uniqueInstallationId);

		// 2. Remove the collection and its accounts from product custom attributes.
		Set<String> accountIds = wsProductService.deleteProductAttributesByInstallationId(logContext, wssUrl, wsUserKey,
				uniqueInstallationId, EntityAttributeType.ACCOUNT_ID);

		// 3. Remove the collection and its accounts from organization custom
		// attributes.
		Map<EntityAttributeType, String> attributesToDelete = new HashMap<>();
		ScmType scmType = scmService.getScmType();

		Organization organization = wsOrgService.getOrgByToken(logContext, wssUrl, wsUserKey, wsOrgToken);
		// With no organization, organization cleanup is skipped, but the webhook and database
		// steps below still run.
		if (organization != null) {
			// One delete call per account id. If the set is empty, only the installation attribute
			// below is removed.
			for (String accountId : accountIds) {
				Map<EntityAttributeType, String> accountAttributeToDelete = new HashMap<>();
				accountAttributeToDelete.put(EntityAttributeType.ACCOUNT_ID.getScmType(scmType), accountId);
				wsOrgService.deleteOrganizationSpecificAttribute(logContext, wssUrl, wsUserKey, organization.getId(),
						accountAttributeToDelete);
			}
			attributesToDelete.put(EntityAttributeType.INSTALLATION_ID.getScmType(scmType), uniqueInstallationId);
			wsOrgService.deleteOrganizationSpecificAttribute(logContext, wssUrl, wsUserKey, organization.getId(),
					attributesToDelete);
		}

		// 4. Remove the collection webhooks, only when removed manually by the user.
		if (isManuallyRemovedByUser) {
			String scmToken = scmService.getInstallationAccessToken(logContext, null, null,
				wsOrgToken);
			// The owner identifiers carry only the collection id and no account, unlike account
			// removal.
			scmService.deleteAllWebhooks(logContext, scmToken, new ScmOwnerIdentifiers(collectionId, null));
		}
		// Runs whether or not the user removed the collection manually.
		removeCollectionFromDB(logContext, integrationId, collectionId);
	}

	/**
	 * Soft-deletes the collection by stamping a removed date on an active record and persisting
	 * it, rather than deleting the row.
	 */
	private void removeCollectionFromDB(LogContext logContext, String integrationId, String collectionId) {
		List<AzdoIntegrationCollections> azdoIntegrationCollectionsList = dataService
				.getActiveAzdoCollection(integrationId, collectionId);
		// A null or empty result only logs a warning. Nothing is written.
		if (azdoIntegrationCollectionsList == null || azdoIntegrationCollectionsList.isEmpty()) {
			logger.warn(logContext, "Collection not found in DB...");
			return;
		}
		Iterator<AzdoIntegrationCollections> iterator = azdoIntegrationCollectionsList.iterator();
		if (iterator.hasNext()) {
			AzdoIntegrationCollections collection = iterator.next();
			collection.setRemovedDate(new Date());
			logger.info(logContext, "Removing collection from DB, Id = " + collection.getId());
			dataService.update(collection);
		}
	}
}
