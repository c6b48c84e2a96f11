/*
 * Drops log events whose logger name starts with org.lorlerix, com.mend or io.mend, unless
 * EXTERNAL_PRINT_LOGS or EXTERNAL_LOG_IN_CONSOLE is set to true in the logging context. Every
 * other event gets NEUTRAL, so later filters and appenders still decide its fate.
 */
package com.valsanor.github.scanner.utils;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.util.OptionHelper;

public class ExternalLogFilter extends Filter<ILoggingEvent> {
	static final String EXTERNAL_PRINT_LOGS = "EXTERNAL_PRINT_LOGS";
	static final String EXTERNAL_LOG_IN_CONSOLE = "EXTERNAL_LOG_IN_CONSOLE";

	private boolean externalLogsEnabled;

	@Override
	public void start() {
		// Read once when the filter starts, so a property changed afterwards has no effect; only
		// the exact lowercase text true enables, so TRUE or yes does not.
		externalLogsEnabled = isTrue(EXTERNAL_PRINT_LOGS) || isTrue(EXTERNAL_LOG_IN_CONSOLE);
		super.start();
	}

	@Override
	public FilterReply decide(ILoggingEvent event) {
		String loggerName = event.getLoggerName();
		if (!externalLogsEnabled && isExternalLoggerName(loggerName)) {
			return FilterReply.DENY;
		}
		return FilterReply.NEUTRAL;
	}

	private boolean isTrue(String key) {
		return "true".equals(OptionHelper.propertyLookup(key, getContext(), null));
	}

	private static boolean isExternalLoggerName(String loggerName) {
		return loggerName.startsWith("org.lorlerix") || loggerName.startsWith("com.mend")
				|| loggerName.startsWith("io.mend");
	}
}
