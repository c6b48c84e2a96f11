/*
 * Declares the email notifications this service can send. Most take an organization id, the ones
 * sent to a recipient take an email address, and the issue and scan-limit notices also carry an
 * issue type or an int alert type.
 */
package com.valsanor.bolt.service;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.common.logger.LogContext;

public interface EmailProducerService {
	public void sendUserIssueNotEnableEmail(LogContext logContext, String orgId, String id, String email, ScmApplicationType issueType);

	void sendUserInstallationFailedEmail(ScmLogContext logContext, String orgId, String id, String email);
	
	public void sendDeleteEmailToUser(LogContext logContext, String name);

	public void sendScanLimitAlertEmailToUser(LogContext logContext, String orgId, String installationId, String email, int alertType);
	
	public void sendPostInstallEmailToUser(LogContext logContext, String orgId, String name);


}
