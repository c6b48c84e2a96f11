/*
 * Reads five hyphenated text fields from a version response into a new AppVersion. Each setter
 * receives null when its field is absent, so any other body still yields an AppVersion with null
 * fields rather than null itself.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.AppVersion;

public class AppVersionMapper extends BaseModelMapper{

	@Override
	public AppVersion getModel(JsonNode jsonNode) {

		AppVersion appVersion = new AppVersion();
		
		String buildNumber = getNodeString(jsonNode, "build-number");
		appVersion.setBuildNumber(buildNumber);
		
		String gitCommit = getNodeString(jsonNode, "git-commit");
		appVersion.setGitCommit(gitCommit);
		
		String gitBranch = getNodeString(jsonNode, "git-branch");
		appVersion.setGitBranch(gitBranch);
		
		String applicationVersion = getNodeString(jsonNode, "application-version");
		appVersion.setApplicationVersion(applicationVersion);
		
		String lastRviSync = getNodeString(jsonNode, "last-rvi-sync");
		appVersion.setLastRviSync(lastRviSync);

		return appVersion;
	}

}
