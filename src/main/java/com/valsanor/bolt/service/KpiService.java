package com.valsanor.bolt.service;

import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.common.logger.LogContext;

/**
 * The pull request passed in has its KPI object updated, and a message is queued for the KPI
 * tables.
 */
public interface KpiService {

	/**
	 * Update the KPI object of a pull request and queue up a message for KPI DB tables to be updated
	 * @param logContext
	 * @param orgId
	 * @param productId
	 * @param projectId
	 * @param pullRequest
	 */
	public void updatePullRequestKpi(LogContext logContext, String orgId, String productId, String projectId, PullRequest pullRequest, boolean isNewPr);
}
