package com.valsanor.bolt.manager;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.TreeItem;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.settings.repo.ImageTracing;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

import org.springframework.web.util.UriUtils;

/**
 * Opens pull requests that add traceability LABEL lines to Dockerfiles, one pull request per
 * Dockerfile, and only for the base branch.
 */
public class ContainerManager{

    public static final String LABEL_IO_MEND_IDENTIFIER = "LABEL io.mend.identifier=";
    public static final String LABEL_IO_MEND_IMAGE_DOCKERFILE_PATH = "LABEL io.mend.image.dockerfile.path=";
    public static final String LABEL_ORG_OPENCONTAINERS_IMAGE_SOURCE = "LABEL org.opencontainers.image.source=";
    public static final String MEND_TRACEABILITY_LABEL_COMMENT = "# Mend traceability labels";
    public static final String DOCKERFILE = "Dockerfile";

    private Logger logger;
    protected ScmService scmService;
    private PullRequestManager pullRequestManager;
    protected ProjectManager projectManager;


    public ContainerManager(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(ContainerManager.class);
        this.scmService = ioc.get(ScmService.class);
        this.pullRequestManager = new PullRequestManager(ioc);
        this.projectManager = new ProjectManager(ioc);
    }

    /**
     * Create a container label PR for the given repository settings.
     * @param logContext the log context for logging
     * @param scmToken the SCM access token
     * @param wssUrl the WSS server URL
     * @param userKey the user key
     * @param repoWsConf the repository settings
     * @param scmRepoIdentifiers the repository identifiers
     * @param isBaseBranch whether the branch is the base branch
     * @param cloneUrl the clone URL of the repository
     * @param projectIdentifier the project identifier
     */
    public void createContainersLabels(ScmLogContext logContext, String scmToken, String wssUrl, String userKey, RepositorySettings repoWsConf, ScmRepoBranchIdentifiers scmRepoIdentifiers, boolean isBaseBranch, String cloneUrl, String projectIdentifier) {
        // Each settings level is null-checked, so a repository without image settings or tracing
        // settings simply gets no labels.
        boolean shouldCreateContainerLabels = repoWsConf.getImageSettings() != null && repoWsConf.getImageSettings().getImageTracing() != null && repoWsConf.getImageSettings().getImageTracing().isEnableImageTracingPR();

        if(isBaseBranch && shouldCreateContainerLabels) {
            // The result is used without a null check, so the service must return an empty list
            // when no file matches.
            List<TreeItem> dockerfiles = scmService.findFiles(logContext, scmToken, scmRepoIdentifiers, DOCKERFILE);
            logger.debug(logContext, "Found " + dockerfiles.size() + " dockerfiles in repo " + projectIdentifier);
            if(!dockerfiles.isEmpty()){
                // Without a project token there is nothing to put in the identifier label or the
                // pull request, so every Dockerfile is skipped.
                Project project = projectManager.getProject(logContext, wssUrl, userKey, projectIdentifier, null);
                if(project!=null && project.getToken()!=null){
                    for (TreeItem dockerfile : dockerfiles) {
                        createContainerLabels(logContext, scmToken, scmRepoIdentifiers, repoWsConf.getImageSettings().getImageTracing(), dockerfile.getPath(), cloneUrl, project.getToken(), projectIdentifier);
                    }
                }else{
                    logger.info(logContext, "Unable to find project to create container traceability PR for repo id "+projectIdentifier);
                }

            }
        }else{
            logger.info(logContext, "No need to create container traceability PR for repo id " +projectIdentifier + " is base branch "+ isBaseBranch);
        }
    }

    /**
     * Create a container label PR for a given repository settings
     */
    private void createContainerLabels(ScmLogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoIdentifiers, ImageTracing containerTracingSettings, String dockerfilePath, String cloneUrl, String projectToken, String repoId) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();


        // The encoded path goes into the search query and the file request; the raw path is used
        // for the label value, the pull request and the logs.
        String encodedDockerPath = UriUtils.encodePath(dockerfilePath, "UTF-8");

        // No state qualifier is given, so a matching pull request in any state counts as existing
        // and blocks a new one.
        String query = String.format("repo:%s/%s+is:pull-request+%s+in:title&sort=created&direction=desc",
                owner, repoName, encodedDockerPath);
        boolean prExists = pullRequestManager.isPRExist(logContext, scmToken, query);
        if (!prExists) {

            FileRequestParams filetParams =  new FileRequestParams(scmRepoIdentifiers, encodedDockerPath, scmRepoIdentifiers.getBranchName());

            Pair<Boolean, String> fileContentResponse = scmService.getFileContent(logContext, scmToken, filetParams);

            // A failed or blank fetch skips only this Dockerfile; the loop in the caller continues
            // with the next one.
            if(!fileContentResponse.getKey() || StringUtils.isBlank(fileContentResponse.getValue())){
                logger.error(logContext, "Failed to get dockerfile file.");
                return;
            }
            String fileContent = fileContentResponse.getValue();
            // The detected separator is used both to build the label block and to split the file,
            // so inserted lines match the file's existing style.
            String lineSeparator = determineLineSeparator(fileContent);
            Pair<Boolean, String> traceabilityLabelsBlock = createTraceabilityLabelsBlock(fileContent, lineSeparator, cloneUrl, dockerfilePath, projectToken, containerTracingSettings, scmRepoIdentifiers.getBranchName());
            // The key is true only when at least one LABEL line was added; the header comment
            // alone never triggers a pull request.
            if(traceabilityLabelsBlock.getKey()) {
                String newDockerFile = addTextBeforeLastNonCommentLine(fileContent, traceabilityLabelsBlock.getValue(), lineSeparator);
                boolean isSuccess = pullRequestManager.createPullRequestForContainerLabels(logContext, scmToken, scmRepoIdentifiers, projectToken, dockerfilePath, newDockerFile);
                if(isSuccess){
                    logger.info(logContext, "Successfully created container PR for "+ dockerfilePath);
                }else{
                    logger.info(logContext, "Unable to created container PR for "+ dockerfilePath);
                }

            }else{
                logger.info(logContext, "No need to add labels in container file - "+ dockerfilePath);
            }
        }else{
            logger.info(logContext, "Container labels PR exists - "+ dockerfilePath);
        }
    }

    /**
     * Get a unique branch name for the given project token and dockerfile path.
     * @param logContext the log context for logging
     * @param projectToken the project token
     * @param dockerFilePath the path of the dockerfile
     * @return the unique branch name
     */
    private String getUniqueBranchName(LogContext logContext, String projectToken, String dockerFilePath) {
        // The same project token and path always give the same branch name. If hashing throws, the
        // raw path plus a fixed suffix is used instead.
        String prUniqueIdentifier;
        try {
            prUniqueIdentifier = ChecksumCalculator.calculateMd5(projectToken + dockerFilePath);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to calculate md5 hash for unique PR identifier: " +dockerFilePath , ex );
            prUniqueIdentifier = dockerFilePath + "docker-label-default";
        }
        return "mend/container-labels-" + prUniqueIdentifier;
    }

    /**
     * Create the traceability labels block based on the tracing settings and the file content.
     * @param fileContent the content of the dockerfile
     * @param lineSeparator the line separator used in the dockerfile
     * @param cloneUrl the clone URL of the repository
     * @param dockerfilePath the path of the dockerfile
     * @param projectToken the project token
     * @param tracingSettings the tracing settings
     * @param branchName the name of the branch
     * @return a pair containing a boolean indicating if changes were added and the new traceability labels block
     */
    private Pair<Boolean, String> createTraceabilityLabelsBlock(String fileContent, String lineSeparator, String cloneUrl, String dockerfilePath, String projectToken, ImageTracing tracingSettings, String branchName) {
        // Each label is added only when enabled and its prefix appears nowhere in the file,
        // including inside comments, so existing labels are never duplicated or overwritten.
        Boolean addedChange = false;
        StringBuilder builder = new StringBuilder();
        if (!fileContent.contains(MEND_TRACEABILITY_LABEL_COMMENT)) {
            builder.append(MEND_TRACEABILITY_LABEL_COMMENT).append(lineSeparator);
        }

        if (tracingSettings.isAddMendIdentifier()  && !fileContent.contains(LABEL_IO_MEND_IDENTIFIER)) {
            builder.append(LABEL_IO_MEND_IDENTIFIER)
                    .append(projectToken)
                    .append(lineSeparator);
            addedChange = true;
        }

        if (tracingSettings.isAddDockerfilePath() && !fileContent.contains(LABEL_IO_MEND_IMAGE_DOCKERFILE_PATH)) {
            // With branch "main" and path "docker/Dockerfile" this writes "LABEL
            // io.mend.image.dockerfile.path=main/docker/Dockerfile".
            builder.append(LABEL_IO_MEND_IMAGE_DOCKERFILE_PATH)
                    .append(branchName)
                    .append("/")
                    .append(dockerfilePath)
                    .append(lineSeparator);
            addedChange = true;
        }

        if (tracingSettings.isAddRepositoryCoordinate() && !fileContent.contains(LABEL_ORG_OPENCONTAINERS_IMAGE_SOURCE) && StringUtils.isNotBlank(cloneUrl)) {
            // A trailing ".git" is dropped, so "repo.git" becomes "repo"; other URLs pass through
            // unchanged.
            builder.append(LABEL_ORG_OPENCONTAINERS_IMAGE_SOURCE)
                    .append(cloneUrl.endsWith(".git") ? cloneUrl.substring(0, cloneUrl.length() - ".git".length()) : cloneUrl)
                    .append(lineSeparator);
            addedChange = true;
        }

        return new Pair<>(addedChange, builder.toString());
    }

    /**
     * Add text before the last non-comment line in the dockerfile.
     * @param dockerfile the content of the dockerfile
     * @param textToAdd the text to add
     * @param lineSeparator the line separator used in the dockerfile
     * @return the modified dockerfile content
     */
    private String addTextBeforeLastNonCommentLine(String dockerfile, String textToAdd, String lineSeparator) {
        // String.split drops trailing empty strings, so the input's trailing blank lines are lost,
        // and the output always ends with a separator.
        String[] lines = dockerfile.split(lineSeparator);
        int lastNonEmptyLineIndex = lines.length - 1;

        // Find the last non-empty line
        while (lastNonEmptyLineIndex > 0 && lines[lastNonEmptyLineIndex].isEmpty()) {
            lastNonEmptyLineIndex--;
        }

        // Continue backwards to find the first line that isn't a comment
        while (lastNonEmptyLineIndex > 0 && lines[lastNonEmptyLineIndex - 1].startsWith("#")) {
            lastNonEmptyLineIndex--;
        }

        // Nothing but comments precedes the last line, so append after it to stay below the base image
        if (lastNonEmptyLineIndex == 0) {
            lastNonEmptyLineIndex = lines.length;
        }

        StringBuilder modifiedDockerfile = new StringBuilder();

        // Add all lines up to the insertion point
        for (int i = 0; i < lastNonEmptyLineIndex; i++) {
            modifiedDockerfile.append(lines[i]).append(lineSeparator);
        }

        // Insert the new text
        modifiedDockerfile.append(textToAdd).append(lineSeparator);

        // Add the remaining lines (if any)
        for (int i = lastNonEmptyLineIndex; i < lines.length; i++) {
            modifiedDockerfile.append(lines[i]).append(lineSeparator);
        }

        return modifiedDockerfile.toString();
    }

    /**
     * Determine the line separator used in the dockerfile content.
     * @param dockerfile the content of the dockerfile
     * @return the line separator used in the dockerfile
     */
    private String determineLineSeparator(String dockerfile) {
        // CRLF must be tested first because any CRLF text also contains "\n"; a single-line file
        // falls back to the platform separator.
        if (dockerfile.contains("\r\n")) {
            return "\r\n";
        } else if (dockerfile.contains("\n")) {
            return "\n";
        } else {
            return System.lineSeparator();
        }
    }
}
