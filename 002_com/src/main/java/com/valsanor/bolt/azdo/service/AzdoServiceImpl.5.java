package com.valsanor.bolt.azdo.service;

import com.valsanor.bolt.azdo.connector.dto.AzdoCreateWorkItem;
import com.valsanor.bolt.azdo.connector.dto.AzdoNameValueDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProcessTypeDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProcessTypesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProjectPropertiesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoUpdateWorkItem;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemCustomStates;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemRequestPayloadDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemTypeDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemTypesDto;
import com.valsanor.bolt.azdo.connector.impl.AzdoConnectorImpl;
import com.valsanor.bolt.azdo.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.model.azdo.AzureReposSettings;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.DevelopmentCustomProcess;
import com.valsanor.bolt.model.gh.DevelopmentProcess;
import com.valsanor.bolt.model.gh.DevelopmentProcessName;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Azure DevOps implementation of the SCM service. Work items stand in for issues, and project
 * processes are cached per collection and owner id when enhanced caching allows it.
 */
public class AzdoServiceImpl extends ScmService implements ScmWebhookService {

  private final AzdoConnectorImpl azdoConnector;
  private final Cache<DevelopmentProcess> projectDevelopmentProcessCache;
  private final Cache<DevelopmentCustomProcess> projectCustomDevelopmentProcessCache;

  private EnhancedCachingSettings enhancedCachingSettings;

  @Override
  public DevelopmentProcess getProjectDevelopmentProcess(
      LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
    String ownerId = scmRepoIdentifiers.getOwnerId();
    if (ownerId == null) {
      Account acct = getAccount(logContext, scmToken, scmRepoIdentifiers);
      ownerId = acct.getId();
    }
    // The key uses collection and owner id only, so every repository in the same project shares
    // one cached process.
    String key = buildDevelopmentProcessCacheKey(collectionName, ownerId);
    DevelopmentProcess process = null;
    // Cache reads and writes are gated by the same setting. With caching off, every call goes to
    // Azure DevOps.
    if (enhancedCachingSettings.shouldCacheDevelopmentProcess()) {
      process = projectDevelopmentProcessCache.get(logContext, key);
      if (process != null) {
        logger.debug(
            logContext, "Project Process successfully found in the cache for key: " + key);
        return process;
      }
    }

    // The project properties must contain System.ProcessTemplateType. Otherwise templateTypePair
    // is null and is dereferenced below.
    AzdoProjectPropertiesDto projectProperties =
        azdoConnector.getProjectProperties(logContext, scmToken, collectionName, ownerId);
    /* System.ProcessTemplateType gives the guid that is used to get the process type */
    AzdoNameValueDto templateTypePair =
        projectProperties.getValue().stream()
            .filter(pair -> pair.getName().equals("System.ProcessTemplateType"))
            .findFirst()
            .orElse(null);
    AzdoProcessTypesDto processTypesDto =
        azdoConnector.getProcessTypes(logContext, scmToken, collectionName);

    /* for an inherited (custom) process walk up the parent process types until the base one is reached */
    String templateTypeId = templateTypePair.getValue();
    Optional<AzdoProcessTypeDto> type;
    // Walks up the parent chain. The loop ends when no type matches the current id, or when the
    // matched type's parent id equals the literal in the while condition. If a parent id is
    // missing from the list, type ends empty and the method returns null even though the project's
    // own type matched.
    do {
      // This copy is needed because the lambda can only capture an effectively final variable, and
      // templateTypeId is reassigned in the loop.
      String finalTemplateTypeId = templateTypeId;
      type =
          processTypesDto.getValue().stream()
              .filter(t -> t.getTypeId().equals(finalTemplateTypeId))
              .findFirst();
      if (type.isPresent()) {
        // A matched type's parent id must be non-null, since the loop condition calls equals on
        // it.
        templateTypeId = type.get().getParentProcessTypeId();
      }
    } while (type.isPresent()
        && !templateTypeId.equals("00000000-0000-0000-0000-000000000000"));

    /* if processTypeDto is present then we have type for this projectProperties templateTypeId*/
    if (type.isPresent()) {
      DevelopmentProcessName name = DevelopmentProcessName.parse(type.get().getName());
      // An unknown process name returns null and is not cached, so the next call repeats the
      // remote lookups.
      if (name == null) {
        logger.error(
            logContext,
            "Failed to match process name to enum. Could this be a custom process with custom work item type? process name: "
                + type.get().getName());
      } else {

        process =
            new DevelopmentProcess(name, type.get().getTypeId(), type.get().getParentProcessTypeId());
        if (enhancedCachingSettings.shouldCacheDevelopmentProcess()) {
          projectDevelopmentProcessCache.put(logContext, key, process);
        }
      }
    }

    return process;
  }

  public DevelopmentCustomProcess getCustomProjectDevelopmentProcess(
      LogContext logContext,
      String scmToken,
      ScmRepoIdentifiers scmRepoIdentifiers,
      String customWorkItemType,
      AzureReposSettings azureReposSettings) {
    String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
    String ownerId = scmRepoIdentifiers.getOwnerId();
    if (ownerId == null) {
      Account acct = getAccount(logContext, scmToken, scmRepoIdentifiers);
      ownerId = acct.getId();
    }

    // The key includes the work item type, so each custom type in a project is cached separately.
    String key = buildCustomDevelopmentProcessCacheKey(collectionName, ownerId, customWorkItemType);
    if (enhancedCachingSettings.shouldCacheDevelopmentProcess()) {
      DevelopmentCustomProcess process = projectCustomDevelopmentProcessCache.get(logContext, key);
      if (process != null) {
        logger.debug(
            logContext, "Custom Project Process successfully found in the cache for key: " + key);
        return process;
      }
    }
    AzdoProjectPropertiesDto projectProperties =
        azdoConnector.getProjectProperties(logContext, scmToken, collectionName, ownerId);
    AzdoNameValueDto templateTypePair =
        projectProperties.getValue().stream()
            .filter(pair -> pair.getName().equals("System.ProcessTemplateType"))
            .findFirst()
            .orElse(null);
    /* Get workItemType GUID */
    AzdoWorkItemTypesDto workItemTypes =
        azdoConnector.getWorkItemTypes(
            logContext, scmToken, collectionName, templateTypePair.getValue());
    // The match is on exact name. A null result means the configured type is not in the project's
    // process, and createIssue turns that into a configuration error issue.
    AzdoWorkItemTypeDto workItemName =
        workItemTypes.getValue().stream()
            .filter(pair -> pair.getName().equals(customWorkItemType))
            .findFirst()
            .orElse(null);
    if (workItemName == null) {
      return null;
    }
    AzdoWorkItemCustomStates azdoWorkItemCustomStates =
        azdoConnector.getWorkItemStates(
            logContext, scmToken, collectionName, ownerId, workItemName.getName());
    String openState = getWorkItemOpenStateName(logContext, azdoWorkItemCustomStates);
    String closState = getWorkItemCloseStateName(logContext, azdoWorkItemCustomStates);

    DevelopmentCustomProcess process =
        new DevelopmentCustomProcess(customWorkItemType, openState, closState);
    if (enhancedCachingSettings.shouldCacheDevelopmentProcess()) {
      projectCustomDevelopmentProcessCache.put(logContext, key, process);
    }
    return process;
  }

  @Override
  public Pair<Set<String>, Issue> createIssue(
      LogContext logContext, String scmToken, IssueRequestParams issueRequest) {

    ScmRepoIdentifiers scmRepoIdentifiers =
        new ScmRepoIdentifiers(
            issueRequest.getCollectionId(),
            issueRequest.getOwner(),
            issueRequest.getOwnerId(),
            issueRequest.getRepository());

    AzureReposSettings azdoWorkItemsSettings =
        getGlobalSettings(logContext, scmToken, scmRepoIdentifiers).getAzdoWorkItemsSettings();
    // A non-null custom type selects the custom process path. The custom process is assigned to a
    // DevelopmentProcess, so it is used through the same getters.
    String customWorkItemType = azdoWorkItemsSettings.getWorkItemTyps();
    DevelopmentProcess developmentProcess =
        customWorkItemType != null
            ? getCustomProjectDevelopmentProcess(
                logContext,
                scmToken,
                scmRepoIdentifiers,
                customWorkItemType,
                azdoWorkItemsSettings)
            : getProjectDevelopmentProcess(logContext, scmToken, scmRepoIdentifiers);

    String collectionName = getCollectionName(logContext, scmToken, issueRequest.getCollectionId());
    Pair<HttpResponse, AzdoWorkItemDto> response = null;
    // Without a process no work item is created. A configuration error issue is returned instead,
    // with false here and true when creation itself fails.
    if (developmentProcess == null) {
      logger.error(logContext, "The workItem Not found in this ptoject " + issueRequest.getOwner());
      return createOrUpdateWorkItemsConfigError(
          logContext, scmToken, issueRequest, scmRepoIdentifiers, collectionName, false);
    }

    /* check for custom work items configuration errors (work item type not exists) */
    String originWrokItemTitle = issueRequest.getTitle();
    List<Issue> configErrorIssues =
        getCustomWorkItemsConfigError(
            logContext, scmToken, scmRepoIdentifiers, "Mend work item configuration error");
    if (configErrorIssues != null) {
      for (Issue issueMap : configErrorIssues) {
        // Issues already carrying the autoclosed suffix are skipped, so they are not closed twice.
        if (!issueMap.getTitle().contains(" - autoclosed")) {
          issueRequest.setTitle(
              "Action Required: Mend work item configuration error (workItemType)");
          closeIssue(logContext, scmToken, issueMap.getNumber(), issueRequest);
        }
      }
    }
    issueRequest.setTitle(originWrokItemTitle);

    // The labels are copied, so adding the repository name as a tag leaves the request's labels
    // unchanged.
    List<String> tags = new ArrayList<>(issueRequest.getLabels());
    tags.add(issueRequest.getRepository());

    /* for a custom work item type we get the custom fields */
    Map<String, String> customFields =
        customWorkItemType != null
            ? getCustomFields(
                logContext,
                scmToken,
                scmRepoIdentifiers,
                collectionName,
                issueRequest.getOwner(),
                customWorkItemType,
                azdoWorkItemsSettings)
            : null;
    AzdoCreateWorkItem createItemRequest =
        new AzdoCreateWorkItem(
            issueRequest.getTitle(), issueRequest.getIssueBody(), tags, customFields);
    createItemRequest.setCustomDescriptiondKey(getCustomDescriptiondKey(customFields));
    response =
        azdoConnector.createWorkItem(
            logContext,
            scmToken,
            collectionName,
            issueRequest.getOwner(),
            developmentProcess.getIssueType(),
            createItemRequest);
    // A null body means creation failed. The key holds the HTTP response for the log.
    if (response.getValue() == null) {
      logger.error(logContext, "The workItem Not created " + response.getKey());
      return createOrUpdateWorkItemsConfigError(
          logContext, scmToken, issueRequest, scmRepoIdentifiers, collectionName, true);
    } else {
      /* we close custom work item error configuration (custom field) if exist */
      List<Issue> configCustomFieldsErrorIssues =
          getCustomWorkItemsConfigError(
              logContext,
              scmToken,
              scmRepoIdentifiers,
              "Mend work item configuration error",
              scmRepoIdentifiers.getRepoName());
      // This lookup also passes the repository name, matching the repository-specific title used
      // when closing custom field errors.
      if (configCustomFieldsErrorIssues != null) {
        for (Issue issueMap : configCustomFieldsErrorIssues) {
          if (!issueMap.getTitle().contains(" - autoclosed")) {
            issueRequest.setTitle(
                String.format(
                    "Action Required: Mend work item configuration error %s (customFields)",
                    scmRepoIdentifiers.getRepoName()));
            closeIssue(logContext, scmToken, issueMap.getNumber(), issueRequest);
          }
        }
      }
    }

    // States are copied onto the response before mapping so the returned Issue carries the
    // process's open and closed state names.
    response.getValue().setOpenState(developmentProcess.getOpenState());
    response.getValue().setClosedState(developmentProcess.getCloseState());

    Issue issue = DtoMapperHandler.getModel(response.getValue(), Issue.class);

    // The first element is always an empty set here.
    return new Pair<>(new HashSet<>(), issue);
  }

  @Override
  public Pair<Set<String>, Issue> updateIssue(
      LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest) {
    /* update only if close manually is false */
    Issue issue = null;
    // A manually closed issue is left untouched, and the result holds a null issue.
    if (!issueRequest.isClosedManually()) {
      ScmRepoIdentifiers scmRepoIdentifiers =
          new ScmRepoIdentifiers(
              issueRequest.getCollectionId(),
              issueRequest.getOwner(),
              issueRequest.getOwnerId(),
              issueRequest.getRepository());
      List<Integer> workItemIds = Collections.singletonList(issueNumber);
      String ownerId = scmRepoIdentifiers.getOwnerId();
      if (ownerId == null) {
        Account acct = getAccount(logContext, scmToken, scmRepoIdentifiers);
        ownerId = acct.getId();
      }
      AzdoWorkItemRequestPayloadDto payload = new AzdoWorkItemRequestPayloadDto(workItemIds);
      String collectionName =
          getCollectionName(logContext, scmToken, issueRequest.getCollectionId());
      List<AzdoWorkItemDto> azdoWorkItemsDtoList =
          azdoConnector.getWorkItems(logContext, scmToken, collectionName, payload);
      // A missing work item returns a null issue without raising a configuration error.
      if (azdoWorkItemsDtoList == null || azdoWorkItemsDtoList.isEmpty()) {
        return new Pair<>(new HashSet<>(), issue);
      }
      AzdoUpdateWorkItem updateDto = new AzdoUpdateWorkItem();
      // The process comes from the request, not from a lookup, unlike createIssue.
      DevelopmentProcess developmentProcess = issueRequest.getAzdoDevelopmentProcess();
      if (developmentProcess == null) {
        logger.error(
            logContext, "The workItem Not found in this ptoject " + issueRequest.getOwner());
        return createOrUpdateWorkItemsConfigError(
            logContext, scmToken, issueRequest, scmRepoIdentifiers, collectionName, false);
      }

      /* check for custom work items configuration errors (work item type not exists) */
      String originWrokItemTitle = issueRequest.getTitle();
      List<Issue> configErrorIssues =
          getCustomWorkItemsConfigError(
              logContext, scmToken, scmRepoIdentifiers, "Mend work item configuration error");
      if (configErrorIssues != null) {
        for (Issue issueMap : configErrorIssues) {
          if (!issueMap.getTitle().contains(" - autoclosed")) {
            issueRequest.setTitle(
                "Action Required: Mend work item configuration error (workItemType)");
            closeIssue(logContext, scmToken, issueMap.getNumber(), issueRequest);
          }
        }
      }
      issueRequest.setTitle(originWrokItemTitle);

      String openState = developmentProcess.getOpenState();
      String closState = developmentProcess.getCloseState();

      // Changing the type, an autoclosed title and a reopen all set the same open state, so their
      // order does not matter.
      if (issueRequest.isShouldChangeIssueType()) {
        updateDto.setWorkItemTypeName(developmentProcess.getIssueType());
        updateDto.setState(openState);
      }
      // The title checked here is the caller's, restored above. A title ending in the autoclosed
      // suffix moves the work item back to open.
      if (issueRequest.getTitle() != null && issueRequest.getTitle().endsWith(" - autoclosed")) {
        updateDto.setState(openState);
      }
      /* reopened process */
      if (issueRequest.isReopened()) {
        updateDto.setState(openState);
      }
      // Index 0 is safe only because exactly one id was requested and the empty case returned
      // above.
      updateDto.setCurrentDescription(azdoWorkItemsDtoList.get(0).getFields().getDescription());
      updateDto.setTitle(issueRequest.getTitle());
      updateDto.setDescription(issueRequest.getIssueBody());
      issue =
          doUpdateAndGetIssue(
              logContext, scmToken, issueNumber, issueRequest, collectionName, openState, closState, updateDto);
      // A failed update produces a configuration error issue, flagged true as in createIssue.
      if (issue == null) {
        return createOrUpdateWorkItemsConfigError(
            logContext, scmToken, issueRequest, scmRepoIdentifiers, collectionName, true);
      } else {
        /* we close custom work item error configuration (custom field) if exist */
        if (issue != null) {
          List<Issue> configCustomFieldsErrorIssues =
              getCustomWorkItemsConfigError(
                  logContext,
                  scmToken,
                  scmRepoIdentifiers,
                  "Mend work item configuration error",
                  scmRepoIdentifiers.getRepoName());
          if (configCustomFieldsErrorIssues != null) {
            for (Issue issueMap : configCustomFieldsErrorIssues) {
              if (!issueMap.getTitle().contains(" - autoclosed")) {
                issueRequest.setTitle(
                    String.format(
                        "Action Required: Mend work item configuration error %s (customFields)",
                        scmRepoIdentifiers.getRepoName()));
                closeIssue(logContext, scmToken, issueMap.getNumber(), issueRequest);
              }
            }
          }
        }
      }
    }

    return new Pair<>(new HashSet<>(), issue);
  }

  @Override
  public Issue closeIssue(
      LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest) {
    String openState = null;
    String closState = null;
    ScmRepoIdentifiers scmRepoIdentifiers =
        new ScmRepoIdentifiers(
            issueRequest.getCollectionId(),
            issueRequest.getOwner(),
            issueRequest.getOwnerId(),
            issueRequest.getRepository());
    String collectionName = getCollectionName(logContext, scmToken, issueRequest.getCollectionId());
    String ownerId = scmRepoIdentifiers.getOwnerId();
    if (ownerId == null) {
      Account acct = getAccount(logContext, scmToken, scmRepoIdentifiers);
      ownerId = acct.getId();
    }
    List<Integer> workItemIds = Collections.singletonList(issueNumber);
    AzdoWorkItemRequestPayloadDto payload = new AzdoWorkItemRequestPayloadDto(workItemIds);
    // There is no empty check, so the work item must exist for the get(0) below.
    List<AzdoWorkItemDto> azdoWorkItemsDtoList =
        azdoConnector.getWorkItems(logContext, scmToken, collectionName, payload);

    /* to figure out if this has default state names (open and close) or custom process */
    AzdoWorkItemCustomStates azdoWorkItemCustomStates =
        getWorkItemStates(
            logContext,
            scmToken,
            collectionName,
            ownerId,
            azdoWorkItemsDtoList.get(0).getFields().getWorkItemType());
    // Non-null states mean the work item type defines its own states. Otherwise the project
    // process supplies default names and must resolve to non-null.
    if (azdoWorkItemCustomStates.getValue() != null) {
      openState = getWorkItemOpenStateName(logContext, azdoWorkItemCustomStates);
      closState = getWorkItemCloseStateName(logContext, azdoWorkItemCustomStates);
    } else {
      /* default states names */
      DevelopmentProcess developmentProcess =
          getProjectDevelopmentProcess(logContext, scmToken, scmRepoIdentifiers);
      openState = developmentProcess.getOpenState();
      closState = developmentProcess.getCloseState();
    }
    AzdoUpdateWorkItem updateDto = new AzdoUpdateWorkItem();
    // This suffix is what the other methods test to skip closed configuration error issues and to
    // reopen work items.
    updateDto.setTitle(issueRequest.getTitle() + " - autoclosed");
    updateDto.setState(closState);

    return doUpdateAndGetIssue(
        logContext, scmToken, issueNumber, issueRequest, collectionName, openState, closState, updateDto);
  }

}
