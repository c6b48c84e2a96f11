/*
 * Starts BLAST scans by first creating a project for a repository branch, then sending one
 * source-control scan request per SARIF file path to the agent service. Both public overloads
 * follow the same order: build an account id from the org token, create the project, then loop
 * over the paths calling the private request builder with the project's token. The only difference
 * is the GitHub app and installation ids, which the first overload passes as null. The org, user
 * key, admin email and API URL come from configuration once, at construction, and are shared by
 * every request.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanFileParams;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.service.AgentService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import java.util.Set;

public class BlastManager {
    /**
     * Key names, probably for passing SCM and SARIF identifiers elsewhere; this class does not
     * read them.
     */
    public static final String SCM_OWNER_IDENTIFIER_KEY         = "scmOwner";
    public static final String SCM_REPOSITORY_IDENTIFIER_KEY    = "scmRepository";
    public static final String SCM_BRANCH_IDENTIFIER_KEY        = "scmBranch";
    public static final String GH_APPLICATION_ID_IDENTIFIER_KEY = "ghApplicationId";
    public static final String GH_INSTALLATION_ID_IDENTIFIER_KEY = "ghInstallationId";
    public static final String SARIF_FILE_PATH_IDENTIFIER_KEY ="sarifFilePath";

    // ----------------------------------------------------------------
    // Members
    // ----------------------------------------------------------------
    private Logger                  logger;
    private ConfigurationMgr        config;
    private ProjectManager          projectManager;
    protected ScanManager scanManager;
    private AgentService wsAgentService;
    /**
     * Read from configuration in the constructor and fixed afterwards; a change in configuration
     * needs a new instance.
     */
    private final String wssUrl;
    private final String wsOrgToken;
    private final String wsUserKey;
    private final String wsAdminEmail;


    // ----------------------------------------------------------------
    // Construction and initialization
    // ----------------------------------------------------------------

    public BlastManager(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(BlastManager.class);
        this.config = ioc.get(ConfigurationMgr.class);
        this.scanManager = new ScanManager(ioc);
        this.projectManager = new ProjectManager(ioc);
        this.wsAgentService = ioc.get(AgentService.class);

        this.wssUrl = config.getString("wss.api.url");
        this.wsUserKey = config.getString("wss.org.admin.key");
        this.wsOrgToken = config.getString("wss.org.token");
        this.wsAdminEmail = config.getString("wss.org.admin.email");
    }

    /**
     * Variant without GitHub app or installation ids, so both reach the project and the requests
     * as null.
     */
    public void triggerScannerBlastScan(ScmLogContext logContext, String owner, Repository repo, String branch, String commit, String accountId, String cloneUrl, Set<String> sarifFilePaths) {

        // Prefixing the org token keeps account ids distinct across orgs; org token "abc" with
        // account "42" gives "abc_42".
        String uniqueAccountId = wsOrgToken + "_" + accountId;
        // The project is created before the loop because its token goes into every scan request.
        Project project = projectManager
                .createWsProject(logContext, wssUrl, null, wsUserKey, repo, null,
                        wsOrgToken, uniqueAccountId, owner, "Queue Product", branch, branch, null);
        // One request per path; an empty set still creates the project but sends nothing.
        for(String sarifFilePath : sarifFilePaths){
            triggerBlastScanner(logContext, null, owner, repo.getName(), branch, cloneUrl, null, commit, project.getToken(), sarifFilePath);
        }
    }

    public void triggerScannerBlastScan(ScmLogContext logContext, String owner, Repository repo, String branch, String ghAppId, String ghInstallId, String commit, String accountId, String cloneUrl, Set<String> sarifFilePaths) {

        String uniqueAccountId = wsOrgToken + "_" + accountId;
        // The installation id is passed to project creation here too, unlike the variant without
        // GitHub ids.
        Project project = projectManager
                          .createWsProject(logContext, wssUrl, null, wsUserKey, repo, ghInstallId,
                                           wsOrgToken, uniqueAccountId, owner, "Queue Product", branch, branch, null);
        for(String sarifFilePath : sarifFilePaths){
            triggerBlastScanner(logContext, ghInstallId, owner, repo.getName(), branch, cloneUrl, ghAppId, commit, project.getToken(), sarifFilePath);
        }
        logger.info(logContext,"Inserted sarif files source control scan requests");
    }

    /**
     * Builds one request for a single SARIF path, with the clone URL as its only "SOURCE" file and
     * the configured admin email as both user and requester.
     */
    private void triggerBlastScanner(ScmLogContext ctx, String ghInstallId, String owner, String repoName, String branch, String cloneUrl, String ghAppId, String commit, String projectToken, String sarifFilePath){
        ConnectorSourceControlScanRequestParams request = new ConnectorSourceControlScanRequestParams();
        // The configured user key serves as the request's access token.
        request.setAccessToken(wsUserKey);
        request.setBranchName(branch);
        request.setGitHookType("BRANCH"); // invokes blast scan
        request.setOrgToken(wsOrgToken);
        ConnectorSourceControlScanFileParams file = new ConnectorSourceControlScanFileParams(cloneUrl, "SOURCE");
        request.getFiles().add(file);
        request.setCommitId(commit);
        request.setProjectToken(projectToken);
        request.setRepository(repoName);
        request.setUserEmail(wsAdminEmail);
        request.setInstallationId(ghInstallId);
        request.setScmApplicationId(ghAppId);
        request.setRequesterEmail(wsAdminEmail);
        request.setRequestOrigin("bolt-4-op-github-scanner");
        request.setOwner(owner);
        request.setSarifPath(sarifFilePath);
        // The agent call receives the org token with "_blast" appended as a separate argument,
        // next to the plain org token already set in the request.
        wsAgentService.scanRequest(ctx, wssUrl, wsUserKey, wsOrgToken+"_blast", request);
    }
}
