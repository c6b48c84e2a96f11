/*
 * Loads active installations from the database instead of the API. It queries installation records
 * with a fixed status and type, logs how many were found, and turns each record into an
 * Installation carrying its installation id, app id and secret name.
 */
package com.valsanor.bolt.scheduler.consumer.installation;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import java.util.List;
import java.util.stream.Collectors;

public class GhInstallationDbSource implements InstallationSource {

	private Logger logger;
	private BoltDataService dataService;

	/**
	 * Gets installations from database.
	 * 
	 * @param ioc
	 */
	public GhInstallationDbSource(IocContainer ioc) {
		this.dataService = ioc.get(BoltDataService.class);
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(GhInstallationDbSource.class);
	}

	@Override	
	public List<Installation> getAllActiveInstallations(LogContext logContext) {
		// Only rows with status SUCCESS and type EXISTING_WS_ORG are loaded; size() is called
		// directly on the result, so it must be a list, possibly empty.
		List<GitHubAppInstallationProperties> dbInstallations = this.dataService.getAllActiveInstallationsByStatusAndType("SUCCESS", "EXISTING_WS_ORG");		
		logger.info(logContext, "Successfully retrieved " + dbInstallations.size() + " installations from the database.");

		// Each row yields one new Installation, so the result has the same length and order as the
		// query result.
		return dbInstallations.stream().map(inst -> {
			Installation i = new Installation(inst.getGhInstallationId());
			i.setAppId(inst.getGitHubAppId());
			i.setSecretName(inst.getSecretName());
			return i;
		}).collect(Collectors.toList());
	}

}
