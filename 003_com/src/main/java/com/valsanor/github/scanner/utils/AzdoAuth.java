/*
 * Classifies a scan request as using Entra when its auth type equals OAUTH in any letter case, and
 * treats an error under that mode as a rejected token when its message says so.
 */
package com.valsanor.github.scanner.utils;

import com.valsanor.github.scanner.model.SourceControlScanRequest;

import org.apache.commons.lang3.StringUtils;

public final class AzdoAuth {

	private static final String OAUTH = "OAUTH";
	private static final String NOT_AUTHORIZED = "not authorized";

	private AzdoAuth() {
	}

	public static boolean usesEntra(SourceControlScanRequest scanRequest) {
		return OAUTH.equalsIgnoreCase(scanRequest.getAuthType());
	}

	public static boolean isRejectedEntraToken(SourceControlScanRequest scanRequest, Throwable error) {
		if (!usesEntra(scanRequest)) {
			return false;
		}

		Throwable cause = error;
		// Walks the whole cause chain, so a match in any wrapped cause counts; a null message
		// never matches, and requests not using Entra return false before the chain is read.
		while (cause != null) {
			if (StringUtils.containsIgnoreCase(cause.getMessage(), NOT_AUTHORIZED)) {
				return true;
			}
			cause = cause.getCause();
		}
		return false;
	}
}
