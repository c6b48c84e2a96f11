package com.valsanor.bolt.model.manual.scan;

import com.valsanor.bolt.model.settings.manual.scan.RepositoryToScan;
import com.valsanor.common.logger.LogContext;

import lombok.Data;

@Data
public class ManualScanResponse {
	private ManualScanStatus status;
	private RepositoryToScan repositoryToScan;
	private String errorMessage;
	private String installationId;
	private String scanType;
	private String checkRunUrl;
	private String logCtx;

	/**
	 * Copies status, repository to scan, error, installation, scan type and check-run URL from the
	 * result. Repository and LorleRix identifiers are not carried over. A null argument throws
	 * NullPointerException.
	 */
	public static ManualScanResponse fromManualScanResult(LogContext logContext, ManualScanResult manualScanResult) {
		ManualScanResponse response = new ManualScanResponse();
		response.setStatus(manualScanResult.getStatus());
		response.setRepositoryToScan(manualScanResult.getRepositoryToScan());
		response.setErrorMessage(manualScanResult.getErrorMessage());
		response.setInstallationId(manualScanResult.getInstallationId());
		response.setScanType(manualScanResult.getScanType());
		response.setCheckRunUrl(manualScanResult.getCheckRunUrl());
		response.setLogCtx(logContext.getLogContext());

		return response;
	}
}
