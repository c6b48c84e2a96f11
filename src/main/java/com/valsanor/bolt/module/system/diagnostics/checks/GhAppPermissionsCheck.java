/*
 * Checks that the configured GitHub App has write access to issues, checks, contents and pull
 * requests and is subscribed to the push event. performCheck reads the app id and private-key name
 * from config and asks ScmService for the app's event set and its permission map. It then builds
 * one message naming every missing piece. That message goes into a failing CheckResult, and a bare
 * CheckResult is returned when nothing is missing. Its dependency set holds ScmApiCheck's
 * CHECK_NAME.
 */
package com.valsanor.bolt.module.system.diagnostics.checks;

import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GhAppPermissionsCheck extends BaseCheck {

    private ScmService scmService;

    public final static String CHECK_NAME = "GitHub App Permissions";

    /**
     * These config keys have the same values as those in ScmApiCheck and
     * ScmOverrideSettingsInheritedCheck, so all three send the same app id and key name to
     * ScmService.
     */
    private final static String GH_APPLICATION_ID = "gh.application.id";
    private final static String GH_PRIVATE_KEY    = "github.private.key";


    public GhAppPermissionsCheck(IocContainer ioc) {
        super(ioc, CHECK_NAME, ScmApiCheck.class);
        this.scmService = ioc.get(ScmService.class);
    }

    @Override
    public Set<String> getDependsOn() {
        // Double-brace initialisation: an anonymous HashSet subclass whose instance block adds the
        // one dependency name.
        return new HashSet<String>()
            {{
                add(ScmApiCheck.CHECK_NAME);
            }};
    }

    @Override
    protected CheckResult performCheck(LogContext inLogContext) {
        String ghAppId = config.getString(GH_APPLICATION_ID);
        String secretName = config.getString(GH_PRIVATE_KEY);

        Set<String> events = this.scmService.getAppEvents(inLogContext, ghAppId, secretName);
        Map<String, String> permissions = this.scmService.getAppPermissions(inLogContext, ghAppId, secretName);

        StringBuilder stringBuilder = new StringBuilder();

        // A permission counts only when its key is present and its value is exactly "write", so
        // "read" or any other value counts as missing. This outer test only decides whether
        // anything is missing, and the four inner tests repeat it per key to list which ones.
        if(! permissions.containsKey("issues") || ! permissions.get("issues").equals("write")
            || ! permissions.containsKey("checks") || ! permissions.get("checks").equals("write")
            || ! permissions.containsKey("contents") || ! permissions.get("contents").equals("write")
            || ! permissions.containsKey("pull_requests") || ! permissions.get("pull_requests").equals("write")) {

            StringBuilder permissionStringBuilder = new StringBuilder();

            // The order of these blocks fixes the order in the message: checks, repository
            // contents, issues, pull requests, each followed by ", ".
            if(! permissions.containsKey("checks") || ! permissions.get("checks").equals("write")) {
                permissionStringBuilder.append("checks, ");
            }

            if(! permissions.containsKey("contents") || ! permissions.get("contents").equals("write")) {
                permissionStringBuilder.append("repository contents, ");
            }

            if(! permissions.containsKey("issues") || ! permissions.get("issues").equals("write")) {
                permissionStringBuilder.append("issues, ");
            }

            if(! permissions.containsKey("pull_requests") || ! permissions.get("pull_requests").equals("write")) {
                permissionStringBuilder.append("pull requests, ");
            }

            // The outer test matched, so at least one inner test appended text and cutting two
            // characters stays in range. For example, with only issues missing the builder holds
            // "issues, ", which becomes "issues".
            String missingPermissions = permissionStringBuilder.toString().substring(0, permissionStringBuilder.length() - 2); //removing the last comma (and space)
            stringBuilder.append("write permission on [");
            stringBuilder.append(missingPermissions);
            stringBuilder.append("] ");

        }

        if(! events.contains("push")) {
            // "and " is added only when a permission part came first, giving for example "write
            // permission on [checks] and the `push` event to be enabled".
            if (stringBuilder.length() > 0) stringBuilder.append("and ");
            stringBuilder.append("the `push` event to be enabled");
        }

        if(stringBuilder.length() > 0) {
            // The shared prefix is inserted last, so it appears once whichever parts were written.
            stringBuilder.insert(0, "GitHub App for Mend requires ");
            return new CheckResult(stringBuilder.toString());
        } else {
            return new CheckResult();
        }

    }

    /**
     * Defaults are two retries, four seconds apart, and a failure here does not ask to stop the
     * controller from starting.
     */
    @Override
    protected int getDefaultRetryCount() {
        return 2;
    }

    @Override
    protected int getDefaultSleepBetweenRetriesInSeconds() {
        return 4;
    }

    @Override
    protected boolean shouldPreventControllerFromStartingDefault() {
        return false;
    }
}
