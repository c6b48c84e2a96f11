/*
 * Implements ReportService by passing SARIF report downloads straight to the inherited wsConnector
 * and returning its String result unchanged.
 */
package com.valsanor.bolt.ws.service;

import com.valsanor.bolt.service.ReportService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;

public class WsReportServiceImpl extends WsServiceBase implements ReportService {

	public WsReportServiceImpl(IocContainer ioc) {
		super(ioc);
	}

	@Override
	public String downloadSastSarifReport(LogContext logContext, String wssUrl, String userEmail, String userKey, String projectUuid) {
		return wsConnector.downloadSastSarifReport(logContext, wssUrl, userEmail, userKey, projectUuid);
	}
}
