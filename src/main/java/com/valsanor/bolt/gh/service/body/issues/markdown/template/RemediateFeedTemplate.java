/*
 * Decides whether an issue body gets a remediation footer and what it says. isRemediationAvailable
 * looks for at least one direct, non-binary package of a supported type that has a usable minimum
 * fix version. createTemplate then writes a markdown rule followed by an automatic-remediation
 * notice, a checkbox for opening a fix PR, or a pointer to workflow rule setup. Output is empty
 * when the user is not an existing user or when no package qualifies.
 */
package com.valsanor.bolt.gh.service.body.issues.markdown.template;

import com.valsanor.bolt.model.remediate.RemediateFeed;
import com.valsanor.bolt.model.remediate.RemediatePackage;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class RemediateFeedTemplate {
    /**
     * Filled once in the static block; package types must match exactly and case-sensitively, so
     * "java" would not match "Java".
     */
    private static Set<String> SUPPORTED_LANGUAGES = new HashSet<>();
    private RemediateFeed remediateFeed;
    private JsonSerializer jsonSerializer;
    private boolean isExistingUser;
    private boolean isVulnerabilityBased;

    public RemediateFeedTemplate(RemediateFeed remediateFeed, boolean isVulnerabilityBased, boolean isExistingUser, JsonSerializer jsonSerializer) {
        this.remediateFeed = remediateFeed;
        this.jsonSerializer = jsonSerializer;
        this.isExistingUser = isExistingUser;
        this.isVulnerabilityBased = isVulnerabilityBased;
    }

    public String createTemplate() {
        StringBuilder result = new StringBuilder();
        // The isExistingUser check runs first, so the feed is only dereferenced for existing
        // users.
        if ( isExistingUser && isRemediationAvailable(remediateFeed)) {
           result.append("\n")
                .append("***")
                .append("\n");
            if (remediateFeed.isOpenPROnVulnerability()) {
                result.append(":rescue_worker_helmet: Automatic Remediation will be attempted for this issue.");
            } else if (isVulnerabilityBased) {
                // The checkbox line sits between fixed start and end marker comments that delimit
                // it within the body.
                result.append("<!-- REMEDIATE-OPEN-PR-START -->\n");
                result.append("- [ ] Check this box to open an automated fix PR \n");
                result.append("<!-- REMEDIATE-OPEN-PR-END -->\n");
            } else {
                result.append("<p>In order to enable automatic remediation, please create <a target=\"_blank\" href=\"https://docs.mend.io/bundle/integrations/page/mend_for_github_com.html#MendforGitHub.com-RemediateSettings(remediateSettings)\">workflow rules</a></p>");
            }
        }
        return result.toString();
    }

    public static boolean isRemediationAvailable(RemediateFeed remediateFeed) {
        // A feed that is not package-based, is not on the default branch, or has a null package
        // list gives false without any scan.
        if (remediateFeed.isPackageBased() && remediateFeed.isDefaultBranch() && remediateFeed.getPackages() != null) {
            for (RemediatePackage remediatePackage : remediateFeed.getPackages()) {
                if (!remediatePackage.isBinary() && !remediatePackage.isTransitiveDependency()
                        && remediatePackage.isMinimumFixVersionAvailable()
                        && SUPPORTED_LANGUAGES.contains(remediatePackage.getPackageType()) &&
                     StringUtils.isNotBlankOrWhitespace(remediatePackage.getMinimumFixVersion())) {
                     if (hasUsableMinimumFix(remediatePackage.getMinimumFixVersion())){
                         return true;
                     }

                }
            }
        }

        return false;
    }
    private static boolean hasUsableMinimumFix(String minFixStr){
        // isInvalid is true only when the whole string consists of characters from the class
        // [A-Za-z-_]; the method returns true when the string has no semicolon or is not made only
        // of such characters.
        boolean isInvalid =  Pattern.compile("[A-Za-z-_]+").matcher(minFixStr).matches();
        return (!minFixStr.contains(";") || (minFixStr.contains(";") && !isInvalid));
    }

    static {
        SUPPORTED_LANGUAGES.add("Java");
        SUPPORTED_LANGUAGES.add("GO");
        SUPPORTED_LANGUAGES.add("javascript/Node.js");
        SUPPORTED_LANGUAGES.add("Nuget");
        SUPPORTED_LANGUAGES.add("PHP");
        SUPPORTED_LANGUAGES.add("Python");
        SUPPORTED_LANGUAGES.add("Ruby");
    }
}
