/*
 * Contract a sync uses to parse its configuration, build an id-keyed installation map, judge
 * discrepancies and report a failure message.
 */
package com.valsanor.bolt.business.unit;

import com.valsanor.bolt.model.gh.Installation;

import java.util.Map;

public interface BuOrganizationStrategy {
	boolean parseSyncFile();
	Map<String, Installation> getInstallationsMap(String ghAppId, String secretName);
	boolean aboveMaximumThreshold(int discrepancies, int totalInstallations);
	String getErrorMessage();
}
