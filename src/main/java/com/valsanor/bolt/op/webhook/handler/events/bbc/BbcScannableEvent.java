/*
 * Base for Bitbucket Cloud events that can lead to a scan. It holds the state that a subclass's
 * shouldHandleEvent fills and its handleEvent reads, namely identifiers, access token, and global
 * and repository settings, and supplies the ordered filter rules used to decide whether changes
 * are scanned.
 */
package com.valsanor.bolt.op.webhook.handler.events.bbc;

import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.op.webhook.handler.events.ScannableEvent;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.webhook.filter.rules.BaseRule;
import com.valsanor.bolt.webhook.filter.rules.FileExtensionAndStateRule;
import com.valsanor.bolt.webhook.filter.rules.IaCFileExtensionRule;
import com.valsanor.bolt.webhook.filter.rules.IgnoreBranchNameRule;
import com.valsanor.bolt.webhook.filter.rules.InstallationPropertiesRule;
import com.valsanor.bolt.webhook.filter.rules.PackageManifestRule;
import com.valsanor.bolt.webhook.filter.rules.UserConfRule;
import com.valsanor.bolt.webhook.filter.rules.LorlerixFileCreatedRule;
import com.valsanor.bolt.webhook.filter.rules.LorlerixFileUpdatedRule;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

abstract class BbcScannableEvent extends ScannableEvent
{

    /**
     * Set per event by subclass checks; each stays null until a subclass assigns it.
     */
    protected LorleRixIdentifiers lorleRixIdentifiers;
    protected String scmAccessToken;
    protected GlobalSettings globalSettings;
    protected RepositorySettings repoWsConf;
    protected SastManager sastManager;
    /**
     * Priority of the first rule; each following rule gets the next integer.
     */
    private static final int TOP_PRIORITY = 1;

    public BbcScannableEvent(IocContainer ioc)
    {
        super(ioc);
        sastManager = new SastManager(ioc);
    }

    /**
     * Each rule's priority is TOP_PRIORITY plus the number of rules already added, so priorities
     * run 1, 2, 3 in list order: with remediate branches excluded, the remediate rule is 1 and
     * lorlerix/configure is 2, otherwise lorlerix/configure is 1.
     */
    @Override
    protected List<BaseRule> getRulesList()
    {
        List<BaseRule> result = new ArrayList<>();


        // Remediate branches are filtered only when the inherited flag turns off scanning them.
        if (!this.scanRemediateBranches) {
            logger.info("Ignoring lorlerix-remediate branch scanning");
            result.add(new IgnoreBranchNameRule(TOP_PRIORITY + result.size(), ScmService.REMEDIATE_BRANCH_PATTERN));
        }

        result.add(new IgnoreBranchNameRule(TOP_PRIORITY + result.size(), Pattern.compile("lorlerix/configure")));
        result.add(new IgnoreBranchNameRule(TOP_PRIORITY + result.size(), Pattern.compile("lorlerix/migrate-configuration")));
        result.add(new InstallationPropertiesRule(TOP_PRIORITY + result.size(), logger));
        result.add(new UserConfRule(TOP_PRIORITY + result.size()));
        // This rule and the three file rules after the extension rule read their definitions from
        // the config home path.
        result.add(new PackageManifestRule(ioc, TOP_PRIORITY + result.size(), config.getConfigHomePath()));
        result.add(new FileExtensionAndStateRule(TOP_PRIORITY + result.size(),
                config.getList("supportedFileExtensions", String.class)));
        result.add(new IaCFileExtensionRule(TOP_PRIORITY + result.size(), config.getConfigHomePath()));
        result.add(new LorlerixFileCreatedRule(TOP_PRIORITY + result.size(), config.getConfigHomePath()));
        result.add(new LorlerixFileUpdatedRule(TOP_PRIORITY + result.size(), config.getConfigHomePath()));
        return result;
    }
}
