package com.valsanor.bolt.scheduler.consumer.installation;

import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.common.logger.LogContext;

import java.util.List;

/**
 * Hides whether installations come from the database or the GitHub API, so callers get a list
 * either way.
 */
public interface InstallationSource {

	/**
	 * Queries for all active installations depending on the installation source implementation (i.e. DB or API call).
	 * 
	 * @param logContext
	 * @return
	 */
	public List<Installation> getAllActiveInstallations(LogContext logContext);
}
