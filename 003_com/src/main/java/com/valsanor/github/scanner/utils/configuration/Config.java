/*
 * Declares the dotted keys the scanner's settings are stored under, together with string accessors
 * that read and write them. Implementations keep a key-to-text map, and callers pass these
 * constants as keys. A key therefore matches only when its spelling, including letter case, is the
 * same on the writing and reading side. Every value is plain text, and nothing here ties a key to
 * a unit or a format.
 */
package com.valsanor.github.scanner.utils.configuration;

import java.util.Map;

public interface Config {

	String SCM_SCANNER_WSS_URL = "scm.scanner.wss.url";

	String SCM_SCANNER_WSS_ACCESS_KEY = "scm.scanner.wss.access.key";

	String SCM_SCANNER_WSS_SCAN_TIMEOUT = "scm.scanner.wss.scan.timeout";

	String SCM_SCANNER_WSS_CLONE_TIMEOUT = "scm.scanner.wss.clone.timeout";

	String SCM_SCANNER_REQUEST_TIMEOUT = "scm.scanner.request.timeout";

	String SCM_SCANNER_LOG_COLLECTOR_SERVER = "scm.scanner.log.collector.server";

	String SCM_SCANNER_ENVIRONMENT_IDENTIFIER = "scm.scanner.environment.identifier";

	String SCM_SCANNER_DEQUEUE_TIMES = "scm.scanner.dequeue.times";

	String SCM_SCANNER_LOG_DIRECTORY = "scm.scanner.log.directory";

	/**
	 * The environment implementation stores the log directory only under SCM_SCANNER_LOG_DIRECTORY
	 * and uses the WS_LOG_DIRECTORY variable as its fallback, so there this key is absent unless
	 * setProperty adds it.
	 */
	String WS_LOG_DIRECTORY = "ws.log.directory";

	String SCM_SCANNER_LOGBACK_PATH = "scm.scanner.logback.path";

	String SCM_SCANNER_AGENT_CONFIG_SECRET_KEY = "scm.scanner.agent.config.secret.key";

	String SCM_SCANNER_REQUEST_DELAY_TIME = "scm.scanner.request.delay.time";

	String SCM_SCANNER_REQUEST_RETRIES = "scm.scanner.request.retries";

	String GITHUB_SCANNER_KEY_VAULT_APPLICATION_ID = "github.scanner.key.vault.application.id";

	String GITHUB_SCANNER_KEY_VAULT_APPLICATION_PASSWORD = "github.scanner.key.vault.application.password";

	String GITHUB_SCANNER_KEY_VAULT_URL = "github.scanner.key.vault.url";

	String AZDO_ENTRA_CLIENT_ID = "azdo.entra.client.id";

	String AZDO_ENTRA_CLIENT_SECRET = "azdo.entra.client.secret";

	String AZDO_ENTRA_AUTHORITY_URL = "azdo.entra.authority.url";

	String GITHUB_TOKEN_DURATION_KEY = "github.token.duration";

	String GITHUB_API_URL_KEY = "github.api.url";

	String BOLT_OP_ACTIVATION_KEY = "bolt.op.activation.key";

	/**
	 * The environment implementation fills only BOLT_OP_ACTIVATION_KEY, taking the
	 * WS_ACTIVATION_KEY variable when the first variable is unset.
	 */
	String WS_ACTIVATION_KEY = "ws.activation.key";

	/**
	 * The key text ends in an upper-case K, and map lookups are case-sensitive, so only this exact
	 * spelling finds the value; the same holds for conf.Ver below.
	 */
	String BOLT_OP_SECRET_KEY = "bolt.op.secret.Key";

	String BOLT_OP_CONFIGURATION_VER = "bolt.op.conf.Ver";

	String GITHUB_CONNECTOR_CONNECTION_TIMEOUT = "github.connector.connection.timeout";

	String GITHUB_CONNECTOR_READ_TIMEOUT = "github.connector.read.timeout";

	/**
	 * Of the proxy keys, the environment implementation fills only PROXY_FOR_UA, from the
	 * MEND_PROXY_FOR_UA variable.
	 */
	String PROXY_HOST = "proxy.host";
	String PROXY_PROTOCOL = "proxy.protocol";
	String PROXY_PORT = "proxy.port";
	String PROXY_USER = "proxy.user";
	String PROXY_PASSWORD = "proxy.password";
	String PROXY_FOR_ALL = "proxy.for.all";
	String PROXY_FOR_UA = "proxy.for.ua";

	String AWS_S3_ACCESS_KEY = "aws.s3.access.key";
	/**
	 * Its text is aws.s3.access.secret rather than a secret.key suffix, so code should use the
	 * constant instead of spelling the key out.
	 */
	String AWS_S3_SECRET_KEY = "aws.s3.access.secret";
	String AWS_S3_BUCKET_NAME = "aws.s3.bucket.name";

	String WRITE_LOGS_TO_FILE = "write.logs.to.file";

	/**
	 * These dotted keys are separate from the upper-case property names that ExternalLogFilter
	 * looks up in its logging context.
	 */
	String EXTERNAL_PRINT_LOGS = "external.print.logs";
	String EXTERNAL_LOG_IN_CONSOLE = "external.log.in.console";

	String GIT_SHELL_PRINT_COMMAND_LOGS = "git.shell.print.command.logs";

	String GIT_SHELL_PRINT_ACCESS_TOKEN = "git.shell.print.access.token";

	String GITHUB_SCANNER_HOST_RULES_SECRET_NAME = "github.scanner.host.rules.secret.name";

	String WS_HOST_RULES_PRIVATE_KEY_FILE_PATH = "ws.host.rules.private.key.file.path";

	String WS_HOST_RULES_PRIVATE_KEY = "ws.host.rules.private.key";

	String WS_HOST_RULES_PASSPHRASE = "ws.host.rules.passphrase";

	String WS_GIT_CONNECTOR = "ws.git.connector";

	String SCM_SAST_TIMEOUT = "scm.sast.timeout";

	String SCM_SAST_ROUTING_GROUP = "scm.sast.routing.group";

	String WS_SAST_SCAN_PREFIX = "ws.sast.scan.prefix";

	String SCM_SCANNER_WSS_API_URL = "scm.scanner.wss.api.url";

	String RETRY_ON_FAILED_CLONE = "retry.on.failed.clone";

	/**
	 * Mixed-case key text, as in preFailure, streamLogs and buildTool, must match exactly.
	 */
	String IGNORE_REACHABILITY_PRE_FAILURE = "ignore.reachability.preFailure";

	String REACHABILITY_SUPPORTED_LANGUAGES = "reachability.supported.languages";

	String REACHABILITY_AWS_S3_ENDPOINT = "reachability.aws.s3.endpoint";
	String REACHABILITY_AWS_S3_ACCESS_KEY = "reachability.aws.s3.access.key";
	String REACHABILITY_AWS_S3_SECRET_KEY = "reachability.aws.s3.secret.key";
	String REACHABILITY_AWS_S3_BUCKET = "reachability.aws.s3.bucket";
	String REACHABILITY_AWS_S3_KEY_PREFIX = "reachability.aws.s3.key.prefix";
	String REACHABILITY_AWS_S3_REGION = "reachability.aws.s3.region";

	String MEND_SCA_ORCHESTRATOR_ENABLED = "mend.sca.orchestrator.enabled";
	String MEND_SCA_ORCHESTRATOR_STREAM_LOGS = "mend.sca.orchestrator.streamLogs";

	String CUSTOM_PSB_PATH = "custom.psb.path";
	String ENABLE_BUILD_TOOL = "buildTool.enable";
	String BUILD_TOOL_TIMEOUT_MIN = "buildTool.timeoutMin";
	String WS_ON_WS_SCAN = "ws.on.ws.scan";

	/**
	 * Of these timeouts, the environment implementation fills only MEND_UA_COMMAND_TIMEOUT; the
	 * others stay absent unless setProperty adds them.
	 */
	String MEND_UA_COMMAND_TIMEOUT = "mend.ua.command.timeout";
	String MEND_PSB_COMMAND_TIMEOUT = "mend.psb.command.timeout";
	String MEND_REACHABILITY_COMMAND_TIMEOUT = "mend.reachability.command.timeout";
	String MEND_CLI_COMMAND_TIMEOUT = "mend.cli.command.timeout";
	String MEND_UA_ENGINE_TIMEOUT_MINS = "mend.ua.engine.timeout.mins";
	String MEND_REACHABILITY_ENGINE_TIMEOUT_MINS = "mend.reachability.engine.timeout.mins";
	String MEND_CLI_ENGINE_TIMEOUT_MINS = "mend.cli.engine.timeout.mins";
	String UA_MAVEN_DOWNLOAD_MISSING_DEPS = "ua.maven.download.missing.deps";
	String LLM_SERVER_URL = "llm.server.url";
	String LLM_SCAN_TIMEOUT = "llm.scan.timeout";
	String LLM_SCANNER_DOWNLOAD_URL = "llm.scanner.download.url";

	String GIT_CLONE_SERVICE_URL = "git.clone.service.url";

	String GIT_CLONE_SERVICE_POLLING_INTERVAL = "git.clone.service.polling.interval";

	String GITHUB_API_UNZIPPED_LOG_SIZE_LIMIT_MB = "github.api.unzipped.log.size.limit.mb";

	String GITHUB_SCANNER_KEY_VAULT_TENANT_ID = "github.scanner.key.vault.tenant.id";

	String GIT_CLONE_TIMEOUT_MINS = "git.clone.timeout.mins";

	String GIT_FETCH_TIMEOUT_MINS = "git.fetch.timeout.mins";

	String GIT_CHECKOUT_TIMEOUT_MINS = "git.checkout.timeout.mins";

	/**
	 * Lookup with a fallback; in the environment implementation, an absent key, a null value and
	 * an empty value all yield defaultValue.
	 */
	String getString(String key, String defaultValue);

	/**
	 * Plain lookup with no fallback; the result may be null.
	 */
	String getString(String key);

	/**
	 * Adds or replaces one entry, and later reads of that key see it.
	 */
	void setProperty(String key, String value);

	/**
	 * Exposes the key-to-value entries the implementation holds.
	 */
	Map<String, String> getProperties();
}
