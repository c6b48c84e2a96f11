/*
 * Builds the Markdown and HTML text of a check run body from the CheckRunPublishModel given at
 * construction, and leaves the conclusion, status, name and title to subclasses. The row helpers
 * turn the model's tokens into display lines with hidden HTML comments. addPartialFailureMessage
 * is the entry point for partial-failure output. It writes either SCA results (a header, the
 * custom message and per-path stage tables from mapScaResults) or pre-step builder errors grouped
 * by package manager. mapScaResults stores its path count in scaReportPaths, which
 * getAlertsToIgnore reads afterwards, so that call must come first for the subtraction to count.
 * Most helpers catch and log their own exceptions, so a failure leaves the builder partly filled
 * instead of propagating.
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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public abstract class CheckRunMarkdown implements Markdown {

    /**
     * Both constants are used as visible heading text and as keys that getPSBErrorMessage compares
     * against to choose the label for the detail message.
     */
    public static final String CONNECTIVITY = "Connectivity";
    public static final String DEPENDENCIES_FETCH = "Dependencies fetch";
    /**
     * Limits how much of the strict-mode custom message is appended; for example a 1000-character
     * message is cut to its first 400 characters.
     */
    public static final int CUSTOM_MESSAGE_MAX_SIZE = 400;
    /**
     * Key of the results section that mapScaResults renders before all the others.
     */
    private static final String SCA_RESULTS_GENERAL_SECTION_NAME = "general";

    /**
     * One logger shared by all instances; each instance tags its entries with its own logContext.
     */
    protected static Logger logger = new Logger4JImpl(CheckRunMarkdown.class.getSimpleName());
    /**
     * Built once from the support token, so it keeps that token even if setCheckRunPublishModel
     * later replaces the model.
     */
    private final LogContext logContext;

    /**
     * Subclasses read this directly; the setter can swap it, but the log context is not rebuilt.
     */
    protected CheckRunPublishModel checkRunPublishModel;
    /**
     * Total path count from the last mapScaResults call; stays 0 until that method runs, which
     * affects getAlertsToIgnore.
     */
    private int scaReportPaths;

    /**
     * The model is dereferenced at once to read the support token, so a null model throws
     * NullPointerException here.
     */
    public CheckRunMarkdown(CheckRunPublishModel checkRunPublishModel) {
        this.checkRunPublishModel = checkRunPublishModel;
        LogContext logCtx = new LogContext();
        logCtx.setLogContext(this.checkRunPublishModel.getSupportToken());
        this.logContext = logCtx;
    }

    public abstract String getConclusion();

    public abstract String getStatus();

    public abstract String getName();

    public abstract String getTitle();

    /**
     * Branch, base branch and PR id go inside HTML comments, hidden when rendered but kept in the
     * body text. The project token is shown and also repeated as a JSON fragment inside an INFO
     * comment; for token "abc" that is {"projectToken":"abc"}. The project token uses isNotBlank
     * while the other fields use isNotBlankOrWhitespace.
     */
    protected String createScanTokenRow() {
        StringBuilder builder = new StringBuilder("Scan token: <b>").append(checkRunPublishModel.getSupportToken()).append("</b>");

        if (StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getBranchName())) {
            builder.append("\n<!-- <BRANCH_NAME>" + checkRunPublishModel.getBranchName() + "</BRANCH_NAME> -->");
        }

        if (StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getBaseBranchName())) {
            builder.append("\n<!-- <BASE_BRANCH_NAME>" + checkRunPublishModel.getBaseBranchName() + "</BASE_BRANCH_NAME> -->");
        }

        if (StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getPrId())) {
            builder.append("\n<!-- <PR_ID>" + checkRunPublishModel.getPrId() + "</PR_ID> -->");
        }

        if (StringUtils.isNotBlank(checkRunPublishModel.getProjectToken())) {
            builder.append("<br/>");
            builder.append("Project token: <b>").append(checkRunPublishModel.getProjectToken()).append("</b>");
            builder.append("<br/>");
            builder.append("<!-- <INFO>{\"projectToken\":\"").append(checkRunPublishModel.getProjectToken()).append("\"}</INFO> -->");
        }

        return builder.toString();
    }

    /**
     * The trailing break and newline make the next appended content start on its own line.
     */
    protected String createTotalLibrariesRow(int libCount) {
        StringBuilder builder = new StringBuilder("Total libraries scanned: <b>").append(libCount).append("</b><br/>\n");

        return builder.toString();
    }

    /**
     * Shows the support token under a different label and adds no hidden fields.
     */
    protected String createMigrationTokenRow() {
        return "Migration token: <b>" + checkRunPublishModel.getSupportToken() + "</b>";
    }

    /**
     * Writes the same hidden branch, base branch and PR comments as createScanTokenRow, but
     * without the project token part.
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

    /**
     * Draws a dependency chain from root to the flagged library. With one library it returns a
     * single marked line. Otherwise the first entry is labelled Root Library, each later entry is
     * indented by two non-breaking spaces per position, and only the last entry gets the bold
     * name, marker and type. For [a, b, c] the output is "-> a (Root Library)", then b after two
     * spaces, then c after four spaces, marked.
     */
    protected String getHierarchyString(List<Library> libraries, String libraryType) {
        if (libraries.size() == 1) {
            return "<p>-> :x: **" + libraries.get(0).getFilename() + "** (" + libraryType + ") </p>";
        }

        StringBuilder st = new StringBuilder();

        for (Library library : libraries) {
            // Position comes from indexOf, which returns the first element equal to this one, so
            // indentation depends on Library equality.
            if (libraries.indexOf(library) == 0) {
                st.append("<p>-> ").append(library.getFilename()).append(" (Root Library)</p>");
                continue;
            }

            st.append("<p>");

            for (int i = 0; i < libraries.indexOf(library); i++) {
                st.append("&nbsp;&nbsp;");
            }
            st.append(" -> ");

            if (libraries.indexOf(library) == libraries.size() - 1) {
                st.append(":x: **")
                        .append(library.getFilename())
                        .append("** (")
                        .append(libraryType)
                        .append(") ");
            } else {
                st.append(library.getFilename());
            }

            st.append("</p>");
        }

        return st.toString();
    }

    /**
     * Does nothing unless there are partial error package managers or valid SCA results, and
     * strict mode is not NONE. The inner catch covers the content building and the outer catch
     * covers the gating checks, so neither failure reaches the caller.
     */
    protected void addPartialFailureMessage(StringBuilder builder) {
        try {
            if(hasPartialScaScanDetails() && checkRunPublishModel.getStrictMode() != CheckRunStrictMode.NONE) {
                try {
                    ScaRepoResults scaRepoResults = checkRunPublishModel.getScaRepoResults();
                    String partialErrorPms = checkRunPublishModel.getPartialPsbScanErrorsDepsManagers();
                    boolean showInfoMessages = checkRunPublishModel.isShowStrictModeInfo();
    
                    if (scaRepoResults != null) {
                        // If the SCA types cannot be loaded, stagesHeaderMap stays null and the
                        // details table is skipped, but the header and custom message are still
                        // written.
                        ScaTypes scaTypes = ScaResultsBuilderUtils.getScaTypes(logContext, logger);
                        Map<String, Map<String, List<String>>> stagesHeaderMap = null;
    
                        if (scaTypes != null) {
                            stagesHeaderMap = ScaResultsBuilderUtils.getFilteredRepoResults(scaRepoResults,
                                    scaTypes.getStages(), logContext, logger, showInfoMessages);
                        }
                        // The header goes in before the custom message, so custom text always
                        // follows the status line.
                        appendScaResultsHeaderMessage(scaRepoResults, builder, partialErrorPms);
                        appendStrictModeCustomMessageIfExists(builder);
    
                        if (ScaResultsBuilderUtils.isValidScaResults(scaRepoResults) && stagesHeaderMap != null){
                            mapScaResults(builder, scaRepoResults, stagesHeaderMap, scaTypes);
                        }
                    } else {
                        // With no SCA results, the generic partial message appears only when error
                        // package managers are listed; the custom message and PSB details are
                        // still added.
                        if (StringUtils.isNotBlankOrWhitespace(partialErrorPms)) {
                            builder.append("❗️ " +
                                    "The scan was completed with partial results. There were issues encountered while retrieving or scanning dependencies for the following package managers: ")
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
     * True when the model lists any package managers whose pre-step scan failed.
     */
    protected boolean hasPartialScaScanErrors() {
        return StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getPartialPsbScanErrorsDepsManagers());
    }

    /**
     * True when the model lists any package managers that produced warnings.
     */
    protected boolean hasPartialScaScanWarnings() {
        return StringUtils.isNotBlankOrWhitespace(checkRunPublishModel.getPartialPsbScanWarnDepsManagers());
    }

    /**
     * Warnings alone do not count here; only errors or valid SCA results enable the partial
     * message.
     */
    private boolean hasPartialScaScanDetails() {
        return hasPartialScaScanErrors() ||
                ScaResultsBuilderUtils.isValidScaResults(checkRunPublishModel.getScaRepoResults());
    }

    private void appendStrictModeCustomMessageIfExists(StringBuilder builder) {
        if(StringUtils.isNotBlank(checkRunPublishModel.getStrictModeCustomMessage())){
            String strictModeCustomMessage = checkRunPublishModel.getStrictModeCustomMessage();
            // Uses the start and end form of append so at most CUSTOM_MESSAGE_MAX_SIZE characters
            // are copied; a 250-character message is kept whole.
            builder.append(strictModeCustomMessage, 0, Math.min(strictModeCustomMessage.length(), CUSTOM_MESSAGE_MAX_SIZE))
                    .append("<br><br>");
        }
    }

    /**
     * Collects output in a separate psbBuilder and appends it once at the end. For each package
     * manager it keeps only failed steps, moves warning-type steps into their own list, and skips
     * managers left with nothing. It then writes the warnings, connectivity, dependency fetch and
     * config sections. After each manager it checks the combined UTF-8 size and stops when the
     * limit is reached.
     */
    private void checkForPsbErrors(StringBuilder builder, PreStepBuilderResult preStepBuilderResult) {
        if (preStepBuilderResult == null) {
            return;
        }
        try {
            StringBuilder psbBuilder = new StringBuilder();
            List<PreStepBuilderPackageManagerError> result = preStepBuilderResult.getResult();
            // When the list holds exactly 50 entries, a too-many-results notice is placed at the
            // top.
            if (result.size() == 50) {
                psbBuilder.append("<h3>:warning: Too many results to display, please contact Mend Support to get full logs.</h3>")
                        .append("\n------------------\n");
            }
            for (PreStepBuilderPackageManagerError preStepBuilderPackageManagerError : result) {
                try {
                    // Only steps whose isSuccess is false are kept in each of the three
                    // categories.
                    List<PreStepBuilderStep> connectivityErrors = preStepBuilderPackageManagerError.getConnectivity().stream().filter(x -> !x.isSuccess()).collect(Collectors.toList());
                    List<PreStepBuilderStep> configErrors = preStepBuilderPackageManagerError.getRegistryConfig().stream().filter(x -> !x.isSuccess()).collect(Collectors.toList());
                    List<PreStepBuilderStep> preStepErrors = preStepBuilderPackageManagerError.getPreStep().stream().filter(x -> !x.isSuccess()).collect(Collectors.toList());
                    // buildPsbWarnings removes warning-type steps from the three lists, so it must
                    // run before the emptiness check and the error sections; otherwise those steps
                    // would also be rendered as errors.
                    List<PreStepBuilderStep> warnings = buildPsbWarnings(connectivityErrors, configErrors, preStepErrors);
                    if (connectivityErrors.isEmpty() && configErrors.isEmpty() && preStepErrors.isEmpty() && warnings.isEmpty()) {
                        continue;
                    }
                    psbBuilder.append("<h2>").append(preStepBuilderPackageManagerError.getPm()).append("</h2>");
                    getPSBWarningMessage(psbBuilder, warnings);
                    getPSBErrorMessage(psbBuilder, connectivityErrors, CONNECTIVITY);
                    getPSBErrorMessage(psbBuilder, preStepErrors, DEPENDENCIES_FETCH);
                    getConfigErrorMessages(psbBuilder, configErrors);
                    psbBuilder.append("<br>");
                    // Sizes are measured in UTF-8 bytes, so non-ASCII characters count more than
                    // one. The manager that crosses the limit is already in psbBuilder, and the
                    // closing note is added after it.
                    if (builder.toString().getBytes(StandardCharsets.UTF_8).length + psbBuilder.toString().getBytes(StandardCharsets.UTF_8).length < 64534) {
                        continue;
                    }
                    psbBuilder.append("\nFor a full list of details please contact Mend Support");
                    break;
                }catch (Exception ex){
                    // A failure inside one manager keeps whatever it already appended to
                    // psbBuilder, logs the manager name (or NA), and goes on to the next manager.
                    logger.error(logContext, String.format("Failed while adding partial failure message in 'checkForPsbErrors' method for package manager: %s", preStepBuilderPackageManagerError != null ? preStepBuilderPackageManagerError.getPm() : "NA"), ex);
                }
            }
            builder.append(psbBuilder);
        } catch (Exception ex) {
            logger.error(logContext, "Failed while adding partial failure message in 'checkForPsbErrors' method", ex);
        }
    }

    /**
     * The order of these calls sets the order of the warnings: config first, then connectivity,
     * then pre-step.
     */
    private List<PreStepBuilderStep> buildPsbWarnings(List<PreStepBuilderStep> connectivityErrors, List<PreStepBuilderStep> configErrors,
                                                      List<PreStepBuilderStep> preStepErrors) {
        List<PreStepBuilderStep> warnings = new ArrayList<>();
        movePsbWarnings(configErrors, warnings);
        movePsbWarnings(connectivityErrors, warnings);
        movePsbWarnings(preStepErrors, warnings);
        return warnings;
    }

    /**
     * Removing through the iterator lets the list be changed while it is walked; removing from the
     * list inside a for-each loop would raise ConcurrentModificationException.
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
     * Groups warnings by their display text from warningMessages and drops UNKNOWN types. Each
     * text is printed once, followed by a bullet list of its non-blank registry refs. Two warnings
     * of one type with refs r1 and r2 give one line, then "Registries:" with "- r1" and "- r2".
     * HashMap iteration does not fix the order of the groups.
     */
    private void getPSBWarningMessage(StringBuilder builder, List<PreStepBuilderStep> warnings) {
        if (warnings.isEmpty()) {
            return;
        }
        try {
            Map<String, List<String>> psbWarningMessagesMap = new HashMap<>();
            warnings.stream().filter(warning -> !PreStepBuilderWarning.UNKNOWN
                    .equals(PreStepBuilderWarning.getValue(warning.getErrorType()))).forEach(w -> {
                String warningMessage = PreStepBuilderErrorMap.warningMessages.get(PreStepBuilderWarning.getValue(w.getErrorType()));
                List<String> existingWarningRegistries;
                // A warning with a blank ref still creates its group, so its text is printed even
                // when no registries are listed.
                if (psbWarningMessagesMap.containsKey(warningMessage)) {
                    existingWarningRegistries = psbWarningMessagesMap.get(warningMessage);
                } else {
                    existingWarningRegistries = new ArrayList<>();
                    psbWarningMessagesMap.put(warningMessage, existingWarningRegistries);
                }
                if (StringUtils.isNotBlankOrWhitespace(w.getRef())) {
                    existingWarningRegistries.add(w.getRef());
                }
            });
            psbWarningMessagesMap.forEach((key, value) -> {
                builder.append("⚠ ").append(key).append("\n");
                if (!value.isEmpty()) {
                    builder.append("Registries: \n")
                            .append(value.stream().map(s -> "- " + s).collect(Collectors.joining("\n")))
                            .append("\n\n");
                }
            });
        } catch (Exception ex) {
            logger.error(logContext, "Failed while adding partial failure message in 'getPSBWarningMessage' method", ex);
        }
    }

    /**
     * Groups config error messages by resolved error type, skipping UNKNOWN. Each type's template
     * is filled with its messages joined by commas; two errors of one type with messages "a" and
     * "b" give the template filled with "a,b". Nothing is written if every error was UNKNOWN.
     */
    private void getConfigErrorMessages(StringBuilder builder, List<PreStepBuilderStep> errors) {
        if (errors.isEmpty()) {
            return;
        }
        try {
            Map<PreStepBuilderError, List<String>> fileErrors = new HashMap<>();
            errors.stream().filter(error -> !PreStepBuilderError.UNKNOWN
                    .equals(PreStepBuilderError.getValue(error.getErrorType()))).forEach(error -> fileErrors
                    .computeIfAbsent(PreStepBuilderError.getValue(error.getErrorType()), k -> new LinkedList<>())
                    .add(error.getErrorMessage()));
            List<String> configErrorMessage = new LinkedList<>();
            fileErrors.forEach((k, v) -> configErrorMessage
                    .add(String.format(PreStepBuilderErrorMap.errorMessages.get(k), String.join(",", v))));
            if (!configErrorMessage.isEmpty()) {
                builder.append("<h3>config Errors:</h3> \n" +
                        String.join("\n", configErrorMessage))
                        .append("\n");
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed while adding partial failure message in 'getConfigErrorMessages' method", ex);
        }
    }

    /**
     * Every template receives the step's ref and a second argument. With a non-blank message,
     * connectivity errors wrap it as a Server Response and dependency fetch errors as an Error
     * Description. The heading reads errorType plus " errors", for example "Connectivity errors".
     */
    private void getPSBErrorMessage(StringBuilder builder, List<PreStepBuilderStep> errors, String errorType) {
        if (errors.isEmpty()) {
            return;
        }
        try {
            List<String> errorMessages = errors.stream().filter(error -> !PreStepBuilderError.UNKNOWN
                    .equals(PreStepBuilderError.getValue(error.getErrorType()))).map(error -> {
                String displayMessage = PreStepBuilderErrorMap.errorMessages
                        .get(PreStepBuilderError.getValue(error.getErrorType()));
                if (StringUtils.isNotBlank(error.getErrorMessage())) {
                    if (errorType.equals(CONNECTIVITY)) {
                        return String.format(displayMessage, error.getRef(),
                                "<b>Server Response:</b> " + error.getErrorMessage() + "<br>");
                    }
                    if (errorType.equals(DEPENDENCIES_FETCH)) {
                        return String.format(displayMessage, error.getRef(),
                                "<b>Error Description:</b>  " + error.getErrorMessage() + "<br>");
                    }
                }
                // Reached when the message is blank, or when errorType is neither of the two
                // constants; the raw message is then passed unlabelled.
                return String.format(displayMessage, error.getRef(), error.getErrorMessage());
            }).collect(Collectors.toList());
            if (!errorMessages.isEmpty()) {
                builder.append("<h3>").append(errorType).append(" errors</h3> \n")
                        .append(String.join("\n", errorMessages)).append("\n");
            }
        } catch (Exception ex) {
            logger.error(logContext, String.format("Failed while adding partial failure message in 'getPSBErrorMessage' method error type: %s", errorType), ex);
        }
    }

    /**
     * Chooses one header line. Listed error managers take priority: if RESOLUTION has no
     * successes, the scan is reported as not completed; otherwise it is reported as a partial
     * failure. Without errors, a WARN level gives the warnings line, an INFO level gives the
     * success-with-details line, and otherwise nothing is written.
     */
    private void appendScaResultsHeaderMessage(ScaRepoResults results, StringBuilder builder, String partialErrorPms) {
        if (hasPartialScaScanErrors()) {
            // getOrDefault treats a missing RESOLUTION count as zero, which selects the
            // not-completed wording.
            if (results.getTotalSuccess().getOrDefault("RESOLUTION", 0) == 0) {
                builder.append("❗️The scan wasn’t completed due to " +
                                "the issues encountered while retrieving or scanning dependencies for the following package managers: ")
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
     * Appends the scan details report, showing only as many paths as are not ignored.
     *
     * @param builder          builder to hold the final result
     * @param scaRepoResults   all scan results
     * @param stagesHeaderMap  map of all the scan results stages headers
     * @param scaTypes         map of sca types
     */
    void mapScaResults(StringBuilder builder, ScaRepoResults scaRepoResults,
                      Map<String, Map<String, List<String>>> stagesHeaderMap,
                      ScaTypes scaTypes) {
        builder.append("<details><summary>").append("Scan Details Report").append("</summary>\n\n");
        // Example: 12 paths with 5 to ignore gives 7 displayed and a "7 out of 12" note. The base
        // hook ignores none, so the note appears only when a subclass overrides it.
        int totalPaths = countScaPaths(scaRepoResults);
        // Stored so that getAlertsToIgnore can later subtract the paths this report used up.
        this.scaReportPaths = totalPaths;
        int pathsToDisplay = Math.max(0, totalPaths - getNumberOfAlertsToIgnore());

        if (pathsToDisplay < totalPaths) {
            builder.append("> Partial results (")
                    .append(pathsToDisplay)
                    .append(" out of ")
                    .append(totalPaths)
                    .append(" paths) are displayed below due to a content size limitation in GitHub. ")
                    .append("To view information on the remaining paths, navigate to the Mend Application.<br>\n\n");
        }

        // Any positive limited count adds the too-many-results notice above the sections.
        if (scaRepoResults.getLimited() > 0) {
            builder.append("<h3>:warning: Too many results to display, please contact Mend Support to get full logs.</h3>")
                    .append("\n------------------\n");
        }

        int remainingPaths = pathsToDisplay;
        // The general section is rendered first and then skipped in the loop below so it is not
        // repeated. The shared path budget is threaded through each section call.
        List<Map<String, Map<String, List<RepoResult>>>> generalSection = scaRepoResults.getResults().get(SCA_RESULTS_GENERAL_SECTION_NAME);
        if (generalSection != null) {
            remainingPaths = mapScaSectionResults(builder, SCA_RESULTS_GENERAL_SECTION_NAME, generalSection,
                    stagesHeaderMap, scaTypes, remainingPaths);
        }

        for (Map.Entry<String, List<Map<String, Map<String, List<RepoResult>>>>> section : scaRepoResults.getResults().entrySet()) {
            if (!SCA_RESULTS_GENERAL_SECTION_NAME.equals(section.getKey())) {
                remainingPaths = mapScaSectionResults(builder, section.getKey(), section.getValue(),
                        stagesHeaderMap, scaTypes, remainingPaths);
            }
        }

        builder.append("</details>\n<br>");
    }

    /**
     * Hook for subclasses; the base class ignores nothing.
     */
    protected int getNumberOfAlertsToIgnore() {
        return 0;
    }

    /**
     * Returns how much of the ignore count is left after the SCA paths have used part of it,
     * capped at totalAlerts. With an ignore count of 10, 4 SCA paths and 3 alerts it returns
     * min(3, 6) = 3; with an ignore count of 3 and 4 paths it returns 0.
     */
    protected int getAlertsToIgnore(int totalAlerts) {
        return Math.min(totalAlerts, Math.max(0, getNumberOfAlertsToIgnore() - this.scaReportPaths));
    }

    /**
     * Each section holds a list of maps keyed by path, so the path count is the sum of those map
     * sizes over all sections.
     */
    private static int countScaPaths(ScaRepoResults scaRepoResults) {
        return scaRepoResults.getResults().values().stream()
                .flatMap(Collection::stream)
                .mapToInt(Map::size)
                .sum();
    }

    /**
     * Returns the path budget left after this section. A budget of zero or less skips the section
     * completely, heading included. Running out partway through returns 0 at once. After an
     * exception, it logs and returns the budget as reduced so far.
     */
    private int mapScaSectionResults(StringBuilder builder, String sectionKey, List<Map<String, Map<String, List<RepoResult>>>> sectionValue,
                                                 Map<String, Map<String, List<String>>> stagesHeaderMap, ScaTypes detectionTypes, int remainingPaths) {
        if (remainingPaths <= 0) {
            return 0;
        }

        try {
            builder.append("<h3>")
                    .append(sectionKey)
                    .append("</h3>");

            for (Map<String, Map<String, List<RepoResult>>> pathList : sectionValue) {
                for (Map.Entry<String, Map<String, List<RepoResult>>> path : pathList.entrySet()) {
                    if (remainingPaths == 0) {
                        return 0;
                    }

                    mapScaPathResults(builder, sectionKey, path.getKey(), path.getValue(), stagesHeaderMap, detectionTypes);
                    remainingPaths--;
                }
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed while mapping sca results in 'mapScaSectionResults' method", ex);
        }
        return remainingPaths;
    }

    /**
     * Writes one collapsible block per path holding a Markdown table. Stage headers come from
     * stagesHeaderMap by section and path, defaulting to an empty list, which leaves only the
     * table header. The Description column is added only if some listed result has a response
     * message for its resType and level.
     */
    private void mapScaPathResults(StringBuilder builder, String sectionKey, String pathName, Map<String, List<RepoResult>> pathValue,
                                   Map<String, Map<String, List<String>>> stagesHeaderMap, ScaTypes detectionTypes) {

        Map<String, ScaStage> scaStages = detectionTypes.getStages();
        Map<String, Map<String, String>> responseMessages = detectionTypes.getResTypes();
        builder.append("<details><summary>")
                .append("<h4>")
                .append(pathName)
                .append("</h4></summary>\n\n");

        List<String> pathStageHeaders = Optional.ofNullable(stagesHeaderMap.get(sectionKey))
                .map(map -> map.getOrDefault(pathName, new ArrayList<>()))
                .orElse(new ArrayList<>());


        boolean hasDescription = pathStageHeaders.stream().anyMatch(stageHeader -> {
            List<RepoResult> pathValues = pathValue.get(stageHeader);
            return pathValues.stream().anyMatch(repoResult -> {
                return Optional.ofNullable(responseMessages.get(repoResult.getResType()))
                        .map(levelMap -> levelMap.get(repoResult.getLevel()))
                        .isPresent();
            });
        });

        String columns = "| Step    | Level           ";
        String headerSeparators = "| ------- | ------------- ";

        if (hasDescription) {
            columns += "| Description ";
            headerSeparators += "| ----------- ";
        }
        columns += "| Details \n";
        headerSeparators += "| --------- |\n";

        builder.append(columns)
                .append(headerSeparators);

        pathStageHeaders.forEach(stageHeader -> {
            ScaStage stage = scaStages.get(stageHeader);
            pathValue.get(stageHeader).forEach(repoResult -> {
                String level = repoResult.getLevel();
                // Capitalises the level for display, so "WARN" becomes "Warn"; a blank level shows
                // as empty.
                String formattedLevel = StringUtils.isNotBlankOrWhitespace(level) ? level.substring(0, 1).toUpperCase() + level.substring(1).toLowerCase() : "";

                builder.append("| ")
                        .append(stage.getHeader())
                        .append(" | ")
                        .append(level != null ? getIconByLevel(level) : "")
                        .append(formattedLevel)
                        .append(" | ");

                if (hasDescription) {
                    // Every "%s" in the message is replaced with the stage name; a result with no
                    // matching message gets an empty cell, so the column count stays the same.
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
        builder.append("</details>");
    }

    /**
     * Drops one trailing newline and turns the remaining newlines into breaks, so a multi-line
     * message stays in a single table row; "a\nb\n" becomes "a<br>b".
     */
    protected String formatResultMessage(String resMsg) {
        if (resMsg.endsWith("\n")) {
            resMsg = resMsg.substring(0, resMsg.length() - 1);
        }
        return resMsg.replaceAll("\n", "<br>");
    }

    /**
     * Matches only the upper-case levels ERROR, WARN and INFO; any other text, including lower
     * case, gets an empty string.
     */
    private String getIconByLevel(String level) {
        switch (level) {
            case "ERROR":
                return "\u274C";
            case "WARN":
                return "\u26A0";
            case "INFO":
                return "\u2139\uFE0F";
        }
        return "";
    }

    public CheckRunPublishModel getCheckRunPublishModel() {
        return checkRunPublishModel;
    }

    public void setCheckRunPublishModel(CheckRunPublishModel checkRunPublishModel) {
        this.checkRunPublishModel = checkRunPublishModel;
    }
}
