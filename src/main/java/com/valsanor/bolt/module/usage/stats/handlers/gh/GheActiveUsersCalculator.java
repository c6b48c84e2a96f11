/*
 * Counts active users across every installation of one GitHub App. The environment URL, org token,
 * admin key, app id and key-secret name are read once from configuration when the object is built.
 * calculate lists the installations, and for each one it checks for cancellation, counts its users
 * with the inherited counter and merges that count into one running result. When the request asks
 * for it, it also saves the count under the installation's account id. After the loop the merged
 * result is saved as domain stats and a top-domain list, even if the loop stopped on cancellation,
 * and the method always returns null.
 */
package com.valsanor.bolt.module.usage.stats.handlers.gh;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.usage.stats.params.CountActiveUsersParams;
import com.valsanor.bolt.model.usage.stats.result.CountActiveUsersResult;
import com.valsanor.bolt.module.usage.stats.handlers.ActiveUserCalculator;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class GheActiveUsersCalculator extends ActiveUserCalculator {

	/**
	 * Configuration keys. Their values are read in the constructor and never reread, so a
	 * configuration change needs a new instance.
	 */
	protected static final String WSS_API_URL = "wss.api.url";
	protected static final String WSS_ORG_TOKEN = "wss.org.token";
	protected static final String WSS_ORG_ADMIN_KEY = "wss.org.admin.key";

	private static final String GH_APPLICATION_ID = "gh.application.id";
	private static final String GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY = "github.private.key";

	private String wssUrl;
	private String wsOrgToken;
	private String ghApplicationId;
	private String secretName;
	private String wsUserKey;

	public GheActiveUsersCalculator(IocContainer ioc) {
		super(ioc);

		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(GheActiveUsersCalculator.class);

		ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
		this.wssUrl = config.getString(WSS_API_URL);
		this.wsOrgToken = config.getString(WSS_ORG_TOKEN);
		this.wsUserKey = config.getString(WSS_ORG_ADMIN_KEY);

		this.ghApplicationId = config.getString(GH_APPLICATION_ID);
		this.secretName = config.getString(GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY);
	}

	@Override
	public <T extends Model> String calculate(ScmLogContext logContext, T model) {

		CountActiveUsersParams requestParams = (CountActiveUsersParams) model;

		// aggregate the data - is that the right place?
		CountActiveUsersResult aggregatedResult = new CountActiveUsersResult();
		List<Installation> installations = this.scmService.getAllAppInstallations(logContext, this.ghApplicationId, this.secretName);
		for (Installation installation : installations) {
			// Cancellation is checked before each installation, so an installation already started
			// finishes. On cancel the loop breaks with the flag set and keeps the installations
			// merged so far.
			if (this.isCancelled(logContext, this.wssUrl, this.wsUserKey, this.wsOrgToken)) {
				aggregatedResult.setCancelled(true);
				break;
			}

			CountActiveUsersResult installationResult = this.countInstallationActiveUsers(logContext, requestParams, this.ghApplicationId,
					installation.getId(), this.secretName, this.wssUrl, this.wsUserKey, this.wsOrgToken, this.wsOrgToken);

			this.aggregateResults(aggregatedResult, installationResult);

			// if needed, save the per owner results
			if (requestParams.isSaveCountPerOwner()) {
				// This save uses the single installation's result and runs before later
				// installations are merged, so each owner gets only its own counts.
				this.saveProductActiveUserStats(logContext, requestParams, installationResult, this.wssUrl, this.wsUserKey,
						installation.getAccount().getId(), this.wsOrgToken);
			}
		}

		// save summary results (domain stats and top domains)
		this.saveDomainActiveUserStats(logContext, requestParams, aggregatedResult, this.wssUrl, this.wsUserKey, this.wsOrgToken);
		this.saveTopDomainsList(logContext, requestParams, aggregatedResult, this.wssUrl, this.wsUserKey, this.wsOrgToken);

		return null;
	}

	/**
	 * Merges one installation's counts into the running result: domain user-id sets are unioned by
	 * key, contributor sets are unioned, and repo totals are added. For example, domain counts
	 * {a:[1,2]} then {a:[2,3], b:[4]} give {a:[1,2,3], b:[4]}.
	 */
	private void aggregateResults(CountActiveUsersResult aggregatedResult, CountActiveUsersResult singleInstallationResults) {
		// aggregate domain
		for (Map.Entry<String, Set<Long>> domain : singleInstallationResults.getDomainCounter().entrySet()) {
			if (aggregatedResult.getDomainCounter().containsKey(domain.getKey())) {
				aggregatedResult.getDomainCounter().get(domain.getKey()).addAll(domain.getValue());
			} else {
				// A new domain stores the installation's own set object, so later merges into that
				// domain add to the same set the installation result holds.
				aggregatedResult.getDomainCounter().put(domain.getKey(), domain.getValue());
			}
		}
		Map<String, Set<Long>> duplicates = aggregatedResult.getDomainCounter();

		// aggregate the contributor sets
		aggregatedResult.getUnscannedReposContributors().addAll(singleInstallationResults.getUnscannedReposContributors());
		aggregatedResult.getPublicReposContributors().addAll(singleInstallationResults.getPublicReposContributors());

		aggregatedResult.getForkedReposContributors().addAll(singleInstallationResults.getForkedReposContributors());
		aggregatedResult.getFilteredContributors().addAll(singleInstallationResults.getFilteredContributors());
		aggregatedResult.getFilteredUsersByDomain().addAll(singleInstallationResults.getFilteredUsersByDomain());

		aggregatedResult.getAllContributors().addAll(singleInstallationResults.getAllContributors());

		// Repo counts are summed across installations, while contributors are merged as sets.
		aggregatedResult.setTotalRepos(aggregatedResult.getTotalRepos() + singleInstallationResults.getTotalRepos());
		aggregatedResult.setIgnoredRepos(aggregatedResult.getIgnoredRepos() + singleInstallationResults.getIgnoredRepos());
	}

}
