/*
 * Assembles the HTML-flavoured markdown pieces of a check run report from one
 * CheckRunPublishModel, and leaves the conclusion, status, name and title to concrete subclasses.
 * Token rows show the scan or support token and hide branch and pull request identifiers in HTML
 * comments. addPartialFailureMessage is the main path for partial scans: a header, an optional
 * custom message, then either a collapsible table per section and path built from the structured
 * SCA results, or a per-package-manager breakdown of failed pre-step builder steps. Most helpers
 * catch and log their own exceptions with a LogContext keyed on the support token, so a failure
 * drops only part of the text.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown;

import com.valsanor.bolt.model.markdown.checkrun.CheckRunPublishModel;
import com.valsanor.bolt.model.scaresults.RepoResult;
import com.valsanor.bolt.model.scaresults.ScaRepoResults;
import com.valsanor.bolt.model.scaresults.mapping.ScaStage;
import com.valsanor.bolt.model.scaresults.mapping.ScaTypes;
import com.valsanor.bolt.model.scaresults.psb.PreStepBuilderPackageManagerError;
import com.valsanor.bolt.model.scaresults.psb.PreStepBuilderResult;
import com.valsanor.bolt.model.scaresults.psb.PreStepBuilderStep;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.utils.ScaResultsBuilderUtils;
import com.valsanor.bolt.utils.psb.PreStepBuilderError;
import com.valsanor.bolt.utils.psb.PreStepBuilderErrorMap;
import com.valsanor.bolt.utils.psb.PreStepBuilderWarning;
import com.valsanor.common.imp.logger.Logger4JImpl;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public abstract class CheckRunMarkdown implements Markdown {

    /**
     * Serves both as heading text and as the selector that getPSBErrorMessage checks to choose the
     * "Server Response" label.
     */
    public static final String CONNECTIVITY = "Connectivity";
    /**
     * Serves both as heading text and as the selector that getPSBErrorMessage checks to choose the
     * "Error Description" label.
     */
    public static final String DEPENDENCIES_FETCH = "Dependencies fetch";
    /**
     * Upper bound, in chars, on how much of the strict mode custom message is copied into the
     * body.
     */
    public static final int CUSTOM_MESSAGE_MAX_SIZE = 400;
    /**
     * Key of the results section that mapScaResults renders before all others and then skips in
     * its general loop.
     */
    private static final String SCA_RESULTS_GENERAL_SECTION_NAME = "general";
    protected static Logger logger = new Logger4JImpl(CheckRunMarkdown.class.getSimpleName());
    /**
     * Built once in the constructor from the support token, and not rebuilt by
     * setCheckRunPublishModel, so a swapped model keeps logging under the first token.
     */
    private final LogContext logContext;

    protected CheckRunPublishModel checkRunPublishModel;

    /**
     * The model is dereferenced at once to read the support token, so a null model fails here with
     * a NullPointerException.
     */
    public CheckRunMarkdown(CheckRunPublishModel checkRunPublishModel) {
        this.checkRunPublishModel = checkRunPublishModel;
        LogContext logCtx = new LogContext();
        logCtx.setLogContext(checkRunPublishModel.getSupportToken());
        this.logContext = logCtx;
    }

    public abstract String getConclusion();

    public abstract String getStatus();

    public abstract String getName();

    public abstract String getTitle();

    /**
     * Branch, base branch and PR id are placed in HTML comments, so they ride along in the body
     * without showing when rendered; each is added only when it has non-whitespace text.
     */
    protected String createScanTokenRow() {
        StringBuilder builder = new StringBuilder()
                .append("Scan token: <b>")
                .append(checkRunPublishModel.getSupportToken())
                .append("</b>");

        if (StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getBranchName())) {
            builder.append("\n<!-- <BRANCH_NAME>" + checkRunPublishModel.getBranchName() + "</BRANCH_NAME> -->");
        }
        if (StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getBaseBranchName())) {
            builder.append("\n<!-- <BASE_BRANCH_NAME>" + checkRunPublishModel.getBaseBranchName() + "</BASE_BRANCH_NAME> -->");
        }
        if (StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getPrId())) {
            builder.append("\n<!-- <PR_ID>" + checkRunPublishModel.getPrId() + "</PR_ID> -->");
        }

        // The project token is written twice: once as visible bold text and once as a one-key JSON
        // object inside a hidden INFO comment.
        if (StringUtils.isNotBlank(checkRunPublishModel.getProjectToken())) {
            builder
                    .append("<br/>")
                    .append("Project token: <b>")
                    .append(checkRunPublishModel.getProjectToken())
                    .append("</b>");
            builder
                    .append("<br/>")
                    .append("<!-- <INFO>")
                    .append("{\"projectToken\":\"")
                    .append(checkRunPublishModel.getProjectToken())
                    .append("\"}")
                    .append("</INFO> -->");
        }

        return builder.toString();
    }

    /**
     * The trailing line break and newline let the next row start on a fresh line. For example, 12
     * gives "Total libraries scanned: <b>12</b><br/>" plus a newline.
     */
    protected String createTotalLibrariesRow(int libCount) {
        StringBuilder builder = new StringBuilder()
                .append("Total libraries scanned: <b>")
                .append(libCount)
                .append("</b><br/>\n");
        return builder.toString();
    }

    /**
     * Uses the same support token as the other token rows but adds no hidden branch or PR
     * comments.
     */
    protected String createMigrationTokenRow() {
        return "Migration token: <b>" + checkRunPublishModel.getSupportToken() + "</b>";
    }

    /**
     * Same hidden BRANCH_NAME, BASE_BRANCH_NAME and PR_ID comments as createScanTokenRow, but with
     * a "Support token" label and no project token part.
     */
    protected String createSupportTokenRow() {
        StringBuilder sb = new StringBuilder();
        sb.append("Support token: <b>" + checkRunPublishModel.getSupportToken() + "</b>");

        if (StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getBranchName())) {
            sb.append("\n<!-- <BRANCH_NAME>" + checkRunPublishModel.getBranchName() + "</BRANCH_NAME> -->");
        }
        if (StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getBaseBranchName())) {
            sb.append("\n<!-- <BASE_BRANCH_NAME>" + checkRunPublishModel.getBaseBranchName() + "</BASE_BRANCH_NAME> -->");
        }
        if (StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getPrId())) {
            sb.append("\n<!-- <PR_ID>" + checkRunPublishModel.getPrId() + "</PR_ID> -->");
        }
        return sb.toString();
    }

    //hierarchy
    protected String getHierarchyString(List<Library> libraries, String libraryType) {
        // With a single library, that library is both root and offender, so it gets the :x:
        // marker, bold name and type on one line; an empty list skips to the loop and yields an
        // empty string.
        if (libraries.size() == 1) {
            return "<p>-> :x: **" + libraries.get(0).getFilename() + "** ("+libraryType+") </p>";
        } else {
            StringBuilder st = new StringBuilder();
            for (Library library : libraries) {
                // Position is found with indexOf, which matches by equals, so for libraries that
                // are equal the first match decides root, depth and last-item checks.
                if (libraries.indexOf(library) == 0) {
                    st.append("<p>-> ").append(library.getFilename()).append(" (Root Library)</p>");
                } else {
                    st.append("<p>");
                    // Each depth level adds two non-breaking spaces. For three libraries A, B, C:
                    // "-> A (Root Library)", then two spaces and " -> B", then four spaces and "
                    // -> :x: **C** (type)".
                    for (int i = 0; i < libraries.indexOf(library); i++) {
                        st.append("&nbsp;&nbsp;");
                    }
                    st.append(" -> ");
                    // Only the last entry in the chain is flagged with :x: and the library type;
                    // middle entries show the bare filename.
                    if (libraries.indexOf(library) == libraries.size() - 1) {
                        st.append(":x: **").append(library.getFilename()).append("** (").append(libraryType).append(") </p>");
                    } else {
                        st.append(library.getFilename()).append("</p>");
                    }
                }
            }
            return st.toString();
        }
    }

    /**
     * Appends to the caller's builder in place and writes nothing when strict mode is NONE or when
     * there are neither partial error package managers nor valid SCA results.
     */
    protected void addPartialFailureMessage(StringBuilder builder) {
        try {

            if (hasPartialScaScanDetails() && this.checkRunPublishModel.getStrictMode() != CheckRunStrictMode.NONE) {
                try {
                    ScaRepoResults scaRepoResults = checkRunPublishModel.getScaRepoResults();
                    String partialErrorPms = checkRunPublishModel.getPartialPsbScanErrorsDepsManagers();
                    boolean showInfoMessages = checkRunPublishModel.isShowStrictModeInfo();
                    if (scaRepoResults != null) {
                        // If the SCA types can't be loaded, stagesHeaderMap stays null: the header
                        // and custom message are still written but the details table is skipped.
                        ScaTypes scaTypes = ScaResultsBuilderUtils.getScaTypes(logContext, logger);
                        Map<String, Map<String, List<String>>> stagesHeaderMap = null;
                        if (scaTypes != null) {
                            stagesHeaderMap = ScaResultsBuilderUtils.getFilteredRepoResults(scaRepoResults, scaTypes.getStages(), logContext, logger, showInfoMessages);
                        }
                        // Order of output here: status header, then custom message, then the
                        // collapsible details report.
                        appendScaResultsHeaderMessage(scaRepoResults, builder, partialErrorPms);
                        appendStrictModeCustomMessageIfExists(builder);

                        if (ScaResultsBuilderUtils.isValidScaResults(scaRepoResults) && stagesHeaderMap != null) {
                            mapScaResults(builder, scaRepoResults, stagesHeaderMap, scaTypes);
                        }
                    } else {
                        // Without structured results this fallback path is used: a plain list of
                        // failing package managers, then the custom message, then the pre-step
                        // builder breakdown.
                        if (StringUtils.isNotBlankOrWhitespace(partialErrorPms)) {
                            builder.append("❗️ The scan was completed with partial results. There were issues encountered while retrieving or scanning dependencies for the following package managers: ")
                                    .append(partialErrorPms)
                                    .append(". This may result in incomplete coverage of open-source dependencies used in the repository.\n<br>");
                        }
                        appendStrictModeCustomMessageIfExists(builder);
                        checkForPsbErrors(builder, checkRunPublishModel.getPsbResult());
                    }

                } catch (Exception ex) {
                    logger.error(logContext, "Failed while adding sca partial results in 'addPartialFailureMessage' method", ex);
                }

            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed while adding partial failure message in 'addPartialFailureMessage' method", ex);
        }
    }

    /**
     * True when the comma-style text of failing package managers has any non-whitespace content;
     * it also picks the error wording in appendScaResultsHeaderMessage.
     */
    protected boolean hasPartialScaScanErrors() {
        return StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getPartialPsbScanErrorsDepsManagers());
    }

    protected boolean hasPartialScaScanWarnings() {
        return StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getPartialPsbScanWarnDepsManagers());
    }

    /**
     * Either partial errors or valid structured results are enough to let addPartialFailureMessage
     * write anything.
     */
    private boolean hasPartialScaScanDetails() {
        return (hasPartialScaScanErrors() ||
               ScaResultsBuilderUtils.isValidScaResults(checkRunPublishModel.getScaRepoResults()));
    }

    private void appendStrictModeCustomMessageIfExists(StringBuilder builder) {
        if(StringUtils.isNotBlank(this.checkRunPublishModel.getStrictModeCustomMessage())) {
            String strictModeCustomMessage = this.checkRunPublishModel.getStrictModeCustomMessage();
            // Copies at most the first 400 chars. A 1000 char message yields its first 400 chars,
            // followed by two HTML line breaks.
            builder.append(strictModeCustomMessage,0, Math.min(strictModeCustomMessage.length(), CUSTOM_MESSAGE_MAX_SIZE)).append("<br><br>");
        }
    }

    private void checkForPsbErrors(StringBuilder builder, PreStepBuilderResult preStepBuilderResult) {
        if (preStepBuilderResult == null) {
            return;
        }
        try {

            StringBuilder psbBuilder = new StringBuilder();

            List<PreStepBuilderPackageManagerError> result = preStepBuilderResult.getResult();
            // The overflow notice is added only when the list holds exactly 50 entries.
            if (result.size() == 50) {
                psbBuilder.append("<h3>:warning: Too many results to display, please contact Mend Support to get full logs.</h3>")
                        .append("\n------------------\n");
            }

            for (PreStepBuilderPackageManagerError preStepBuilderPackageManagerError : result) {
                try {
                    // get all error types

                    List<PreStepBuilderStep> connectivityErrors = preStepBuilderPackageManagerError.getConnectivity().stream().filter(x -> !x.isSuccess()).collect(Collectors.toList());
                    // Each list keeps only the steps that did not succeed, taken from one step
                    // group of this package manager.
                    List<PreStepBuilderStep> configErrors = preStepBuilderPackageManagerError.getRegistryConfig().stream().filter(x -> !x.isSuccess()).collect(Collectors.toList());
                    List<PreStepBuilderStep> preStepErrors = preStepBuilderPackageManagerError.getPreStep().stream().filter(x -> !x.isSuccess()).collect(Collectors.toList());
                    // Must run after filtering and before the emptiness check and rendering,
                    // because it takes warning-type steps out of the three error lists, leaving
                    // them with real errors only.
                    List<PreStepBuilderStep> warnings = buildPsbWarnings(connectivityErrors, configErrors, preStepErrors);

                    // if all it's an empty list we can skip this package manager
                    if (connectivityErrors.isEmpty() && configErrors.isEmpty() && preStepErrors.isEmpty() && warnings.isEmpty()) {
                        continue;
                    }

                    psbBuilder.append("<h2>").append(preStepBuilderPackageManagerError.getPm()).append("</h2>");

                    // Section order per package manager: warnings, connectivity errors, dependency
                    // fetch errors, then config errors.
                    getPSBWarningMessage(psbBuilder, warnings);

                    getPSBErrorMessage(psbBuilder, connectivityErrors, CONNECTIVITY);

                    getPSBErrorMessage(psbBuilder, preStepErrors, DEPENDENCIES_FETCH);

                    getConfigErrorMessages(psbBuilder, configErrors);

                    psbBuilder.append("<br>");

                    // stop once the combined output approaches the size limit
                    if (builder.length() + psbBuilder.length() >= 64534) {
                        psbBuilder.append("\nFor a full list of details please contact Mend Support");
                        break;
                    }
                } catch (Exception ex) {
                    // A failure for one package manager is logged and the loop goes on to the
                    // next, so the others are still reported.
                    logger.error(logContext, String.format("Failed while adding partial failure message in 'checkForPsbErrors' method for package manager: %s", preStepBuilderPackageManagerError != null ? preStepBuilderPackageManagerError.getPm() : "NA"), ex);
                }
            }

            // The collected text is added to the caller's builder in one step, so an exception
            // thrown before this point leaves the builder untouched by this method.
            builder.append(psbBuilder);

        } catch (Exception ex) {
            logger.error(logContext, "Failed while adding partial failure message in 'checkForPsbErrors' method", ex);
        }
    }

    /**
     * Collects warnings from the config, connectivity and pre-step lists in that order; the
     * rendering groups them in a HashMap, so output order doesn't follow this order.
     */
    private List<PreStepBuilderStep> buildPsbWarnings(List<PreStepBuilderStep> connectivityErrors, List<PreStepBuilderStep> configErrors, List<PreStepBuilderStep> preStepErrors) {

        List<PreStepBuilderStep> warnings = new ArrayList<>();

        movePsbWarnings(configErrors, warnings);
        movePsbWarnings(connectivityErrors, warnings);
        movePsbWarnings(preStepErrors, warnings);

        return warnings;
    }

    /**
     * Removal goes through the iterator, since removing from the list during a for-each loop would
     * throw ConcurrentModificationException; an exception here is logged and what was moved so far
     * stays moved.
     */
    private void movePsbWarnings(List<PreStepBuilderStep> errors, List<PreStepBuilderStep> warnings) {
        try {
            Iterator<PreStepBuilderStep> iterator = errors.iterator();
            while (iterator.hasNext()) {
                PreStepBuilderStep error = iterator.next();
                if (PreStepBuilderWarning.hasValue(error.getErrorType())) {
                    iterator.remove();
                    warnings.add(error);
                }
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed while adding partial failure message in 'movePsbWarnings' method", ex);
        }
    }

    /**
     * Groups warnings by display message after dropping UNKNOWN types, and collects each non-blank
     * ref under its message. Two warnings of one type with refs A and B print "⚠ msg",
     * "Registries:", "- A", "- B". Group order follows HashMap iteration and isn't fixed.
     */
    private void getPSBWarningMessage(StringBuilder builder, List<PreStepBuilderStep> warnings) {
        if (warnings.isEmpty()) {
            return;
        }
        try {

            Map<String,List<String>> psbWarningMessagesMap = new HashMap<>();

            warnings.stream()
                    .filter(warning -> !PreStepBuilderWarning.UNKNOWN.equals(PreStepBuilderWarning.getValue(warning.getErrorType())))
                    .forEach(w -> {
                        String warningMessage = PreStepBuilderErrorMap.warningMessages.get(PreStepBuilderWarning.getValue(w.getErrorType()));
                        List<String> existingWarningRegistries;

                        if (psbWarningMessagesMap.containsKey(warningMessage)) {
                            existingWarningRegistries = psbWarningMessagesMap.get(warningMessage);
                        } else {
                            existingWarningRegistries = new ArrayList<>();
                            psbWarningMessagesMap.put(warningMessage,existingWarningRegistries);
                        }

                        if(StringUtils.isNotBlankOrWhitespace(w.getRef())) {
                            existingWarningRegistries.add(w.getRef());
                        }
                    });

            psbWarningMessagesMap.forEach((key, value) -> {
                builder.append("⚠ ").append(key).append("\n");
                // A message whose warnings had no refs prints only its line, with no Registries
                // list.
                if (!value.isEmpty()) {
                    builder.append("Registries: \n")
                            .append(value.stream()
                                    .map(s -> "- " + s)
                                    .collect(Collectors.joining("\n")))
                            .append("\n\n");
                }
            });

        }  catch (Exception ex) {
            logger.error(logContext, "Failed while adding partial failure message in 'getPSBWarningMessage' method", ex);
        }
    }

    /**
     * Groups config errors by resolved error type, leaving out UNKNOWN, and fills each type's
     * template once with all its messages joined by commas. Two errors of one type with messages x
     * and y give format(template, "x,y").
     */
    private void getConfigErrorMessages(StringBuilder builder, List<PreStepBuilderStep> errors) {
        if (errors.isEmpty()) {
            return;
        }
        try {
            Map<PreStepBuilderError, List<String>> fileErrors = new HashMap<>();
            errors.stream()
                    .filter(error -> !PreStepBuilderError.UNKNOWN.equals(PreStepBuilderError.getValue(error.getErrorType())))
                    .forEach(error -> fileErrors
                            .computeIfAbsent(PreStepBuilderError.getValue(error.getErrorType()), k -> new LinkedList<>())
                            .add(error.getErrorMessage()));

            List<String> configErrorMessage = new LinkedList<>();
            fileErrors.forEach((k, v) -> configErrorMessage.add(String.format(PreStepBuilderErrorMap.errorMessages.get(k), String.join(",", v))));
            // Writes the "config Errors" heading only when at least one known error type produced
            // a line.
            if (!configErrorMessage.isEmpty()) {
                builder.append("<h3>config Errors:</h3> \n" + String.join("\n", configErrorMessage)).append("\n");
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed while adding partial failure message in 'getConfigErrorMessages' method", ex);
        }
    }

    /**
     * Formats each known error with its template, passing the ref and then the message. A
     * connectivity error with ref R and message 403 gives format(template, R, "<b>Server
     * Response:</b> 403<br>").
     */
    private void getPSBErrorMessage(StringBuilder builder, List<PreStepBuilderStep> errors, String errorType) {
        if (errors.isEmpty()) {
            return;
        }
        try {
            List<String> errorMessages = errors.stream()
                    .filter(error -> !PreStepBuilderError.UNKNOWN.equals(PreStepBuilderError.getValue(error.getErrorType())))
                    .map(error -> {
                        String displayMessage = PreStepBuilderErrorMap.errorMessages.get(PreStepBuilderError.getValue(error.getErrorType()));
                        if (StringUtils.isNotBlank(error.getErrorMessage())) {
                            if (errorType.equals(CONNECTIVITY)) {
                                return String.format(displayMessage, error.getRef(), "<b>Server Response:</b> " + error.getErrorMessage() + "<br>");
                            } else if (errorType.equals(DEPENDENCIES_FETCH)) {
                                return String.format(displayMessage, error.getRef(), "<b>Error Description:</b>  " + error.getErrorMessage() + "<br>");
                            }
                        }
                        // Used for blank messages or any errorType other than the two constants;
                        // the raw message is passed on without a label.
                        return String.format(displayMessage, error.getRef(), error.getErrorMessage());

                    })
                    .collect(Collectors.toList());
            if (!errorMessages.isEmpty()) {
                builder.append("<h3>").append(errorType).append(" errors</h3> \n").
                        append(String.join("\n", errorMessages)).append("\n");
            }
        } catch (Exception ex) {
            logger.error(logContext, String.format("Failed while adding partial failure message in 'getPSBErrorMessage' method error type: %s", errorType), ex);
        }
    }

    /**
     * Precedence: partial errors come first, then any WARN level result, then any INFO level
     * result; with none of these no header is written.
     */
    private void appendScaResultsHeaderMessage(ScaRepoResults results, StringBuilder builder, String partialErrorPms) {
        if (hasPartialScaScanErrors()) {
            // A missing RESOLUTION count is read as 0, which selects the "wasn't completed"
            // wording over the partial-failure wording.
            if (results.getTotalSuccess().getOrDefault("RESOLUTION", 0) == 0) {
                builder.append("❗️The scan wasn’t completed due to the issues encountered while retrieving or scanning dependencies for the following package managers: ")
                        .append(partialErrorPms)
                        .append(".\n<br>");
            } else {
                builder.append("❗️Scan Incomplete: The scan completed with partial failure. The integration encountered issues with one or more projects in this repository, preventing their scan. The errors occurred in the following package managers: ")
                        .append(partialErrorPms)
                        .append(". Consequently, there may be gaps in the coverage of open-source dependencies used in the repository.\n<br>");
            }
        } else if (ScaResultsBuilderUtils.isLevelInScaResults(results, "WARN")) {
            builder.append("❗️Scan Warnings: The scan completed with warnings. The integration encountered issues with one or more projects in this repository. Consequently, there may be gaps in the coverage of open-source dependencies used in the repository.\n<br>");
        } else if (ScaResultsBuilderUtils.isLevelInScaResults(results, "INFO")) {
            builder.append("Scan Successful: While the scan completed successfully, additional details and messages were generated during the process.\n<br>");
        }
    }

    /**
     * Wraps the whole report in one collapsible block; a positive limited count adds the overflow
     * notice at the top.
     */
    void mapScaResults(StringBuilder builder, ScaRepoResults scaRepoResults, Map<String, Map<String, List<String>>> stagesHeaderMap, ScaTypes scaTypes) {
        builder.append("<details>").append("<summary>").append("Scan Details Report").append("</summary>\n\n");
        if (scaRepoResults.getLimited() > 0) {
            builder.append("<h3>:warning: Too many results to display, please contact Mend Support to get full logs.</h3>")
                    .append("\n------------------\n");
        }
        // The general section is rendered first, and skipped in the loop below so it isn't written
        // twice; the other sections follow the results map's iteration order.
        List<Map<String, Map<String, List<RepoResult>>>> generalSection = scaRepoResults.getResults().get(SCA_RESULTS_GENERAL_SECTION_NAME);
        if (generalSection != null) {
            mapScaSectionResults(builder, SCA_RESULTS_GENERAL_SECTION_NAME, generalSection, stagesHeaderMap, scaTypes);
        }

        scaRepoResults.getResults().forEach((sectionKey, sectionValue) -> {
            if (!SCA_RESULTS_GENERAL_SECTION_NAME.equals(sectionKey)) {
                mapScaSectionResults(builder, sectionKey, sectionValue, stagesHeaderMap, scaTypes);
            }
        });

        builder.append("</details>\n<br>");
    }

    /**
     * Each path within a section becomes its own collapsible block holding a markdown table; the
     * blank line after the summary lets the table be read as markdown inside the HTML block.
     */
    private void mapScaSectionResults(StringBuilder builder, String sectionKey, List<Map<String, Map<String, List<RepoResult>>>> sectionValue, Map<String, Map<String, List<String>>> stagesHeaderMap, ScaTypes detectionTypes) {
        Map<String, ScaStage> scaStages = detectionTypes.getStages();
        Map<String, Map<String, String>> responseMessages = detectionTypes.getResTypes();
        try {
            builder.append("<h3>").append(sectionKey).append("</h3>");

            sectionValue.forEach(pathList -> {
                pathList.forEach((pathName, pathValue) -> {
                    builder.append("<details>")
                            .append("<summary>")
                            .append("<h4>")
                            .append(pathName)
                            .append("</h4>")
                            .append("</summary>\n\n");

                    // Stage headers come from the filtered map; a missing section or path gives an
                    // empty list, which leaves a table header with no rows.
                    List<String> pathStageHeaders = Optional.ofNullable(stagesHeaderMap.get(sectionKey))
                            .map(map -> map.getOrDefault(pathName, new ArrayList<>()))
                            .orElse(new ArrayList<>());

                    // The Description column is added only if at least one result in the listed
                    // stages has a response message for both its resType and level; stages listed
                    // here are expected to exist in pathValue.
                    boolean hasDescription = pathStageHeaders.stream().anyMatch(stageHeader -> {
                        List<RepoResult> pathValues = pathValue.get(stageHeader);
                        return pathValues.stream().anyMatch(repoResult -> Optional.ofNullable(responseMessages.get(repoResult.getResType()))
                                .map(levelMap -> levelMap.get(repoResult.getLevel())).isPresent());
                    });

                    // The spaces and dash runs are padding only; column count is what must match
                    // each row.
                    String columns = "| Step    | Level           ";
                    String headerSeparators = "| ------- | ------------- ";
                    if (hasDescription) {
                        columns += "| Description ";
                        headerSeparators += "| ----------- ";
                    }

                    columns += "| Details \n";
                    headerSeparators += "| --------- |\n";
                    builder.append(columns).append(headerSeparators);

                    pathStageHeaders.forEach(stageHeader -> {
                        ScaStage stage = scaStages.get(stageHeader);
                        pathValue.get(stageHeader).forEach(repoResult -> {

                            String level = repoResult.getLevel();

                            // Turns the level into title case, for example "WARN" to "Warn" and
                            // "error" to "Error"; a blank level gives an empty cell.
                            String formattedLevel = StringUtils.isNotBlankOrWhitespace(level) ? level.substring(0, 1).toUpperCase() + level.substring(1).toLowerCase() : "";

                            builder.append("| ")
                                    .append(stage.getHeader())
                                    .append(" | ")
                                    .append(level != null ? getIconByLevel(level) : "")
                                    .append(formattedLevel)
                                    .append(" | ");

                            if (hasDescription) {
                                // Looks up the template by resType, then level, and replaces every
                                // "%s" with the stage name; a missing template leaves an empty
                                // cell so each row keeps the same number of columns.
                                String description = Optional.ofNullable(responseMessages.get(repoResult.getResType()))
                                        .map(levelMap -> levelMap.get(repoResult.getLevel()))
                                        .map(msg -> msg.replaceAll("%s", stage.getName()))
                                        .orElse("");
                                builder.append(description).append(" | ");
                            }

                            String formattedRepoResult = formatResultMessage(repoResult.getResMsg());

                            builder.append(formattedRepoResult)
                                    .append("\n");
                        });
                    });

                    // The catch wraps the whole section, so if an exception is thrown mid-table,
                    // the text already appended stays in the builder and the rest of the section
                    // is left out.
                    builder.append("</details>");
                });
            });
        } catch (Exception ex) {
            logger.error(logContext, "Failed while mapping sca results in 'mapScaSectionResults' method", ex);
        }
    }

    /**
     * Drops one trailing newline, then turns the remaining newlines into <br> so a multi-line
     * message fits in one table cell. For example, "a\nb\n" becomes "a<br>b".
     */
    protected String formatResultMessage(String resMsg) {
        if (resMsg.endsWith("\n")) {
            resMsg = resMsg.substring(0, resMsg.length() - 1);
        }
        return resMsg.replaceAll("\n", "<br>");
    }

    /**
     * Matching is case-sensitive, so only the exact uppercase levels get an icon; any other value
     * gets an empty string.
     */
    private String getIconByLevel(String level) {
        switch (level) {
            case "ERROR": {
                return "❌";
            }
            case "WARN": {
                return "⚠";
            }
            case "INFO": {
                return "ℹ️";
            }
            default: {
                return "";
            }
        }
    }

    public CheckRunPublishModel getCheckRunPublishModel() {
        return checkRunPublishModel;
    }

    public void setCheckRunPublishModel(CheckRunPublishModel checkRunPublishModel) {
        this.checkRunPublishModel = checkRunPublishModel;
    }

}
