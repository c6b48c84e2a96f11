/*
 * Decides whether automatic remediation can be attempted for an issue and, if so, renders a notice
 * for it. isRemediationAvailable checks the feed and its single package against fixed conditions.
 * createTemplate appends the notice only when that check passes and the feed asks for a pull
 * request on vulnerability.
 */
package com.valsanor.bolt.bbc.service.body.issues.template;

import com.valsanor.bolt.model.remediate.RemediateFeed;
import com.valsanor.bolt.model.remediate.RemediatePackage;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class RemediateFeedTemplate {
    /**
     * Package types are matched exactly, including case, against the value from getPackageType.
     */
    private static Set<String> SUPPORTED_LANGUAGES;
    private RemediateFeed remediateFeed;
    private JsonSerializer jsonSerializer;
    private boolean isVulnerabilityBased;

    static {
        SUPPORTED_LANGUAGES = new HashSet<>();
        SUPPORTED_LANGUAGES.add("Java");
        SUPPORTED_LANGUAGES.add("GO");
        SUPPORTED_LANGUAGES.add("javascript/Node.js");
        SUPPORTED_LANGUAGES.add("Nuget");
        SUPPORTED_LANGUAGES.add("PHP");
        SUPPORTED_LANGUAGES.add("Python");
        SUPPORTED_LANGUAGES.add("Ruby");
    }

    public RemediateFeedTemplate(RemediateFeed remediateFeed, boolean isVulnerabilityBased, JsonSerializer jsonSerializer) {
        this.remediateFeed = remediateFeed;
        this.jsonSerializer = jsonSerializer;
        this.isVulnerabilityBased = isVulnerabilityBased;
    }

    public String createTemplate() {
        StringBuilder result = new StringBuilder();

        if (RemediateFeedTemplate.isRemediationAvailable(this.remediateFeed) &&
                this.remediateFeed.isOpenPROnVulnerability()) {
            result.append("\n").append("***").append("\n");

            result.append(":helmet_with_cross: Automatic Remediation will be attempted for this issue.");
        }

        return result.toString();
    }

    public static boolean isRemediationAvailable(RemediateFeed remediateFeed) {
        boolean result = false;

        // Only package-based feeds on the default branch that hold exactly one package qualify;
        // zero or several packages give false.
        if (remediateFeed.isPackageBased() &&
                remediateFeed.isDefaultBranch() &&
                remediateFeed.getPackages() != null &&
                remediateFeed.getPackages().size() == 1) {
            RemediatePackage remediatePackage = remediateFeed.getPackages().get(0);

            // The package must be a direct, non-binary dependency of a listed type, with a usable
            // minimum fix version.
            if (!remediatePackage.isBinary() &&
                    !remediatePackage.isTransitiveDependency() &&
                    remediatePackage.isMinimumFixVersionAvailable() &&
                    SUPPORTED_LANGUAGES.contains(remediatePackage.getPackageType()) &&
                    hasUsableMinimumFix(remediatePackage.getMinimumFixVersion())) {

                result = true;
            }
        }

        return result;
    }

    private static boolean hasUsableMinimumFix(String minFixStr) {
        boolean isInvalid = Pattern.compile("[A-Za-z-_]+")
                .matcher(minFixStr)
                .matches();

        // A version is usable when it is not blank and either has no semicolon or does not match
        // the pattern above; for example, "1.2.3" passes.
        return StringUtils.isNotBlankOrWhitespace(minFixStr) &&
                (!minFixStr.contains(";") || (minFixStr.contains(";") && !isInvalid));
    }
}
