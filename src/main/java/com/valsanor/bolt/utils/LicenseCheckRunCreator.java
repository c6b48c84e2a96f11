/*
 * Specializes the diff-based check-run creator for license alerts. Each alert becomes hidden alert
 * data holding its sorted license names and a library name, and alerts are keyed by library file
 * name plus licenses. Ignored alerts are kept only when their description starts with "[License]",
 * and the check-run type depends on whether any alerts remain. When the repository settings enable
 * it, the license issues are also rendered as CSV and returned as a request that pushes the file
 * to the branch under a configurable name. The alert filter and pre-creation hooks do nothing.
 */
package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.gh.pojo.CheckRunHiddenLicenseAlert;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunMarkdownType;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunType;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.IssuePackage;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseDetails;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.global.CvssDisplayMode;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.License;
import com.valsanor.bolt.model.ws.VulnerabilityAlert;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LicenseCheckRunCreator extends DiffCheckRunCreator<CheckRunHiddenLicenseAlert> {

    /**
     * The configuration key, environment variable and default value for the CSV file name, all
     * resolved together through ConfigurationMgr.getString in the constructor.
     */
    private static String OUTPUT_FILE_NAME_KEY = "mend.license.check.output.file.name";
    private static String OUTPUT_FILE_NAME_ENV_VAR_NAME = "MEND_LICENSE_CHECK_OUTPUT_FILE_NAME";
    private static String OUTPUT_FILE_NAME_DEFAULT_VALUE = "mendLicenseCheck.csv";
    private String outputFileName;

    public LicenseCheckRunCreator(IocContainer ioc) {
        super(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(VulnerabilityIssuePublisher.class);
        ConfigurationMgr configMgr = ioc.get(ConfigurationMgr.class);
        // Resolved once per instance, so later configuration changes do not affect an existing
        // creator.
        outputFileName = configMgr.getString(OUTPUT_FILE_NAME_KEY, OUTPUT_FILE_NAME_DEFAULT_VALUE, OUTPUT_FILE_NAME_ENV_VAR_NAME);
    }

    @Override
    protected CheckRunHiddenLicenseAlert convertAlertToHiddenAlertData(Alert alert) {
        CheckRunHiddenLicenseAlert hiddenAlert = new CheckRunHiddenLicenseAlert();
        Library library = alert.getLibrary();

        String licenses = getLibraryLicenses(library);
        hiddenAlert.setLicenseName(licenses);
        String libraryName;
        // Only a library whose type is exactly "Source Library" is shown by its name; every other
        // type is shown by its file name.
        if ("Source Library".equals(library.getType())){
            libraryName = library.getName();
        } else {
            libraryName = library.getFilename();
        }
        hiddenAlert.setLibraryName(libraryName);
        return hiddenAlert;
    }

    @Override
    protected String getAlertKey(Alert existingAlert) {
        // Joins the library file name and the sorted license list with an underscore, so "a.jar"
        // with licenses MIT and Apache-2.0 gives "a.jar_Apache-2.0, MIT". Sorting keeps the key
        // the same whatever order the licenses arrive in.
        String licenses = getLibraryLicenses(existingAlert.getLibrary());
        return getAlertKey(existingAlert.getLibrary().getFilename(), licenses);
    }

    /**
     * Left empty, so existing license alerts pass through with no filtering.
     */
    @Override
    protected void filterAlerts(LogContext logContext, List<Alert> existingAlerts, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers, IntegrationSettings integrationSettings) {
    }

    @Override
    protected List<Alert> filterIgnoredAlerts(LogContext logContext, List<Alert> ignoredAlerts) {
        List<Alert> filteredAlerts = new ArrayList<>();
        for (Alert ignoredAlert : ignoredAlerts) {
            String description = ignoredAlert.getDescription();
            // Leading and trailing whitespace is trimmed before the prefix check. Alerts with a
            // null description, or one without the "[License]" prefix, are dropped.
            if (description != null && description.trim().startsWith("[License]")) {
                filteredAlerts.add(ignoredAlert);
            }
        }
        return filteredAlerts;
    }

    @Override
    protected CheckRunMarkdownType getCheckRunType(List<Alert> alerts) {
        return alerts.isEmpty() ? LicenseCheckRunType.NO_VIOLATIONS : LicenseCheckRunType.FOUND_VIOLATIONS;
    }

    @Override
    protected FileRequestParams createCheckRunOutputFile(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, CheckRunExtraData extraData) {
        // Returns null as soon as pushing the license check is turned off in the repository
        // settings, before any CSV is built.
        if (!repoSettings.isPushLicenseCheck()) {
            return null;
        }
        // Wraps the extra data in a scan-results object, passing null as the second argument, so
        // IssueUtils can derive license issues from the alerts, the hierarchy and the library
        // locations.
        LorleRixScanResults lorleRixSecurityScanResults = new LorleRixScanResults(extraData.getAlerts(), null, extraData.getRepoHierarchy(), extraData.getRepoLibLocations());
        String repoName = extraData.getRepo();
        Map<String, LicenseIssue> licenseViolations = IssueUtils.getLicenseIssues(lorleRixSecurityScanResults, repoName);
        // Six header columns, and each row below appends its values in the same order.
        StringBuilder output = new StringBuilder("Mend Org,Mend Project,Library,Path,Licenses,Policy\n");
        for (LicenseIssue licenseIssue : licenseViolations.values()) {
            // Licenses are joined with a bare comma. When more than one is present, the next step
            // wraps the field in double quotes so the row keeps six columns: MIT and BSD become
            // "MIT,BSD".
            String licenses = String.join(",", licenseIssue.getLicenses().stream().map(LicenseDetails::getName).toList());
            // The path column stays empty unless the issue's library is an IssuePackage. Org,
            // project, library and policy values are appended as they are, without quoting.
            output.append(extraData.getMendOrgName()).append(",")
                  .append(extraData.getMendProjectName()).append(",")
                  .append(licenseIssue.getLibraryName()).append(",")
                  .append(licenseIssue.getLibrary() instanceof IssuePackage ? ((IssuePackage)licenseIssue.getLibrary()).getPath():"").append(",")
                  .append(licenses.contains(",") ? "\"" + licenses + "\"" : licenses).append(",")
                  .append(licenseIssue.getPolicyName()).append("\n");
        }

        // build the request that pushes the CSV file to the branch
        FileRequestParams fileRequestParams = new FileRequestParams(scmRepoIdentifiers.withBranch(extraData.getBranchRealName()), outputFileName);
        fileRequestParams.setContent(output.toString());
        // The file targets the branch's real name, and the commit message names the commit that
        // triggered the check.
        fileRequestParams.setCommitMsg("Mend License Check CSV file for commit " + commitId);
        return fileRequestParams;
    }

    /**
     * Left empty; license check runs need no extra work before creation.
     */
    @Override
    protected void additionalLogicBeforeCheckRunCreation(LogContext logContext, IntegrationSettings integrationSettings, CheckRunExtraData checkRunExtraData, List<Alert> alerts, boolean isBaseBranch, Repository repo, String wssUrl, String wssUserKey, String orgToken) {

    }

    /**
     * Joins its two arguments with an underscore. The overriding getAlertKey passes the file name
     * first and the licenses second.
     */
    private String getAlertKey(String cveName, String libraryName) {
        return cveName + "_" + libraryName;
    }

    private void filterAlertsByMinimalSeverity(List<Alert> existingAlerts, String minimalSeverity, CvssDisplayMode cvssDisplayMode) {
        Iterator<Alert> i = existingAlerts.iterator();
        while (i.hasNext()) {
            Alert existingAlert = i.next();
            VulnerabilityAlert vulnerabilityAlert = existingAlert.getVulnerabilityAlert();
            if (!AlertUtils.isAlertSeverityAboveMinimum(vulnerabilityAlert, minimalSeverity, cvssDisplayMode)) {
                i.remove();
            }
        }
    }

    private String getLibraryLicenses(Library library){
        String licenses;
        // A null or empty license list gives the placeholder "Unknown (Requires Review)", which
        // then flows into both the alert keys and the hidden alert data.
        if (library.getLicenses() == null || library.getLicenses().isEmpty()) {
            licenses = "Unknown (Requires Review)";
        } else {
            // Names are sorted and joined with a comma and a space, unlike the bare comma used in
            // the CSV output.
            licenses = library.getLicenses().stream()
                    .sorted(Comparator.comparing(License::getName))
                    .map(License::getName)
                    .collect(Collectors.joining(", "));
        }
        return licenses;
    }
}
