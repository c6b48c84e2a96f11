package com.valsanor.bolt.service;

import com.valsanor.common.logger.LogContext;

/**
 * Approval requests (requests to suppress a finding) on a project.
 */
public interface ProjectApprovalRequestService {

    /**
     * @return "CREATED" when the request was created, the upper-cased warning when one was returned, otherwise null
     */
    String createProjectApprovalRequest(LogContext logContext, String url, String userEmail, String userKey, String projectToken, String elementUuid,
                                        String scanUuid, String senderName, String reason, String engine, String branchType, String issueId);
}
