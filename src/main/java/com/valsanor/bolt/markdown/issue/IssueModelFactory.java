/*
 * Builds an IssuePublishModel for one scan issue. It picks a markdown type from the issue's
 * runtime class and, for vulnerability and license issues, from the libraries the issue carries.
 * It then copies the issue, commit URL, commit id derived from that URL, environment and
 * existing-user flag into the model. The three-argument overload delegates to the four-argument
 * one with isExistingUser set to true. Any issue class not matched by the if-chain throws
 * UnsupportedOperationException.
 */
package com.valsanor.bolt.markdown.issue;

import com.valsanor.bolt.model.markdown.issue.IssueMarkdownType;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import com.valsanor.bolt.model.scan.results.issues.IssuePackage;
import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;
import com.valsanor.bolt.model.scan.results.issues.config.ConfigIssue;
import com.valsanor.bolt.model.scan.results.issues.iac.violations.IaCIssue;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;
import com.valsanor.bolt.model.scan.results.issues.maintenance.notice.MaintenanceNoticeIssue;
import com.valsanor.bolt.model.scan.results.issues.sast.SastFindingIssue;
import com.valsanor.bolt.model.scan.results.issues.sast.SastRepoIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.DependencyGroupedVulnerabilityIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.bolt.model.ws.EnvironmentType;

import java.util.List;

public class IssueModelFactory {

    /**
     * Treats the caller as an existing user; callers that need false must use the four-argument
     * form.
     */
    public static IssuePublishModel getIssueModel(LorleRixIssue lorleRixIssue, String commitUrl, EnvironmentType environmentType) {
        return getIssueModel(lorleRixIssue, commitUrl, environmentType, true);
    }

    public static IssuePublishModel getIssueModel(LorleRixIssue lorleRixIssue,
                                                  String commitUrl, EnvironmentType environmentType, boolean isExistingUser) {
        IssueMarkdownType markdownType;
        // Checked before VulnerabilityIssue so that a grouped issue which is also a
        // VulnerabilityIssue gets the grouped type rather than a per-library one.
        if (lorleRixIssue instanceof DependencyGroupedVulnerabilityIssue){
            markdownType = IssueMarkdownType.DEPENDENCY_GROUPED_VULNERABILITY;
        }
        else if (lorleRixIssue instanceof VulnerabilityIssue) {
            List<IssueLibrary> libraries = ((VulnerabilityIssue) lorleRixIssue).getLibraries();
            // Needs a non-empty list: more than one library gives the multiple-libraries type,
            // exactly one is classified by its class, and an empty list makes get(0) throw
            // IndexOutOfBoundsException.
            if (libraries.size() > 1){
                markdownType = IssueMarkdownType.VULNERABILITY_MULTIPLE_LIBRARIES;
            } else if (libraries.get(0) instanceof IssuePackage) {
                markdownType = IssueMarkdownType.VULNERABILITY_PACKAGE_LIBRARY;
            } else {
                markdownType = IssueMarkdownType.VULNERABILITY_SOURCE_LIBRARY;
            }
        }  else if (lorleRixIssue instanceof LicenseIssue) {
            IssueLibrary issueLibrary = ((LicenseIssue) lorleRixIssue).getLibrary();
            // A library that is not an IssuePackage, including a null one, is classified as a
            // source library.
            if (issueLibrary instanceof IssuePackage) {
                markdownType = IssueMarkdownType.LICENSE_PACKAGE_LIBRARY;
            } else {
                markdownType = IssueMarkdownType.LICENSE_SOURCE_LIBRARY;
            }
        } else if (lorleRixIssue instanceof IaCIssue) {
            markdownType = IssueMarkdownType.IAC_VIOLATION;
        }  else if (lorleRixIssue instanceof ConfigIssue) {
            markdownType = IssueMarkdownType.CONFIG_ERROR;
        } else if (lorleRixIssue instanceof MaintenanceNoticeIssue) {
            markdownType = IssueMarkdownType.MAINTENANCE_NOTICE;
        } else if (lorleRixIssue instanceof SastRepoIssue) {
            markdownType = IssueMarkdownType.SAST_REPO_REPORT;
        }else if(lorleRixIssue instanceof SastFindingIssue){
            markdownType = IssueMarkdownType.SAST_FINDING_REPORT;
        } else {
            // Also reached for a null issue, because instanceof is false for null.
            throw new UnsupportedOperationException();
        }

        IssuePublishModel result = new IssuePublishModel(markdownType);
        result.setLorleRixIssue(lorleRixIssue);
        result.setExistingUser(isExistingUser);
        result.setCommitUrl(commitUrl);
        result.setCommitId(getCommitHashFromUrl(commitUrl));
        result.setEnvironmentType(environmentType);
        return result;
    }

    /**
     * Takes everything after the last slash, e.g. "a/b/commit/abc123" gives "abc123"; with no
     * slash, lastIndexOf is -1 and the whole string is returned; a null URL gives a null commit
     * id.
     */
    private static String getCommitHashFromUrl(String commitUrl){
        if (commitUrl != null) {
            return commitUrl.substring(commitUrl.lastIndexOf("/")+1);
        }
        return null;
    }
}
