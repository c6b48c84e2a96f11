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
 * Azure DevOps work item service. Issues map to work items, and failures in the work item setup
 * are tracked as separate "configuration error" work items.
 */
public class AzdoServiceImpl extends ScmService implements ScmWebhookService {

  // Connector
  private final AzdoConnectorImpl azdoConnector;

  // Cache handling
  private final Cache<DevelopmentProcess> projectDevelopmentProcessCache;
  /**
   * Cache for custom processes, keyed by collection, owner and work item type.
   */
  private final Cache<DevelopmentCustomProcess> projectCustomDevelopmentProcessCache;

  /**
   * When true, configuration error items are never created, updated or reopened.
   */
  private boolean skipWorkItemsConfigErrorLogic;
  private EnhancedCachingSettings enhancedCachingSettings;

  /**
   * Get development process of project
   *
   * @return - the project process
   */
  @Override
  public DevelopmentProcess getProjectDevelopmentProcess(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    
    String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);

    String ownerId = scmRepoIdentifiers.getOwnerId();
    // When the identifiers lack an owner id, the account id is used in its place for the key and
    // the remote calls.
    if (ownerId == null){
      Account acct = getAccount(logContext, scmToken, scmRepoIdentifiers);
      ownerId = acct.getId();
    }
    // Check cache
    String key = buildDevelopmentProcessCacheKey(collectionName, ownerId);
    DevelopmentProcess process = null;

    // See if we need to check the cache
    if (enhancedCachingSettings.shouldCacheDevelopmentProcess() ) {
      // With caching on, a hit returns without any remote call.
      process = projectDevelopmentProcessCache.get(logContext, key);
      if (process != null) {
        logger.debug(logContext, "Project Process successfully found in the cache for key: " + key);
        return process;
      }
    }
    // Not in cache, add it
    AzdoProjectPropertiesDto projectProperties = azdoConnector.getProjectProperties(
        logContext, authToken(logContext, scmToken), collectionName, ownerId);
    // find the process type
    AzdoNameValueDto templateTypePair = projectProperties.getValue().stream()
        .filter(pair -> pair.getName().equals("System.ProcessTemplateType"))
        .findFirst()
        .orElse(null);
    // get list of all the process types
    AzdoProcessTypesDto processTypesDto = azdoConnector.getProcessTypes(
        logContext, authToken(logContext, scmToken), collectionName);
    // search inside processes till you find the parent
    String templateTypeId = templateTypePair.getValue();
    Optional<AzdoProcessTypeDto> type;
    do {
      String finalTemplateTypeId = templateTypeId;
      type = processTypesDto.getValue().stream()
          .filter(t -> t.getTypeId().equals(finalTemplateTypeId)).findFirst();
      if (type.isPresent())
        templateTypeId = type.get().getParentProcessTypeId();
    } while (type.isPresent() && !templateTypeId.equals("00000000-0000-0000-0000-000000000000"));
    if (type.isPresent()) {
      DevelopmentProcessName name = DevelopmentProcessName.parse(type.get().getName());
      // Process names the enum cannot parse give a null result. Null is never cached, so each call
      // repeats the remote lookups.
      if (name == null) {
        logger.error(logContext, "Failed to match process name to enum. Could this be a custom process with custom work item type? process name: " + type.get().getName());
      } else {
        process = new DevelopmentProcess(name, type.get().getTypeId(), type.get().getParentProcessTypeId());

        // See if we need to cache the dev process
        if (enhancedCachingSettings.shouldCacheDevelopmentProcess()) {
          projectDevelopmentProcessCache.put(logContext, key, process);
        }
      }
    }

    return process;
  }

  /**
   * Get custom development process of project
   *
   * @return - the project process
   */
  public DevelopmentCustomProcess getCustomProjectDevelopmentProcess(LogContext logContext, String scmToken,
      ScmRepoIdentifiers scmRepoIdentifiers, String customWorkItemType, AzureReposSettings azureReposSettings) {

    String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);

    String ownerId = scmRepoIdentifiers.getOwnerId();
    if (ownerId == null){
      Account acct = getAccount(logContext, scmToken, scmRepoIdentifiers);
      ownerId = acct.getId();
    }
    // Check cache
    String key = buildCustomDevelopmentProcessCacheKey(collectionName, ownerId, customWorkItemType);

    // See if we need to check the cache
    if (enhancedCachingSettings.shouldCacheDevelopmentProcess()) {
      DevelopmentCustomProcess process = projectCustomDevelopmentProcessCache.get(logContext, key);
      if (process != null) {
        logger.debug(logContext, "Custom Project Process successfully found in the cache for key: " + key);
        return process;
      }
    }
    AzdoProjectPropertiesDto projectProperties = azdoConnector.getProjectProperties(
        logContext, authToken(logContext, scmToken), collectionName, ownerId);
    // find the process type
    AzdoNameValueDto templateTypePair = projectProperties.getValue().stream()
        .filter(pair -> pair.getName().equals("System.ProcessTemplateType"))
        .findFirst()
        .orElse(null);
    // get list of all the work items types
    AzdoWorkItemTypesDto workItemTypes = azdoConnector.getWorkItemTypes(
        logContext, authToken(logContext, scmToken), collectionName,
        templateTypePair.getValue());
    // find the work item type
    AzdoWorkItemTypeDto workItemName = workItemTypes.getValue().stream()
          .filter(pair -> pair.getName().equals(customWorkItemType))
          .findFirst()
          .orElse(null);

    // The configured type is absent from the project's process, so null is returned and nothing is
    // cached. createIssue treats this as a workItemType configuration error.
    if (workItemName == null)
      return null;

    //get all work items status
    AzdoWorkItemCustomStates azdoWorkItemCustomStates = azdoConnector.getWorkItemStates(
          logContext, authToken(logContext, scmToken), collectionName,
          ownerId, workItemName.getName());

    String openState = getWorkItemOpenStateName(logContext, azdoWorkItemCustomStates);
    String closState = getWorkItemCloseStateName(logContext, azdoWorkItemCustomStates);
    DevelopmentCustomProcess process = new DevelopmentCustomProcess(customWorkItemType,
        openState, closState);

    // See if we need to cache the dev process
    if (enhancedCachingSettings.shouldCacheDevelopmentProcess()) {
      projectCustomDevelopmentProcessCache.put(logContext, key, process);
    }
    return process;
  }

  /**
   * Create issue
   *
   * @return an empty set and the created issue
   */
  @Override
  public Pair<Set<String>, Issue> createIssue(LogContext logContext, String scmToken, IssueRequestParams issueRequest) {

    // Create the scm repo identifiers
    ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(issueRequest.getCollectionId(),issueRequest.getOwner(),
            issueRequest.getOwnerId(),issueRequest.getRepository());

    // Get global settings
    AzureReposSettings azdoWorkItemsSettings = getGlobalSettings(logContext, scmToken, scmRepoIdentifiers).getAzdoWorkItemsSettings();

    // A non-null work item type selects the custom process path and custom fields.
    String customWorkItemType = azdoWorkItemsSettings.getWorkItemTyps();

    // Get the development process
    DevelopmentProcess developmentProcess = (customWorkItemType != null)? getCustomProjectDevelopmentProcess(
        logContext, scmToken, scmRepoIdentifiers, customWorkItemType, azdoWorkItemsSettings) :
        getProjectDevelopmentProcess(logContext, scmToken, scmRepoIdentifiers);
    // The collection name here is resolved from the request's collection id.
    String collectionName = getCollectionName(logContext, scmToken, issueRequest.getCollectionId());
    Pair<HttpResponse, AzdoWorkItemDto> response = null;
    // No usable process: a workItemType configuration error item is created or reopened instead of
    // the requested one.
    if (developmentProcess == null) {
      logger.error(logContext, "The workItem Not found in this ptoject "
          + issueRequest.getOwner());
      return createOrUpdateWorkItemsConfigError(logContext, scmToken,  issueRequest, scmRepoIdentifiers, collectionName, false);
    }

    // closeIssue appends " - autoclosed" to issueRequest's title. The title is overwritten only
    // for those calls and restored afterwards so the new work item keeps its own title. Moving the
    // restore below the create would give the work item the error title.
    String originWrokItemTitle = issueRequest.getTitle();
    List<Issue> configErrorIssues = getCustomWorkItemsConfigError(logContext, scmToken, scmRepoIdentifiers, "Mend work item configuration error");
    if (configErrorIssues != null ) {
      for ( Issue issueMap : configErrorIssues) {
        // Error items whose title already contains " - autoclosed" were closed earlier and are
        // left alone.
        if (!issueMap.getTitle().contains(" - autoclosed" )) {
          issueRequest.setTitle("Action Required: Mend work item configuration error (workItemType)");
          closeIssue(logContext, scmToken, issueMap.getNumber(), issueRequest, false);
        }
      }
    }
    issueRequest.setTitle(originWrokItemTitle);
    // Create request item
    List<String> tags = new ArrayList<>(issueRequest.getLabels());
    // The repository name is always added as a tag. This tag is what the per-repo configuration
    // error lookup filters on.
    tags.add(issueRequest.getRepository());
    // Custom fields are sent only for a custom work item type. Without one the map is null.
    Map<String, String> customFields = (customWorkItemType != null) ? getCustomFields(logContext,
            scmToken, scmRepoIdentifiers, collectionName, issueRequest.getOwner(),
            customWorkItemType, azdoWorkItemsSettings):null;
    AzdoCreateWorkItem createItemRequest = new AzdoCreateWorkItem(
        issueRequest.getTitle(),
        issueRequest.getIssueBody(),
        tags,
        customFields);
    // The description key is derived from the custom fields, which are null when no custom type is
    // set.
    createItemRequest.setCustomDescriptiondKey(getCustomDescriptiondKey(customFields));
    response = azdoConnector.createWorkItem(
        logContext, authToken(logContext, scmToken), collectionName, issueRequest.getOwner(),
        developmentProcess.getIssueType(), createItemRequest);
    // A null value means the create call failed, and this is reported as a customFields
    // configuration error rather than a workItemType one.
    if (response.getValue() == null) {
      logger.error(logContext, "The workItem Not created "
                  + response.getKey());
      return createOrUpdateWorkItemsConfigError(logContext, scmToken,  issueRequest, scmRepoIdentifiers, collectionName, true);
    } else {
      // After a successful create, open customFields error items tagged with this repo name are
      // closed.
      List<Issue> configCustomFieldsErrorIssues = getCustomWorkItemsConfigError(
          logContext, scmToken, scmRepoIdentifiers, "Mend work item configuration error", scmRepoIdentifiers.getRepoName());
      if (configCustomFieldsErrorIssues != null ) {
        for (Issue issueMap : configCustomFieldsErrorIssues) {
          if (!issueMap.getTitle().contains(" - autoclosed" )) {
            issueRequest.setTitle(String.format("Action Required: Mend work item configuration error %s (customFields)", scmRepoIdentifiers.getRepoName()));
            closeIssue(logContext, scmToken, issueMap.getNumber(), issueRequest, false);
          }
        }
      }
    }
    // The open and closed state names are copied onto the dto so the mapped Issue carries them.
    response.getValue().setOpenState(developmentProcess.getOpenState());
    response.getValue().setClosedState(developmentProcess.getCloseState());
    Issue issue = DtoMapperHandler.getModel(response.getValue(), Issue.class);

    // The set is always empty for this provider.
    return new Pair<>(new HashSet<>(), issue);
  }

  /**
   * Update issue
   *
   * @return an empty set and the updated issue
   */
  @Override
  public Pair<Set<String>, Issue> updateIssue(LogContext logContext, String scmToken, Integer issueNumber,
                                              IssueRequestParams issueRequest) {

    Issue issue = null;

    // Items closed by hand are left untouched, and the returned issue is null.
    if (!issueRequest.isClosedManually()) {

      // Create the scm repo identifiers
      ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(issueRequest.getCollectionId(),
              issueRequest.getOwner(),
              issueRequest.getOwnerId(),
              issueRequest.getRepository());

      // Get the current work item
      List<Integer> workItemIds = Collections.singletonList(issueNumber);
      String ownerId = scmRepoIdentifiers.getOwnerId();
      if (ownerId == null) {
        Account acct = getAccount(logContext, scmToken, scmRepoIdentifiers);
        ownerId = acct.getId();
      }
      AzdoWorkItemRequestPayloadDto payload = new AzdoWorkItemRequestPayloadDto(workItemIds);
      String collectionName = getCollectionName(logContext, scmToken,
          issueRequest.getCollectionId());
      List<AzdoWorkItemDto> azdoWorkItemsDtoList = azdoConnector.getWorkItems(logContext,
          authToken(logContext, scmToken), collectionName, payload);

      // When the work item cannot be fetched, nothing is updated and the issue is null; no
      // configuration error is recorded.
      if (azdoWorkItemsDtoList != null && !azdoWorkItemsDtoList.isEmpty()) {
        AzdoUpdateWorkItem updateDto = new AzdoUpdateWorkItem();
        // The process is taken from the request, not looked up again.
        DevelopmentProcess developmentProcess = issueRequest.getAzdoDevelopmentProcess();
        if (developmentProcess == null) {
          logger.error(logContext,
              "The workItem Not found in this ptoject " + issueRequest.getOwner());
          return createOrUpdateWorkItemsConfigError(logContext, scmToken, issueRequest,
              scmRepoIdentifiers, collectionName, false);
        }

        String originWrokItemTitle = issueRequest.getTitle();
        List<Issue> configErrorIssues = getCustomWorkItemsConfigError(logContext, scmToken,
            scmRepoIdentifiers, "Mend work item configuration error");
        if (configErrorIssues != null) {
          for (Issue issueMap : configErrorIssues) {
            if (!issueMap.getTitle().contains(" - autoclosed")) {
              issueRequest.setTitle(
                  "Action Required: Mend work item configuration error (workItemType)");
              closeIssue(logContext, scmToken, issueMap.getNumber(), issueRequest, false);
            }
          }
        }
        issueRequest.setTitle(originWrokItemTitle);

        String openState = developmentProcess.getOpenState();
        String closState = developmentProcess.getCloseState();

        if (issueRequest.isShouldChangeIssueType()) {
          updateDto.setWorkItemTypeName(developmentProcess.getIssueType());
          updateDto.setState(openState);
        }
        // A title ending in " - autoclosed" moves the item back to the open state. Otherwise the
        // state is only set on a type change or reopen, and is left as it is in every other case.
        if (issueRequest.getTitle() != null && issueRequest.getTitle().endsWith(" - autoclosed")) {
          updateDto.setState(openState);
        }
        if (issueRequest.isReopened()) {
          updateDto.setState(openState);
        }
        // The description is taken from the first fetched item, which is the only id requested.
        updateDto.setCurrentDescription(azdoWorkItemsDtoList.get(0).getFields().getDescription());
        updateDto.setTitle(issueRequest.getTitle());
        updateDto.setDescription(issueRequest.getIssueBody());
        issue = doUpdateAndGetIssue(logContext, scmToken, issueNumber, issueRequest, collectionName, openState, closState, updateDto);
        // A null issue from the update is reported as a customFields configuration error.
        if (issue == null) {
            return createOrUpdateWorkItemsConfigError(logContext, scmToken,  issueRequest, scmRepoIdentifiers, collectionName, true);

        } else if (issue != null) {
          // Close the open custom fields configuration error work items of the repo
          List<Issue> configCustomFieldsErrorIssues = getCustomWorkItemsConfigError(
              logContext, scmToken, scmRepoIdentifiers, "Mend work item configuration error", scmRepoIdentifiers.getRepoName());
          if (configCustomFieldsErrorIssues != null ) {
            for (Issue issueMap : configCustomFieldsErrorIssues) {
              if (!issueMap.getTitle().contains(" - autoclosed" )) {
                issueRequest.setTitle(String.format("Action Required: Mend work item configuration error %s (customFields)", scmRepoIdentifiers.getRepoName()));
                closeIssue(logContext, scmToken, issueMap.getNumber(), issueRequest, false);
              }
            }
          }
        }
      }
    }

    return new Pair<>(new HashSet<>(), issue);
  }

  /**
   * Close work-item
   */
  @Override
  public Issue closeIssue(LogContext logContext, String scmToken, Integer issueNumber,IssueRequestParams issueRequest, boolean updateBody) {
    String openState = null;
    String closState = null;

    // Create the scm repo identifiers
    ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(issueRequest.getCollectionId(),
            issueRequest.getOwner(),
            issueRequest.getOwnerId(),
            issueRequest.getRepository());

    String collectionName = getCollectionName(logContext, scmToken, issueRequest.getCollectionId());
    // The owner id is needed to read the states of the work item's type.
    String ownerId = scmRepoIdentifiers.getOwnerId();
    if (ownerId == null) {
      Account acct = getAccount(logContext, scmToken, scmRepoIdentifiers);
      ownerId = acct.getId();
    }

    // Get request payload

    List<Integer> workItemIds = Collections.singletonList(issueNumber);
    AzdoWorkItemRequestPayloadDto payload = new AzdoWorkItemRequestPayloadDto(workItemIds);

    // request work items from azdo
    List<AzdoWorkItemDto> azdoWorkItemsDtoList = azdoConnector.getWorkItems(logContext,
        authToken(logContext, scmToken), collectionName, payload);

    // request work items custom statuses from azdo
    AzdoWorkItemCustomStates azdoWorkItemCustomStates = getWorkItemStates(logContext, scmToken,
        collectionName, ownerId, azdoWorkItemsDtoList.get(0).getFields().getWorkItemType());
    // States come from the work item's own type when the service returns any. Otherwise they come
    // from the project's base development process.
    if (azdoWorkItemCustomStates.getValue() != null) {
      openState = getWorkItemOpenStateName(logContext, azdoWorkItemCustomStates);
      closState = getWorkItemCloseStateName(logContext, azdoWorkItemCustomStates);
    } else { // fall back to the project development process
      DevelopmentProcess developmentProcess = getProjectDevelopmentProcess(
          logContext, scmToken, scmRepoIdentifiers);
      openState = developmentProcess.getOpenState();
      closState = developmentProcess.getCloseState();
    }

    // update work-items
    AzdoUpdateWorkItem updateDto = new AzdoUpdateWorkItem();
    // The " - autoclosed" suffix is the marker that the other methods test with contains/endsWith.
    // Changing it breaks both the skip of already-closed error items and the reopen rule in
    // updateIssue.
    updateDto.setTitle(issueRequest.getTitle() + " - autoclosed");
    updateDto.setState(closState);
    return doUpdateAndGetIssue(logContext, scmToken, issueNumber, issueRequest, collectionName, openState, closState, updateDto);
  }

  public Pair<Set<String>, Issue> createOrUpdateWorkItemsConfigError(LogContext logContext, String scmToken, IssueRequestParams issueRequest,
      ScmRepoIdentifiers scmRepoIdentifiers, String collectionName, boolean isCustomFieldsConfigError) {

    // When set, configuration errors are not recorded and the returned issue is null.
    if (skipWorkItemsConfigErrorLogic)
      return new Pair<>(new HashSet<>(), null);

    // Get the development process
    DevelopmentProcess developmentProcess = getProjectDevelopmentProcess(logContext, scmToken, scmRepoIdentifiers);
    // Error items always use the project's base process issue type, never the custom work item
    // type.
    List<String> tags = new ArrayList<>();

    String workItemTitle;
    String workItemDescription;
    List<Issue> customWorkItemsConfigErrors;

    // customFields errors are per repository: the title and a tag carry the repo name.
    // workItemType errors are looked up and kept once per project.
    if (isCustomFieldsConfigError) {
      workItemTitle = String.format("Action Required: Mend work item configuration error %s (customFields)",
          scmRepoIdentifiers.getRepoName());

      workItemDescription = "Mend could not create or update Work Items for your security, license, " +
          "or IaC scan. This may be due to an issue with your configuration settings. Please check " +
          "that all required fields for the specified work item type have been created and filled in " +
          "the customFields configuration parameter. For more information, please refer to the " +
          "<a href=\"https://docs.vendor.example/bundle/integrations/page/global_repo_configuration.html#global-config.json---Azure-Repos-(azureReposSettings)\">Mend documentation</a>.";

      tags.add("Mend work item configuration error");
      tags.add(scmRepoIdentifiers.getRepoName());

      // Get the open or closed work items configuration error
      customWorkItemsConfigErrors = getCustomWorkItemsConfigError(logContext, scmToken, scmRepoIdentifiers,
          "Mend work item configuration error", scmRepoIdentifiers.getRepoName());
    } else {
      workItemTitle = "Action Required: Mend work item configuration error (workItemType)";

      workItemDescription = "Mend could not create or update Work Items for your security, license, " +
          "or IaC scan. This may be due to an issue with your configuration settings. Please check " +
          "that the workItemType parameter is correct and it references a proper work item type in " +
          "this project. For more information, please refer to the " +
          "<a href=\"https://docs.vendor.example/bundle/integrations/page/global_repo_configuration.html#global-config.json---Azure-Repos-(azureReposSettings)\">Mend documentation</a>.";

      tags.add("Mend work item configuration error");

      // Get the open or closed work items configuration error
      customWorkItemsConfigErrors = getCustomWorkItemsConfigError(logContext,
          scmToken, scmRepoIdentifiers, "Mend work item configuration error");
    }

    // If it doesn't exist create the work item configuration error
    if (customWorkItemsConfigErrors.isEmpty()) {
      // Create request item
      AzdoCreateWorkItem createItemRequest = new AzdoCreateWorkItem(
          workItemTitle,
          workItemDescription,
          tags);
      azdoConnector.createWorkItem(
          logContext, authToken(logContext, scmToken), collectionName, issueRequest.getOwner(),
          developmentProcess.getIssueType(), createItemRequest);
    } else {
      // update request item
      long workitemId = Long.parseLong(customWorkItemsConfigErrors.get(0).getId());
      // The first existing error item is reused. Resetting the title drops any " - autoclosed"
      // suffix, and the state goes back to open.
      AzdoUpdateWorkItem updateDto = new AzdoUpdateWorkItem();
      updateDto.setTitle(workItemTitle);
      updateDto.setDescription(workItemDescription);
      updateDto.setState(developmentProcess.getOpenState());
      azdoConnector.updateWorkItem(
          logContext, authToken(logContext, scmToken), collectionName, issueRequest.getOwner(),
          workitemId, updateDto);
    }

    // The returned issue is mapped from an empty dto, not from the item created or updated above.
    AzdoWorkItemDto azdoWorkItemDto = new AzdoWorkItemDto();
    Issue issue = DtoMapperHandler.getModel(azdoWorkItemDto, Issue.class);

    return new Pair<>(new HashSet<>(), issue);
  }
}
