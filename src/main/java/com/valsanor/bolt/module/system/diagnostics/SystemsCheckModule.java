/*
 * Runs startup diagnostic checks and decides whether the controller may start. init builds two
 * ordered lists: pre-checks, some added only for certain SCM types, multi-org config or an
 * override-settings source, and post-checks on the controller/remediate link. The first runModule
 * call runs the pre-checks and every later call runs the post-checks. Both feed one results map
 * keyed by check name, which each check's dependencies are looked up in. Any non-success of a
 * check marked critical sets preventControllerFromStarting, and printStartupTable renders the
 * collected results.
 */
package com.valsanor.bolt.module.system.diagnostics;

import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.module.system.diagnostics.checks.ActivationKeyParsingCheck;
import com.valsanor.bolt.module.system.diagnostics.checks.ActivationKeyValidationCheck;
import com.valsanor.bolt.module.system.diagnostics.checks.BaseCheck;
import com.valsanor.bolt.module.system.diagnostics.checks.BusinessUnitMappingFileCheck;
import com.valsanor.bolt.module.system.diagnostics.checks.CacheCheck;
import com.valsanor.bolt.module.system.diagnostics.checks.CheckResult;
import com.valsanor.bolt.module.system.diagnostics.checks.ControllerToRemediateCheck;
import com.valsanor.bolt.module.system.diagnostics.checks.GhAppPermissionsCheck;
import com.valsanor.bolt.module.system.diagnostics.checks.QueueCheck;
import com.valsanor.bolt.module.system.diagnostics.checks.RemediateToControllerCheck;
import com.valsanor.bolt.module.system.diagnostics.checks.ScmApiCheck;
import com.valsanor.bolt.module.system.diagnostics.checks.ScmGlobalConfigAccountCheck;
import com.valsanor.bolt.module.system.diagnostics.checks.ScmOverrideSettingsInheritedCheck;
import com.valsanor.bolt.module.system.diagnostics.checks.LorleRixApiCheck;
import com.valsanor.bolt.module.system.diagnostics.checks.LorleRixCredentialsCheck;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;
import com.valsanor.common.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SystemsCheckModule extends BaseModule
{
	private IocContainer ioc;
	private Logger  logger;
	private ConfigurationMgr config;
	/**
	 * Both lists stay null until init runs, so init must come before the first runChecks.
	 */
	private List<BaseCheck> preChecksToPreform;
	private List<BaseCheck> postChecksToPreform;
	/**
	 * Only ever set to true, so one failing critical check blocks startup for the rest of the
	 * module's life.
	 */
	private boolean preventControllerFromStarting;
	private ScmService scmService;
	private boolean preChecksRan;
	private LogContext logContext;
	/**
	 * Insertion order is kept, so the table lists checks in run order; a later result under an
	 * existing name replaces the value but keeps the original row position.
	 */
	private Map<String,CheckResult> results;
	/**
	 * Column widths grow as longer names or errors are seen and never shrink; the error column
	 * starts at 30 characters.
	 */
	private int maxCheckNameLength = 0;
	private int maxErrorLength = 30;
	private static final String BOLT_ENABLE_MULTI_ORG_KEY = "bolt.enable.multi.org";
	private static final boolean BOLT_ENABLE_MULTI_ORG_DEFAULT_VALUE = false;
	private boolean isMultiOrgEnabled = false;
	
	public SystemsCheckModule(ModuleHandler moduleHandler, IocContainer ioc) 
	{
		super(moduleHandler);
		this.ioc = ioc;
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		logger = loggerFactory.getLogger(SystemsCheckModule.class);
		
		config = ioc.get(ConfigurationMgr.class);
		
		preventControllerFromStarting = false;
		
		scmService = ioc.get(ScmService.class);
		
		// will run the prechecks first and then, on every later run of the module, the post checks
		preChecksRan = false;
		
		results = new LinkedHashMap<>();
		isMultiOrgEnabled = config.getBoolean(BOLT_ENABLE_MULTI_ORG_KEY, BOLT_ENABLE_MULTI_ORG_DEFAULT_VALUE);
	}
	
	@Override
	public void init() 
	{
		preChecksToPreform = new LinkedList<>();
		postChecksToPreform = new LinkedList<>();
		
		// Order matters: a check is skipped unless its dependencies already have a SUCCESS entry
		// in results, so each dependency must be listed before the checks that need it.
		preChecksToPreform.add(new ActivationKeyParsingCheck(ioc));
		preChecksToPreform.add(new LorleRixApiCheck(ioc));
		preChecksToPreform.add(new ActivationKeyValidationCheck(ioc));
		preChecksToPreform.add(new LorleRixCredentialsCheck(ioc));
		preChecksToPreform.add(new QueueCheck(ioc));
		preChecksToPreform.add(new CacheCheck(ioc));
		preChecksToPreform.add(new ScmApiCheck(ioc));
		if(scmService.getScmType() == ScmType.GITLAB_SERVER){
			preChecksToPreform.add(new ScmGlobalConfigAccountCheck(ioc));
		}
		postChecksToPreform.add(new ControllerToRemediateCheck(ioc));
		postChecksToPreform.add(new RemediateToControllerCheck(ioc));
		if(scmService.getScmType() == ScmType.GITHUB){
			// Although added after the post-check list is built, this still joins the pre-checks.
			preChecksToPreform.add(new GhAppPermissionsCheck(ioc));
		}
		if (isMultiOrgEnabled)
		{
			preChecksToPreform.add(new BusinessUnitMappingFileCheck(ioc));
		}
		if(StringUtils.isNotBlankOrWhitespace(scmService.getOverrideSettingsInheritedFrom())){
			preChecksToPreform.add(new ScmOverrideSettingsInheritedCheck(ioc));
		}
	}
	
	public void printStartupTable() 
	{
		String table = generateCheckTable(results, maxCheckNameLength, maxErrorLength);
		logger.info(logContext, table);
	}
	
	public void runChecks()
	{
		// Created on the first run and reused for every later run and for the startup table.
		if (logContext == null)
			logContext = new LogContext();
		
		// perform the Pre-checks only once at the beginning.
		if(!preChecksRan)
		{
			runChecks(logContext, preChecksToPreform);
			preChecksRan = true;
		}
		else 
		{
			runChecks(logContext, postChecksToPreform);
		}
	}
	
	

	@Override
	public void stop() 
	{
	}
	
	public boolean shouldPreventControllerFromStarting()
	{
		return preventControllerFromStarting;
	}

	@Override
	protected void runModule() 
	{
		runChecks();
	}
	
	// if we have "dependsOn" connection and the ckeck that we need to run on wasn't run at all or failed
	// we will mark this check status as skipped and won't run this check.
	private boolean shouldSkipCheck(LogContext logContext, Map<String,CheckResult> preformedChecks, Set<String> dependsOn) 
	{
		// Returns true at the first dependency that is missing from the results or not SUCCESS. A
		// SKIPPED dependency counts as unmet, so skips cascade. Example: dependsOn {A, B} with A
		// SUCCESS and B FAILED gives true. A null or empty set never skips.
		if(dependsOn != null)
		{
			for(String dependsOnCheck : dependsOn)
			{
				if(preformedChecks.containsKey(dependsOnCheck) && 
				   preformedChecks.get(dependsOnCheck).getStatus() == CheckResult.CheckStatus.SUCCESS)
				{
					continue;
				}
				return true;
			}
		}
		return false;
	}
	
	private void runChecks(LogContext logContext, List<BaseCheck> checksToPerform)
	{
		for (BaseCheck check : checksToPerform) 
		{
			String checkName = check.getName();
			if(checkName.length() > maxCheckNameLength) 
			{
				maxCheckNameLength = checkName.length();
			}
			
			Set<String> dependsOn = check.getDependsOn();
			CheckResult result;
			if(shouldSkipCheck(logContext, results, dependsOn))
			{
				// A skipped check is never run, has no detailed error, and so never widens the
				// error column.
				result = new CheckResult(CheckResult.CheckStatus.SKIPPED);
			}
			else
			{
				result = check.run(logContext);
				if(result.getDetailedError() != null && result.getDetailedError().length() > maxErrorLength) 
				{
					maxErrorLength = result.getDetailedError().length();
				}
			}
			
			// we found something that is preventing the controller from starting normally
			if ( result.getStatus() != CheckResult.CheckStatus.SUCCESS && check.shouldPreventControllerFromStarting()) 
			{
				preventControllerFromStarting = true;
			}
			
			// Results are keyed by name, so two checks with the same name keep only the later
			// result.
			results.put(checkName, result);
		}
	}
	
	// this function generate a table that will help the user know what checks are running once the controller is loading,
	// it will collect all of the results after all of the checks were executed and then will try to make this results table pritty	
	private String generateCheckTable(Map<String, CheckResult> results, int maxCheckNameLength, int maxErrorLength) 
	{
		// create the checks result table that will contain all of the results in a pritty way
		StringBuilder sb = new StringBuilder();
		sb.append("\n\n=======================================================================\n");
		sb.append("========= Mend Repo Integration - Controller Startup Checks ===========\n");
		sb.append("=======================================================================\n\n");
		
		// add the header to the table
		sb.append("+-").append(new String(new char[maxCheckNameLength]).replace("\0", "-")).append("-+--------------+-")
				.append(new String(new char[maxErrorLength]).replace("\0", "-")).append("-+\n");
		// The header pads "Check Name" with maxCheckNameLength - 10 spaces and "Error" with
		// maxErrorLength - 5, so the longest name seen must be at least 10 characters when the
		// table is generated.
		sb.append("| Check Name")
				.append(new String(new char[maxCheckNameLength - 10]).replace("\0", " "))
				.append(" | Status       | Error")
				.append(new String(new char[maxErrorLength - 5]).replace("\0", " "))
				.append(" |\n");
		sb.append("+-").append(new String(new char[maxCheckNameLength]).replace("\0", "-")).append("-+--------------+-")
				.append(new String(new char[maxErrorLength]).replace("\0", "-")).append("-+\n");
		
		// go over all check results and and append them to the table one by one
		for (Map.Entry<String, CheckResult> result : results.entrySet()) 
		{
			String checkName = result.getKey();
			CheckResult checkResult = result.getValue();
			String error = "";
			if(StringUtils.isNotBlankOrWhitespace(checkResult.getDetailedError()))
			{	
				// Line breaks become spaces so each result fits on one row; the length is
				// unchanged, so the padding still lines up.
				error = checkResult.getDetailedError().replace("\n", " ");
			}
			// Each cell is padded to its column width. Example: with a widest name of 25, a
			// 10-character name gets 15 spaces and SKIPPED (7 characters) gets 5.
			sb.append("| ").append(checkName).append(new String(new char[maxCheckNameLength - checkName.length()]).replace("\0", " "))
					.append(" | ").append(checkResult.getStatus().name()).append(new String(new char[12 - checkResult.getStatus().name().length()]).replace("\0", " "))
					.append(" | ").append(error).append(new String(new char[maxErrorLength - error.length()]).replace("\0", " ")).append(" |\n");
		}
		
		// append the footer to the table and if there are critical checks that are failing we will put this notification here
		sb.append("+-").append(new String(new char[maxCheckNameLength]).replace("\0", "-")).append("-+--------------+-")
				.append(new String(new char[maxErrorLength]).replace("\0", "-")).append("-+\n");
		// The shutdown notice appears only when a critical check did not succeed.
		if (preventControllerFromStarting)
		{
			sb.append("\n* Due to critical checks failing - the controller will now shut down...\n");
		}
		// add a footer after an empty line
		sb.append("\n=======================================================================\n");
		sb.append("=======================================================================\n");
		sb.append("=======================================================================\n\n");
		return sb.toString();
	}
	
}
