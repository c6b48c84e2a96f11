/*
 * Builds the remediation block appended to an issue body. createTemplate shows the open-fix
 * checkbox, or the automatic remediation notice, only for an existing user and only when
 * isRemediationAvailable finds at least one qualifying package. It then adds the serialized feed
 * in a hidden HTML comment whenever a serializer is given. isRemediationAvailable checks the
 * feed's flags first and then each package in turn, using SUPPORTED_LANGUAGES and
 * hasUsableMinimumFix.
 */
package com.valsanor.bolt.gls.service.body.issues.markdown.template;

import com.valsanor.bolt.model.remediate.RemediateFeed;
import com.valsanor.bolt.model.remediate.RemediatePackage;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The remediation part of a vulnerability issue: the open-fix checkbox (or the automatic
 * remediation notice), and the feed itself as JSON in a hidden "REMEDIATE" comment, which the issue
 * webhook reads back when the checkbox is ticked.
 */
public class RemediateFeedTemplate {
    /**
     * Each package's type is compared with these names exactly and case-sensitively, so "GO"
     * matches but "Go" does not.
     */
    private static Set<String> SUPPORTED_LANGUAGES = new HashSet<>();
    private RemediateFeed remediateFeed;
    private JsonSerializer jsonSerializer;
    private boolean isExistingUser;

    static {
        SUPPORTED_LANGUAGES.add("Java");
        SUPPORTED_LANGUAGES.add("GO");
        SUPPORTED_LANGUAGES.add("javascript/Node.js");
        SUPPORTED_LANGUAGES.add("Nuget");
        SUPPORTED_LANGUAGES.add("PHP");
        SUPPORTED_LANGUAGES.add("Python");
        SUPPORTED_LANGUAGES.add("Ruby");
    }

    public RemediateFeedTemplate(RemediateFeed remediateFeed, boolean isExistingUser, JsonSerializer jsonSerializer) {
        this.remediateFeed = remediateFeed;
        this.isExistingUser = isExistingUser;
        this.jsonSerializer = jsonSerializer;
    }

    public String createTemplate() {
        StringBuilder result = new StringBuilder();
        if (isExistingUser && isRemediationAvailable()) {
            // Starts with a newline and then a Markdown horizontal rule, which sets the block
            // apart from the text above it.
            result.append("\n").append("***").append("\n");
            if (remediateFeed.isOpenPROnVulnerability()) {
                result.append(":rescue_worker_helmet: Automatic Remediation will be attempted for this issue.");
            } else {
                // The HTML comment markers surround the checkbox line in the issue body.
                result.append("<!-- REMEDIATE-OPEN-PR-START -->\n");
                result.append("- [ ] Check this box to open an automated fix MR \n");
                result.append("<!-- REMEDIATE-OPEN-PR-END -->\n");
            }
        }
        // A null serializer leaves out the hidden feed. With isExistingUser false and a
        // serializer, the result is only the hidden comment, e.g. "\n<!--
        // <REMEDIATE>{...}</REMEDIATE> -->".
        if (jsonSerializer != null) {
            result.append("\n<!-- <REMEDIATE>").append(jsonSerializer.serialize(remediateFeed)).append("</REMEDIATE> -->");
        }
        return result.toString();
    }

    /**
     * The feed must be package based, on the default branch, and hold a direct, non-binary package
     * of a supported type with a usable minimum fix version.
     */
    private boolean isRemediationAvailable() {
        // A null package list gives false. An empty list also gives false, because the loop
        // returns true only at the first package that passes every check.
        if (remediateFeed.isPackageBased() && remediateFeed.isDefaultBranch() && remediateFeed.getPackages() != null) {
            for (RemediatePackage remediatePackage : remediateFeed.getPackages()) {
                if (!remediatePackage.isBinary() && !remediatePackage.isTransitiveDependency()
                        && remediatePackage.isMinimumFixVersionAvailable()
                        && SUPPORTED_LANGUAGES.contains(remediatePackage.getPackageType())
                        && StringUtils.isNotBlankOrWhitespace(remediatePackage.getMinimumFixVersion())
                        && hasUsableMinimumFix(remediatePackage.getMinimumFixVersion())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasUsableMinimumFix(String minFixStr) {
        boolean isInvalid = Pattern.compile("[A-Za-z-_]+").matcher(minFixStr).matches();
        return !minFixStr.contains(";") || !isInvalid;
    }
}
