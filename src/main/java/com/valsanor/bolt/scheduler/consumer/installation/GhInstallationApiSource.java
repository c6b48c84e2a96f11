/*
 * Returns the active installations by asking ScmService for every installation of one GitHub
 * application. The application is identified by an application id and a private-key secret name,
 * both read from configuration when the instance is built.
 */
package com.valsanor.bolt.scheduler.consumer.installation;

import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;

import java.util.List;

public class GhInstallationApiSource implements InstallationSource {

	private static final String GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY = "github.private.key";
	private static final String GH_APPLICATION_ID = "gh.application.id";
	private ConfigurationMgr config;
	private ScmService scmService;
	private String secretName;
	private String ghAppId;

	/**
	 * Gets installations from Github API endpoint (i.e. requires private key and application ID to retrieve app installations).
	 * 
	 * @param ioc
	 */
	public GhInstallationApiSource(IocContainer ioc) {
		this.scmService = ioc.get(ScmService.class);
		this.config = ioc.get(ConfigurationMgr.class);
		// Both values are read once in the constructor, so a configuration change takes effect
		// only in a new instance.
		this.secretName = config.getString(GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY);
		this.ghAppId = config.getString(GH_APPLICATION_ID);		
	}

	@Override
	public List<Installation> getAllActiveInstallations(LogContext logContext) {
		// The lookup is fully delegated, and whatever list ScmService returns is passed back
		// unchanged.
		List<Installation> installs =  scmService.getAllAppInstallations(logContext, this.ghAppId, this.secretName);

		return installs;
	}

}
