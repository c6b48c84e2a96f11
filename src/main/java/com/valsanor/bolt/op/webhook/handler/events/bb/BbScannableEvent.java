/*
 * Builds the ordered list of push filter rules for Bitbucket scannable events. Each rule gets a
 * priority of 1 plus the number of rules already added, so priorities run 1, 2, 3 in insertion
 * order with no gap whether or not the remediate-branch rule is included.
 */
package com.valsanor.bolt.op.webhook.handler.events.bb;

import com.valsanor.bolt.op.webhook.handler.events.ScannableEvent;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.webhook.filter.rules.BaseRule;
import com.valsanor.bolt.webhook.filter.rules.FileExtensionAndStateRule;
import com.valsanor.bolt.webhook.filter.rules.IgnoreBranchNameRule;
import com.valsanor.bolt.webhook.filter.rules.InstallationPropertiesRule;
import com.valsanor.bolt.webhook.filter.rules.OversizedCommitRule;
import com.valsanor.bolt.webhook.filter.rules.PackageManifestRule;
import com.valsanor.bolt.webhook.filter.rules.UserConfRule;
import com.valsanor.bolt.webhook.filter.rules.LorlerixFileCreatedRule;
import com.valsanor.bolt.webhook.filter.rules.LorlerixFileUpdatedRule;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

abstract class BbScannableEvent extends ScannableEvent {

    private static final int TOP_PRIORITY = 1;

    public BbScannableEvent(IocContainer ioc) {
        super(ioc);
    }

    @Override
    protected List<BaseRule> getRulesList() {
        List<BaseRule> result = new ArrayList<>();
        // The oversized-commit rule always gets priority 1; e.g. with remediate scanning off, the
        // remediate rule gets 2 and the configure rule 3, otherwise the configure rule gets 2.
        result.add(new OversizedCommitRule(TOP_PRIORITY + result.size()));
        if (!this.scanRemediateBranches) {
            logger.info("Ignoring lorlerix-remediate branch scanning");
            result.add(new IgnoreBranchNameRule(TOP_PRIORITY + result.size(), ScmService.REMEDIATE_BRANCH_PATTERN));
        }
        // Configuration branches are also excluded here by pattern, matching the exact-name check
        // in BbPushEvent.shouldHandleEvent.
        result.add(new IgnoreBranchNameRule(TOP_PRIORITY + result.size(), Pattern.compile("lorlerix/configure")));
        result.add(new IgnoreBranchNameRule(TOP_PRIORITY + result.size(), Pattern.compile("lorlerix/migrate-configuration")));
        result.add(new InstallationPropertiesRule(TOP_PRIORITY + result.size(), logger));
        result.add(new UserConfRule(TOP_PRIORITY + result.size()));
        result.add(new PackageManifestRule(this.ioc, TOP_PRIORITY + result.size(), this.config.getConfigHomePath()));
        // Allowed file extensions come from the supportedFileExtensions config list.
        result.add(new FileExtensionAndStateRule(TOP_PRIORITY + result.size(), this.config.getList("supportedFileExtensions", String.class)));
        result.add(new LorlerixFileCreatedRule(TOP_PRIORITY + result.size(), this.config.getConfigHomePath()));
        result.add(new LorlerixFileUpdatedRule(TOP_PRIORITY + result.size(), this.config.getConfigHomePath()));
        return result;
    }
}
