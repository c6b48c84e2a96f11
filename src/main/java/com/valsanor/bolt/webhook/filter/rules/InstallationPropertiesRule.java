/*
 * Lets a push through only when the installation's registration status is SUCCESS. Any other
 * status, null included, fails the rule and is logged at info level with the installation id. The
 * rule is flagged to stop on failure but not on success.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.webhook.filter.metadata.InstallationPropertiesMetadata;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;
import com.valsanor.common.logger.Logger;

public class InstallationPropertiesRule extends BaseRule {

    private static String RULE_NAME = "Installation properties";

    /**
     * Used only on the failing path of applyRule.
     */
    private Logger logger;

    public InstallationPropertiesRule(int priority, Logger logger) {
        super(priority, RULE_NAME);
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
        return InstallationPropertiesMetadata.class;
    }

    // only installations with a successful registration are scanned
    @Override
    public boolean applyRule(Metadata metadata) {

        InstallationPropertiesMetadata propertiesMetadata = (InstallationPropertiesMetadata) metadata;
        boolean isToScan = false;
        // The status is compared by reference with ==, which works for enum constants and makes a
        // null status simply fail.
        if (propertiesMetadata.getRegistrationStatus() == RegistrationStatus.SUCCESS) {
            isToScan = true;

        } else {
            logger.info(propertiesMetadata.getLogContext(), "Push event from an unregistered user " + propertiesMetadata.getInstallationId());
        }

        return isToScan;
    }
}
