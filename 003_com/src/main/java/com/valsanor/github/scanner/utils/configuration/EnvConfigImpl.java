/*
 * Builds the scanner configuration once from process environment variables: the constructor copies
 * each variable into a map under its matching Config key. A later change to the environment is
 * therefore never seen. Unset variables are stored as null values rather than left out, and
 * getString with a default treats null and empty text alike. Four keys fall back to a second
 * variable name and two get built-in defaults. setProperty writes straight into the same map that
 * getProperties returns.
 */
package com.valsanor.github.scanner.utils.configuration;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The environment variable configuration impl. which includes name and
 * configuration value that will get from environment variable.
 */
public class EnvConfigImpl implements Config {

	/**
	 * HashMap accepts the null values that unset variables produce, so every key put in the
	 * constructor is present even when its variable is unset.
	 */
	private final Map<String, String> properties = new HashMap<>();
	/**
	 * Applied only when the variable is absent: getOrDefault keeps a variable set to empty text,
	 * and getString with a default then swaps in the caller's default, not this one.
	 */
	private static final String DEFAULT_S3_BUCKET_NAME = "github-scanner";
	/**
	 * Stored as the text true whenever WS_GIT_CONNECTOR is not in the environment.
	 */
	private static final String DEFAULT_WS_GIT_CONNECTOR = "true";

	/**
	 * Nine names of secret-holding variables, returned by getCredentialsEnvVars;
	 * KEDA_MYSQL_PASSWORD and MEND_SCA_APP_TOKEN are listed but never read into the map.
	 */
	private final static String credentialsEnvVars[] = new String[] { "SCM_SCANNER_WSS_ACCESS_KEY", "AWS_S3_ACCESS_KEY",
			"AWS_S3_SECRET_KEY", "KEY_VAULT_APPLICATION_PASSWORD", "KEY_VAULT_APPLICATION_ID",
			"KEY_VAULT_APPLICATION_URL", "MEND_AZDO_ENTRA_CLIENT_SECRET", "KEDA_MYSQL_PASSWORD", "MEND_SCA_APP_TOKEN"
	};

	public EnvConfigImpl() {
		properties.put(SCM_SCANNER_WSS_URL, System.getenv("SCM_SCANNER_WSS_URL"));
		properties.put(SCM_SCANNER_WSS_ACCESS_KEY, System.getenv("SCM_SCANNER_WSS_ACCESS_KEY"));
		properties.put(SCM_SCANNER_WSS_SCAN_TIMEOUT, System.getenv("SCM_SCANNER_WSS_SCAN_TIMEOUT"));
		properties.put(SCM_SCANNER_WSS_CLONE_TIMEOUT, System.getenv("SCM_SCANNER_WSS_CLONE_TIMEOUT"));
		properties.put(SCM_SCANNER_REQUEST_TIMEOUT, System.getenv("SCM_SCANNER_REQUEST_TIMEOUT"));
		properties.put(SCM_SCANNER_LOG_COLLECTOR_SERVER, System.getenv("SCM_SCANNER_LOG_COLLECTOR_SERVER"));
		properties.put(SCM_SCANNER_ENVIRONMENT_IDENTIFIER, System.getenv("SCM_SCANNER_ENVIRONMENT_IDENTIFIER"));
		properties.put(SCM_SCANNER_DEQUEUE_TIMES, System.getenv("SCM_SCANNER_DEQUEUE_TIMES"));
		// SCM_SCANNER_LOG_DIRECTORY wins whenever it is set, even to empty text, and the result
		// goes only under the SCM key.
		String scm_scanner_log_directory = getAlternativeName("SCM_SCANNER_LOG_DIRECTORY", "WS_LOG_DIRECTORY");
		properties.put(SCM_SCANNER_LOG_DIRECTORY, scm_scanner_log_directory);
		properties.put(SCM_SCANNER_LOGBACK_PATH, System.getenv("SCM_SCANNER_LOGBACK_PATH"));
		properties.put(SCM_SCANNER_AGENT_CONFIG_SECRET_KEY, System.getenv("SCM_SCANNER_AGENT_CONFIG_SECRET_KEY"));
		properties.put(SCM_SCANNER_REQUEST_DELAY_TIME, System.getenv("SCM_SCANNER_REQUEST_DELAY_TIME"));
		properties.put(SCM_SCANNER_REQUEST_RETRIES, System.getenv("SCM_SCANNER_REQUEST_RETRIES"));

		// Several variable names differ from their keys; for example, KEY_VAULT_APPLICATION_URL
		// feeds github.scanner.key.vault.url, and the Entra values come from MEND_AZDO_ENTRA_
		// variables.
		properties.put(GITHUB_SCANNER_KEY_VAULT_URL, System.getenv("KEY_VAULT_APPLICATION_URL"));
		properties.put(AZDO_ENTRA_CLIENT_ID, System.getenv("MEND_AZDO_ENTRA_CLIENT_ID"));
		properties.put(AZDO_ENTRA_CLIENT_SECRET, System.getenv("MEND_AZDO_ENTRA_CLIENT_SECRET"));
		properties.put(AZDO_ENTRA_AUTHORITY_URL, System.getenv("MEND_AZDO_ENTRA_AUTHORITY_URL"));
		properties.put(GITHUB_SCANNER_KEY_VAULT_APPLICATION_ID, System.getenv("KEY_VAULT_APPLICATION_ID"));
		properties.put(GITHUB_SCANNER_KEY_VAULT_APPLICATION_PASSWORD, System.getenv("KEY_VAULT_APPLICATION_PASSWORD"));
		properties.put(GITHUB_API_URL_KEY, System.getenv("GITHUB_API_URL"));

		properties.put(GITHUB_TOKEN_DURATION_KEY, System.getenv("GITHUB_TOKEN_DURATION"));

		// BOLT_OP_ACTIVATION_KEY is used when set, and WS_ACTIVATION_KEY only when it is not.
		String bolt_op_activation_key = getAlternativeName("BOLT_OP_ACTIVATION_KEY", "WS_ACTIVATION_KEY");
		properties.put(BOLT_OP_ACTIVATION_KEY, bolt_op_activation_key);

		properties.put(AWS_S3_ACCESS_KEY, System.getenv("AWS_S3_ACCESS_KEY"));
		properties.put(AWS_S3_SECRET_KEY, System.getenv("AWS_S3_SECRET_KEY"));
		// Example: with AWS_S3_BUCKET_NAME unset, the value is github-scanner; set to empty text,
		// the value stays empty, and getString(AWS_S3_BUCKET_NAME, "x") returns x.
		properties.put(AWS_S3_BUCKET_NAME,
				System.getenv().getOrDefault("AWS_S3_BUCKET_NAME", DEFAULT_S3_BUCKET_NAME));

		// Either variable feeds EXTERNAL_PRINT_LOGS, while the EXTERNAL_LOG_IN_CONSOLE variable is
		// copied separately under its own key.
		String unified_agent_print_logs = getAlternativeName("UNIFIED_AGENT_PRINT_LOGS", "WS_UA_LOG_IN_CONSOLE");
		properties.put(EXTERNAL_PRINT_LOGS, unified_agent_print_logs);
		properties.put(EXTERNAL_LOG_IN_CONSOLE, System.getenv("EXTERNAL_LOG_IN_CONSOLE"));

		properties.put(GITHUB_SCANNER_HOST_RULES_SECRET_NAME, System.getenv("GITHUB_SCANNER_HOST_RULES_SECRET_NAME"));
		properties.put(WS_HOST_RULES_PRIVATE_KEY_FILE_PATH, System.getenv("WS_HOST_RULES_PRIVATE_KEY_FILE_PATH"));
		properties.put(WS_HOST_RULES_PRIVATE_KEY, System.getenv("WS_HOST_RULES_PRIVATE_KEY"));
		properties.put(WS_HOST_RULES_PASSPHRASE, System.getenv("WS_HOST_RULES_PASSPHRASE"));
		properties.put(WS_GIT_CONNECTOR, System.getenv().getOrDefault("WS_GIT_CONNECTOR", DEFAULT_WS_GIT_CONNECTOR));

		properties.put(SCM_SAST_TIMEOUT, System.getenv("SCM_SAST_TIMEOUT"));

		properties.put(SCM_SAST_ROUTING_GROUP, System.getenv("SCM_SAST_ROUTING_GROUP"));
		properties.put(WS_SAST_SCAN_PREFIX, System.getenv("WS_SAST_SCAN_PREFIX"));
		// The only proxy key filled here; its variable carries an extra MEND_ prefix.
		properties.put(PROXY_FOR_UA, System.getenv("MEND_PROXY_FOR_UA"));
		properties.put(GIT_SHELL_PRINT_COMMAND_LOGS, System.getenv("GIT_SHELL_PRINT_COMMAND_LOGS"));
		properties.put(GIT_SHELL_PRINT_ACCESS_TOKEN, System.getenv("GIT_SHELL_PRINT_ACCESS_TOKEN"));

		properties.put(GITHUB_CONNECTOR_CONNECTION_TIMEOUT, System.getenv("GITHUB_CONNECTOR_CONNECTION_TIMEOUT"));
		properties.put(GITHUB_CONNECTOR_READ_TIMEOUT, System.getenv("GITHUB_CONNECTOR_READ_TIMEOUT"));

		properties.put(SCM_SCANNER_WSS_API_URL, System.getenv("SCM_SCANNER_WSS_API_URL"));

		properties.put(RETRY_ON_FAILED_CLONE, System.getenv("RETRY_ON_FAILED_CLONE"));

		properties.put(IGNORE_REACHABILITY_PRE_FAILURE, System.getenv("IGNORE_REACHABILITY_PRE_FAILURE"));

		properties.put(REACHABILITY_SUPPORTED_LANGUAGES, System.getenv("REACHABILITY_SUPPORTED_LANGUAGES"));
		properties.put(REACHABILITY_AWS_S3_ENDPOINT, System.getenv("REACHABILITY_AWS_S3_ENDPOINT"));
		properties.put(REACHABILITY_AWS_S3_ACCESS_KEY, System.getenv("REACHABILITY_AWS_S3_ACCESS_KEY"));
		properties.put(REACHABILITY_AWS_S3_SECRET_KEY, System.getenv("REACHABILITY_AWS_S3_SECRET_KEY"));
		properties.put(REACHABILITY_AWS_S3_BUCKET, System.getenv("REACHABILITY_AWS_S3_BUCKET"));
		properties.put(REACHABILITY_AWS_S3_KEY_PREFIX, System.getenv("REACHABILITY_AWS_S3_KEY_PREFIX"));
		properties.put(REACHABILITY_AWS_S3_REGION, System.getenv("REACHABILITY_AWS_S3_REGION"));

		properties.put(MEND_SCA_ORCHESTRATOR_ENABLED, System.getenv("MEND_SCA_ORCHESTRATOR_ENABLED"));
		properties.put(MEND_SCA_ORCHESTRATOR_STREAM_LOGS, System.getenv("MEND_SCA_ORCHESTRATOR_STREAM_LOGS"));

		// MEND_SCA_CUSTOM_PSB_PATH takes precedence, and PSB_PATH is read only when the first
		// variable is unset.
		String custom_psb_path = getAlternativeName("MEND_SCA_CUSTOM_PSB_PATH", "PSB_PATH");
		properties.put(CUSTOM_PSB_PATH, custom_psb_path);

		properties.put(ENABLE_BUILD_TOOL, System.getenv("ENABLE_BUILD_TOOL"));
		properties.put(BUILD_TOOL_TIMEOUT_MIN, System.getenv("BUILD_TOOL_TIMEOUT_MIN"));
		properties.put(WS_ON_WS_SCAN, System.getenv("WS_ON_WS_SCAN"));

		// The only engine timeout read from the environment; the other command and engine timeout
		// keys are not put.
		properties.put(MEND_UA_COMMAND_TIMEOUT, System.getenv("MEND_UA_COMMAND_TIMEOUT"));

		properties.put(UA_MAVEN_DOWNLOAD_MISSING_DEPS, System.getenv("UA_MAVEN_DOWNLOAD_MISSING_DEPS"));
		properties.put(LLM_SERVER_URL, System.getenv("LLM_SERVER_URL"));
		properties.put(LLM_SCAN_TIMEOUT, System.getenv("LLM_SCAN_TIMEOUT"));
		properties.put(LLM_SCANNER_DOWNLOAD_URL, System.getenv("LLM_SCANNER_DOWNLOAD_URL"));

		properties.put(GIT_CLONE_SERVICE_URL, System.getenv("GIT_CLONE_SERVICE_URL"));
		properties.put(GIT_CLONE_SERVICE_POLLING_INTERVAL, System.getenv("GIT_CLONE_SERVICE_POLLING_INTERVAL"));

		properties.put(GITHUB_API_UNZIPPED_LOG_SIZE_LIMIT_MB, System.getenv("GITHUB_API_UNZIPPED_LOG_SIZE_LIMIT_MB"));

		properties.put(GIT_CLONE_TIMEOUT_MINS, System.getenv("GIT_CLONE_TIMEOUT_MINS"));
		properties.put(GIT_FETCH_TIMEOUT_MINS, System.getenv("GIT_FETCH_TIMEOUT_MINS"));
		properties.put(GIT_CHECKOUT_TIMEOUT_MINS, System.getenv("GIT_CHECKOUT_TIMEOUT_MINS"));
	}

	/**
	 * Returns defaultValue for an absent key, a null value or empty text; a value of only spaces
	 * comes back unchanged, since isEmpty does not trim.
	 */
	@Override
	public String getString(String key, String defaultValue) {
		if (!properties.containsKey(key) || StringUtils.isEmpty(properties.get(key))) {
			return defaultValue;
		}
		return properties.get(key);
	}

	/**
	 * Returns null both for a key never put and for one whose variable was unset, so callers
	 * cannot tell the two apart.
	 */
	@Override
	public String getString(String key) {
		return properties.get(key);
	}

	/**
	 * Writes into the shared map, so the change is seen by later getString calls and by anyone
	 * holding the map from getProperties.
	 */
	@Override
	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	/**
	 * Only a null first value triggers the fallback; if MEND_SCA_CUSTOM_PSB_PATH is empty and
	 * PSB_PATH is /opt/psb, the result is empty, and getString with a default returns the default.
	 */
	private String getAlternativeName(String origName, String alternativeName) {
		String value = System.getenv(origName);
		if (value == null) {
			value = System.getenv(alternativeName);
		}
		return value;
	}

	/**
	 * Returns the static array itself, so a caller writing into it changes what every later caller
	 * gets.
	 */
	public static String[] getCredentialsEnvVars() {
		return credentialsEnvVars;
	}

	/**
	 * Returns the live map, not a copy; its entries include null values for unset variables.
	 */
	@Override
	public Map<String, String> getProperties() {
		return properties;
	}
}
