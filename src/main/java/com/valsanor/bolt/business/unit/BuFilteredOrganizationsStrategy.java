/*
 * Limits a sync to installations whose account name appears in the includeOwners set of a JSON
 * sync file passed in as a string. parseSyncFile must run and return true before
 * getInstallationsMap is called, because the name set is null until then. This strategy never
 * reports too many discrepancies and never sets an error message.
 */
package com.valsanor.bolt.business.unit;

import com.valsanor.bolt.model.gh.BuSyncFile;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BuFilteredOrganizationsStrategy implements BuOrganizationStrategy {
	private LogContext logContext = null;
	private Set<String> ghOrganizationNames = null;
	private ScmService scmService;
	private String errorMessage = null;
	private String fileContents = null;
	private Logger logger;
	private JsonSerializer jsonSerializer;

	public BuFilteredOrganizationsStrategy(IocContainer ioc, LogContext logContext, String fileContents) {
		this.logContext = logContext;
		this.scmService = ioc.get(ScmService.class);
		this.fileContents = fileContents;

		this.jsonSerializer = ioc.get(JsonSerializer.class);

		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(BuFilteredOrganizationsStrategy.class);
	}

	@Override
	public boolean parseSyncFile() {
		try {
			// A deserialization failure and a missing includeOwners both reach the same catch, so
			// they give one log line and a false result.
			BuSyncFile buSyncFile = jsonSerializer.deserialize(fileContents, BuSyncFile.class);
			if (buSyncFile.getIncludeOwners() == null) {
				// Thrown only to route the null case into the catch below.
				throw new Exception("");
			}
			ghOrganizationNames = buSyncFile.getIncludeOwners();
		} catch (Exception e) {
			logger.error("There was a problem parsing bu-sync.json. Either provide an empty file or a json object with "
					+ "\"includeOwners\":[\"orgs\"...] property.");
			return false;
		}

		return true;
	}

	@Override
	public Map<String, Installation> getInstallationsMap(String ghAppId, String secretName) {
		Map<String, Installation> installationLookup = new HashMap<>();
		List<Installation> installs = scmService.getAllAppInstallations(this.logContext, ghAppId, secretName);
		for (Installation install : installs) {
			// Installations whose account name is not in the parsed set are dropped from the map.
			if (ghOrganizationNames.contains(install.getAccount().getName())) {
				installationLookup.put(install.getId(), install);
			}
		}
		return installationLookup;
	}

	@Override
	public boolean aboveMaximumThreshold(int discrepancies, int totalInstallations) {
		// Filtered runs skip the discrepancy limit entirely, so any count is accepted.
		return false;
	}

	@Override
	public String getErrorMessage() {
		// Nothing in this class assigns errorMessage, so this returns null.
		return errorMessage;
	}
}
