/*
 * Declares the set of Azure DevOps host operations the connector offers, covering profiles and
 * accounts, projects and their async operations, repositories, work items, webhooks, pull request
 * and commit statuses, file reads and pushes, and the Entra sign-in flow. Every method except
 * buildEntraAuthorizeUrl takes a LogContext first. The host calls then take an AzdoAuthToken and,
 * except for getProfile and getAccounts, a collection name that scopes the request. The three
 * Entra methods form a separate token flow that needs no existing token.
 */
package com.valsanor.bolt.azdo.connector;

import com.valsanor.bolt.azdo.connector.dto.AzdoAccountsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoConnectionDataDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreateOrUpdateWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreatePRStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreateProjectDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoEntraTokenDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoEntraTokenResult;
import com.valsanor.bolt.azdo.connector.dto.AzdoOperationDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoOperationStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPrivateAccessTokensDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProcessTypesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProfileDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProjectDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProjectPropertiesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProjectsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestIterationsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestStatusesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRefDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoriesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoryDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWebhooksDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemCustomStates;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemQueryResultDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemRequestPayloadDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemRequiredFieldsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemTypesDto;
import com.valsanor.bolt.azdo.connector.impl.AzdoFileChangeType;
import com.valsanor.bolt.azdo.connector.impl.AzdoFileContentType;
import com.valsanor.bolt.azdo.connector.impl.AzdoVersionDescriptorType;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;

import java.util.List;

/**
 * The AZDO host calls that the connector implementation serves. Every call except the Entra ones
 * takes an {@link AzdoAuthToken} (PAT or OAuth).
 */
public interface AzdoConnector {

    AzdoProfileDto getProfile(LogContext logContext, AzdoAuthToken token);

    AzdoAccountsDto getAccounts(LogContext logContext, AzdoAuthToken token, String memberId);

    AzdoProcessTypesDto getProcessTypesTemplate(LogContext logContext, AzdoAuthToken token, String collection);

    AzdoProjectsDto getProjects(LogContext logContext, AzdoAuthToken token, String collection);

    AzdoProjectDto getProject(LogContext logContext, AzdoAuthToken token, String collection, String projectNameOrId);

    /**
     * Returns an operation status rather than the project itself, while getOperation looks up an
     * operation by its id in the same collection.
     */
    AzdoOperationStatusDto createProject(LogContext logContext, AzdoAuthToken token, String collection, AzdoCreateProjectDto payload);

    void deleteProject(LogContext logContext, AzdoAuthToken token, String collection, String projectId);

    AzdoProjectPropertiesDto getProjectProperties(LogContext logContext, AzdoAuthToken token, String collection, String projectId);

    AzdoOperationDto getOperation(LogContext logContext, AzdoAuthToken token, String collection, String operationId);

    AzdoRepositoriesDto getRepositories(LogContext logContext, AzdoAuthToken token, String collection, String project);

    AzdoRepositoryDto getRepository(LogContext logContext, AzdoAuthToken token, String collection, String project, String repoNameOrId);

    AzdoConnectionDataDto getConnectionData(LogContext logContext, AzdoAuthToken token, String collection);

    /**
     * The return type is a boxed Boolean, so it can be null. A caller that unboxes it into a
     * boolean would then throw a NullPointerException.
     */
    Boolean isExtensionInstalled(LogContext logContext, AzdoAuthToken token, String collection, String publisher, String extensionId);

    /**
     * Unlike getRepository, this takes no project, so the repository id alone must be enough to
     * find it within the collection.
     */
    AzdoRepositoryDto getRepositoryById(LogContext logContext, AzdoAuthToken token, String collection, String repoId);

    AzdoPrivateAccessTokensDto getPrivateAccessTokens(LogContext logContext, AzdoAuthToken token, String collection);

    /**
     * Tag names are varargs, so a caller may pass none. The implementation then receives an empty
     * array, not null.
     */
    AzdoWorkItemQueryResultDto getWorkItemIds(LogContext logContext, AzdoAuthToken token, String collection, String projectName, String... tagNames);

    List<AzdoWorkItemDto> getWorkItems(LogContext logContext, AzdoAuthToken token, String collection, AzdoWorkItemRequestPayloadDto payload);

    AzdoWorkItemTypesDto getWorkItemTypes(LogContext logContext, AzdoAuthToken token, String collection, String processTemplateId);

    AzdoWebhooksDto getWebhooks(LogContext logContext, AzdoAuthToken token, String collection);

    AzdoWebhookDto createWebhook(LogContext logContext, AzdoAuthToken token, String collection, AzdoCreateOrUpdateWebhookDto payload);

    /**
     * Needs the project id as well as the webhook id, whereas createWebhook takes only the payload
     * and deleteWebhook takes only a subscription id.
     */
    AzdoWebhookDto updateWebhook(LogContext logContext, AzdoAuthToken token, String collection, String projectId, String webhookId, AzdoCreateOrUpdateWebhookDto payload);

    void deleteWebhook(LogContext logContext, AzdoAuthToken token, String collection, String subscriptionId);

    AzdoPullRequestIterationsDto getPullRequestIterations(LogContext logContext, AzdoAuthToken token, String collection, String projectNameOrId, String repositoryNameOrId, String prId);

    AzdoPullRequestStatusesDto getPullRequestStatuses(LogContext logContext, AzdoAuthToken token, String collection, String projectNameOrId, String repositoryNameOrId, String prId);

    AzdoPullRequestStatusDto createPullRequestStatus(LogContext logContext, AzdoAuthToken token, String collection, String projectNameOrId, String repositoryNameOrId, String prId, AzdoCreatePRStatusDto payload);

    /**
     * A shorthand for reading a file from a named branch. The overload below lets the caller pick
     * the version kind through AzdoVersionDescriptorType.
     */
    Pair<String, String> getFileContent(LogContext logContext, AzdoAuthToken token, String collection, String project, String repoNameOrId, String filePath, String branchName);

    Pair<String, String> getFileContent(LogContext logContext, AzdoAuthToken token, String collection, String project, String repoNameOrId, String filePath, AzdoVersionDescriptorType versionType, String version);

    /**
     * Pushes one change to one file on the given branch ref. The content type tells how
     * fileContent is encoded, and the change type tells what kind of change is made. Returns a
     * primitive boolean, so a result always comes back unless the call throws.
     */
    boolean pushFileChange(LogContext logContext, AzdoAuthToken token, String collection, String project, String repoNameOrId, AzdoRefDto branch, String commitMsg, String filePath, String fileContent, AzdoFileContentType contentType, AzdoFileChangeType fileChangeType);

    AzdoWorkItemRequiredFieldsDto getWorkItemFields(LogContext logContext, AzdoAuthToken token, String collection, String projectNameOrId, String workItemNameOrRefName);

    AzdoWorkItemCustomStates getWorkItemStates(LogContext logContext, AzdoAuthToken token, String collection, String projectNameOrId, String workItemType);

    /**
     * Takes the collection as collectionName, but it plays the same scoping role as the collection
     * parameter of the other host calls.
     */
    AzdoCommitStatusesDto getCommitStatuses(LogContext logContext, AzdoAuthToken token, String collectionName, String projectNameOrId, String repoNameOrId, String commitId);

    AzdoCommitStatusDto createCommitStatus(LogContext logContext, AzdoAuthToken token, String collectionName, String projectNameOrId, String repoNameOrId, String commitId, AzdoCommitStatusDto request);

    /**
     * Needs only a refresh token and no AzdoAuthToken. It returns an AzdoEntraTokenResult, a
     * different type from the AzdoEntraTokenDto that exchangeEntraCode returns.
     */
    AzdoEntraTokenResult refreshEntraToken(LogContext logContext, String refreshToken);

    /**
     * The second step of the authorization code flow with PKCE. Under that standard, codeVerifier
     * must be the value whose challenge went into buildEntraAuthorizeUrl, and redirectUri must
     * match the one used there. Otherwise the token endpoint rejects the exchange.
     */
    AzdoEntraTokenDto exchangeEntraCode(LogContext logContext, String code, String codeVerifier, String redirectUri);

    /**
     * Builds a URL, so it takes no LogContext. The state value comes back to the redirect with the
     * code, where the caller can compare it against the value it sent. The codeChallenge is
     * derived from the verifier that is later passed to exchangeEntraCode.
     */
    String buildEntraAuthorizeUrl(String state, String codeChallenge, String redirectUri);
}
