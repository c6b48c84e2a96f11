/*
 * Reconciles GitHub app installations and their repositories against installations recorded as
 * attributes of the WS organization and its projects, and queues webhook-style payloads for each
 * difference. runModule schedules syncGhe on a single-thread executor that runs at once and then
 * every DEFAULT_SCHEDULER_REPEAT; the same method is also reachable at the /sync HTTP path.
 * syncGhe collects both installation sets and handles them in three ways. Installations found only
 * on GitHub get an installation event. Installations on both sides get a repository diff.
 * Installations found only on the WS side get a delete installation event. WS lookups parse
 * "prefix_id" attribute values into bare ids so they can be compared with GitHub ids.
 */
package com.valsanor.bolt.module.sync;

import com.valsanor.bolt.manager.GhePayloadManager;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.bolt.service.ProjectService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.webhook.GhWebHookEventTypes;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.PlainHttpServer;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *  Periodically compares the GHE app installations and their repositories with the ones known to Mend
 *  and queues installation events for the differences
 */
public class GheSyncModule extends BaseModule {

	/**
	 * Read as milliseconds in runModule: 21,600,000 ms / 3,600,000 ms per hour = 6 hours between
	 * run starts.
	 */
	private static final long DEFAULT_SCHEDULER_REPEAT = 21_600_000; // 6 hours
	/**
	 * Configuration keys. The GitHub app id and private key name are passed to scmService for
	 * token requests, and the wss keys address the WS organization API. Each sync run reads the
	 * values again through config.
	 */
	private static final String GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY = "github.private.key";
	private static final String GH_APPLICATION_ID = "gh.application.id";
	protected static final String WSS_ORG_TOKEN = "wss.org.token";
	protected static final String WSS_API_URL = "wss.api.url";
	protected static final String WSS_ORG_ADMIN_KEY = "wss.org.admin.key";

	private Logger logger;
	protected ConfigurationMgr config;
	private ScmService scmService;
	private ScheduledExecutorService scheduledService;
	private OrganizationService organizationService;
	private ProjectService projectService;
	private GhePayloadManager payloadManager;

	public GheSyncModule(ModuleHandler moduleHandler, IocContainer ioc) {
		super(moduleHandler);
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(GheSyncModule.class);
		this.scmService = ioc.get(ScmService.class);
		this.config = ioc.get(ConfigurationMgr.class);
		this.organizationService = ioc.get(OrganizationService.class);
		this.projectService = ioc.get(ProjectService.class);
		this.payloadManager = new GhePayloadManager(ioc);
	}

	@Override
	public void init() {
		// Must run before runModule, which uses scheduledService. The wrapper logs an exception
		// from a periodic task before the executor stops repeating it.
		scheduledService = new ScheduledExecutorExceptionWrapper(1);
	}

	@Override
	protected void runModule() {
		// An initial delay of 0 starts a sync immediately. With a fixed rate, a run that outlasts
		// the period delays the next start instead of overlapping it, and a run that throws
		// cancels every later run.
		scheduledService.scheduleAtFixedRate(createSchedulesRunnable(), 0, DEFAULT_SCHEDULER_REPEAT, TimeUnit.MILLISECONDS);
	}

	@Override
	public void stop() {

	}

	/**
	 * All working state is local to the call, so each run, scheduled or through /sync, starts from
	 * fresh lookups on both sides.
	 */
	@PlainHttpServer.Path("/sync")
	public void syncGhe() {
		LogContext logContext = new LogContext();
		String ghAppId = config.getString(GH_APPLICATION_ID);
		String secretName = config.getString(GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY);
		String wsOrgToken = config.getString(WSS_ORG_TOKEN);
		logger.info(logContext, "Starting GHE sync. OrgToken: " + wsOrgToken);
		List<Installation> gheInstallations = scmService.getAllAppInstallations(logContext, ghAppId, secretName);
		Set<String> wsInstallations = getExistingWsInstallations(logContext);
		// An empty or null result on either side stops the run before any event is queued. Without
		// this check, a null WS set would fail at the contains call, and an empty GitHub list
		// would leave every WS installation to be deleted.
		if (gheInstallations == null || gheInstallations.isEmpty() || wsInstallations == null || wsInstallations.isEmpty()) {
			logger.warn(logContext, "No installations found, sync canceled. OrgToken: " + wsOrgToken);
			return;
		}
		for (Installation installation : gheInstallations) {
			String installationId = installation.getId();
			// A new installation token is requested for each installation and reused for its
			// repository listing and pull request checks.
			String installationAccessToken = scmService.getInstallationAccessToken(logContext, installationId, ghAppId, secretName);
			List<Repository> repositories = scmService.getInstallationRepositories(logContext, installationAccessToken);
			// An installation found only on GitHub gets a full installation event listing all its
			// repositories. A null repository list skips the event for this run.
			if (!wsInstallations.contains(installationId)) {
				if (repositories != null) {
					logger.info(logContext, "Installation exists in GHE and not in Mend. Creating installation event. Id: " + installationId + ", repositories: " + repositories.size());
					createInstallationEvent(logContext, installation, repositories);
				} else {
					logger.warn(logContext, "Installation exists in GHE and not in Mend, but has no repositories. Did not create an installation event. Id: " + installationId);
				}
			} else {
				// Removing matched ids leaves wsInstallations holding only installations absent
				// from GitHub, which the loop below deletes. Example: GitHub {1,2} and WS {2,3}
				// give 1 an installation event, 2 a repository diff and 3 a delete event.
				wsInstallations.remove(installationId);
				syncInstallationRepositories(logContext, installation, repositories, installationAccessToken);
			}
		}
		for (String installationId : wsInstallations) {
			logger.info(logContext, "Installation exists in Mend and not in GHE. Creating delete installation event. Id: " + installationId);
			// Queues nothing if no project of the installation yields both an account id and a
			// name.
			removeInstallationFromWs(logContext, installationId);
		}
	}

	private Runnable createSchedulesRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				syncGhe();
			}
		};
	}

	/**
	 * Matches repositories by id. One INSTALLATION_REPOSITORIES event carries both the added and
	 * the removed lists, and no event is sent when both are empty.
	 */
	private void syncInstallationRepositories(LogContext logContext, Installation installation, List<Repository> ghRepositories, String accessToken) {
		if (ghRepositories == null) {
			logger.warn(logContext, "Could not list GHE repositories, skipping repository sync. Installation: " + installation.getId());
			return;
		}
		// Null when the project lookup returned null, and in that case no repository diff is made
		// for this installation.
		Map<String, Repository> wsRepositories = getWsRepositoryIds(logContext, installation);
		if (wsRepositories == null) {
			return;
		}
		List<Repository> reposToAdd = new ArrayList<>();
		for (Repository ghRepository : ghRepositories) {
			String repoId = ghRepository.getId();
			if (wsRepositories.containsKey(repoId)) {
				// The map is a fresh HashMap built per call, so removing matches here is local.
				// The entries left after the loop form the removal set.
				wsRepositories.remove(repoId);
			} else {
				// A repository with an open configuration pull request is left out of reposToAdd,
				// so this run neither adds nor removes it.
				boolean openComfigurationPullRequestExists = scmService.isOpenConfigurationPullRequestsExist(logContext, accessToken,
						ScmRepoIdentifiers.fromRepo(ghRepository));
				if (!openComfigurationPullRequestExists) {
					logger.info(logContext, "Repository exists in gh installation but not on Mend. Adding to modified repo install event. Installation: " +
							installation.getId() + ", owner: " + ghRepository.getAccount().getName() + ", repo: " + ghRepository.getName());
					reposToAdd.add(ghRepository);
				}
			}
		}
		List<Repository> reposToRemove = new ArrayList<>();
		for (Map.Entry<String, Repository> wsRepo : wsRepositories.entrySet()) {
			Repository wsRepository = wsRepo.getValue();
			logger.info(logContext, "Repository exists in Mend installation but not on GHE. Adding to modified repo install event. Installation: " +
					installation.getId() + ", owner: " + wsRepository.getAccount().getName() + ", repo: " + wsRepository.getName());
			reposToRemove.add(wsRepository);
		}
		if (!reposToAdd.isEmpty() || !reposToRemove.isEmpty()) {
			createModifiedRepoInstallationEvent(logContext, installation, reposToAdd, reposToRemove);
		}
	}

	/**
	 * Rebuilds each WS project of the installation as a Repository keyed by its repository id.
	 * Projects are found by the key orgToken + "_" + installation id. Four attribute keys, chosen
	 * by SCM type, fill the repo id, repo name, account id and account name.
	 */
	private Map<String, Repository> getWsRepositoryIds(LogContext logContext, Installation installation) {
		String wsOrgToken = config.getString(WSS_ORG_TOKEN);
		String wssUrl = config.getString(WSS_API_URL);
		String wsUserKey = config.getString(WSS_ORG_ADMIN_KEY);
		List<Project> installationProjects = projectService.getProjectsByInstallationId(logContext, wssUrl, wsUserKey, wsOrgToken + "_" + installation.getId());
		if (installationProjects == null) {
			logger.warn(logContext, "Did not find any projects for installation: " + installation.getId());
			return null;
		}
		Map<String, Repository> wsRepos = new HashMap<>();
		for (Project project : installationProjects) {
			Repository repository = new Repository("");
			repository.setAccount(new Account(""));
			List<EntityAttribute> entityAttributes = projectService.getProjectEntityAttributes(logContext, wssUrl, wsUserKey, project);
			// These four keys do not depend on the project but are resolved again on every
			// iteration.
			String repoIdEntityType = EntityAttributeType.REPOSITORY_ID.getScmType(scmService.getScmType()).getValue();
			String repoNameEntityType = EntityAttributeType.REPOSITORY_NAME.getScmType(scmService.getScmType()).getValue();
			String accountIdEntityType = EntityAttributeType.ACCOUNT_ID.getScmType(scmService.getScmType()).getValue();
			String accountNameEntityType = EntityAttributeType.REPOSITORY_PARENT_NAME.getScmType(scmService.getScmType()).getValue();
			for (EntityAttribute entityAttribute : entityAttributes) {
				if (repoIdEntityType.equals(entityAttribute.getAttributeKey())) {
					// Id values are stored as prefix_id and only the part after the underscore is
					// kept. Example: "x_42" splits into ["x","42"] and sets id 42. A value with no
					// underscore, or with two, gives a different length and leaves the id unset.
					String[] valueParts = entityAttribute.getAttributeValue().split("_");
					if (valueParts.length == 2) {
						repository.setId(valueParts[1]);
					}
				} else if (repoNameEntityType.equals(entityAttribute.getAttributeKey())) {
					repository.setName(entityAttribute.getAttributeValue());
				} else if (accountIdEntityType.equals(entityAttribute.getAttributeKey())) {
					String[] valueParts = entityAttribute.getAttributeValue().split("_");
					if (valueParts.length == 2) {
						repository.getAccount().setId(valueParts[1]);
					}
				} else if (accountNameEntityType.equals(entityAttribute.getAttributeKey())) {
					repository.getAccount().setName(entityAttribute.getAttributeValue());
				}
			}
			// Projects without a parsed repo id are dropped, so they never reach reposToRemove.
			// Two projects with the same repo id collapse into one entry, and the later one wins.
			if (StringUtils.isNotBlankOrWhitespace(repository.getId())) {
				logger.info(logContext, "Found Mend repo id: " + repository.getId());
				wsRepos.put(repository.getId(), repository);
			}
		}
		return wsRepos;
	}

	private void createModifiedRepoInstallationEvent(LogContext logContext, Installation installation, List<Repository> reposToAdd, List<Repository> reposToRemove) {
		String payload = payloadManager.createModifiedRepoInstallationPayload(logContext, installation, reposToAdd, reposToRemove);
		payloadManager.sendPayloadToQueue(logContext, GhWebHookEventTypes.INSTALLATION_REPOSITORIES, payload);
	}

	/**
	 * Returns the installation ids recorded as organization-level attributes, or null when the
	 * attribute lookup returned null. An empty set results when no attribute matches, and syncGhe
	 * treats it the same as null.
	 */
	private Set<String> getExistingWsInstallations(LogContext logContext) {
		String wsOrgToken = config.getString(WSS_ORG_TOKEN);
		String wssUrl = config.getString(WSS_API_URL);
		String wsUserKey = config.getString(WSS_ORG_ADMIN_KEY);
		List<EntityAttribute> entityAttributes = organizationService.getOrgEntityAttributes(logContext, wssUrl, wsUserKey, wsOrgToken);
		Set<String> existingWsInstallations = new HashSet<>();
		if (entityAttributes == null) {
			logger.warn(logContext, "Could not find any existing Mend installations. OrgToken: " + wsOrgToken);
			return null;
		}
		String installationIdEntityType = EntityAttributeType.INSTALLATION_ID.getScmType(scmService.getScmType()).getValue();
		for (EntityAttribute entityAttribute : entityAttributes) {
			if (installationIdEntityType.equals(entityAttribute.getAttributeKey())) {
				// Uses the same prefix_id rule as repository ids: only values with exactly one
				// underscore contribute an id.
				String[] valueParts = entityAttribute.getAttributeValue().split("_");
				if (valueParts.length == 2) {
					logger.info(logContext, "Found Mend installation id: " + valueParts[1]);
					existingWsInstallations.add(valueParts[1]);
				}
			}
		}
		return existingWsInstallations;
	}

	private void createInstallationEvent(LogContext logContext, Installation installation, List<Repository> repositories) {
		String payload = payloadManager.createInstallationPayload(logContext, installation, repositories, null);
		payloadManager.sendPayloadToQueue(logContext, GhWebHookEventTypes.INSTALLATION, payload);
	}

	/**
	 * A delete event needs the owning account, which is only recorded on project attributes. An
	 * installation with no qualifying project is skipped without an event.
	 */
	private void removeInstallationFromWs(LogContext logContext, String installationId) {
		Account account = getInstallationAccount(logContext, installationId);
		if (account != null) {
			createDeleteInstallationEvent(logContext, installationId, account);
		}
	}

	private void createDeleteInstallationEvent(LogContext logContext, String installationId, Account account) {
		String payload = payloadManager.createDeleteInstallationPayload(logContext, installationId, account);
		payloadManager.sendPayloadToQueue(logContext, GhWebHookEventTypes.INSTALLATION, payload);
	}

	/**
	 * Scans the installation's projects in list order and returns the first Account whose id and
	 * name are both non-blank. Returns null when the project lookup returns null or no project
	 * qualifies. A new Account per project keeps partial values from one project from mixing with
	 * another's.
	 */
	private Account getInstallationAccount(LogContext logContext, String installationId) {
		String wsOrgToken = config.getString(WSS_ORG_TOKEN);
		String wssUrl = config.getString(WSS_API_URL);
		String wsUserKey = config.getString(WSS_ORG_ADMIN_KEY);
		List<Project> installationProjects = projectService.getProjectsByInstallationId(logContext, wssUrl, wsUserKey, wsOrgToken + "_" + installationId);
		if (installationProjects == null) {
			logger.warn(logContext, "Did not find any projects for installation: " + installationId);
			return null;
		}
		String accountNameEntityType = EntityAttributeType.REPOSITORY_PARENT_NAME.getScmType(scmService.getScmType()).getValue();
		String accountIdEntityType = EntityAttributeType.ACCOUNT_ID.getScmType(scmService.getScmType()).getValue();
		for (Project project : installationProjects) {
			Account account = new Account("");
			List<EntityAttribute> entityAttributes = projectService.getProjectEntityAttributes(logContext, wssUrl, wsUserKey, project);

			for (EntityAttribute entityAttribute : entityAttributes) {
				if (accountIdEntityType.equals(entityAttribute.getAttributeKey())) {
					String[] valueParts = entityAttribute.getAttributeValue().split("_");
					if (valueParts.length == 2) {
						logger.info(logContext, "Found account id entity attribute in project. Installation id: " + installationId + ", account id: " + valueParts[1]);
						account.setId(valueParts[1]);
					}
				} else if (accountNameEntityType.equals(entityAttribute.getAttributeKey())) {
					account.setName(entityAttribute.getAttributeValue());
				}
			}
			if (StringUtils.isNotBlanks(account.getId(), account.getName())) {
				return account;
			}
		}
		return null;
	}

	/**
	 * Wraps only tasks passed to scheduleAtFixedRate or scheduleWithFixedDelay. It is an inner
	 * class because LogOnExceptionRunnable uses the enclosing module's logger.
	 */
	public class ScheduledExecutorExceptionWrapper extends ScheduledThreadPoolExecutor {

		public ScheduledExecutorExceptionWrapper(int corePoolSize) {
			super(corePoolSize);
		}

		@Override
		public ScheduledFuture scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
			return super.scheduleAtFixedRate(wrapRunnable(command), initialDelay, period, unit);
		}

		@Override
		public ScheduledFuture scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
			return super.scheduleWithFixedDelay(wrapRunnable(command), initialDelay, delay, unit);
		}

		private Runnable wrapRunnable(Runnable command) {
			return new LogOnExceptionRunnable(command);
		}

		private class LogOnExceptionRunnable implements Runnable {

			private Runnable theRunnable;

			public LogOnExceptionRunnable(Runnable theRunnable) {
				super();
				this.theRunnable = theRunnable;
			}

			@Override
			public void run() {
				// Rethrowing after logging passes the failure to the executor, which then stops
				// further periodic runs of the task.
				try {
					theRunnable.run();
				} catch (Exception e) {
					logger.error("error in executing: " + theRunnable + ". It will no longer be run!", e);
					throw new RuntimeException(e);
				}
			}
		}
	}

}
