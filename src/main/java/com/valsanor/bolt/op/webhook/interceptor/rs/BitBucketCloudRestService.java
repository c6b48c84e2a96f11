/*
 * Serves the HTTP endpoints a Bitbucket Cloud app calls under /bb-app: the app descriptor, a
 * health check, the installed and uninstalled lifecycle callbacks, and a post-install page whose
 * form submits a license key to /register. The installed callback checks the app key and event
 * type, authenticates the caller, stores the shared secret in the key vault under a name derived
 * from the client id, and creates an installation record in REGISTRATION status. Registration
 * parses the license key, fetches user keys from the matching environment, fills the record, marks
 * it SUCCESS and enqueues an INSTALL message. Uninstall enqueues an UNINSTALL message only for
 * records that already have an environment id. The queue producer and the page template are static
 * and are filled by the first instance constructed.
 */
package com.valsanor.bolt.op.webhook.interceptor.rs;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.th.BitbucketAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.op.webhook.interceptor.rs.dto.BBInstallationEventDto;
import com.valsanor.bolt.op.webhook.interceptor.rs.dto.RegistrationParams;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.service.UserService;
import com.valsanor.bolt.webhook.BbcWebHookEventTypes;
import com.valsanor.bolt.webhook.WebHookMsg;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.keyvault.KeyVault;
import com.valsanor.common.licenseKey.LicenseKeyUtils;
import com.valsanor.common.licenseKey.LicenseParameters;
import com.valsanor.common.licenseKey.LicenseResultType;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.StringUtils;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Map;

@Path("/bb-app")
public class BitBucketCloudRestService {
	/**
	 * Configuration key for the webhook queue name; the default below is used only when the key is
	 * absent at the moment the shared producer is first created.
	 */
	private static final String WEBHOOK_QUEUE_NAME_KEY = "bolt4gh.webhook.queue.name";
	private static final String WEBHOOK_QUEUE_NAME_DEFAULT_VALUE = "webhookbbc";
	/**
	 * File name resolved against the configuration home directory in getDescriptor.
	 */
	private static final String DESCRIPTOR_FILE_PATH = "bitbucket-cloud-app-descriptor.json";
	private static final String AUTHORIZATION_HEADER = "Authorization";
	/**
	 * Prefix the Authorization header must start with, including the trailing space;
	 * getJwtFromHeaders strips exactly this length, so "JWT abc" yields "abc".
	 */
	private static final String JWT = "JWT ";
	/**
	 * Configuration key for the expected app key; installed and uninstalled payloads whose key
	 * differs, ignoring case, are answered with 401.
	 */
	private static final String BB_APP_KEY = "bb.app.key";
	/**
	 * Shared by all instances; created by the first constructor call and then reused, so later
	 * instances ignore any change to the configured queue name.
	 */
	private static QueueProducer webHookQueue;
	/**
	 * Page template with placeholders for the jwt, the log context and the error block; if loading
	 * fails it stays null and the next constructor call tries again.
	 */
	private static String postInstallHtml = null;
	/**
	 * When true, installed events are authenticated with a JWT checked against the shared secret
	 * carried in that same payload, instead of by the client key lookup path.
	 */
	private static final String IS_DEVELOP_APP_KEY = "bolt4gh.bbc.is.develop.app";
	private static final boolean IS_DEVELOP_APP_DEFAULT_VALUE = false;
	private static final String HSTS_HEADER_NAME = "Strict-Transport-Security";
	/**
	 * Sent on most responses; under HSTS it asks browsers to use only HTTPS for 31536000 seconds
	 * (365 days), subdomains included.
	 */
	private static final String HSTS_HEADER_VALUE = "max-age=31536000; includeSubDomains; preload";

	private final Logger logger;
	private final BoltDataService dataService;
	private final String appKey;
	private final KeyVault keyVault;
	private final JsonSerializer jsonSerializer;
	private final String configurationPath;
	private final ScmWebhookService scmWebhookService;
	private final LicenseKeyUtils licenseKeyUtils;
	private final UserService userService;
	private final ScmService scmService;
	/**
	 * Read once at construction; selects the authentication path in handleInstall.
	 */
	private final boolean isDevelopApp;

	/**
	 * Resolves every collaborator from the container and reads configuration; the two static
	 * fields are filled only while still null, so only the first instance creates the producer and
	 * reads the template.
	 */
	public BitBucketCloudRestService(IocContainer ioc) {

		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);

		this.logger = loggerFactory.getLogger(BitBucketCloudRestService.class);
		this.dataService = ioc.get(BoltDataService.class);
		this.keyVault = ioc.get(KeyVault.class);
		this.jsonSerializer = ioc.get(JsonSerializer.class);
		this.scmWebhookService = ioc.get(ScmWebhookService.class);
		this.licenseKeyUtils = ioc.get(LicenseKeyUtils.class);
		this.userService = ioc.get(UserService.class);
		this.scmService = ioc.get(ScmService.class);

		ConfigurationMgr config = ioc.get(ConfigurationMgr.class);

		this.configurationPath = config.getConfigHomePath();
		this.isDevelopApp = config.getBoolean(IS_DEVELOP_APP_KEY, IS_DEVELOP_APP_DEFAULT_VALUE);
		// The value that every incoming lifecycle payload's key is compared with.
		this.appKey = config.getString(BB_APP_KEY);
		if (webHookQueue == null) {
			String webhookQueueName = config.getString(WEBHOOK_QUEUE_NAME_KEY, WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
			QueueFactory queueFactory = ioc.get(QueueFactory.class);
			webHookQueue = queueFactory.getQueueProducer(webhookQueueName);
		}
		if (postInstallHtml == null) {
			postInstallHtml = loadPostInstallHtml();
		}

	}

	/**
	 * Answers an empty 200 with the HSTS header; it checks no dependency.
	 */
	@GET
	@Path("/healthcheck")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response healthcheck() {
		return Response.status(Response.Status.OK)
				.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
				.build();
	}

	/**
	 * Renders the registration page for the jwt query parameter; a blank jwt, or one whose issuer
	 * cannot be resolved, gets 401 and no page.
	 */
	@GET
	@Path("/postInstall")
	public Response postInstall(@QueryParam("jwt") @DefaultValue("") final String jwt) {
		ScmLogContext logContext = new ScmLogContext();
		logContext.setAction("post install");
		logger.info("Start handling BB app post install page");

		if (StringUtils.isBlankOrWhitespace(jwt)) {
			logger.warn(logContext, "JWT is missing...");
			return Response.status(Response.Status.UNAUTHORIZED)
					.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
					.build();
		}

		// The third argument is null, so no secret is supplied from the request; a null result is
		// treated as an unauthenticated token.
		String clientId = scmWebhookService.getJwtIssuer(logContext, jwt, null);
		if (clientId == null) {
			logger.warn(logContext, "Payload is not authenticated, skipping post install page.");
			return Response.status(Response.Status.UNAUTHORIZED)
					.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
					.build();
		}
		// The issuer becomes the installation id of the log context, so later log lines and the
		// support token shown on the page carry it.
		logContext.setInstallationId(clientId);
		logger.info("Finish handling BB app post install page.");

		// The same jwt is written into the page so the form can send it back to /register.
		String registrationPage = getRegistrationHtml(logContext, jwt);
		return Response.ok(registrationPage)
				.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
				.build();
	}

	/**
	 * Handles the form submit; the optional logContext parameter restores the context string the
	 * page carried, so logs of the page view and of the registration share it.
	 */
	@GET
	@Path("/register")
	public Response register(@QueryParam("jwt") @DefaultValue("") final String jwt,
			@QueryParam("licenseKey") @DefaultValue("") final String licenseKey,
			@QueryParam("logContext") @DefaultValue("") final String logContextStr) {
		ScmLogContext logContext = new ScmLogContext();
		if (StringUtils.isNotBlankOrWhitespace(logContextStr)) {
			logContext.setLogContext(logContextStr);
		}
		logContext.setAction("registration");
		logger.info("Start handling BB app registration request");

		if (StringUtils.isBlankOrWhitespace(jwt)) {
			logger.warn(logContext, "JWT is missing...");
			return Response.status(Response.Status.UNAUTHORIZED)
					.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
					.build();
		}

		String clientId = scmWebhookService.getJwtIssuer(logContext, jwt, null);
		if (clientId == null) {
			logger.warn(logContext, "Payload is not authenticated, skipping post install page.");
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		logContext.setInstallationId(clientId);

		// A null result means success; otherwise the message is shown on a re-rendered page
		// holding the same jwt, so the user can correct the key and submit again.
		String error = registerInstallation(logContext, clientId, licenseKey);

		if (error != null) {
			String registrationPage = getRegistrationHtml(logContext, jwt, error);
			return Response.ok(registrationPage)
					.build();

		} else {
			// After a successful registration the browser is sent back to bitbucket.org with a 307
			// redirect.
			return Response
					.temporaryRedirect(URI.create("https://bitbucket.org/"))
					.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
					.build();
		}

	}

	/**
	 * Serves the app descriptor JSON, read from disk on every call; when reading fails the
	 * response body is null.
	 */
	@GET
	@Path("/descriptor")
	@Produces(MediaType.APPLICATION_JSON)
	public Response createSecurityDashboardReport() {

		ScmLogContext logContext = new ScmLogContext();
		logContext.setEvent("descriptor");
		logger.info(logContext, "BB app descriptor endpoint called");

		return Response.ok(getDescriptor(logContext))
				.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
				.build();
	}

	@POST
	@Path("/installed")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response handleInstall(@Context HttpHeaders headers, String payloadStr) {
		// Deserialization happens before the try block, so a failure here is not turned into the
		// 500 response by the catch below.
		BBInstallationEventDto payload = jsonSerializer.deserialize(payloadStr, BBInstallationEventDto.class);
		ScmLogContext logContext = new ScmLogContext();
		logContext.setEvent("installed");
		logger.info(logContext, "Intercepted BB installed event");

		try {
			// The app key check runs first, so payloads for another app are refused before any
			// authentication or storage work.
			if (!appKey.equalsIgnoreCase(payload.getKey())) {
				logger.warn(logContext, "Unknown BB app key: " + payload.getKey());
				return Response.status(Response.Status.UNAUTHORIZED)
						.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
						.build();
			}

			// The event type must equal "installed" exactly, case included.
			if (!"installed".equals(payload.getEventType())) {
				logger.warn(logContext, "Incorrect event type: " + payload.getEventType());
				return Response.status(Response.Status.UNAUTHORIZED)
						.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
						.build();
			}

			// Every occurrence of the shared secret in the raw body is replaced by asterisks
			// before the body is logged; with a blank secret the body is logged unchanged.
			String maskedPayload = StringUtils.isNotBlankOrWhitespace(payload.getSharedSecret())
					? payloadStr.replace(payload.getSharedSecret(), "********")
					: payloadStr;

			String clientId;
			// The request's JWT is verified with the secret from this same payload, and its issuer
			// becomes the client id.
			if (isDevelopApp) {
				String jwt = getJwtFromHeaders(logContext, headers);
				if (jwt == null) {
					logger.warn(logContext, "Missing JWT header, skipping payload");
					logger.info(logContext, "payload: " + maskedPayload);
					return Response.status(Response.Status.UNAUTHORIZED)
							.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
							.build();
				}

				clientId = scmWebhookService.getJwtIssuer(logContext, jwt, payload.getSharedSecret());
				if (clientId == null) {
					logger.warn(logContext, "Payload is not authenticated, skipping payload");
					return Response.status(Response.Status.UNAUTHORIZED)
							.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
							.build();
				}
			} else {
				// The payload's client key is taken as the client id for a first install; only
				// when a record for that client already exists must the request also carry a JWT
				// whose issuer equals that client key. For example, a repeated install for an
				// existing client with no Authorization header gets 401.
				if (payload.getClientKey() == null) {
					logger.warn(logContext, "Could not find client key in payload: " + maskedPayload);
					return Response.status(Response.Status.UNAUTHORIZED)
							.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
							.build();
				}

				clientId = payload.getClientKey();
				List<BitbucketAppInstallationProperties> existingInstallations = dataService
						.getBitbucketAppInstallationByClientId(clientId);
				if (existingInstallations != null && !existingInstallations.isEmpty()) {
					String jwt = getJwtFromHeaders(logContext, headers);
					if (jwt == null || !clientId.equals(scmWebhookService.getJwtIssuer(logContext, jwt, null))) {
						logger.warn(logContext, "Payload is not authenticated for existing installation, skipping payload");
						return Response.status(Response.Status.UNAUTHORIZED)
								.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
								.build();
					}
				}
			}

			// The secret is written on every accepted install, including repeats for a client
			// whose record already exists; a false result stops the handler with 500 before any
			// record is created.
			String secretName = getSecretName(clientId);
			boolean success = keyVault.createSecret(secretName, payload.getSharedSecret());
			if (!success) {
				logger.error(logContext, "Failed to save shared secret in key vault");
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
						.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
						.build();
			}

			List<BitbucketAppInstallationProperties> bbAppInstallations = dataService
					.getBitbucketAppInstallationByClientId(clientId);
			// An existing record is left untouched, so its registration status and stored keys are
			// not reset by a repeated install.
			if (bbAppInstallations != null && !bbAppInstallations.isEmpty()) {
				logger.warn(logContext, "BB installation already exists! id: " + bbAppInstallations.get(0).getId());
			} else {
				BitbucketAppInstallationProperties bbInstallation = new BitbucketAppInstallationProperties();
				bbInstallation.setCreatedDate(new Date());
				bbInstallation.setModifiedDate(new Date());
				bbInstallation.setBbAppKey(payload.getKey());
				bbInstallation.setBbClientId(clientId);
				bbInstallation.setBbAccountId(payload.getPrincipal().getUuid());
				// Fetches a token for the new installation to look up the workspace name; if the
				// token or the account lookup fails, the principal's display name from the payload
				// is kept.
				String scmToken = scmService.getInstallationAccessToken(logContext, clientId, null, null);
				String bbAccountName = payload.getPrincipal().getDisplay_name();
				if (scmToken != null) {
					Account account = scmService.getAccount(logContext, scmToken,
							new ScmOwnerIdentifiers(payload.getPrincipal().getUuid()));
					if (account != null) {
						bbAccountName = account.getName();
					} else {
						logger.warn(logContext, "Failed to retrieve workspace details");
					}
				} else {
					logger.warn(logContext, "Failed to create scm token");
				}
				bbInstallation.setBbAccountName(bbAccountName);
				bbInstallation.setBbPublicKey(payload.getPublicKey());
				// New records start in REGISTRATION; registerInstallation moves them to SUCCESS.
				bbInstallation.setRegistrationStatus(RegistrationStatus.REGISTRATION);

				dataService.add(bbInstallation);
			}

			logger.info(logContext, "Finished handling BB install event");
			return Response.status(Response.Status.OK)
					.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
					.build();

		} catch (Exception ex) {
			logger.error(logContext, "Failed to handle BB install event", ex);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
					.build();
		}

	}

	/**
	 * Deterministic, so the same client id always maps to the same key vault entry; the "BB-"
	 * prefix is followed by the SHA-1 checksum of the client id.
	 */
	private String getSecretName(String clientId) throws NoSuchAlgorithmException {
		return "BB-" + ChecksumCalculator.calculateSha1(clientId);
	}

	/**
	 * Unlike install, always requires a JWT, verified with the shared secret carried in the
	 * uninstall payload.
	 */
	@POST
	@Path("/uninstalled")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response handleUninstall(@Context HttpHeaders headers, String payloadStr) {
		BBInstallationEventDto payload = jsonSerializer.deserialize(payloadStr, BBInstallationEventDto.class);
		ScmLogContext logContext = new ScmLogContext();
		logContext.setEvent("uninstalled");
		logger.info(logContext, "Intercepted BB uninstalled event");

		try {
			if (!appKey.equalsIgnoreCase(payload.getKey())) {
				logger.warn(logContext, "Unknown BB app key: " + payload.getKey());
				return Response.status(Response.Status.UNAUTHORIZED)
						.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
						.build();
			}

			if (!"uninstalled".equals(payload.getEventType())) {
				logger.warn(logContext, "Incorrect event type: " + payload.getEventType());
				return Response.status(Response.Status.UNAUTHORIZED)
						.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
						.build();
			}
			String jwt = getJwtFromHeaders(logContext, headers);
			if (jwt == null) {
				logger.warn(logContext, "Missing JWT header, skipping payload");
				if (StringUtils.isNotBlankOrWhitespace(payload.getSharedSecret())) {
					logger.info(logContext, "payload: " + payloadStr.replace(payload.getSharedSecret(), "********"));
				} else {
					logger.info(logContext, "payload: " + payloadStr);
				}
				return Response.status(Response.Status.UNAUTHORIZED)
						.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
						.build();
			}

			String clientId = scmWebhookService.getJwtIssuer(logContext, jwt, payload.getSharedSecret());
			if (clientId == null) {
				logger.warn(logContext, "Payload is not authenticated, skipping payload");
				return Response.status(Response.Status.UNAUTHORIZED)
						.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
						.build();
			}

			List<BitbucketAppInstallationProperties> bbAppInstallations = dataService
					.getBitbucketAppInstallationByClientId(clientId);
			// Only the first matching record is used. An uninstall message is queued only when it
			// has an environment id, which is set on successful registration; the record itself is
			// not removed here.
			if (bbAppInstallations != null && !bbAppInstallations.isEmpty()) {
				BitbucketAppInstallationProperties bbInstallation = bbAppInstallations.get(0);
				if (bbInstallation.getWsEnvPropertiesId() != null) {
					this.enqueueUninstallEvent(logContext, clientId, bbInstallation.getWsEnvPropertiesId());
				}
			} else {
				// A missing record still yields 200.
				logger.warn(logContext, "BB installation not found in DB. cliendId: " + clientId);
			}
			logger.info(logContext, "Finished handling BB uninstall event");
			return Response.status(Response.Status.OK)
					.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
					.build();
		} catch (Exception ex) {
			logger.error(logContext, "Failed to handle BB uninstall event", ex);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.header(HSTS_HEADER_NAME, HSTS_HEADER_VALUE)
					.build();
		}
	}

	/**
	 * Renders the page with no error block.
	 */
	private String getRegistrationHtml(LogContext logContext, String jwt) {
		return getRegistrationHtml(logContext, jwt, null);
	}

	/**
	 * Fills the {JWT_VALUE}, {LOG_CONTEXT_VALUE} and {ERROR_DIVS} placeholders; the log context is
	 * HTML-escaped, and with a null error the error placeholder is replaced by an empty string so
	 * it disappears from the page.
	 */
	private String getRegistrationHtml(LogContext logContext, String jwt, String error) {
		String errorDiv = "";
		String ctx = escapeHtml(logContext.getLogContext());
		if (error != null) {
			errorDiv = "<div style=\"color:red; padding: 5px;\">" + error + "</div>\n"
					+ "\t\t\t\t\t\t\t\t\t<div style=\"font-size: 13px; padding-right: 5px;\">Support token: "
					+ ctx + "</div>\n";

		}
		return postInstallHtml.replace("{JWT_VALUE}", jwt).replace("{LOG_CONTEXT_VALUE}", ctx)
				.replace("{ERROR_DIVS}", errorDiv);
	}

	/**
	 * Escapes the five HTML special characters; "&" is replaced first so entities added by the
	 * later replacements are not escaped again, e.g. "<" becomes "&lt;" and not "&amp;lt;". Null
	 * is returned unchanged.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * True when any installation record already carries this org token, so one org can be linked
	 * to only one installation record.
	 */
	private boolean isMultipleBbAccounts(String orgToken) {
		List<BitbucketAppInstallationProperties> properties = this.dataService
				.getBitbucketAppInstallationByWsOrg(orgToken);
		return properties.size() > 0;
	}

	/**
	 * Copies the submitted values and user keys onto the record, sets the given status and a UTC
	 * modification time, then persists it; the environment id string is parsed as an int, and a
	 * non-numeric id throws.
	 */
	private void saveUserSubmitParams(ScmLogContext logContext, RegistrationParams regParams,
			BitbucketAppInstallationProperties intProperties, WssEnvProperties envProp, RegistrationStatus status) {
		intProperties.setWsServiceUserEmail(regParams.getServiceUserEmail());
		intProperties.setWsEnvPropertiesId(Integer.parseInt(envProp.getId()));
		intProperties.setWsOrgToken(regParams.getOrgToken());
		intProperties.setWsServiceUserKey(regParams.getServiceUserKey());
		intProperties.setWsShadowOrgToken(regParams.getShadowOrgToken());
		intProperties.setWsShadowServiceUserKey(regParams.getShadowUserKey());
		intProperties.setRegistrationStatus(status);
		intProperties.setModifiedDate(DateTimeUtils.getUtcDateTime());

		this.dataService.update(intProperties);
	}

	/**
	 * Looks environments up by environmentId; the first match wins and null means none was found.
	 */
	private WssEnvProperties getWsEnvProp(ScmLogContext logContext, String wssEvnIdentifier) {
		List<WssEnvProperties> envProperties = this.dataService.getEntitiesByField("environmentId",
				this.dataService.valueAsString(wssEvnIdentifier), WssEnvProperties.class);
		if (envProperties != null && !envProperties.isEmpty()) {
			return envProperties.get(0);
		}
		logger.error(logContext, "Can't find Mend environment " + wssEvnIdentifier);
		return null;
	}

	/**
	 * Returns null on success or a user-facing message. Cheap input checks come first, then the
	 * remote user key lookups, then the record checks, and only then the save and enqueue; any
	 * exception becomes "Internal Error". enqueueEvent logs and swallows its own failures, so a
	 * saved SUCCESS record still reports success even when queueing failed.
	 */
	private String registerInstallation(ScmLogContext logContext, String clientId, String licenseKey) {
		try {
			if (StringUtils.isBlankOrWhitespace(licenseKey)) {
				logger.warn(logContext, "License key cannot be empty...");
				return "License key cannot be empty...";
			}
			RegistrationParams regParams = parseLicenseKey(logContext, licenseKey);
			if (regParams.getError() != null) {
				return regParams.getError();
			}
			WssEnvProperties envProp = getWsEnvProp(logContext, regParams.getUniqueEnvIdentifier());
			if (envProp == null) {
				logger.error(logContext, "Can't find Mend environment " + regParams.getUniqueEnvIdentifier());
				return "The license key was created in an unsupported Mend environment";
			}

			String wssUrl = envProp.getEnvironmentUrl();
			String wssAccessToken = envProp.getWssAccessToken();

			String serviceUserKey = userService.getUserKeys(logContext, wssUrl, wssAccessToken,
					regParams.getServiceUserEmail());
			if (StringUtils.isBlankOrWhitespace(serviceUserKey)) {
				logger.error(logContext, "Failed to retrieve service user key: " + regParams.getServiceUserEmail());
				return "Failed to retrieve service user key";

			}
			regParams.setServiceUserKey(serviceUserKey);

			String shadowUserKey = userService.getUserKeys(logContext, wssUrl, wssAccessToken,
					regParams.getShadowUserEmail());

			if (StringUtils.isBlankOrWhitespace(shadowUserKey)) {
				logger.error(logContext, "Failed to retrieve shadow user key: " + regParams.getShadowUserEmail());
				return "Failed to retrieve user key";

			}
			regParams.setShadowUserKey(shadowUserKey);

			List<BitbucketAppInstallationProperties> intsProperties = dataService
					.getBitbucketAppInstallationByClientId(clientId);
			if (intsProperties == null || intsProperties.isEmpty()) {
				logger.error(logContext, "Can't find BB installation");
				return "Bitbucket Cloud installation does not exist";
			}
			BitbucketAppInstallationProperties intProperties = intsProperties.get(0);
			// A record already in SUCCESS is refused, so a second submit cannot overwrite the
			// stored keys.
			if (RegistrationStatus.SUCCESS == intProperties.getRegistrationStatus()) {
				logger.error(logContext, "Bitbucket Cloud installation already registered");
				return "Installation already registered";
			}

			// Checked after the user key lookups, so an org conflict is reported only once the
			// license and users resolve.
			boolean isMultipleBbAccount = isMultipleBbAccounts(regParams.getOrgToken());
			if (isMultipleBbAccount) {
				logger.error(logContext,
						"The Mend org already has a different Bitbucket Cloud workspace integrated with it: "
								+ regParams.getOrgToken());
				return "The Mend org already has a different Bitbucket Cloud workspace integrated with it";
			}

			// Saving before enqueueing makes the record show the environment id that the queued
			// INSTALL message refers to.
			this.saveUserSubmitParams(logContext, regParams, intProperties, envProp, RegistrationStatus.SUCCESS);
			this.enqueueInstallEvent(logContext, clientId, envProp);
		} catch (Exception ex) {
			logger.error(logContext, "Fail to finish Bitbucket App registration ", ex);
			return "Internal Error";
		}
		return null;
	}

	/**
	 * Never throws and never returns null: a SUCCESS status fills the fields, INSTALLATION_TIMEOUT
	 * sets "License key timed out", and any other status or exception sets "Invalid license key".
	 * Callers must check getError first.
	 */
	private RegistrationParams parseLicenseKey(ScmLogContext logContext, String licenseKey) {
		RegistrationParams regParams = new RegistrationParams();
		try {
			LicenseParameters licenseParams = licenseKeyUtils.parserLicenseKey(licenseKey);
			if (licenseParams.getStatus().equals(LicenseResultType.SUCCESS)) {
				regParams.setServiceUserEmail(licenseParams.getIssuerEmail());
				regParams.setOrgToken(licenseParams.getOrgToken());
				regParams.setUniqueEnvIdentifier(licenseParams.getWsEnvIdentifier());
				regParams.setShadowOrgToken(licenseParams.getShadowOrgToken());
				regParams.setShadowUserEmail(licenseParams.getShadowUser());
			} else if (licenseParams.getStatus().equals(LicenseResultType.INSTALLATION_TIMEOUT)) {
				logger.warn(logContext, "License key timed out: " + licenseKey);
				regParams.setError("License key timed out");
			} else {
				logger.error(logContext, "Invalid license key: " + licenseKey);
				regParams.setError("Invalid license key");
			}
		} catch (Exception ex) {
			logger.error(logContext, "Failed to parse license key: " + licenseKey);
			regParams.setError("Invalid license key");
		}
		return regParams;
	}

	/**
	 * Only the first Authorization value is used, and it must start with "JWT " exactly, case
	 * included. On failure every request header name and value is logged and null is returned.
	 */
	private String getJwtFromHeaders(LogContext logContext, HttpHeaders headers) {
		List<String> authVals = headers.getRequestHeaders().get(AUTHORIZATION_HEADER);
		if (authVals == null || authVals.isEmpty() || !authVals.get(0).startsWith(JWT)) {
			logger.error(logContext, "Could not find Authorization header");

			logger.info(logContext, "Headers:");
			for (Map.Entry<String, List<String>> header : headers.getRequestHeaders().entrySet()) {
				logger.info(logContext,
						"key: [" + header.getKey() + "], value: [" + String.join(",", header.getValue()) + "]");
			}
			return null;
		}
		return authVals.get(0).substring(JWT.length());
	}

	/**
	 * The file is read on each call and decoded with the platform default charset; an IOException
	 * is logged and null is returned.
	 */
	private String getDescriptor(LogContext logContext) {
		String filePath = this.configurationPath + File.separator + DESCRIPTOR_FILE_PATH;
		String fileContent = null;
		try {
			byte[] bytes = Files.readAllBytes(Paths.get(filePath));
			fileContent = new String(bytes);
		} catch (IOException e) {
			logger.error(logContext, "Failed to read descriptor file in path: " + filePath);
		}
		return fileContent;
	}

	/**
	 * The Integer id is turned into a string to match the string id the INSTALL path passes.
	 */
	private void enqueueUninstallEvent(ScmLogContext logContext, String clientId, Integer envId) {
		this.enqueueEvent(logContext, clientId, envId.toString(), BbcWebHookEventTypes.UNINSTALL);
	}

	private void enqueueInstallEvent(ScmLogContext logContext, String clientId, WssEnvProperties envProp) {
		this.enqueueEvent(logContext, clientId, envProp.getId(), BbcWebHookEventTypes.INSTALL);
	}

	/**
	 * Builds a message with the log context string, a JSON payload holding the action and an
	 * installation with the client id, the event type and the environment id, then sends it;
	 * failures are logged and not rethrown.
	 */
	private void enqueueEvent(ScmLogContext logContext, String clientId, String envId, BbcWebHookEventTypes eventType) {
		try {
			WebHookMsg msg = new WebHookMsg();
			msg.setLogCtx(logContext.getLogContext());

			InstallationPayload installationPayload = new InstallationPayload();
			installationPayload.setAction(eventType.value());
			installationPayload.setInstallation(new Installation(clientId));

			msg.setPayload(jsonSerializer.serialize(installationPayload));
			msg.setWebHookEvent(eventType.value());
			msg.setEnvId(envId);

			webHookQueue.sendMessage(msg);
		} catch (Exception ex) {
			logger.error(logContext, "Failed to enqueue a BB " + eventType.value() + " event", ex);
		}
	}

	/**
	 * Reads the classpath resource in 16 KB chunks and decodes it with the platform default
	 * charset; any failure, including a missing resource, is logged and null is returned.
	 */
	private String loadPostInstallHtml() {
		String postInstallHtml = null;
		try {
			InputStream inputStream = getClass().getResourceAsStream("/bitbucketCloudPostInstallation.html");
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int nRead;
			byte[] data = new byte[16384];

			while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}

			buffer.flush();

			postInstallHtml = buffer.toString();
			buffer.close();
			inputStream.close();
		} catch (Exception ex) {
			logger.error("Failed to load post install html", ex);
		}

		return postInstallHtml;

	}

}
