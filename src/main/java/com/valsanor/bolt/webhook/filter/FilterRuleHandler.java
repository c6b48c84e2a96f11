/*
 * Builds an ordered list of scan-filter rules and runs them over a webhook's metadata objects to
 * decide whether a scan should start. The ioc constructor creates rules at priorities 1 to 4 from
 * configuration and container services and sorts them in ascending order; the other constructor
 * takes a ready-made list. applyPrioritizedRules walks the sorted rules and hands each one the
 * metadata object whose exact class the rule asks for. It returns the scan decision paired with
 * the rule that ended the walk, or with null if no rule stopped it.
 */
package com.valsanor.bolt.webhook.filter;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.ReachabilityManager;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;
import com.valsanor.bolt.webhook.filter.rules.BaseRule;
import com.valsanor.bolt.webhook.filter.rules.FileExtensionAndStateRule;
import com.valsanor.bolt.webhook.filter.rules.IaCFileExtensionRule;
import com.valsanor.bolt.webhook.filter.rules.IgnoreBranchNameRule;
import com.valsanor.bolt.webhook.filter.rules.IgnoreDependabotBranchRule;
import com.valsanor.bolt.webhook.filter.rules.IgnoreRepositoryRule;
import com.valsanor.bolt.webhook.filter.rules.InstallationPropertiesRule;
import com.valsanor.bolt.webhook.filter.rules.PackageManifestRule;
import com.valsanor.bolt.webhook.filter.rules.ReachabilityModifiedFileRule;
import com.valsanor.bolt.webhook.filter.rules.UsageLimitRule;
import com.valsanor.bolt.webhook.filter.rules.UserConfRule;
import com.valsanor.bolt.webhook.filter.rules.LorlerixFileCreatedRule;
import com.valsanor.bolt.webhook.filter.rules.LorlerixFileUpdatedRule;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.utils.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class FilterRuleHandler<T extends Metadata> {

    private static final String CONFIG_DAILY_LIMIT_KEY = "rule.repository.dailyLimit";
    private static final int DAILY_SCAN_LIMIT = 5;
    private static final String SUPPORTED_FILE_EXTENSIONS_KEY = "supportedFileExtensions";

    private static final String REPOSITORY_NAME_PATTERNS_TO_EXCLUDE = "repositoryNamePatternsToExclude";

    private static final String SCAN_REMEDIATE_BRANCHES_KEY = "rule.scan.remediate.branches";
    private static final String SCAN_REMEDIATE_BRANCHES_ENV_VAR_NAME = "MEND_SCAN_REMEDIATE_BRANCHES";
    /**
     * While this flag is true, no IgnoreBranchNameRule for ScmService.REMEDIATE_BRANCH_PATTERN is
     * added.
     */
    private static final boolean SCAN_REMEDIATE_BRANCHES_DEFAULT_VALUE = true;

    private IocContainer ioc;
    private Logger logger;
    private ConfigurationMgr configurationMgr;
    /**
     * Rules in ascending priority order, read by applyPrioritizedRules on every call.
     */
    private List<BaseRule> prioritizedRules;
    private ReachabilityManager reachabilityManager;

    private boolean scanRemediateBranches;


    public FilterRuleHandler(Logger logger, IocContainer ioc) {
        this.ioc = ioc;
        this.logger = logger;
        this.configurationMgr = ioc.get(ConfigurationMgr.class);
        this.reachabilityManager = new ReachabilityManager(ioc);
        // Must be read before the rule lists are built, because getFirstPriorityRulesList checks
        // it; configurationMgr and reachabilityManager are assigned above for the same reason.
        this.scanRemediateBranches = configurationMgr.getBoolean(
                SCAN_REMEDIATE_BRANCHES_KEY,
                SCAN_REMEDIATE_BRANCHES_DEFAULT_VALUE,
                SCAN_REMEDIATE_BRANCHES_ENV_VAR_NAME);
        if(prioritizedRules == null){
            prioritizedRules = new ArrayList<>();
            prioritizedRules.addAll(getFirstPriorityRulesList());
            prioritizedRules.addAll(getSecondPriorityRulesList());
            prioritizedRules.addAll(getThirdPriorityRulesList());
            prioritizedRules.addAll(getFourthPriorityRulesList());
            // List.sort is stable, so rules that share a priority keep the order they were added
            // in; IgnoreDependabotBranchRule, for example, stays first among the priority-1 rules.
            prioritizedRules.sort(new SortRulePriority());
        }
    }

    /**
     * Sorts the caller's list in place and keeps that same list, so later changes made by the
     * caller alter the rules that are applied. ioc, configurationMgr and reachabilityManager stay
     * null here; applyPrioritizedRules needs only logger and the rule list.
     */
    public FilterRuleHandler(Logger logger, List<BaseRule> rules){
        this.logger = logger;
        if(prioritizedRules == null){
            // Sort rules by priority
            Collections.sort(rules, new SortRulePriority());
            prioritizedRules = rules;
        }
    }

    /**
     * isToScan holds the result of the last rule actually applied, so a result that does not
     * trigger a stop can be overwritten by a later rule. For example, if A returns true without
     * stopping and B then returns false and stops on failure, the result is (false, B). If the
     * walk ends without a stop and the last applied rule returned true, the result is (true,
     * null). With no rules, or no matching metadata, the result is (false, null).
     */
    public Pair<Boolean, BaseRule> applyPrioritizedRules(ScmLogContext logContext, List<T> metadatas){
        boolean isToScan = false;
        BaseRule lastReturnedRule = null;
        for (BaseRule rule : prioritizedRules){
            T metadata = getRuleRelevantMetadata(rule, metadatas);
            if (metadata != null){
                isToScan = rule.applyRule(metadata);
                if (isToScan) {
                    if (rule.isStopOnRuleSuccess()) {
                        logger.info(logContext, "Start scan matched rule " + rule.getRuleName() + ", stop applying rules");
                        lastReturnedRule = rule;
                        break;
                    }
                    logger.debug(logContext, "Start scan matched rule " + rule.getRuleName() + ", continue applying rules");
                } else {
                    if (rule.isStopOnRuleFailure()) {
                        logger.info(logContext, "Stop scan matched rule " + rule.getRuleName());
                        lastReturnedRule = rule;
                        break;
                    }
                    logger.info(logContext, "Stop scan matched rule " + rule.getRuleName() + ", continue applying rules");
                }
                // Reached only when the rule did not end the walk.
                logger.debug(logContext, "Matched rule metadata info: " + metadata);

            } else {
                // Don't have the needed metadata for this rule, continue with no effect.
                logger.warn(logContext, "Skipping, no metadata available to apply rule " + rule.getRuleName());
            }
        }
        return new Pair<>(isToScan, lastReturnedRule);
    }

    class SortRulePriority implements Comparator<BaseRule>{
        @Override
        public int compare(BaseRule a, BaseRule b) {
            // Ascending by priority, so priority-1 rules run before those at 2, 3 and 4.
            return a.getPriority() - b.getPriority();
        }
    }

    private List<BaseRule> getFirstPriorityRulesList() {
        List<BaseRule> result = new ArrayList<>();
        result.add(new IgnoreDependabotBranchRule(1));

        if (!this.scanRemediateBranches){
            logger.info("Ignoring lorlerix-remediate branch scanning");
            result.add(new IgnoreBranchNameRule(1, ScmService.REMEDIATE_BRANCH_PATTERN));
        }
        result.add(new IgnoreBranchNameRule(1, Pattern.compile("lorlerix/configure")));
        result.add(new IgnoreBranchNameRule(1, Pattern.compile("lorlerix/migrate-configuration")));
        // The repository exclusion patterns come from configuration as a list of compiled Pattern
        // values.
        result.add(new IgnoreRepositoryRule(1, configurationMgr.getList(REPOSITORY_NAME_PATTERNS_TO_EXCLUDE, Pattern.class)));
        result.add(new InstallationPropertiesRule(1, logger));
        result.add(new UserConfRule(1));
        return result;
    }

    private List<BaseRule> getSecondPriorityRulesList() {
        List<BaseRule> result = new ArrayList<>();
        // Uses DAILY_SCAN_LIMIT (5) as the default when reading this key.
        int dailyUsageLimit = configurationMgr.getInt(CONFIG_DAILY_LIMIT_KEY, DAILY_SCAN_LIMIT);
        BoltDataService boltDataService  = ioc.get(BoltDataService.class);
        UsageLimitRule usageLimitRule = new UsageLimitRule(2, dailyUsageLimit, boltDataService, logger);
        result.add(usageLimitRule);
        return result;
    }

    private List<BaseRule> getThirdPriorityRulesList() {
        List<BaseRule> result = new ArrayList<>();
        // Most priority-3 rules receive the configuration home path; FileExtensionAndStateRule
        // gets the configured list of supported extensions instead.
        result.add(new PackageManifestRule(ioc, 3, configurationMgr.getConfigHomePath()));
        result.add(new FileExtensionAndStateRule(3, configurationMgr.getList(SUPPORTED_FILE_EXTENSIONS_KEY, String.class)));
        result.add(new IaCFileExtensionRule(3, configurationMgr.getConfigHomePath()));
        result.add(new LorlerixFileCreatedRule(3, configurationMgr.getConfigHomePath()));
        result.add(new LorlerixFileUpdatedRule(3, configurationMgr.getConfigHomePath()));
        return result;
    }

    private List<BaseRule> getFourthPriorityRulesList() {
        List<BaseRule> result = new ArrayList<>();
        // The extension list comes from the ReachabilityManager that the ioc constructor creates
        // before this method runs.
        List<String> reachabilityExtensions = reachabilityManager.getReachabilityExtensions();
        result.add(new ReachabilityModifiedFileRule(4,
                reachabilityExtensions));
        return result;
    }

    /**
     * Matches on exact class identity, so a subclass instance does not satisfy a rule that asks
     * for its parent class. If several objects share the class, the first one wins; a null result
     * makes the caller skip the rule.
     */
    private T getRuleRelevantMetadata(BaseRule rule, List<T> metadatas) {
        T result = null;
        for (T metadata : metadatas) {
            if (rule.getRuleMetadata() == metadata.getClass()){
                result = metadata;
                break;
            }
        }
        return result;
    }

}
