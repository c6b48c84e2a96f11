/*
 * Handles a GitHub "release published" webhook in two phases. shouldHandleEvent checks the
 * payload, gets an installation access token, loads integration settings and accepts the event
 * only if the release tag matches the configured regex and the prerelease rule allows it.
 * handleEvent then resolves org identifiers, creates a project for the release and submits an SCA
 * scan. The access token and settings are stored in instance fields during the first phase and
 * read in the second. So handleEvent must follow a shouldHandleEvent call on the same instance
 * that returned true.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.ReleasePayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.StringUtils;

import java.util.regex.Pattern;

/**
 * The Gh Release published event Impl
 */
public class GhReleasePublishedEvent extends ScmEventImpl {
    /**
     * Set in shouldHandleEvent and reused by handleEvent for the last-commit lookup and the custom
     * product name.
     */
    private String ghAccessToken;
    /**
     * Both settings fields stay null until shouldHandleEvent loads integration settings, so
     * handleEvent dereferencing repoWsConf depends on that call having run first.
     */
    private GlobalSettings globalSettings;
    private RepositorySettings repoWsConf;

    public GhReleasePublishedEvent(IocContainer ioc) {
        super(ioc);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException {
        ReleasePayload releasePayload = (ReleasePayload) payload;
        logger.info(logContext, "Start handling 'Release Published' event");
        Repository repository = releasePayload.getRepository();
        // These early checks guarantee the repository, account, installation and release that
        // handleEvent later dereferences without checking.
        if (repository == null || repository.getAccount() == null) {
            logger.error(logContext, "Unable to extract account and repo info - 'Release Published' event ignored");
            return false;
        }
        if (releasePayload.getInstallation() == null) {
            logger.error(logContext, "Unable to extract installation info - 'Release Published' event ignored");
            return false;
        }
        if (releasePayload.getRelease() == null) {
            logger.error(logContext, "Unable to extract release info - 'Release Published' event ignored");
            return false;
        }

        // The configured app id and the payload's installation id together select the installation
        // whose token is requested; secretName is inherited.
        String ghAppId = config.getString("gh.application.id");
        String ghInstallId = releasePayload.getInstallation().getId();
        ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, ghAppId, secretName);

        if (StringUtils.isBlankOrWhitespace(ghAccessToken)) {
            logger.error(logContext, "Failed to acquire access token - 'Release Published' event ignored");
            return false;
        }

        // Any RateLimitException from here or the settings load is not caught, so it leaves this
        // method instead of producing false.
        validateRateLimit(logContext, ghAccessToken, ghInstallId);
        IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken, releasePayload.getScmRepoBranchIdentifiers());
        repoWsConf = integrationSettings.getRepositorySettings();
        globalSettings = integrationSettings.getGlobalSettings();

        // A blank regex turns release scanning off for the repository entirely.
        String releaseRegex = repoWsConf.getScanSettings().getReleaseProjectsRegex();
        if (StringUtils.isBlankOrWhitespace(releaseRegex)) {
            logger.info(logContext, "scanSetting.releaseProjectsRegex is empty - 'Release Published' event ignored");
            return false;
        }
        boolean ignorePreRelease = repoWsConf.getScanSettings().isReleaseProjectsIgnorePrerelease();
        // getPreRelease is a Boolean, so the null check avoids an unboxing failure, and a missing
        // flag counts as not a prerelease.
        if (ignorePreRelease && releasePayload.getRelease().getPreRelease() != null && releasePayload.getRelease().getPreRelease()) {
            logger.info(logContext, "scanSetting.releaseProjectsIgnorePrerelease is true - 'PreRelease Published' event ignored");
            return false;
        }
        String releaseTagName = releasePayload.getRelease().getTagName();
        // The pattern is compiled on each call. find() accepts a partial match, so regex "v1"
        // matches tags "v1.2.0" and "rev1" unless anchored with ^ and $.
        Pattern pattern = Pattern.compile(releaseRegex);
        boolean matches = pattern.matcher(releaseTagName).find();
        if (matches) {
            logger.info(logContext, "Release tag name matches the regex - 'Release Published' event accepted. Release tag name: " + releaseTagName + ", regex: " + releaseRegex);
            // A matching tag still yields false when shouldIgnoreRepository reports the repository
            // as ignored.
            return !shouldIgnoreRepository(logContext, repository, globalSettings);
        } else {
            logger.info(logContext, "Release tag name does not match the regex - 'Release Published' event ignored. Release tag name: " + releaseTagName + ", regex: " + releaseRegex);
            return false;
        }
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        ReleasePayload releasePayload = (ReleasePayload) payload;
        Repository repository = releasePayload.getRepository();
        String accountId = repository.getAccount().getId();
        String ghInstallId = releasePayload.getInstallation().getId();
        // Prefixing with wsOrgToken combines the org token and the installation id, e.g. "abc" and
        // "42" give "abc_42"; the account id is built the same way below.
        String uniqueGhInstallId = wsOrgToken + "_" + ghInstallId;
        String owner = repository.getAccount().getName();
        String uniqueAccountId = wsOrgToken + "_" + accountId;
        String branch = releasePayload.getRelease().getTagName();
        String releaseName = releasePayload.getRelease().getName();
        String releaseProjectSuffix = repoWsConf.getScanSettings().getReleaseProjectsSuffix();

        if (StringUtils.isBlankOrWhitespace(releaseProjectSuffix)) {
            releaseProjectSuffix = "RELEASE";
        }

        // Without overwrite, the tag is appended, so suffix "RELEASE" and tag "v2.0" give
        // "RELEASE_v2.0". With overwrite, every release passes the same suffix.
        if (!repoWsConf.getScanSettings().isReleaseProjectsOverwrite()) {
            releaseProjectSuffix = releaseProjectSuffix + "_" + branch;
        }

        LorleRixIdentifiers lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.multiOrgGetByAccount(owner, uniqueAccountId));
        String wsUserKey = lorleRixIdentifiers.getUserKey();
        String userEmail = lorleRixIdentifiers.getAdminEmail();
        String orgToken = lorleRixIdentifiers.getOrgToken();

        // When SCA is off for the org, the method stops before any commit lookup, project creation
        // or scan request.
        boolean scanSca = orgManager.isScanSca(logContext, wssUrl, wsUserKey, wsUserKey, orgToken);

        if (!scanSca) {
            logger.error(logContext, "SCA is not enabled for Mend org - 'Release Published' event ignored.");
            return;
        }

        ScmRepoBranchIdentifiers scmRepoIdentifiers = releasePayload.getScmRepoBranchIdentifiers();
        // The commit id found here is the one passed to project creation and to either scan path.
        Commit commit = scmService.getLastCommit(logContext, ghAccessToken, scmRepoIdentifiers);

        if (commit == null || commit.getId() == null) {
            logger.error(logContext, "Failed to retrieve release commit - 'Release Published' event ignored.");
            return;
        }
        String commitId = commit.getId();

        String customProductName = getCustomProductName(logContext, scmRepoIdentifiers, repository, globalSettings, ghAccessToken);
        String setupOrgToken = lorleRixIdentifiers.getSetupOrgToken();

        // ONE_TO_ONE passes a null owner to createWsProject, and MANY_TO_ONE sets its grouping
        // flag; OFF does neither.
        MultiOrgMode multiOrgMode = lorleRixIdentifiers.getMultiOrgMode();
        boolean isMultiOrgManyToOne = multiOrgMode == MultiOrgMode.MANY_TO_ONE;
        boolean isMultiOrgOneToOne = multiOrgMode == MultiOrgMode.ONE_TO_ONE;
        Project wsProject = projectManager.createWsProject(logContext, wssUrl, userEmail, wsUserKey, repository, uniqueGhInstallId, orgToken, setupOrgToken, uniqueAccountId,
                isMultiOrgOneToOne ? null : owner, releaseProjectSuffix, branch, isMultiOrgManyToOne, commitId, customProductName, repoWsConf, releaseName);

        if (wsProject == null) {
            logger.error(logContext, "No Mend project available - 'Release Published' event ignored");
            return;
        }

        // success stays false unless a scan request was built and sent, or createScaScan reported
        // success.
        boolean success = false;
        if (!newScaScanLogicEnabled) {
            ConnectorSourceControlScanRequestParams request = createScanRequestParams(logContext, payload, wsProject, wsUserKey, null, null, repoWsConf,
                    multiOrgMode != MultiOrgMode.OFF ? setupOrgToken : null);
            if (request != null) {
                success = true;
                scanManager.setScannerSettings(logContext, request, repoWsConf);
                // Commit and branch are set after the scanner settings, so the request carries
                // this commit and the tag name when it is sent.
                request.setCommitId(commitId);
                request.setBranchName(branch);
                // The request is sent with setupOrgToken, not orgToken.
                wsAgentService.scanRequest(logContext, wssUrl, wsUserKey, setupOrgToken, request);
            }
        } else {
            success = createScaScan(logContext, payload, lorleRixIdentifiers, repoWsConf, true, wsProject, null, commitId);
        }

        if (success) {
            logger.info(logContext, "Successfully created scan request for 'Release Published' event");
        } else {
            logger.error(logContext, "Unable to create scan request - 'Release Published' ignored");
        }
    }

}
