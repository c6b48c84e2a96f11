/*
 * One method fetching a scan's SAST SARIF report as a String.
 */
package com.valsanor.bolt.service;

import com.valsanor.common.logger.LogContext;

public interface ReportService {

	String downloadSastSarifReport(LogContext logContext, String scanId, String productUuid, String repoName, String branchName);
}
