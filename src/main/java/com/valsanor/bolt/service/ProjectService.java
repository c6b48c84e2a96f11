/*
 * Declares project operations: lookups by token, repository, branch, commit, account or
 * installation; project creation; tag and entity-attribute writes and deletions; rename and org
 * reassignment; and vitals, inventory and policy reads. Every method but createCommitProject takes
 * wsEnvId, which that method replaces with wssUrl and userKey. Some methods require a
 * ScmLogContext rather than a LogContext, so callers on those paths must hold that type. Project
 * values returned by lookups can be passed back into methods such as doesProjectHaveAttribute,
 * syncProjectAttributes and deleteProjectAttributes.
 */
package com.valsanor.bolt.service;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.EntityTagKey;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ProjectInventory;
import com.valsanor.bolt.model.ws.ProjectVitals;
import com.valsanor.bolt.model.ws.RepositoryProject;
import com.valsanor.bolt.model.ws.policies.Policy;
import com.valsanor.common.logger.LogContext;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface ProjectService {

    /**
     * The count is passed as a String, not as a number.
     */
    boolean updateActiveUsersCount(LogContext logContext, String wsEnvId, String wsOrgToken, String wsProjectToken, String activeUsersCount);

    List<Project> getProjectsByInstallationId(LogContext logContext, String wsEnvId, String wsOrgToken, String installationId);

    /**
     * Overloaded with the next method: this one takes a Project object, the other a bare project
     * id string.
     */
    List<EntityAttribute> getProjectEntityAttributes(LogContext logContext, String wsEnvId, String wsProjectToken, Project project);

    List<EntityAttribute> getProjectEntityAttributes(LogContext logContext, String wsEnvId, String wsProjectToken, String wsProjectId);

    Date getProjectPublishDate(LogContext logContext, String wsEnvId, String wsOrgToken, Project existingWsProject);

    Project getProjectByToken(LogContext logContext, String wsEnvId, String wsOrgToken, String wsProjectToken, String presetProjectId);

    ProjectVitals getProjectVitals(LogContext logContext, String wsEnvId, String wsOrgToken, String wsProjectToken);

    List<Project> getProjectsByRepositoryId(LogContext logContext, String wsEnvId, String wsOrgToken, String repositoryId);

    /**
     * Returns RepositoryProject entries rather than Project, and takes the repository settings and
     * a name prefix along with the branch.
     */
    List<RepositoryProject> getBaseBranchProjects(LogContext logContext, String wsEnvId, String wsOrgToken, String repositoryId, String branch, RepositorySettings settings, String projectNamePrefix);

    Project getProjectByRepositoryIdAndBranch(LogContext logContext, String wsEnvId, String wsOrgToken, String repositoryId, String branch);

    Project getProjectByCommitId(ScmLogContext logContext, String wsEnvId, String wsOrgToken, String commitId);

    List<Project> getProjectsByAccountId(ScmLogContext logContext, String wsEnvId, String wsOrgToken, String accountId);

    boolean doesProjectHaveAttribute(LogContext logContext, String wsEnvId, String wsOrgToken, Project wsProject, EntityAttributeType attributeType, String value);

    boolean changeProjectAssignment(ScmLogContext logContext, String wsEnvId, String wsProjectToken, String wsProjectId, String newOrgToken, String oldOrgToken);

    String getProjectName(ScmLogContext logContext, String wsEnvId, String wsProjectId);

    void renameProject(ScmLogContext logContext, String wsEnvId, String oldWsUserKey, String wsProjectToken, String oldScmRepoName, String newScmRepoName);

    /**
     * All twelve arguments after the log context are Strings, so the compiler does not catch
     * swapped positions; the old and new repo names and the old owner name are passed together.
     */
    Project createScmProject(ScmLogContext logContext, String wsEnvId, String wsOrgToken, String wsProjectToken, String wsProjectName,
                             String accountId, String repositoryId, String commitId, String newScmRepoName,
                             String branchName, String oldScmRepoName, String oldScmOwnerName, String description);

    /**
     * The isBaseBranch flag is passed by the caller rather than read from settings.
     */
    Project createCommitProject(ScmLogContext logContext, String wssUrl, String userKey, String productsToken,
                                String orgToken, String repoId, String repoName, String commit,
                                String scmInstallId, String checkRunId, String repoParentName, boolean isBaseBranch);

    /**
     * Acts on an existing Project object rather than a token, and takes the branch plus four SCM
     * values: account id, repo URL, owner name and project name.
     */
    boolean setProjectRepoTags(LogContext logContext, String wsEnvId, String wsOrgToken, Project existingWsProject, String branch, String scmAccountId, String scmRepoUrl, String scmOwnerName, String scmProjectName);

    boolean setProjectCommitTag(LogContext logContext, String wsEnvId, String wsOrgToken, Project existingWsProject, String newScmRepoName);

    /**
     * Paired with deleteProjectTag on the same EntityTagKey; the delete takes no value.
     */
    boolean setProjectTag(LogContext logContext, String wsEnvId, String wsOrgToken, String wsProjectToken, EntityTagKey key, String value);

    boolean deleteProjectTag(LogContext logContext, String wsEnvId, String wsOrgToken, String wsProjectToken, EntityTagKey key);

    /**
     * Takes an org token where the next method takes a product token; both take accountId.
     */
    void deleteOrgProjectsAttributes(ScmLogContext logContext, String wsEnvId, String wsOrgToken, String accountId);

    void deleteProductProjectsAttributes(ScmLogContext logContext, String wsEnvId, String wsProductToken, String accountId);

    void deleteProjectAttributes(LogContext logContext, String wsEnvId, String wsProjectToken, Project wsProject);

    /**
     * The overload below adds accountId and a basicMode flag to the same org and repository
     * arguments.
     */
    void deleteProjectAttributeByRepositoryId(ScmLogContext logContext, String wsEnvId, String wsOrgToken, String repositoryId);

    void deleteProjectAttributeByRepositoryId(ScmLogContext logContext, String wsEnvId, String wsOrgToken, String accountId, String repositoryId, boolean basicMode);

    /**
     * The overload below adds an EntityAttributeType and returns a Set<String> instead of nothing.
     */
    void deleteProjectAttributeByInstallationId(LogContext logContext, String wsEnvId, String wsOrgToken, String accountId);

    Set<String> deleteProjectAttributeByInstallationId(LogContext logContext, String wsEnvId, String wsOrgToken, String accountId, EntityAttributeType entityAttributeType);

    void deleteProjectAttributeByAccountId(LogContext logContext, String wsEnvId, String wsOrgToken, String accountId);

    /**
     * Targets a project by name under a user key; the next method targets it by project id under
     * an org token.
     */
    boolean setSingleEntityAttribute(LogContext logContext, String wsEnvId, String wsUserKey, String projectName, EntityAttributeType entityAttributeType, String attributeValue);

    boolean setSingleEntityAttributeByProjectId(LogContext logContext, String wsEnvId, String wsOrgToken, String wsProjectId, EntityAttributeType entityAttributeType, String attributeValue);

    void syncProjectAttributes(LogContext logContext, String wsEnvId, String wsOrgToken, Project wsProject, String accountId, String branchName);

    /**
     * Same argument list as updateProjectEntityAttributes, except that this takes projectId where
     * the update takes customerId; both return a boolean.
     */
    boolean setProjectEntityAttributes(ScmLogContext logContext, String wsEnvId, String wsOrgToken, Project wsProject, String projectId, String accountId, String branchName, String installationId, String repositoryName, String commitId, String pullRequestOrMergeRequestNumber, String pullRequestSourceBranch, String attributeValue);

    boolean updateProjectEntityAttributes(ScmLogContext logContext, String wsEnvId, String wsOrgToken, Project wsProject, String customerId, String accountId, String branchName, String installationId, String repositoryName, String commitId, String pullRequestOrMergeRequestNumber, String pullRequestSourceBranch, String attributeValue);

    boolean updateProjectPublishDate(LogContext logContext, String wsEnvId, String wsOrgToken, String scmProjectName);

    /**
     * Both this and getProjectPolicies take includeDevResources, but only this one requires a
     * ScmLogContext.
     */
    ProjectInventory getProjectInventory(ScmLogContext logContext, String wsEnvId, String wsOrgToken, String projectToken, boolean includeDevResources);

    List<Policy> getProjectPolicies(LogContext logContext, String wsEnvId, String wsOrgToken, String projectToken, boolean includeDevResources);

    /**
     * Returns a Policy object, not a boolean like the tag and attribute setters.
     */
    Policy addProjectPolicy(LogContext logContext, String wsEnvId, String wsOrgToken, String projectToken, Policy policy);
}
