package com.valsanor.bolt.service;

import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.policies.PolicyIssue;
import com.valsanor.bolt.model.ws.suggestedFix.SuggestedFix;
import com.valsanor.common.logger.LogContext;

import java.util.List;
import java.util.Set;

/**
 * Both getVulnerabilityAlerts overloads share one description, but only the second takes
 * includeIgnored. isSuggestedFixReady returns a boxed Boolean, so a null result would throw when
 * unboxed.
 */
public interface AlertService {

	/**
	 * This method is used to get the vulnerability alerts from the core service unless includeIgnored is given, in that case, 
	 * the alerts which are to be ignored for projects and reported to be ignored based on given severity, ignored in policy issues
	 * are also fetched.
	 * 
	 * @param logContext    BoltContext
	 * @param uniqueId      Represents the organization unique id in ws
	 * @param productId     Represents the product id in ws
	 * @param projectId     Represents the project id in ws
	 * @param severities    Represents the set of severities to be fetched
	 * @return              Returns the list of alerts which will be further required by the methods related to ignore alerts.
	 * 									
	 */
	public List<Alert> getVulnerabilityAlerts(LogContext logContext, String uniqueId, String productId, String projectId, Set<String> severities);

	/**
	 * This method is used to get the vulnerability alerts from the core service unless includeIgnored is given, in that case, 
	 * the alerts which are to be ignored for projects and reported to be ignored based on given severity, ignored in policy issues
	 * are also fetched.
	 * 
	 * @param logContext     BoltContext
	 * @param uniqueId       Represents the organization unique id in ws
	 * @param productId      Represents the product id in ws
	 * @param projectId      Represents the project id in ws
	 * @param severities     Represents the set of severities to be fetched
	 * @param includeIgnored Represents whether the ignored alerts are to be fetched or not
	 * @return               Returns the list of alerts which will be further required by the methods related to ignore alerts.
	 * 									
	 */
	public List<Alert> getVulnerabilityAlerts(LogContext logContext, String uniqueId, String productId, String projectId, Set<String> severities,
			boolean includeIgnored);

	/**
	 * This method is used to get policy vulnerability alerts which are further used for mapping with given pull request to check
	 * if a policy alert is to be reported or not.
	 * 
	 * @param logContext   BoltContext
	 * @param uniqueId      Represents the organization unique id in ws
	 * @param productId     Represents the product id in ws
	 * @param projectId     Represents the project id in ws
	 * @return              Returns the policy alerts
	 * 									
	 */
	public List<Alert> getPolicyAlerts(LogContext logContext, String uniqueId, String productId, String projectId);

	/**
	 * This method is used to get policy issues which are further mapped with the alerts mainly fetched from getVulnerabilityAlerts
	 * 
	 * @param logContext   BoltContext
	 * @param uniqueId      Represents the organization unique id in ws
	 * @param productId     Represents the product id in ws
	 * @param projectId     Represents the project id in ws
	 * @return              Returns the list of policy alerts
	 * 									
	 */
	public List<PolicyIssue> getPolicyIssues(LogContext logContext, String uniqueId, String productId, String projectId);

	/**
	 * This method is used to get the alerts which are to be ignored for a project.
	 * 
	 * @param logContext    BoltContext
	 * @param uniqueId      Represents the organization unique id in ws
	 * @param productId     Represents the product id in ws
	 * @param projectId     Represents the project id in ws
	 * @return              Returns the list of ignored alerts
	 * 									
	 */
	public List<Alert> getProjectIgnoredAlerts(LogContext logContext, String uniqueId, String productId, String projectId);
	
	/**
	 * This method is used for checking if suggested fix is ready for receiving on the CLI
	 * 
	 * @param logContext
	 * @param uniqueId
	 * @param productId
	 * @param projectId
	 * @return
	 */
	public Boolean isSuggestedFixReady(LogContext logContext, String uniqueId, String productId, String projectId);
	
	/**
	 * This method is used for getting all suggested fixes for a project
	 * 
	 * @param logContext
	 * @param uniqueId
	 * @param productId
	 * @param projectId
	 * @return
	 */
	public List<SuggestedFix> getSuggestedFixes(LogContext logContext, String uniqueId, String productId, String projectId);
}
