package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.th.rules.PushLimit;
import com.valsanor.bolt.model.th.rules.RuleContext;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;
import com.valsanor.bolt.webhook.filter.metadata.RepositoryMetadata;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.utils.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * This rule checks that each repository of an installation performs only N scans a day (N is a configurable parameter).
 */
public class UsageLimitRule extends BaseRule {

    public static String RULE_NAME = "Usage Limit";

    private int dailyUsageLimit;

    private BoltDataService dataService;

    private Logger logger;

    public UsageLimitRule(int priority, int dailyUsageLimit, BoltDataService dataService, Logger logger) {
        super(priority, RULE_NAME);
        this.dailyUsageLimit = dailyUsageLimit;
        this.dataService = dataService;
        this.logger = logger;
    }

    @Override
    public boolean isStopOnRuleSuccess() {
        return false;
    }

    @Override
    public boolean isStopOnRuleFailure() {
        return true;
    }

    @Override
    public Class getRuleMetadata() {
        return RepositoryMetadata.class;
    }

    @Override
    public boolean applyRule(Metadata metadata) {
        RepositoryMetadata repoMetadata = (RepositoryMetadata) metadata;
        boolean isToScan = true;
        // A missing repository or installation id does not block the scan; it is only logged.
        if (StringUtils.isNotBlanks(repoMetadata.getRepository(), repoMetadata.getInstallationId())) {

            // Installations registered to an existing organization bypass the limit entirely.
            boolean isExistingWsUser = isExistingWsUser(repoMetadata.getInstallationId());
            if (!isExistingWsUser) {
                // The first push for a repository creates a record with usage 0 and is scanned. No
                // limit applies until a record exists.
                PushLimit limit = findRepoPushLimit(repoMetadata.getRepository(), repoMetadata.getInstallationId());
                if (limit != null) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms.
                    int fullDay = 24 * 60 * 60 * 1000; // full day in milli


                    // lastUpdate is stored as local midnight, so the window is a calendar day.
                    // With lastUpdate at 00:00, a push at 23:59 that day still counts against the
                    // limit; one after the next midnight resets it.
                    if (System.currentTimeMillis() - limit.getLastUpdate().getTime() > fullDay) {
                        // 24 hr passed  - zero usage and continue to scan
                        limit.setUsageCount(0);
                        // The reset path also allows this push. This rule reads and resets the
                        // count but does not increment it.
                        limit.setLastUpdate(getTodayMidnight());
                        limit = (PushLimit) dataService.update(limit, RuleContext.class);
                    } else {
                        int count = limit.getUsageCount();
                        // Scans are refused once the count equals the limit, so a limit of 0
                        // blocks every push within the day window.
                        if (count >= dailyUsageLimit) { // daily usage limit reached - skip scan
                            isToScan = false;
                            logger.info(repoMetadata.getLogContext(), "Reached daily usage limit for installation " + repoMetadata.getInstallationId() + " for repository " + repoMetadata.getRepository());
                        }
                    }
                } else { // create entity for pushes limit and countng
                    createNewPushLimit(repoMetadata);
                }
            } else {
                logger.debug(metadata.getLogContext(), "Existing user, skipping limit rule for installation id: " + repoMetadata.getInstallationId());
            }
        } else {
            logEmptyParams(metadata.getLogContext(), repoMetadata.getRepository(), repoMetadata.getInstallationId());
        }
        return isToScan;
    }

    /**
     * Checks if an existing Lorlerix user exists with given installation id.
     *
     * @param installationId installation ID
     * @return true if the installation belongs to an existing Lorlerix organization, false otherwise
     */
    private boolean isExistingWsUser(String installationId) {
        boolean isExistingWsUser = false;
        List<GitHubAppInstallationProperties> properties = dataService.getEntitiesByField("ghInstallationId",
                dataService.valueAsString(installationId), GitHubAppInstallationProperties.class);
        if (!properties.isEmpty()) {
            // Only the first matching properties record decides the registration type.
            RegistrationType registrationType = properties.get(0).getRegistrationType();
            if (registrationType == RegistrationType.EXISTING_WS_ORG) {
                isExistingWsUser = true;
            }
        }
        return isExistingWsUser;
    }


    /**
     * Search and returns PushLimit object for combination of repository name and installation id.
     *
     * @param repoName       name of a repository
     * @param installationId id of an installation
     * @return PushLimit object
     */
    private PushLimit findRepoPushLimit(String repoName, String installationId) {
        PushLimit limit = null;
        List<RuleContext> ruleContexts = dataService.getEntitiesByField("ghInstallationId",
                dataService.valueAsString(installationId), RuleContext.class);
        for (RuleContext ruleContext : ruleContexts) {
            // An installation's records are shared with other RuleContext types. Only the first
            // PushLimit with this exact, case-sensitive repository name is used.
            if (ruleContext instanceof PushLimit pushLimit) { // filter out other types of RuleContext child objects
                if (repoName.equals(pushLimit.getRepositoryName())) {
                    limit = pushLimit;
                    break;
                }
            }
        }
        return limit;
    }

    /**
     * Creates a new PushLimit object in DB.
     *
     * @param repoMetadata RepositoryMetadata object
     */
    private void createNewPushLimit(RepositoryMetadata repoMetadata) {
        PushLimit limit = new PushLimit();
        limit.setGhInstallationId(repoMetadata.getInstallationId());
        limit.setRepositoryName(repoMetadata.getRepository());
        limit.setUsageCount(0);
        List<GitHubAppInstallationProperties> installProp = dataService.getEntitiesByField("ghInstallationId",
                repoMetadata.getInstallationId(), GitHubAppInstallationProperties.class);
        // Without installation properties no record is stored, so the next push for this
        // repository takes the create path again.
        if (!installProp.isEmpty()) {
            String id = installProp.get(0).getId();
            limit.setGhAppInstPropertiesId(id);
            Date todayMidnight = getTodayMidnight();
            limit.setLastUpdate(todayMidnight);
            limit = (PushLimit) dataService.add(limit, RuleContext.class);
        } else {
            logger.warn(repoMetadata.getLogContext(), "Unable to find insatllation properties for installation id "
                    + repoMetadata.getInstallationId() + " push limit entity won't be created");
        }
    }

    private void logEmptyParams(LogContext logContext, String repoName, String installationId) {
        if (StringUtils.isBlank(repoName)) {
            logger.warn(logContext, "Repository name is missing, unable to properly evaluate usage limit rule");
        }
        if (StringUtils.isBlank(installationId)) {
            logger.warn(logContext, "Installation id is missing, unable to properly evaluate usage limit rule");
        }
    }

    /**
     * A tool method to return Date object of today's midnight.
     *
     * @return today's midnight Date object
     */
    private Date getTodayMidnight() {
        DateFormat justDay = new SimpleDateFormat("dd-MM-yyyy");
        Date todayMidnight = null;

        try {
            // Formatting to a day-only string and parsing it back drops the time, giving 00:00 in
            // the default time zone. Returns null if parsing fails.
            todayMidnight = justDay.parse(justDay.format(new Date()));
        } catch (ParseException e) {
            // skip exception
        }
        return todayMidnight;
    }
}
