package com.valsanor.bolt.service;

import com.valsanor.bolt.model.ws.AgentConfiguration;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.QueueStatistic;
import com.valsanor.bolt.model.ws.RequestState;
import com.valsanor.bolt.model.ws.RoutingRule;
import com.valsanor.bolt.model.ws.ScmScannerStateCount;
import com.valsanor.common.logger.LogContext;

import java.util.List;

/**
 * Most calls take the org's uniqueId with a requestId and requestToken. The exceptions are
 * getScanRequestCountByState, which takes an orgId, and getQueueStatistic, which takes a user name
 * and token.
 */
public interface AgentService {
	
	/**
	 * Same arguments as getRequestStateHandleSkipped, without handleSkipInd.
	 */
	public RequestState getRequestState(LogContext logContext, String uniqueId, String requestId, String requestToken, String agentId);
	/**
	 * 
	 * @param logContext
	 * @param uniqueId
	 * @param requestId
	 * @param requestToken
	 * @param agentId
	 * @param handleSkipInd
	 * @return
	 */
	public RequestState getRequestStateHandleSkipped(LogContext logContext, String uniqueId, String requestId, String requestToken, String agentId, String handleSkipInd);
	
	/**
	 * 
	 * @param logContext
	 * @param uniqueId
	 * @param requestId
	 * @param requestToken
	 * @param params
	 */
	public void scanRequest(LogContext logContext, String uniqueId, String requestId, String requestToken, ConnectorSourceControlScanRequestParams params);
	
	/**
	 * Same parameter list as scanRequest.
	 */
	public void scanSastRequest(LogContext logContext, String uniqueId, String requestId, String requestToken, ConnectorSourceControlScanRequestParams params);
	
	
	/**
	 * Also takes product, scm and branch ids, so the configuration returned is scoped below the
	 * org level.
	 */
	public AgentConfiguration getAgentConfiguration(LogContext logContext, String uniqueId, String productId, String scmId, String branchId, String requestToken, String agentId);
	
	
	public ScmScannerStateCount getScanRequestCountByState(LogContext logContext, String orgId, String repoId, String agentId, String target);
	
	public String rerunPluginAuditRequest(LogContext logContext, String uniqueId, String requestId, String requestToken, String agentId);
	
	/**
	 * Check if the current core app version is greater or equals to a specific version.
	 * @param version version to check if current version is greater or equals to
	 * @return true if the current version is the same or bigger
	 */
	public boolean isAppVersionGreaterOrEqualsTo(LogContext logContext, String version, String agentId);
	
	public QueueStatistic getQueueStatistic(LogContext logContext, String uniqueId, String userName, String token, String targetQueue);
	
	/**
	 * Takes no agentId, unlike most calls here.
	 */
	public List<RoutingRule> getScanRequestRoutingRules(LogContext logContext, String uniqueId, String requestToken);
	
}
