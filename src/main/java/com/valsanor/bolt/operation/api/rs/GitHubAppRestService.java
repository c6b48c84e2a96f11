/*
 * Serves JAX-RS endpoints under /gitHubApp that read and update stored
 * GitHubAppInstallationProperties through boltDataService and ask GitHub through scmService.
 * Registration and verification form a two-step flow. Registration saves the submitted parameters
 * with a computed status, and a record left at VERIFICATION_NEEDED moves to SUCCESS only through
 * verifyRegistration with a matching OAuth user. Registration and verification report their
 * outcome inside the returned DTO, while suspension answers with HTTP status codes. Lookups by
 * installation id, organization token, account id and environment all go through
 * getEntitiesByField and take the first match where one record is expected.
 */
package com.valsanor.bolt.operation.api.rs;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.GitHubAppPrivateKey;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.operation.api.resources.GitHubAppPrivateKeysDto;
import com.valsanor.bolt.operation.api.resources.InstallationDto;
import com.valsanor.bolt.operation.api.resources.RegistrationParamsDto;
import com.valsanor.bolt.operation.api.resources.RegistrationResultType;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.StringUtils;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Operation API of the GitHub.com App: registration of an installation with a scanning-service organization
 * (verified through the App's OAuth when the registering user is not the installing user), the
 * stored installations and App keys, and suspending or unsuspending an installation.
 */
@Path("/gitHubApp")
public class GitHubAppRestService extends BaseRestService {

    /**
     * Pattern for licenseCreationTime. With no time zone set, SimpleDateFormat parses in the JVM
     * default zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private final OrganizationService organizationService;

    public GitHubAppRestService(@Context SecurityContext context) {
        super(context);
        // Looked up once per instance from the inherited ioc container, which is usable only after
        // super(context) has run.
        this.organizationService = ioc.get(OrganizationService.class);
    }

    /**
     * Links an installation to a scanning-service organization. The outcome is reported in registrationResult
     * of the returned parameters, never as an HTTP status.
     */
    @POST
    @Path("/registration")
    @Produces(MediaType.APPLICATION_JSON)
    public RegistrationParamsDto registrationGitHubApp(RegistrationParamsDto regParams) {
        ScmLogContext logContext = new ScmLogContext();
        logContext.setLogContext(getLogCtx());
        logContext.setAction("registration");
        // regParams is read here before the try, so a null body fails as an exception that reaches
        // Jersey rather than as an INTERNAL_ERROR result.
        logContext.setInstallationId(regParams.getGhInstallationId());
        logger.info(logContext, "Start handling GitHub app registration request");

        try {
            GitHubAppInstallationProperties instProperties = getInstallationProperties(regParams.getGhInstallationId());
            // A blank installation id also lands here, because getInstallationProperties returns
            // null for it without a lookup.
            if (instProperties == null) {
                logger.error(logContext, "Can't find GitHub installation");
                return withResult(regParams, RegistrationResultType.GITHUB_INSTALLATION_NOT_EXIST);
            }
            // Only SUCCESS blocks another attempt; a record left at VERIFICATION_NEEDED or a
            // refusal status is overwritten by a new registration.
            if (RegistrationStatus.SUCCESS == instProperties.getRegistrationStatus()) {
                logger.error(logContext, "GitHub installation already registered");
                return withResult(regParams, RegistrationResultType.ALREADY_REGISTERED);
            }
            WssEnvProperties envProp = getWsEnvProp(regParams.getUniqueEnvIdentifier());
            // An unknown environment stops registration before anything is saved.
            if (envProp == null) {
                logger.error(logContext, "Can't find the scanning-service environment " + regParams.getUniqueEnvIdentifier());
                return withResult(regParams, RegistrationResultType.WSS_ENV_NOT_EXIST);
            }

            // Status starts at SUCCESS and each check below can only replace it. A later check
            // overwrites an earlier one, so an installation that clashes on both counts ends with
            // MULTIPLE_APPLICATION_ON_GH_ACCOUNT.
            RegistrationStatus status = RegistrationStatus.SUCCESS;
            // The scanning-service organization may hold one GitHub account, and the GitHub account one App.
            for (GitHubAppInstallationProperties other : getRegistered("wsOrgToken", regParams.getWsOrganizationToken())) {
                // Compares account ids with installations already at SUCCESS under the same
                // organization token. For example, an organization holding account 11 that is now
                // asked to take account 22 gets MULTIPLE_GH_ACCOUNT, while account 11 again
                // passes.
                if (!Objects.equals(other.getScmAccountId(), instProperties.getScmAccountId())) {
                    status = RegistrationStatus.MULTIPLE_GH_ACCOUNT;
                }
            }
            for (GitHubAppInstallationProperties other : getRegistered("scmAccountId", instProperties.getScmAccountId())) {
                // Any other SUCCESS record on this GitHub account, compared by record id, sets the
                // clash. The installation's own record never matches, because SUCCESS records were
                // already turned away above.
                if (!Objects.equals(other.getId(), instProperties.getId())) {
                    status = RegistrationStatus.MULTIPLE_APPLICATION_ON_GH_ACCOUNT;
                }
            }
            // A user other than the one who installed the App must prove the GitHub account through
            // the App's OAuth (see verification) before the registration counts.
            if (status == RegistrationStatus.SUCCESS && StringUtils.isNotBlank(instProperties.getInstallationUserEmail())
                    && !instProperties.getInstallationUserEmail().equalsIgnoreCase(regParams.getUserEmail())) {
                // Emails are compared ignoring case. A blank installer email skips the check and
                // SUCCESS stands, while a null submitted email never equals a non-blank installer
                // email and so needs verification.
                status = RegistrationStatus.VERIFICATION_NEEDED;
            }

            // Refusal statuses such as MULTIPLE_GH_ACCOUNT are saved too, so the record keeps the
            // submitted details together with the refusal.
            saveUserSubmitParams(regParams, instProperties, envProp, status);
            logger.info(logContext, "Finished GitHub app registration with status " + status);
            // The status is passed by its toString text, which getResourceType maps to the result
            // type returned to the caller.
            return withResult(regParams, RegistrationResultType.getResourceType(status.toString()));
        } catch (Exception ex) {
            // Any failure inside the try, including a ParseException from the license time or a
            // data-store error, comes back as INTERNAL_ERROR instead of an HTTP error.
            logger.error(logContext, "Fail to finish GitHub App registration ", ex);
            return withResult(regParams, RegistrationResultType.INTERNAL_ERROR);
        }
    }

    /**
     * Completes a registration that waits for verification: the OAuth code of the App (found by its
     * OAuth state) must belong to the registering user.
     */
    @POST
    @Path("/verification")
    @Produces(MediaType.APPLICATION_JSON)
    public RegistrationParamsDto verifyRegistration(@QueryParam("installationId") String installationId,
                                                    @QueryParam("code") String code,
                                                    @QueryParam("state") String state) {
        ScmLogContext logContext = new ScmLogContext();
        logContext.setLogContext(getLogCtx());
        logContext.setAction("verification");
        logContext.setInstallationId(installationId);
        // A fresh DTO that holds only the installation id until the record is converted into it on
        // success.
        RegistrationParamsDto result = new RegistrationParamsDto();
        result.setGhInstallationId(installationId);

        try {
            GitHubAppInstallationProperties instProperties = getInstallationProperties(installationId);
            // Only a record parked at VERIFICATION_NEEDED by registration can be verified. A
            // missing id, a blank id or an already registered installation gets
            // VERIFICATION_NOT_EXIST.
            if (instProperties == null || RegistrationStatus.VERIFICATION_NEEDED != instProperties.getRegistrationStatus()) {
                logger.error(logContext, "No registration waits for verification");
                return withResult(result, RegistrationResultType.VERIFICATION_NOT_EXIST);
            }
            // The OAuth state selects which stored App key supplies the client id and secret used
            // with the code; if several keys match, the first is used.
            List<GitHubAppPrivateKey> keys = boltDataService.getEntitiesByField("gitHubAppOauthState",
                    boltDataService.valueAsString(state), GitHubAppPrivateKey.class);
            if (keys == null || keys.isEmpty()) {
                logger.error(logContext, "Unknown OAuth state");
                return withResult(result, RegistrationResultType.FAILED_OAUTH);
            }
            GitHubAppPrivateKey key = keys.get(0);
            String oauthToken = scmService.getOauthToken(logContext, key.getGitHubAppClientId(), key.getGitHubAppClientSecret(), code);
            // A blank token from getOauthToken skips the email lookup and leaves userEmail null,
            // so the check below ends in FAILED_OAUTH.
            String userEmail = StringUtils.isBlank(oauthToken) ? null : scmService.getUserEmail(logContext, oauthToken);
            // The email returned for the token must equal, ignoring case, the email saved at
            // registration. Otherwise the record stays at VERIFICATION_NEEDED and another attempt
            // remains possible.
            if (userEmail == null || !userEmail.equalsIgnoreCase(instProperties.getRegistrationUserEmail())) {
                logger.error(logContext, "OAuth did not confirm the registering user");
                return withResult(result, RegistrationResultType.FAILED_OAUTH);
            }

            // Only here does a waiting record become SUCCESS and get its activation time, as a
            // direct success does in saveUserSubmitParams.
            instProperties.setRegistrationStatus(RegistrationStatus.SUCCESS);
            instProperties.setActivationTime(DateTimeUtils.getUtcDateTime());
            boltDataService.update(instProperties);
            // withResult is not called on this path, so registrationResult holds only what
            // convertFrom puts there.
            result.convertFrom(instProperties);
            return result;
        } catch (Exception ex) {
            logger.error(logContext, "Fail to verify GitHub App registration ", ex);
            return withResult(result, RegistrationResultType.INTERNAL_ERROR);
        }
    }

    /**
     * The stored installations of a scanning-service organization, each with its GitHub state.
     */
    @GET
    @Path("/installations")
    @Produces(MediaType.APPLICATION_JSON)
    public List<InstallationDto> getInstallations(@QueryParam("orgToken") String orgToken) {
        ScmLogContext logContext = new ScmLogContext();
        logContext.setLogContext(getLogCtx());
        logContext.setAction("installations");
        List<InstallationDto> installations = new ArrayList<>();
        // Returns every record with this organization token, whatever its registration status.
        List<GitHubAppInstallationProperties> propsList = boltDataService.getEntitiesByField("wsOrgToken",
                boltDataService.valueAsString(orgToken), GitHubAppInstallationProperties.class);
        for (GitHubAppInstallationProperties instProperties : propsList) {
            String mendEnvUrl = null;
            String mendOrgName = null;
            // A missing or unreadable environment gives null from getWsEnvPropById, which leaves
            // the URL and organization name null instead of failing the whole listing.
            WssEnvProperties envProp = getWsEnvPropById(instProperties.getWsEnvPropertiesId());
            if (envProp != null) {
                mendEnvUrl = envProp.getEnvironmentUrl();
                // The organization name is read from the scanning service with the environment's
                // access token, costing one remote call per installation.
                Organization organization = organizationService.getOrgByToken(logContext, mendEnvUrl,
                        envProp.getWssAccessToken(), instProperties.getWsOrgToken());
                mendOrgName = organization != null ? organization.getName() : null;
            }
            // Also fetched per record, so the listing makes one GitHub call for each stored
            // installation.
            Installation ghInstallation = scmService.getInstallation(logContext, instProperties.getGitHubAppId(),
                    instProperties.getSecretName(), instProperties.getGhInstallationId());
            InstallationDto installationDto = new InstallationDto();
            installationDto.convertFrom(instProperties, mendEnvUrl, mendOrgName, ghInstallation);
            installations.add(installationDto);
        }
        return installations;
    }

    /**
     * Lists every stored App key record converted to its DTO, with no filtering or paging.
     */
    @GET
    @Path("/privateKeys")
    @Produces(MediaType.APPLICATION_JSON)
    public List<GitHubAppPrivateKeysDto> getPrivateKeys() {
        List<GitHubAppPrivateKeysDto> keys = new ArrayList<>();
        for (GitHubAppPrivateKey key : boltDataService.getAll(GitHubAppPrivateKey.class)) {
            GitHubAppPrivateKeysDto keyDto = new GitHubAppPrivateKeysDto();
            keyDto.convertFrom(key);
            keys.add(keyDto);
        }
        return keys;
    }

    @POST
    @Path("/installations/{installationId}/suspend")
    public Response suspendInstallation(@PathParam("installationId") String installationId) {
        // Both endpoints delegate to changeSuspension, which answers with a status code and no
        // body.
        return changeSuspension(installationId, true);
    }

    @POST
    @Path("/installations/{installationId}/unsuspend")
    public Response unsuspendInstallation(@PathParam("installationId") String installationId) {
        return changeSuspension(installationId, false);
    }

    /**
     * Sends the suspend or unsuspend call to GitHub with the App id and secret name stored on the
     * record, then reads the installation again to choose the answer: 404 for an unknown id, 500
     * when GitHub's state does not match the request, and 200 otherwise.
     */
    private Response changeSuspension(String installationId, boolean suspend) {
        ScmLogContext logContext = new ScmLogContext();
        logContext.setLogContext(getLogCtx());
        logContext.setAction(suspend ? "suspend" : "unsuspend");
        logContext.setInstallationId(installationId);
        GitHubAppInstallationProperties instProperties = getInstallationProperties(installationId);
        if (instProperties == null) {
            logger.error(logContext, "Can't find GitHub installation");
            return getNoCacheResponseBuilder(Response.Status.NOT_FOUND);
        }
        if (suspend) {
            scmService.suspendInstallation(logContext, instProperties.getGitHubAppId(), instProperties.getSecretName(), installationId);
        } else {
            scmService.unsuspendInstallation(logContext, instProperties.getGitHubAppId(), instProperties.getSecretName(), installationId);
        }
        // The SCM calls only log their failures: the installation as GitHub shows it afterwards tells.
        Installation ghInstallation = scmService.getInstallation(logContext, instProperties.getGitHubAppId(),
                instProperties.getSecretName(), installationId);
        // A set suspendedAt means suspended. For example, after an unsuspend request, a non-null
        // suspendedAt gives true != false and the answer is 500; a null installation also gives
        // 500.
        if (ghInstallation == null || (ghInstallation.getSuspendedAt() != null) != suspend) {
            logger.error(logContext, "Fail to " + (suspend ? "suspend" : "unsuspend") + " GitHub installation");
            return getNoCacheResponseBuilder(Response.Status.INTERNAL_SERVER_ERROR);
        }
        return getNoCacheResponseBuilder(Response.Status.OK);
    }

    /**
     * Copies the submitted fields onto the record and stores them with a single update.
     * additionalProperties and the license time are kept when they are not sent, while every other
     * field overwrites the old value, even with null.
     */
    private void saveUserSubmitParams(RegistrationParamsDto regParams, GitHubAppInstallationProperties instProperties,
                                      WssEnvProperties envProp, RegistrationStatus status) throws ParseException {
        instProperties.setWsEnvPropertiesId(envProp.getId());
        instProperties.setWsOrgToken(regParams.getWsOrganizationToken());
        instProperties.setRegistrationType(RegistrationType.getType(regParams.getRegistrationType()));
        instProperties.setRegistrationUserEmail(regParams.getUserEmail());
        instProperties.setWsAdminEmail(regParams.getWsAdminEmail());
        instProperties.setCountry(regParams.getUserCountry());
        instProperties.setUserIp(regParams.getUserIpAddress());
        instProperties.setShadowOrgToken(regParams.getShadowOrgToken());
        instProperties.setShadowUser(regParams.getShadowUser());
        if (regParams.getAdditionalProperties() != null) {
            instProperties.setAdditionalProperties(regParams.getAdditionalProperties());
        }
        if (StringUtils.isNotBlank(regParams.getLicenseCreationTime())) {
            // A ParseException thrown here leaves the method before update, so nothing from this
            // attempt is stored. Text after a matching prefix is ignored by parse.
            instProperties.setLicenseKeyCreationTime(new SimpleDateFormat(DATE_FORMAT).parse(regParams.getLicenseCreationTime()));
        }
        instProperties.setRegistrationStatus(status);
        // The activation time is stamped only for an immediate success; verifyRegistration stamps
        // it later for the VERIFICATION_NEEDED path.
        if (status == RegistrationStatus.SUCCESS) {
            instProperties.setActivationTime(DateTimeUtils.getUtcDateTime());
        }
        boltDataService.update(instProperties);
    }

    /**
     * Mutates and returns the same DTO, so the request object itself becomes the response.
     */
    private RegistrationParamsDto withResult(RegistrationParamsDto regParams, RegistrationResultType result) {
        regParams.setRegistrationResult(result.toString());
        return regParams;
    }

    private GitHubAppInstallationProperties getInstallationProperties(String installationId) {
        // A blank id returns null without touching the data store, and every caller treats null as
        // not found.
        if (StringUtils.isBlank(installationId)) {
            return null;
        }
        List<GitHubAppInstallationProperties> propsList = boltDataService.getEntitiesByField("ghInstallationId",
                boltDataService.valueAsString(installationId), GitHubAppInstallationProperties.class);
        // When several records share an installation id, the first one returned is used.
        return propsList == null || propsList.isEmpty() ? null : propsList.get(0);
    }

    private List<GitHubAppInstallationProperties> getRegistered(String fieldName, String value) {
        List<GitHubAppInstallationProperties> registered = new ArrayList<>();
        // A blank value yields an empty list, so registration with no organization token or no
        // account id skips that conflict check.
        if (StringUtils.isNotBlank(value)) {
            for (GitHubAppInstallationProperties props : boltDataService.getEntitiesByField(fieldName,
                    boltDataService.valueAsString(value), GitHubAppInstallationProperties.class)) {
                if (RegistrationStatus.SUCCESS == props.getRegistrationStatus()) {
                    registered.add(props);
                }
            }
        }
        return registered;
    }

    private WssEnvProperties getWsEnvProp(String wssEnvIdentifier) {
        List<WssEnvProperties> envProperties = boltDataService.getEntitiesByField("environmentId",
                boltDataService.valueAsString(wssEnvIdentifier), WssEnvProperties.class);
        // The first match is used, and an unknown identifier gives null, which registration
        // reports as WSS_ENV_NOT_EXIST.
        return envProperties == null || envProperties.isEmpty() ? null : envProperties.get(0);
    }

    private WssEnvProperties getWsEnvPropById(String wsEnvPropertiesId) {
        // Any exception from getById is swallowed and returned as null, so the installations
        // listing goes on for that record.
        try {
            return boltDataService.getById(wsEnvPropertiesId, WssEnvProperties.class);
        } catch (Exception ex) {
            return null;
        }
    }
}
