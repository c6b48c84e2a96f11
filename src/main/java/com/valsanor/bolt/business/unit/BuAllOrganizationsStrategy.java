/*
 * Covers every installation of an app, with no sync file to filter them. It loads all
 * installations through ScmService and keys them by id. It also guards a sync by rejecting it when
 * discrepancies exceed a configured percentage of all installations. When that check fails, it
 * stores a message that getErrorMessage then returns.
 */
package com.valsanor.bolt.business.unit;

import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuAllOrganizationsStrategy implements BuOrganizationStrategy {
	private static final String MAX_DISCREPANCY_ALLOWED_KEY = "bu.sync.max.discrepancy.percentage.allowed";
	/**
	 * Fallback percentage used when the configuration has no value for the key above.
	 */
	private static final int MAX_DISCREPANCY_ALLOWED_DEFAULT_VALUE = 20;
	private ScmService scmService = null;
	private OrganizationService organizationService = null;
	private Logger logger = null;
	private LogContext logContext = null;
	private ConfigurationMgr config = null;
	private int maxDiscrepancyAllowed;
	/**
	 * Stays null until aboveMaximumThreshold trips, and later passing calls do not clear it.
	 */
	private String errorMessage = null;

	public BuAllOrganizationsStrategy(IocContainer ioc, LogContext logContext) {
		this.scmService = ioc.get(ScmService.class);
		this.organizationService = ioc.get(OrganizationService.class);
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(BuAllOrganizationsStrategy.class);
		this.logContext = logContext;

		this.config = ioc.get(ConfigurationMgr.class);
		maxDiscrepancyAllowed = config.getInt(MAX_DISCREPANCY_ALLOWED_KEY, MAX_DISCREPANCY_ALLOWED_DEFAULT_VALUE);
	}

	@Override
	public boolean parseSyncFile() {
		// There is no file to read in this mode, so parsing always reports success.
		return true;
	}

	@Override
	public Map<String, Installation> getInstallationsMap(String ghAppId, String secretName) {
		Map<String, Installation> installationLookup = new HashMap<>();
		List<Installation> installs = scmService.getAllAppInstallations(this.logContext, ghAppId, secretName);
		for (Installation install : installs) {
			// Keyed by installation id, so a repeated id keeps only the last installation seen.
			installationLookup.put(install.getId(), install);
		}
		return installationLookup;
	}

	@Override
	public boolean aboveMaximumThreshold(int discrepancies, int totalInstallations) {
		// Integer division truncates. For example, 3 of 14 gives 300/14 = 21, which is over the
		// default 20, while 2 of 14 gives 14. A totalInstallations of zero throws
		// ArithmeticException.
		int discrepancyPct = (discrepancies * 100) / totalInstallations;
		if (discrepancyPct > maxDiscrepancyAllowed) {
			logger.error(logContext, "Too many discrepancies: " + discrepancies + " out of " + totalInstallations
					+ " installations. maxDiscrepancyAllowed: " + maxDiscrepancyAllowed + "%");
			errorMessage = "Too many discrepancies: " + discrepancies + " out of " + totalInstallations
					+ " installations.";
		}

		// The test is strictly greater, so exactly the limit passes: 1 of 5 gives 20, which
		// returns false at the default.
		return discrepancyPct > maxDiscrepancyAllowed;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}
}
