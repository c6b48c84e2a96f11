/*
 * Manages remote projects for source-control repositories through the inherited wsConnector. It
 * tags projects with key/value entity attributes and project tags, and finds them again by those
 * attributes. Every attribute key is first mapped with getScmType(scmType), so reads and writes
 * for one scmType use the same keys. Creation looks the project up, creates it if needed, writes
 * its attributes and, for repository projects, writes its tags; lookups by repository and branch
 * depend on the combined repository-and-branch value those writes store. Deletion paths strip all
 * attributes from each project and leave only an uninstalled marker, so later attribute lookups
 * stop finding it.
 */
package com.valsanor.bolt.ws.service;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.EntityAttributes;
import com.valsanor.bolt.model.ws.EntityTagKey;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ProjectInventory;
import com.valsanor.bolt.model.ws.ProjectVitals;
import com.valsanor.bolt.model.ws.RepositoryProject;
import com.valsanor.bolt.model.ws.TagsInfo;
import com.valsanor.bolt.model.ws.policies.Policy;
import com.valsanor.bolt.service.ProjectService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Declares no instance fields of its own; wsConnector, logger, scmType and scmPrefix come from the
 * superclass chain, and every method below reaches the remote side only through wsConnector.
 */
public class WsProjectServiceImpl extends WsServiceBase implements ProjectService {
    /**
     * Pattern for stored publish dates: millisecond precision plus an ISO offset, which XXX writes
     * as Z for UTC or like +02:00 otherwise. Writing in updateProjectPublishDate and parsing in
     * getProjectPublishDate and addRepositoryDataToProject must use this same pattern.
     */
    private static String LAST_PUBLISHED_DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    /**
     * Marker passed as the branch name by createCommitProject for base-branch commits; when a
     * commit is present, updateProjectEntityAttributes turns it into the is-base-branch attribute
     * instead of a repository-and-branch value.
     */
    private static String BASE_BRANCH_INDICATION = "BASE_BRANCH";
    /**
     * Branch text used when no branch name is given, so the default-branch project of repository
     * 42 carries the repository-and-branch value 42_DEFAULT_BRANCH; getBaseBranchProjects compares
     * derived branch names against it.
     */
    private static String DEFAULT_BRANCH_PLACEHOLDER = "DEFAULT_BRANCH";

    public WsProjectServiceImpl(IocContainer ioc) {
        super(ioc);
    }

    /**
     * Replaces the active-users attribute. The key is deleted first so the new count is not stored
     * beside an old one. Only the add result decides the return value, true when an attribute
     * comes back; the outcome of the delete is not checked.
     */
    @Override
    public boolean updateActiveUsersCount(LogContext logContext, String wssUrl, String wssAccessToken, String projectId, String activeUsersCount) {
        EntityAttributeType type = EntityAttributeType.ACTIVE_USERS.getScmType(scmType);
        wsConnector.deleteEntityAttributeKey(logContext, wssUrl, wssAccessToken, Project.class, projectId, type);
        EntityAttribute scmInstallAttribute = wsConnector.addEntityAttribute(
                logContext,
                wssUrl,
                wssAccessToken,
                Project.class,
                projectId,
                type,
                activeUsersCount);
        return scmInstallAttribute != null;
    }

    /**
     * Returns the connector's list as is, with no substitution for null, unlike
     * getProjectsByAccountId, which turns null into an empty list.
     */
    @Override
    public List<Project> getProjectsByInstallationId(LogContext logContext, String wssUrl, String userKey, String scmInstallationId) {
        List<Project> projects = wsConnector.getEntitiesByAttribute(
                logContext,
                wssUrl,
                userKey,
                Project.class,
                EntityAttributeType.INSTALLATION_ID.getScmType(scmType),
                scmInstallationId
        );
        return projects;
    }

    /**
     * Returns null, not an empty list, when the connector yields no attributes object, so callers
     * such as addRepositoryDataToProject check for null before iterating.
     */
    @Override
    public List<EntityAttribute> getProjectEntityAttributes(LogContext logContext, String wssUrl, String userKey, Project project) {
        EntityAttributes entityAttributes = wsConnector.getAttributesByEntity(
                logContext,
                wssUrl,
                userKey,
                Project.class,
                project.getId()
        );
        if (entityAttributes == null) {
            return null;
        }
        return entityAttributes.getAttributes();
    }

    /**
     * Costs two remote calls: vitals are fetched to turn the token into a project id, and null is
     * returned when no vitals come back for the token.
     */
    @Override
    public List<EntityAttribute> getProjectEntityAttributes(LogContext logContext, String wssUrl, String userKey, String projectToken) {
        ProjectVitals projectVitals = getProjectVitals(logContext, wssUrl, userKey, projectToken);
        if (projectVitals == null) {
            return null;
        }
        Project project = projectVitals.toProject();
        return getProjectEntityAttributes(logContext, wssUrl, userKey, project);
    }

    /**
     * Scans the project's attributes for the publish-date key and stops at the first match. A
     * blank value there yields null even if a later entry carries a date, and a non-blank value is
     * parsed with the shared pattern. No match, or no attributes, also gives null.
     */
    @Override
    public Date getProjectPublishDate(LogContext logContext, String wssUrl, String userKey, Project project) {
        EntityAttributes entityAttributes = wsConnector.getAttributesByEntity(
                logContext,
                wssUrl,
                userKey,
                Project.class,
                project.getId()
        );
        if (entityAttributes != null && entityAttributes.getAttributes() != null) {
            for (EntityAttribute entityAttribute : entityAttributes.getAttributes()) {
                if (EntityAttributeType.LATEST_PUBLISH_DATE.getScmType(scmType).getValue().equals(entityAttribute.getAttributeKey())) {
                    if (StringUtils.isNotBlankOrWhitespace(entityAttribute.getAttributeValue())) {
                        return DateTimeUtils.parseDate(entityAttribute.getAttributeValue(), LAST_PUBLISHED_DATE_FORMAT_STRING);
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Matches only the repository-id attribute, so the list can hold every branch project of the
     * repository and also commit projects, which receive the same attribute when a repository id
     * is supplied.
     */
    @Override
    public List<Project> getProjectsByRepositoryId(LogContext logContext, String wssUrl, String userKey, String scmRepositoryId) {
        return wsConnector.getEntitiesByAttribute(logContext, wssUrl, userKey, Project.class, EntityAttributeType.REPOSITORY_ID.getScmType(scmType), scmRepositoryId);
    }

    /**
     * Collects the repository's branch projects, each wrapped with its derived branch name and
     * publish date. Projects with the excluded token, or with no derivable branch, are dropped.
     * With no settings, every remaining project is kept. With an empty base-branch set, only
     * DEFAULT_BRANCH projects are kept. Otherwise DEFAULT_BRANCH is kept, and other branches must
     * be in the set and differ from defaultBranch. Example: with set {main, dev} and defaultBranch
     * main, DEFAULT_BRANCH and dev are kept, while main and feature are skipped.
     */
    @Override
    public List<RepositoryProject> getBaseBranchProjects(LogContext logContext, String wssUrl, String userKey, String repoId, String projectTokenToExclude, RepositorySettings repoSettings, String defaultBranch) {
        List<Project> projects = getProjectsByRepositoryId(logContext, wssUrl, userKey, repoId);
        List<RepositoryProject> repositoryProjects = new ArrayList<>();
        if (projects != null) {
            for (Project project : projects) {
                // Excludes the project currently being handled; each listed project's token must
                // be non-null, since equals is called on it.
                if (!project.getToken().equals(projectTokenToExclude)) {
                    // Costs one more remote call per project to read its attributes.
                    RepositoryProject repositoryProject = addRepositoryDataToProject(logContext, wssUrl, userKey, repoId, project);
                    String baseBranchName = repositoryProject.getBranchName();
                    // A blank branch means the project had no repository-and-branch value starting
                    // with repoId, for example a commit project; it is dropped without a log line.
                    if (StringUtils.isNotBlankOrWhitespace(baseBranchName)) {
                        Set<String> baseBranches = null;
                        if (repoSettings != null) {
                            // getScanSettings must be non-null whenever settings are given, since
                            // it is dereferenced directly.
                            baseBranches = repoSettings.getScanSettings().getBaseBranches();
                            if (baseBranches == null || baseBranches.isEmpty()) {
                                if (!DEFAULT_BRANCH_PLACEHOLDER.equals(baseBranchName)) {
                                    logger.info(logContext, "Project " + project.getName() + " for branch " + baseBranchName + " was skipped because it isn't default branch");
                                    continue;
                                }
                            } else if (!DEFAULT_BRANCH_PLACEHOLDER.equals(baseBranchName)) {
                                // Reached only when the base-branch set is non-empty and the
                                // branch is not DEFAULT_BRANCH; a branch equal to defaultBranch is
                                // skipped even if it is listed in the set.
                                if (defaultBranch != null && defaultBranch.equals(baseBranchName)) {
                                    logger.info(logContext, "Project " + project.getName() + " for branch " + baseBranchName + " was skipped because it isn't default branch or because it isn't part of base branches list");
                                    continue;
                                } else if (!baseBranches.contains(baseBranchName)) {
                                    logger.info(logContext, "Project " + project.getName() + " for branch " + baseBranchName + " was skipped because it isn't default branch or because it isn't part of base branches list");
                                    continue;
                                }
                            }
                        }
                        repositoryProjects.add(repositoryProject);
                        logger.info(logContext, "Project " + project.getName() + " for branch " + baseBranchName + " was added to base branches list");
                    }
                }
            }
        }
        return repositoryProjects;
    }

    /**
     * Finds a branch project by the combined repository-and-branch attribute and returns the first
     * match. For a null branch with no match, it falls back to a repository project that carries
     * no combined attribute at all and writes that attribute onto it, so the next lookup for the
     * same repository hits directly. A named branch with no match gives null.
     */
    @Override
    public Project getProjectByRepositoryIdAndBranch(
            LogContext logContext, String wssUrl, String userKey,
            String scmRepositoryId, String branchName) {
        Project project = null;
        String attributeVal = scmRepositoryId;
        // Example: repository 42 with branch main gives 42_main, and with a null branch gives
        // 42_DEFAULT_BRANCH.
        if (branchName != null) {
            attributeVal += "_" + branchName;
        } else {
            attributeVal += "_" + DEFAULT_BRANCH_PLACEHOLDER;
        }
        List<Project> projects = wsConnector.getEntitiesByAttribute(
                logContext,
                wssUrl,
                userKey,
                Project.class,
                EntityAttributeType.REPOSITORY_ID_AND_BRANCH.getScmType(scmType),
                attributeVal
        );
        // The connector result is used without a null check; several matches are possible and the
        // first one wins.
        if (!projects.isEmpty()) {
            project = projects.get(0);
        } else if (branchName == null) {
            project = getDefaultBranchProject(logContext, wssUrl, userKey, scmRepositoryId);
            if (project != null) {
                // The outcome of this backfill is not checked; the project is returned either way.
                wsConnector.addEntityAttribute(
                        logContext,
                        wssUrl,
                        userKey,
                        Project.class,
                        project.getId(),
                        EntityAttributeType.REPOSITORY_ID_AND_BRANCH.getScmType(scmType),
                        attributeVal);
            }
        }
        return project;
    }

    /**
     * The value passed in scmRepositoryId is matched against the account-id attribute, not the
     * repository id. A null list from the connector becomes an empty one, so callers can iterate
     * without a check.
     */
    @Override
    public List<Project> getProjectsByAccountId(
            ScmLogContext logContext, String wssUrl, String userKey,
            String scmRepositoryId) {
        List<Project> projects = wsConnector.getEntitiesByAttribute(
                logContext,
                wssUrl,
                userKey,
                Project.class,
                EntityAttributeType.ACCOUNT_ID.getScmType(scmType),
                scmRepositoryId
        );
        if (projects == null) {
            projects = new ArrayList<>();
        }
        return projects;
    }

    /**
     * Returns the first project tagged with the commit id, or null when none is; the connector
     * list is used without a null check.
     */
    @Override
    public Project getProjectByCommitId(
            ScmLogContext logContext, String wssUrl, String userKey,
            String scmCommitId) {
        Project project = null;
        List<Project> projects = wsConnector.getEntitiesByAttribute(logContext, wssUrl, userKey, Project.class, EntityAttributeType.COMMIT_ID.getScmType(scmType), scmCommitId);
        if (!projects.isEmpty()) {
            project = projects.get(0);
        }
        return project;
    }

    /**
     * True only when some attribute has the scm-mapped key and exactly the given value. A null key
     * or value, a missing attributes object, or no match all give false. Duplicates of the key are
     * each examined until one matches.
     */
    @Override
    public boolean doesProjectHaveAttribute(LogContext logContext, String wssUrl, String userKey, Project project, EntityAttributeType attributeKey, String attributeValue) {
        EntityAttributes entityAttributes = wsConnector.getAttributesByEntity(
                logContext,
                wssUrl,
                userKey,
                Project.class,
                project.getId());
        if ((entityAttributes != null) && (entityAttributes.getAttributes() != null)) {
            if ((attributeKey != null) && (attributeValue != null)) {
                for (EntityAttribute entityAttribute : entityAttributes.getAttributes()) {
                    if (attributeKey.getScmType(scmType).getValue().equals(entityAttribute.getAttributeKey())) {
                        if (attributeValue.equals(entityAttribute.getAttributeValue())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public Project getProjectByToken(LogContext logContext, String wssUrl, String userKey, String orgToken, String projectToken) {
        return wsConnector.getProject(logContext, wssUrl, userKey, orgToken, projectToken);
    }

    /**
     * Shared lookup that several methods here use to turn a project token into an id; callers in
     * this class treat a null result as a missing project.
     */
    @Override
    public ProjectVitals getProjectVitals(LogContext logContext, String wssUrl, String userKey, String projectToken) {
        return wsConnector.getProjectVitals(logContext, wssUrl, userKey, projectToken);
    }

    @Override
    public boolean changeProjectAssignment(ScmLogContext logContext, String wssUrl, String userKey, String orgToken, String projToken, String newProdToken) {
        return wsConnector.changeProjectAssignment(logContext, wssUrl, userKey, orgToken, projToken, newProdToken);
    }

    /**
     * Builds the name from scmPrefix, the repository name and, when a branch is given, an
     * underscore and the branch. Example: repository a&b and branch main give scmPrefix + ab_main,
     * and a null branch leaves just scmPrefix + ab.
     */
    @Override
    public String getProjectName(ScmLogContext logContext, String repoName, String baseBranchName) {
        String repoNameAndBranch = repoName;

        if (baseBranchName != null) {
            repoNameAndBranch += "_" + baseBranchName;
        }
        String projectName = scmPrefix + repoNameAndBranch;

        // The regex is an alternation of four single characters, so every &, %, < and > is removed
        // wherever it appears, including inside scmPrefix.
        projectName = projectName.replaceAll("&|%|<|>", "");

        return projectName;
    }

    @Override
    public void renameProject(ScmLogContext logContext, String wssUrl, String userEmail, String userKey, String projectToken, String projectName) {
        wsConnector.renameProject(logContext, wssUrl, userEmail, userKey, projectToken, projectName);
    }

    /**
     * Returns the project for a repository branch, creating it only when none exists. A blank
     * product token gives null at once. An existing project found by repository and branch,
     * including a backfilled default-branch one, is returned without new attributes or tags.
     * Otherwise the name is built and getExistingProject may return a match found after a wait.
     * Only if it does not is a project created, then given its attributes, then its tags. The
     * result stays null if creation yields no id or the attribute writes fail.
     */
    @Override
    public Project createScmProject(ScmLogContext logContext, String wssUrl, String userKey, String productToken,
                                    String orgToken, String repoId, String repoName, String scmInstallId,
                                    String repoParentName, String accountId, String branchName, String branchNameForTags,
                                    String externalRepoUrl) {
        logger.debug(logContext, "Start creating Mend project for gh repo id " + repoId);

        if (StringUtils.isBlank(productToken)) {
            logger.error(logContext, "Unable to identify product");
            return null;
        }

        Project project = getProjectByRepositoryIdAndBranch(logContext, wssUrl, userKey, repoId, branchName);
        if (project != null) {
            logger.info(logContext, "Found existing project " + project.getName());
        } else {
            // The name and the later tags come from different inputs: branchName shapes the name
            // and the repository-and-branch attribute, while branchNameForTags affects only the
            // full-name tag.
            String projectName = getProjectName(logContext, repoName, branchName);

            Project existingProject = getExistingProject(logContext, wssUrl, userKey, repoName, branchName, repoId, projectName);
            if (existingProject != null) {
                return existingProject;
            }

            Project newProject = wsConnector.createProject(logContext, wssUrl, userKey, productToken, orgToken, projectName);
            if (newProject != null && newProject.getId() != null) {
                // Attributes are added without deleting old keys. Commit, check-run id and the
                // non-default marker are left null, and a null branchName turns into
                // DEFAULT_BRANCH inside setProjectEntityAttributes.
                if (setProjectEntityAttributes(
                        logContext,
                        wssUrl,
                        userKey,
                        newProject,
                        repoId,
                        repoName,
                        null,
                        scmInstallId,
                        null,
                        repoParentName,
                        null,
                        accountId,
                        branchName)) {
                    // The local name is set only after the attributes succeed, so the returned
                    // object carries the computed name.
                    newProject.setName(projectName);
                    project = newProject;
                }

                // Tags are written whether or not the attribute writes succeeded; a tag failure is
                // only logged and never changes the returned project.
                if (!setProjectRepoTags(logContext, wssUrl, userKey, newProject, repoParentName, repoName, branchNameForTags, repoId, externalRepoUrl)) {
                    logger.warn(logContext, "We failed to write the project tags for project: " + newProject.getName());
                }
            }
        }
        return project;
    }

    /**
     * Returns the project for one commit, creating it when no project carries the commit-id
     * attribute. The new name is built directly rather than through getProjectName, so no prefix
     * is added and no characters are stripped. The project gets installation, repository, commit,
     * check-run and parent attributes. For a base-branch commit, the branch argument is the
     * base-branch marker, which yields the is-base-branch attribute; otherwise a null branch goes
     * through the default substitution in setProjectEntityAttributes. No tags are written here.
     */
    @Override
    public Project createCommitProject(ScmLogContext logContext, String wssUrl, String userKey, String productsToken,
                                       String orgToken, String repoId, String repoName, String commit,
                                       String scmInstallId, String checkRunId, String repoParentName, boolean isBaseBranch) {
        logger.debug(logContext, "Start creating Mend project for commit " + commit);

        if (StringUtils.isBlank(productsToken)) {
            logger.error(logContext, "Unable to identify product");
            return null;
        }

        Project project = getProjectByCommitId(logContext, wssUrl, userKey, commit);
        if (project != null) {
            logger.debug(logContext, "Found existing project " + project.getName());
        } else {
            // Example: repository app and commit abc123 give the name app_abc123.
            Project newProject = wsConnector.createProject(logContext, wssUrl, userKey, productsToken, orgToken, repoName + "_" + commit);

            if (newProject != null && newProject.getId() != null) {
                boolean isSuccess = setProjectEntityAttributes(
                        logContext,
                        wssUrl,
                        userKey,
                        newProject,
                        repoId,
                        repoName,
                        commit,
                        scmInstallId,
                        checkRunId,
                        repoParentName,
                        null,
                        null,
                        isBaseBranch ? BASE_BRANCH_INDICATION : null
                );
                // A project whose attribute writes fail is not returned, although the create call
                // has already run.
                if (isSuccess) {
                    project = newProject;
                }
            }
        }
        return project;
    }

    /**
     * Walks every product of the organization and clears each project's attributes. The shared log
     * context is switched to the product name before that product's projects are handled, and it
     * keeps the last product's name after return. Lists from the connector are iterated without
     * null checks.
     */
    @Override
    public void deleteOrgProjectsAttributes(ScmLogContext logContext, String wssUrl, String userKey, String orgToken) {
        List<Product> products = wsConnector.getAllProducts(logContext, wssUrl, userKey, orgToken);
        for (Product product : products) {
            logContext.setRepo(product.getName());
            List<Project> projects = wsConnector.getAllProjects(logContext, wssUrl, userKey, product.getToken());
            for (Project project : projects) {
                deleteProjectAttributes(logContext, wssUrl, userKey, project);
            }
        }
    }

    /**
     * Does the same clearing as deleteOrgProjectsAttributes, limited to one product's projects,
     * and leaves the log context untouched.
     */
    @Override
    public void deleteProductProjectsAttributes(ScmLogContext logContext, String wssUrl, String userKey, String prodToken) {
        List<Project> projects = wsConnector.getAllProjects(logContext, wssUrl, userKey, prodToken);
        for (Project project : projects) {
            deleteProjectAttributes(logContext, wssUrl, userKey, project);
        }
    }

    /**
     * Order matters: all attributes are removed first and the uninstalled marker is added
     * afterwards, so the marker survives; reversing the calls would delete it. Afterwards the
     * project no longer matches lookups by repository, installation, account, commit or branch
     * attributes. Neither call's result is checked.
     */
    @Override
    public void deleteProjectAttributes(LogContext logContext, String wssUrl, String userKey, Project project) {
        wsConnector.deleteAllEntityAttributes(logContext, wssUrl, userKey, Project.class, project.getId());
        wsConnector.addEntityAttribute(logContext, wssUrl, userKey, Project.class,
                project.getId(), EntityAttributeType.IS_UNINSTALLED_ENTITY.getScmType(scmType), "true");
    }

    /**
     * Delegates with no organization key and deleteProject false, so only attributes are cleared.
     */
    @Override
    public void deleteProjectAttributeByRepositoryId(ScmLogContext logContext, String wssUrl, String userKey, String repoId) {
        deleteProjectAttributeByRepositoryId(logContext, wssUrl, userKey, null, repoId, false);
    }

    /**
     * For each project tagged with the repository id, attributes are cleared before any delete is
     * tried, so a failed delete still leaves the project stripped and marked uninstalled. Deletion
     * needs the project's product and its token; when they are missing, this is logged and the
     * delete is skipped. orgKey is passed to the connector unchanged and may be null.
     */
    @Override
    public void deleteProjectAttributeByRepositoryId(ScmLogContext logContext, String wssUrl, String userKey, String orgKey, String repoId, boolean deleteProject) {
        List<Project> projects = wsConnector.getEntitiesByAttribute(logContext, wssUrl, userKey, Project.class, EntityAttributeType.REPOSITORY_ID.getScmType(scmType), repoId);
        for (Project project : projects) {
            deleteProjectAttributes(logContext, wssUrl, userKey, project);

            if (deleteProject) {
                Product product = project.getProduct();
                if (product != null && product.getToken() != null) {
                    boolean success = wsConnector.deleteProject(logContext, wssUrl, userKey, orgKey, product.getToken(), project.getToken());
                    if (success) {
                        logger.info(logContext, "Deleted project: " + project.getName());
                    } else {
                        logger.error(logContext, "Failed to delete project: " + project.getName());
                    }
                } else {
                    logger.error(logContext, "Failed to get product for project: " + project.getName());
                }
            }
        }
    }

    /**
     * Passing null means no attribute values are gathered, and the returned empty set is dropped.
     */
    @Override
    public void deleteProjectAttributeByInstallationId(LogContext logContext, String wssUrl, String userKey, String installationId) {
        deleteProjectAttributeByInstallationId(logContext, wssUrl, userKey, installationId, null);
    }

    /**
     * Clears every project of the installation. When a type is given, it first records that
     * attribute's value for each project; the read must come before deleteProjectAttributes, which
     * removes the value. Only the first matching entry per project is taken, and the set removes
     * repeats, so three projects sharing the value 7 contribute a single 7. Projects lacking the
     * attribute contribute nothing but are still cleared.
     */
    @Override
    public Set<String> deleteProjectAttributeByInstallationId(LogContext logContext, String wssUrl, String userKey, String installationId, EntityAttributeType entityAttributeTypeToReturn) {
        Set<String> retVal = new HashSet<>();
        List<Project> projects = wsConnector.getEntitiesByAttribute(logContext, wssUrl, userKey, Project.class, EntityAttributeType.INSTALLATION_ID.getScmType(scmType), installationId);
        for (Project project : projects) {
            if (entityAttributeTypeToReturn != null) {
                String attributeKey = entityAttributeTypeToReturn.getScmType(scmType).getValue();
                EntityAttributes entityAttributes = wsConnector.getAttributesByEntity(
                        logContext,
                        wssUrl,
                        userKey,
                        Project.class,
                        project.getId()
                );
                if (entityAttributes != null && entityAttributes.getAttributes() != null) {
                    for (EntityAttribute entityAttribute : entityAttributes.getAttributes()) {
                        if (attributeKey.equals(entityAttribute.getAttributeKey())) {
                            retVal.add(entityAttribute.getAttributeValue());
                            break;
                        }
                    }
                }
            }
            deleteProjectAttributes(logContext, wssUrl, userKey, project);
        }
        return retVal;
    }

    @Override
    public void deleteProjectAttributeByAccountId(LogContext logContext, String wssUrl, String userKey, String accountId) {
        List<Project> projects = wsConnector.getEntitiesByAttribute(logContext, wssUrl, userKey, Project.class, EntityAttributeType.ACCOUNT_ID.getScmType(scmType), accountId);
        // Unlike the repository and installation variants, a null list is logged and ends the call
        // instead of being iterated.
        if (projects == null) {
            logger.error(logContext, "getEntitiesByAttribute returned null");
            return;
        }
        for (Project project : projects) {
            deleteProjectAttributes(logContext, wssUrl, userKey, project);
        }
    }

    /**
     * Resolves the project id from the token first; a missing project or a blank id returns false
     * before any write. Otherwise the old key is deleted, the value is added, and the add result
     * is returned.
     */
    @Override
    public boolean setSingleEntityAttribute(LogContext logContext, String wssUrl, String wssToken, String projectToken, EntityAttributeType type, String value) {
        ProjectVitals project = getProjectVitals(logContext, wssUrl, wssToken, projectToken);
        if ((project == null) || StringUtils.isBlankOrWhitespace(project.getId())) {
            logger.error(logContext, "Failed to add entity attribute, Mend project not exist");
            return false;
        }
        return updateProjectAttribute(logContext, wssUrl, wssToken, project.getId(), type, true, value);
    }

    /**
     * Skips the token lookup, so projectId must already be the remote project id.
     */
    @Override
    public boolean setSingleEntityAttributeByProjectId(LogContext logContext, String wssUrl, String wssToken, String projectId, EntityAttributeType type, String value) {
        return updateProjectAttribute(logContext, wssUrl, wssToken, projectId, type, true, value);
    }

    /**
     * Brings the stored repository name and parent name in line with the given ones. Only keys
     * already present on the project are examined, so a missing attribute is not created. A stored
     * value that differs is replaced through delete-then-add. Both names must be non-null whenever
     * the matching key exists, since equals is called on them. The loop walks the list fetched
     * before the updates, and update results are ignored.
     */
    @Override
    public void syncProjectAttributes(LogContext logContext, String wssUrl, String wssToken, Project project, String repoName, String repoParentName) {
        EntityAttributes projectAttributes = wsConnector.getAttributesByEntity(logContext, wssUrl, wssToken, Project.class, project.getId());
        if (projectAttributes != null && projectAttributes.getAttributes() != null) {
            for (EntityAttribute entityAttribute : projectAttributes.getAttributes()) {
                if (EntityAttributeType.REPOSITORY_NAME.getScmType(scmType).getValue().equals(entityAttribute.getAttributeKey())) {
                    if (!repoName.equals(entityAttribute.getAttributeValue())) {
                        logger.info(logContext, "Sync project attributes for repo: " + repoName + ", old repo name: " + entityAttribute.getAttributeValue());
                        updateProjectAttribute(logContext, wssUrl, wssToken, project.getId(), EntityAttributeType.REPOSITORY_NAME.getScmType(scmType), true, repoName);
                    }
                } else if (EntityAttributeType.REPOSITORY_PARENT_NAME.getScmType(scmType).getValue().equals(entityAttribute.getAttributeKey())) {
                    if (!repoParentName.equals(entityAttribute.getAttributeValue())) {
                        logger.info(logContext, "Sync project attributes for repo: " + repoName + ", parentName: " + repoParentName +
                                ", old repo parent name: " + entityAttribute.getAttributeValue());
                        updateProjectAttribute(logContext, wssUrl, wssToken, project.getId(), EntityAttributeType.REPOSITORY_PARENT_NAME.getScmType(scmType), true, repoParentName);
                    }
                }
            }
        }
    }

    /**
     * Writes up to three tags in a fixed order, each only when its input is non-blank and no
     * earlier write failed; a skipped tag leaves the result as it was. A null project gives false,
     * and all-blank inputs give true with no remote call.
     */
    @Override
    public boolean setProjectRepoTags(LogContext logContext, String wssUrl, String wssToken, Project project, String repoParentName,
                                      String repoName, String branchNameForTags, String repoId, String externalRepoUrl) {
        boolean isSuccess = true;

        if (project == null) {
            logger.error(logContext, "Failed to add project tag, Mend project doesn't exist");
            return false;
        }
        String projectToken = project.getToken();

        if (StringUtils.isNotBlanks(repoParentName, repoName, branchNameForTags)) {
            // Example: parent org, repository app and branch main give org/app@main; the tag is
            // skipped unless all three are non-blank.
            String fullRepoName = repoParentName + "/" + repoName + "@" + branchNameForTags;
            isSuccess = setProjectTag(logContext, wssUrl, wssToken, projectToken, EntityTagKey.REPO_FULL_NAME, fullRepoName);
        }

        if (StringUtils.isNotBlank(externalRepoUrl) && isSuccess) {
            // The tag holds whatever StringUtils.extractHostAndPathFromUrl keeps of the URL, not
            // the full URL.
            String sourceUrl = StringUtils.extractHostAndPathFromUrl(externalRepoUrl);
            isSuccess = setProjectTag(logContext, wssUrl, wssToken, projectToken, EntityTagKey.SOURCE_URL, sourceUrl);
        }

        if (StringUtils.isNotBlank(repoId) && isSuccess) {
            // The tag takes the second underscore-separated part when there is more than one:
            // a_123 gives 123, a_b_c gives b, and 123 stays 123. String.split drops trailing empty
            // parts, so 123_ yields one part and the whole 123_ is written.
            String[] repoIdComponents = repoId.split("_");
            isSuccess = setProjectTag(logContext, wssUrl, wssToken, projectToken, EntityTagKey.REPO_ID, repoIdComponents.length > 1 ? repoIdComponents[1] : repoId);
        }

        return isSuccess;
    }

    /**
     * A blank commit id writes nothing and returns true; a null project returns false.
     */
    @Override
    public boolean setProjectCommitTag(LogContext logContext, String wssUrl, String wssToken, Project project, String commitId) {
        boolean isSuccess = true;

        if (project == null) {
            logger.error(logContext, "Failed to add project tag, Mend project doesn't exist");
            return false;
        }
        String projectToken = project.getToken();

        if (StringUtils.isNotBlank(commitId) && isSuccess) {
            isSuccess = setProjectTag(logContext, wssUrl, wssToken, projectToken, EntityTagKey.COMMIT_ID, commitId);
        }

        return isSuccess;
    }

    /**
     * Success is judged from the echoed response: it must contain the tag key, and the value
     * stored under that key must equal the sent value, with Objects.equals tolerating nulls. A
     * null response, a null tag map or a missing key gives false.
     */
    @Override
    public boolean setProjectTag(LogContext logContext, String wssUrl, String wssToken, String projectToken, EntityTagKey tagKey, String tagValue) {
        TagsInfo responseTags = wsConnector.addProjectTag(logContext, wssUrl, wssToken, projectToken, tagKey, tagValue);

        if (responseTags != null && responseTags.getTags() != null) {
            String tagKeyString = tagKey.getValue();
            if (responseTags.getTags().containsKey(tagKeyString)) {
                String responseTagValue = responseTags.getTags().get(tagKeyString);

                return Objects.equals(responseTagValue, tagValue);
            }
        }
        return false;
    }

    /**
     * Fetches the project's tags first, because the delete call needs the current value as well as
     * the key. A null list is treated as a failure and gives false. Only the first TagsInfo entry
     * is consulted. When the tag is absent, or the list is empty, nothing is deleted and true is
     * returned, so a missing tag counts as already deleted.
     */
    @Override
    public boolean deleteProjectTag(LogContext logContext, String wssUrl, String wssToken, String projectToken, EntityTagKey tagKey) {
        boolean isSuccess = true;

        logger.info(logContext, "Attempting to delete project tag: " + tagKey.getValue() + " for project with token: " + projectToken);
        List<TagsInfo> tagsInfo = wsConnector.getProjectTags(logContext, wssUrl, wssToken, projectToken);

        if (tagsInfo == null) {
            logger.warn(logContext, "There was an error getting the project's tags in order to delete the tag: " + tagKey.getValue());
            return false;
        }

        if (!tagsInfo.isEmpty()) {
            if (tagsInfo.get(0) != null && tagsInfo.get(0).getTags() != null && tagsInfo.get(0).getTags().get(tagKey.getValue()) != null) {
                isSuccess = wsConnector.deleteProjectTag(logContext, wssUrl, wssToken, projectToken, tagKey, tagsInfo.get(0).getTags().get(tagKey.getValue()));
            }
        }
        return isSuccess;
    }

    /**
     * Adds attributes without deleting earlier values and substitutes DEFAULT_BRANCH for a null
     * branch, so a null branch still produces a repository-and-branch value such as
     * 42_DEFAULT_BRANCH when a repository id is given.
     */
    @Override
    public boolean setProjectEntityAttributes(
            ScmLogContext logContext, String wssUrl, String wssToken, Project project, String repoId,
            String repoName, String commit, String scmInstallId, String checkRunId, String repoParentName, String nonDefaultProject, String accountId, String branchName) {
        return updateProjectEntityAttributes(logContext, wssUrl, wssToken, project, repoId, repoName, commit, scmInstallId, checkRunId, repoParentName, nonDefaultProject, accountId, branchName == null ? DEFAULT_BRANCH_PLACEHOLDER : branchName, false);
    }

    /**
     * Replaces attributes, deleting each key before adding its new value, and passes the branch
     * unchanged. A null or blank branch therefore writes no repository-and-branch value and leaves
     * any old one in place.
     */
    @Override
    public boolean updateProjectEntityAttributes(
            ScmLogContext logContext, String wssUrl, String wssToken, Project project, String repoId,
            String repoName, String commit, String scmInstallId, String checkRunId, String repoParentName, String nonDefaultProject, String accountId, String branchName) {
        return updateProjectEntityAttributes(logContext, wssUrl, wssToken, project, repoId, repoName, commit, scmInstallId, checkRunId, repoParentName, nonDefaultProject, accountId, branchName, true);
    }

    /**
     * Stamps the project with the current time in the shared pattern, replacing any previous
     * value. A new SimpleDateFormat is made per call because that class is not thread-safe; it
     * formats in the JVM's default time zone and writes the offset into the string. Unlike
     * setSingleEntityAttribute, a blank id is not rejected here.
     */
    @Override
    public boolean updateProjectPublishDate(LogContext logContext, String wssUrl, String userKey, String projectToken) {
        ProjectVitals project = getProjectVitals(logContext, wssUrl, userKey, projectToken);
        if (project == null) {
            logger.error(logContext, "Fail to add entity attribute, Mend project not exist");
            return false;
        }
        String projectId = project.getId();
        String currDateString = new SimpleDateFormat(LAST_PUBLISHED_DATE_FORMAT_STRING).format(new Date());
        EntityAttributeType type = EntityAttributeType.LATEST_PUBLISH_DATE.getScmType(scmType);

        return updateProjectAttribute(logContext, wssUrl, userKey, projectId, type, true, currDateString);
    }

    @Override
    public ProjectInventory getProjectInventory(ScmLogContext logContext, String wssUrl, String userKey, String projectToken, boolean includeInHouseData) {
        return wsConnector.getProjectInventory(logContext, wssUrl, userKey, projectToken, includeInHouseData);
    }

    @Override
    public List<Policy> getProjectPolicies(LogContext logContext, String url, String userKey, String projectToken, boolean aggregatePolicies) {
        return wsConnector.getProjectPolicies(logContext, url, userKey, projectToken, aggregatePolicies);
    }

    @Override
    public Policy addProjectPolicy(LogContext logContext, String url, String userKey, String projectToken, Policy policy) {
        return wsConnector.addProjectPolicy(logContext, url, userKey, projectToken, policy);
    }

    /**
     * Returns the first repository project whose attributes load and include no
     * repository-and-branch key, or null. Projects whose attributes cannot be read are passed
     * over. Projects already cleared by deleteProjectAttributes are not listed, because they lost
     * the repository-id attribute.
     */
    private Project getDefaultBranchProject(LogContext logContext, String wssUrl, String userKey, String scmRepositoryId) {
        List<Project> projects = wsConnector.getEntitiesByAttribute(logContext, wssUrl, userKey, Project.class, EntityAttributeType.REPOSITORY_ID.getScmType(scmType), scmRepositoryId);
        for (Project project : projects) {
            EntityAttributes entityAttributes = wsConnector.getAttributesByEntity(logContext, wssUrl, userKey, Project.class, project.getId());
            if (entityAttributes != null && entityAttributes.getAttributes() != null) {
                boolean hasRepoBranchAttribute = false;
                for (EntityAttribute entityAttribute : entityAttributes.getAttributes()) {
                    if (EntityAttributeType.REPOSITORY_ID_AND_BRANCH.getScmType(scmType).getValue().equals(entityAttribute.getAttributeKey())) {
                        hasRepoBranchAttribute = true;
                        break;
                    }
                }
                if (!hasRepoBranchAttribute) {
                    return project;
                }
            }
        }
        return null;
    }

    /**
     * Writes attributes in a fixed order: installation id, repository name, repository id, commit,
     * check-run id, parent name, account id, non-default marker, then either the base-branch flag
     * or the repository-and-branch value. Each step runs only when its input is non-blank and
     * every earlier step succeeded. The first failure skips the rest and gives false, while
     * earlier writes stay in place. With every input blank, it returns true with no remote call.
     */
    private boolean updateProjectEntityAttributes(ScmLogContext logContext, String wssUrl, String wssToken, Project project, String repoId,
                                                  String repoName, String commit, String scmInstallId, String checkRunId, String repoParentName,
                                                  String nonDefaultProject, String accountId, String branchName, boolean deleteOldAttributes) {
        boolean isSuccess = true;

        if (project == null) {
            logger.error(logContext, "Fail to add entity attribute, Mend project not exist");
            return false;
        }
        String projectId = project.getId();

        if (StringUtils.isNotBlank(scmInstallId)) {
            EntityAttributeType type = EntityAttributeType.INSTALLATION_ID.getScmType(scmType);
            isSuccess = updateProjectAttribute(logContext, wssUrl, wssToken, projectId, type, deleteOldAttributes, scmInstallId);
        }

        if (StringUtils.isNotBlank(repoName) && isSuccess) {
            EntityAttributeType type = EntityAttributeType.REPOSITORY_NAME.getScmType(scmType);
            isSuccess = updateProjectAttribute(logContext, wssUrl, wssToken, projectId, type, deleteOldAttributes, repoName);
        }

        if (StringUtils.isNotBlank(repoId) && isSuccess) {
            EntityAttributeType type = EntityAttributeType.REPOSITORY_ID.getScmType(scmType);
            isSuccess = updateProjectAttribute(logContext, wssUrl, wssToken, projectId, type, deleteOldAttributes, repoId);
        }

        if (StringUtils.isNotBlank(commit) && isSuccess) {
            EntityAttributeType type = EntityAttributeType.COMMIT_ID.getScmType(scmType);
            isSuccess = updateProjectAttribute(logContext, wssUrl, wssToken, projectId, type, deleteOldAttributes, commit);
        }

        if (StringUtils.isNotBlank(checkRunId) && isSuccess) {
            EntityAttributeType type = EntityAttributeType.CHECK_RUN_ID.getScmType(scmType);
            isSuccess = updateProjectAttribute(logContext, wssUrl, wssToken, projectId, type, deleteOldAttributes, checkRunId);
        }

        if (StringUtils.isNotBlank(repoParentName) && isSuccess) {
            EntityAttributeType type = EntityAttributeType.REPOSITORY_PARENT_NAME.getScmType(scmType);
            isSuccess = updateProjectAttribute(logContext, wssUrl, wssToken, projectId, type, deleteOldAttributes, repoParentName);
        }

        if (StringUtils.isNotBlank(accountId) && isSuccess) {
            EntityAttributeType type = EntityAttributeType.ACCOUNT_ID.getScmType(scmType);
            isSuccess = updateProjectAttribute(logContext, wssUrl, wssToken, projectId, type, deleteOldAttributes, accountId);
        }
        if (StringUtils.isNotBlank(nonDefaultProject) && isSuccess) {
            EntityAttributeType type = EntityAttributeType.NON_DEFAULT_PROJECT.getScmType(scmType);
            isSuccess = updateProjectAttribute(logContext, wssUrl, wssToken, projectId, type, deleteOldAttributes, nonDefaultProject);
        }

        // With a commit and the base-branch marker, the project gets is-base-branch true and no
        // repository-and-branch value. Otherwise repository 42 and branch main give 42_main, and a
        // blank repository id or branch writes nothing.
        if (StringUtils.isNotBlank(commit) && BASE_BRANCH_INDICATION.equals(branchName) && isSuccess) {
            EntityAttributeType type = EntityAttributeType.IS_BASE_BRANCH.getScmType(scmType);
            isSuccess = updateProjectAttribute(logContext, wssUrl, wssToken, projectId, type, deleteOldAttributes, "true");
        } else {
            if (StringUtils.isNotBlank(repoId) && StringUtils.isNotBlank(branchName) && isSuccess) {
                EntityAttributeType type = EntityAttributeType.REPOSITORY_ID_AND_BRANCH.getScmType(scmType);
                isSuccess = updateProjectAttribute(logContext, wssUrl, wssToken, projectId, type, deleteOldAttributes, repoId + "_" + branchName);
            }
        }

        return isSuccess;
    }

    /**
     * When deleteOldAttributes is set, the key is removed first so the new value replaces earlier
     * ones rather than joining them. The delete result is ignored, and the return value reflects
     * only whether the add returned an attribute. The type is used as given, so every caller here
     * passes a key already mapped with getScmType.
     */
    private boolean updateProjectAttribute(LogContext logContext, String wssUrl, String wssToken, String projectId, EntityAttributeType type, boolean deleteOldAttributes, String value) {
        if (deleteOldAttributes) {
            wsConnector.deleteEntityAttributeKey(logContext, wssUrl, wssToken, Project.class, projectId, type);
        }
        EntityAttribute scmInstallAttribute = wsConnector.addEntityAttribute(logContext, wssUrl, wssToken, Project.class, projectId, type, value);
        return scmInstallAttribute != null;
    }

    private boolean wasProjectUninstalled(LogContext logContext, String wssUrl, String userKey, Project project) {
        EntityAttributes entityAttributes = wsConnector.getAttributesByEntity(
                logContext,
                wssUrl,
                userKey,
                Project.class,
                project.getId()
        );
        if (entityAttributes != null && entityAttributes.getAttributes() != null) {
            String uninstalledAttributeKey = EntityAttributeType.IS_UNINSTALLED_ENTITY.getScmType(scmType).getValue();
            for (EntityAttribute entityAttribute : entityAttributes.getAttributes()) {
                if (entityAttribute.getAttributeKey().equals(uninstalledAttributeKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Wraps the project with a branch name and publish date taken from its attributes in a single
     * read. When a key occurs more than once, the last repository-and-branch entry and the last
     * non-blank publish date win. The branch is the stored value with repoId plus an underscore
     * removed: repository 42 with value 42_main gives main, and 42_DEFAULT_BRANCH gives
     * DEFAULT_BRANCH. With no attributes, or a value not starting with repoId, the branch stays
     * null.
     */
    private RepositoryProject addRepositoryDataToProject(LogContext logContext, String wssUrl, String userKey, String repoId, Project project) {
        RepositoryProject repositoryProject = new RepositoryProject(project);
        List<EntityAttribute> projectEntityAttributes = getProjectEntityAttributes(logContext, wssUrl, userKey, project);
        String repoIdAndBranchName = null;
        String branchName = null;
        Date lastPublishDate = null;
        String repoIdAndBranchNameEntityAttributeKey = EntityAttributeType.REPOSITORY_ID_AND_BRANCH.getScmType(scmType).getValue();
        String lastPublishDateEntityAttributeKey = EntityAttributeType.LATEST_PUBLISH_DATE.getScmType(scmType).getValue();

        if (projectEntityAttributes != null) {
            for (EntityAttribute entityAttribute : projectEntityAttributes) {
                String key = entityAttribute.getAttributeKey();

                if (repoIdAndBranchNameEntityAttributeKey.equals(key)) {
                    repoIdAndBranchName = entityAttribute.getAttributeValue();
                }

                if (lastPublishDateEntityAttributeKey.equals(key) && StringUtils.isNotBlankOrWhitespace(entityAttribute.getAttributeValue())) {
                    lastPublishDate = DateTimeUtils.parseDate(entityAttribute.getAttributeValue(), LAST_PUBLISHED_DATE_FORMAT_STRING);
                }
            }
        }

        if (StringUtils.isNotBlankOrWhitespace(repoId) && StringUtils.isNotBlankOrWhitespace(repoIdAndBranchName) && repoIdAndBranchName.startsWith(repoId)) {
            // String.replace removes every occurrence of repoId followed by an underscore, not
            // only the leading one.
            branchName = repoIdAndBranchName.replace(repoId + "_", "");
        }
        repositoryProject.setLastPublishedDate(lastPublishDate);
        repositoryProject.setBranchName(branchName);
        return repositoryProject;
    }

    /**
     * Recomputes the name from repoName and branchName and returns null at once when it equals
     * projectName. When the two differ, it waits five seconds and repeats the
     * repository-and-branch lookup. It returns the project found then, or null so the caller
     * creates a new one.
     */
    private Project getExistingProject(
            ScmLogContext logContext, String wssUrl, String userKey, String repoName,
            String branchName, String repoId, String projectName) {
        String expectedProjectName = getProjectName(logContext, repoName, branchName);
        if (!expectedProjectName.equals(projectName)) {
            logger.info(logContext, "Expected project name already exists, checking if it can be reused: " + expectedProjectName);
            // Wait before looking the project up again
            try {
                // Blocks the calling thread; an interrupt lands in the catch below, is logged, and
                // the second lookup still runs.
                Thread.sleep(5000);
            } catch (Exception ex) {
                logger.error(logContext, "Failed to sleep on existing project", ex);
            }
            Project existingProject = getProjectByRepositoryIdAndBranch(
                    logContext,
                    wssUrl,
                    userKey,
                    repoId,
                    branchName
            );
            if (existingProject != null) {
                logger.info(logContext, "Using existing product: " + existingProject.getName());
                return existingProject;
            } else {
                logger.info(logContext, "cannot use existing product, creating new product with name: " + projectName);
            }
        }
        return null;
    }
}
