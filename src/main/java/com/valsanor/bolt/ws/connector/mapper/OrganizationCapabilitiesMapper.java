/*
 * Turns a JSON response into an OrganizationCapabilities model by copying a fixed set of flags out
 * of its nested "capabilities" object. getModel delegates to getCapabilities, which builds a
 * string map and wraps it in the model. The map is keyed by the same names that are read from the
 * JSON. Values are read through the inherited getNodeString helper, so every capability is stored
 * as a string whatever its JSON type. Response fields that are not listed here are ignored.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.OrganizationCapabilities;

import java.util.HashMap;
import java.util.Map;

public class OrganizationCapabilitiesMapper extends BaseModelMapper<OrganizationCapabilities> {

	/**
	 * Name of the JSON object that holds the capability flags; the flags are read only from inside
	 * this object, never from the top level of the response.
	 */
	private static final String CAPABILITIES = "capabilities";

	/**
	 * Each of the following constants serves twice: as the JSON field name read from the
	 * capabilities object and as the key stored in the resulting map. Renaming one therefore
	 * changes both the expected input and the key that users of the model must look up.
	 */
	private static final String MULTI_PRODUCT_SUPPORT = "multiProductSupport";
	private static final String SOURCE_FILES_SUPPORT = "sourceFilesSupport";
	private static final String REACHABILITY_SUPPORT = "reachabilitySupport";
	private static final String ENTITLEMENTS_SUPPORT = "entitlementsSupport";
	private static final String PRE_SCAN_BUILDER_ENABLED = "preScanBuilderEnabled";
	private static final String SOURCE_FILE_SCANNING_ENABLED = "sourceFileScanningEnabled";
	private static final String PERSIST_VERSION_PSB = "persistVersionPSB";
	private static final String PSB_IGNORE_LOCKFILE = "psbIgnoreLockFile";
	private static final String REACHABILITY_LANGUAGES = "reachabilityLanguages";
	private static final String PREFERRED_SCAN_ENGINE = "preferredScanEngine";
	private static final String UPDATE_LATEST_ENGINES = "updateLatestEngines";
	private static final String SCA_WRAPPER_SCAN = "isScaWrapperScan";
	private static final String CONFIG_NUGET_FEEDS_WITH_ENV_VARS = "shouldConfigNugetFeedsWithEnvVars";
	private static final String REACHABILITY_DRY_RUN = "reachabilityDryRun";
	private static final String DETAILED_SCA_RESULTS_INFO = "detailedScaResultsInfo";
	private static final String AI_BOM_SUPPORT_ENABLED = "aiBomSupportEnabled";
	private static final String ENABLE_ML_SNIPPETS_IN_PLATFORM = "enableMLSnippetsInPlatform";
	private static final String LOCKS_VERIFICATION = "locksVerification";
	private static final String CODE_TRAINING = "codeTraining";
	private static final String SCA_STREAM_LOGS = "scaStreamLogs";
	private static final String AZDO_ENTRA_CONNECT_MODE = "azdoEntraConnectMode";

	@Override
	public OrganizationCapabilities getModel(JsonNode jsonNode) {
		Map<String, String> capabilities = getCapabilities(jsonNode);
		return new OrganizationCapabilities(capabilities);
	}

	/**
	 * Returns a map with one entry per constant below when the capabilities object is present, and
	 * an empty map when it is absent. Jackson's get returns null only for a missing field, so an
	 * explicit JSON null arrives as a NullNode and still takes the filling branch.
	 */
	private Map<String, String> getCapabilities(JsonNode jsonNode) {
		Map<String, String> capabilitiesMap = new HashMap<>();

		JsonNode capabilities = jsonNode.get(CAPABILITIES);
		if (capabilities != null) {
			// Every listed key is put whether or not the response contains it, so the map's key
			// set does not show which flags the server actually sent. Adding a new capability
			// needs both a constant and a line here.
			capabilitiesMap.put(MULTI_PRODUCT_SUPPORT, getNodeString(capabilities, MULTI_PRODUCT_SUPPORT));
			capabilitiesMap.put(SOURCE_FILES_SUPPORT, getNodeString(capabilities, SOURCE_FILES_SUPPORT));
			capabilitiesMap.put(REACHABILITY_SUPPORT, getNodeString(capabilities, REACHABILITY_SUPPORT));
			capabilitiesMap.put(ENTITLEMENTS_SUPPORT, getNodeString(capabilities, ENTITLEMENTS_SUPPORT));
			capabilitiesMap.put(PRE_SCAN_BUILDER_ENABLED, getNodeString(capabilities, PRE_SCAN_BUILDER_ENABLED));
			capabilitiesMap.put(SOURCE_FILE_SCANNING_ENABLED, getNodeString(capabilities, SOURCE_FILE_SCANNING_ENABLED));
			capabilitiesMap.put(PERSIST_VERSION_PSB, getNodeString(capabilities, PERSIST_VERSION_PSB));
			capabilitiesMap.put(PSB_IGNORE_LOCKFILE, getNodeString(capabilities, PSB_IGNORE_LOCKFILE));
			capabilitiesMap.put(REACHABILITY_LANGUAGES, getNodeString(capabilities, REACHABILITY_LANGUAGES));
			capabilitiesMap.put(PREFERRED_SCAN_ENGINE, getNodeString(capabilities, PREFERRED_SCAN_ENGINE));
			capabilitiesMap.put(UPDATE_LATEST_ENGINES, getNodeString(capabilities, UPDATE_LATEST_ENGINES));
			capabilitiesMap.put(SCA_WRAPPER_SCAN, getNodeString(capabilities, SCA_WRAPPER_SCAN));
			capabilitiesMap.put(CONFIG_NUGET_FEEDS_WITH_ENV_VARS, getNodeString(capabilities, CONFIG_NUGET_FEEDS_WITH_ENV_VARS));
			capabilitiesMap.put(REACHABILITY_DRY_RUN, getNodeString(capabilities, REACHABILITY_DRY_RUN));
			capabilitiesMap.put(DETAILED_SCA_RESULTS_INFO, getNodeString(capabilities, DETAILED_SCA_RESULTS_INFO));
			capabilitiesMap.put(AI_BOM_SUPPORT_ENABLED, getNodeString(capabilities, AI_BOM_SUPPORT_ENABLED));
			capabilitiesMap.put(ENABLE_ML_SNIPPETS_IN_PLATFORM, getNodeString(capabilities, ENABLE_ML_SNIPPETS_IN_PLATFORM));
			capabilitiesMap.put(LOCKS_VERIFICATION, getNodeString(capabilities, LOCKS_VERIFICATION));
			capabilitiesMap.put(CODE_TRAINING, getNodeString(capabilities, CODE_TRAINING));
			capabilitiesMap.put(SCA_STREAM_LOGS, getNodeString(capabilities, SCA_STREAM_LOGS));
			capabilitiesMap.put(AZDO_ENTRA_CONNECT_MODE, getNodeString(capabilities, AZDO_ENTRA_CONNECT_MODE));
		}
		return capabilitiesMap;
	}
}
