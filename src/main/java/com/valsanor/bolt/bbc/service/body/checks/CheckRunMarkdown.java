/*
 * Renders markdown fragments for a check run from the CheckRunPublishModel given at construction:
 * token rows, library count, dependency chains, and a section describing partial scan failures.
 * Subclasses supply the name, status and messages and call the protected helpers. The main path,
 * addPartialFailureMessage, either builds a header and per-section tables from SCA repo results,
 * or, when there are no results but failing package managers are listed, a generic notice followed
 * by per-package-manager pre-step details. The partial-failure renderers catch and log exceptions
 * under a log context tagged with the support token, so a rendering error leaves the builder
 * holding whatever was already appended.
 */
package com.valsanor.bolt.bbc.service.body.checks;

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

/**
 * Holds one publish model, replaceable through the setter, and a log context fixed at
 * construction; all output goes into a StringBuilder passed by the caller or into a returned
 * String.
 */
public abstract class CheckRunMarkdown implements Markdown {

    /**********************************************************************************************
     * Constants
     **********************************************************************************************/
    public static final String CONNECTIVITY = "Connectivity";
    /**
     * These two labels are both section titles and the selector in getPSBErrorMessage that picks
     * the detail prefix, so changing either value changes both the heading and which prefix is
     * used.
     */
    public static final String DEPENDENCIES_FETCH = "Dependencies fetch";

    public static final String SUCCESS_IMAGE = ":white_check_mark:";
    /**
     * In-progress and queued currently map to the same emoji.
     */
    public static final String IN_PROGRESS_IMAGE = ":mag:";
    public static final String FAILED_IMAGE = ":x:";
    public static final String QUEUED_IMAGE = ":mag:";
    public static final String ACTION_REQUIRED = ":no_entry:";

    /**
     * Severity images use markdown image syntax with empty alt text, so they render inline with no
     * caption.
     */
    public static final String HIGH_SEV_IMAGE = "![](https://assets.example/bbc/high_vul.png)";
    public static final String CRITICAL_SEV_IMAGE = "![](https://assets.example/bbc/critical_vul.png)";
    public static final String MED_SEV_IMAGE = "![](https://assets.example/bbc/medium_vul.png)";
    public static final String LOW_SEV_IMAGE = "![](https://assets.example/bbc/low_vul.png)";

    /**********************************************************************************************
     * Data Members
     **********************************************************************************************/
    private static final String SCA_RESULTS_GENERAL_SECTION_NAME = "general";

    /**
     * Static, so one logger is shared by every instance; per-run correlation comes from logContext
     * instead.
     */
    protected static Logger logger = new Logger4JImpl(CheckRunMarkdown.class.getSimpleName());
    /**
     * Tagged with the support token of the model passed to the constructor; replacing the model
     * through the setter does not retag it.
     */
    private final LogContext logContext;
    protected CheckRunPublishModel checkRunPublishModel;

    /**********************************************************************************************
     * Constructors
     **********************************************************************************************/
    public CheckRunMarkdown(CheckRunPublishModel checkRunPublishModel) {
        // The model is dereferenced on the next lines, so constructing with a null model throws
        // immediately.
        this.checkRunPublishModel = checkRunPublishModel;
        LogContext logCtx = new LogContext();
        logCtx.setLogContext(this.checkRunPublishModel.getSupportToken());
        this.logContext = logCtx;
    }

    /**********************************************************************************************
     * Abstract Functions
     **********************************************************************************************/
    public abstract String getStatus();

    /**
     * Subclasses implement these; none of them is called by this class's own methods.
     */
    public abstract String getName();

    public abstract String getCommentHiddenHeaderName();

    public abstract String getInProgressMessage();

    public abstract String getSuccessMessage();

    public abstract String getFailedMessage();

    /**********************************************************************************************
     * Functions
     **********************************************************************************************/
    protected String createScanTokenRow(){
        // The support token is shown as a code span; the project-token lines are added only when
        // that token is not blank.
        StringBuilder builder = new StringBuilder("\nScan token: `").append(checkRunPublishModel.getSupportToken()).append("`");
        if (StringUtils.isNotBlank(checkRunPublishModel.getProjectToken())) {
            builder.append("\n\n");
            builder.append("Project token: **").append(checkRunPublishModel.getProjectToken()).append("**");

            builder.append("\n\n");
            // The token is embedded as a small JSON object inside an HTML comment, readable by
            // tools but not shown to readers.
            String hiddenPt = "<!-- <INFO>{\"projectToken\":\"" + checkRunPublishModel.getProjectToken() + "\"}</INFO> -->";
            // The "[label]: # " form is a markdown link reference definition, which renders as
            // nothing; e.g. token abc yields " [<!-- <INFO>{"projectToken":"abc"}</INFO> -->]: #
            // ".
            builder.append(String.format("\n [%s]: # ", hiddenPt));
        }
        return builder.toString();
    }

    protected String createTotalLibrariesRow(int libCount) {
        // The trailing blank line ends the paragraph so the next fragment starts a new block.
        StringBuilder builder = (new StringBuilder("Total libraries scanned: **")).append(libCount).append("**\n\n");
        return builder.toString();
    }

    /**
     * Uses the support token, shown in bold rather than as a code span.
     */
    protected String createMigrationTokenRow(){
        return "Migration token: **" + this.checkRunPublishModel.getSupportToken() + "**";
    }

    protected String createSupportTokenRow(){
        return "Support token: `" + this.checkRunPublishModel.getSupportToken() + "`";
    }

    /**
     * Renders a dependency chain from root to the library at the end of the list; e.g. [a, b, c]
     * with type T gives " -> a (Root Library)", then b indented by one &nbsp; pair, then c
     * indented by two pairs and marked ":x: **c** (T)". A single library gets the cross directly
     * with no root label, and an empty list returns an empty string.
     */
    protected String getHierarchyString(List<Library> libraries, String libraryType) {
        if (libraries.size() == 1) {
            return " -> :x: **" + libraries.get(0).getFilename() + "** (" + libraryType + ") \n";
        }

        StringBuilder st = new StringBuilder();
        for (Library library : libraries) {
            if (libraries.indexOf(library) == 0) {
                st.append(" -> ").append(library.getFilename()).append(" (Root Library)\n");
            } else {
                // Indent by the library's depth in the hierarchy
                st.append(" ");
                // Non-breaking spaces are used because markdown collapses ordinary leading spaces;
                // depth n adds n pairs.
                for (int i = 0; i < libraries.indexOf(library); i++) {
                    st.append("&nbsp;&nbsp;");
                }
                st.append(" -> ");
                // if last library
                if (libraries.indexOf(library) == libraries.size() - 1) {
                    // Mark the last library with a red cross
                    st.append(":x: **").append(library.getFilename()).append("** (").append(libraryType).append(") ");
                } else {
                    st.append(library.getFilename());
                }
                st.append("\n");
            }
        }
        return st.toString();
    }

    /**
     * Appends nothing unless there are failing package managers or valid SCA results, and strict
     * mode is not NONE. Both try blocks log the same message, so the stack trace tells which level
     * caught the exception.
     */
    protected void addPartialFailureMessage(StringBuilder builder) {
        try {
            if (hasPartialScaScanDetails()) {
                if (checkRunPublishModel.getStrictMode() != CheckRunStrictMode.NONE) {
                    try {
                        ScaRepoResults scaRepoResults = this.checkRunPublishModel.getScaRepoResults();
                        String partialErrorPms = this.checkRunPublishModel.getPartialPsbScanErrorsDepsManagers();
                        boolean showInfoMessages = this.checkRunPublishModel.isShowStrictModeInfo();
                        if (scaRepoResults != null) {
                            // When the types cannot be loaded, stagesHeaderMap stays null; the
                            // header message is still written but the tables below are skipped.
                            ScaTypes scaTypes = ScaResultsBuilderUtils.getScaTypes(this.logContext, logger);
                            Map<String, Map<String, List<String>>> stagesHeaderMap = null;
                            if (scaTypes != null) {
                                // The result is keyed by section, then path, and gives the stage
                                // headers to render for that path; showInfoMessages is passed
                                // through unchanged.
                                stagesHeaderMap = ScaResultsBuilderUtils.getFilteredRepoResults(scaRepoResults, scaTypes.getStages(), this.logContext, logger, showInfoMessages);
                            }

                            // The header is written before the validity check, so invalid results
                            // can still produce a header line.
                            this.appendScaResultsHeaderMessage(scaRepoResults, builder, partialErrorPms);
                            if (ScaResultsBuilderUtils.isValidScaResults(scaRepoResults) && stagesHeaderMap != null) {
                                mapScaResults(builder, scaRepoResults, stagesHeaderMap, scaTypes);
                            }
                        } else if (StringUtils.isNotBlankOrWhitespace(partialErrorPms)) {
                            // U+FE0F after the exclamation mark requests emoji rather than text
                            // presentation.
                            builder.append("❗\uFE0F The scan was completed with partial results. There were issues encountered while retrieving or scanning dependencies for the following package managers: ")
                                    .append(partialErrorPms)
                                    .append(". This may result in incomplete coverage of open-source dependencies used in the repository.\n\n");
                            // Pre-step details are rendered only in this branch, when no SCA
                            // results exist.
                            checkForPsbErrors(builder, this.checkRunPublishModel.getPsbResult());
                        }
                    } catch (Exception ex) {
                        logger.error(logContext, "Failed while adding partial failure message in 'addPartialFailureMessage' method", ex);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed while adding partial failure message in 'addPartialFailureMessage' method", ex);
        }
    }

    protected boolean hasPartialScaScanErrors() {
        // Only the error list counts here; a package manager listed only under warnings does not
        // make hasPartialScaScanDetails true.
        return StringUtils.isNotBlankOrWhitespace(this.checkRunPublishModel.getPartialPsbScanErrorsDepsManagers());
    }

    protected boolean hasPartialScaScanWarnings() {
        return StringUtils.isNotBlankOrWhitespace(this.checkRunPublishModel.getPartialPsbScanWarnDepsManagers());
    }

    private boolean hasPartialScaScanDetails() {
        // True when failing package managers are listed or the results pass validation; either one
        // is enough.
        return hasPartialScaScanErrors() || ScaResultsBuilderUtils.isValidScaResults(this.checkRunPublishModel.getScaRepoResults());
    }

    /**
     * Builds into a separate psbBuilder and merges it only at the end, so an exception outside the
     * per-package-manager loop body, such as getResult() returning null, leaves the caller's
     * builder untouched.
     */
    private void checkForPsbErrors(StringBuilder builder, PreStepBuilderResult preStepBuilderResult) {

        if (preStepBuilderResult == null) {
            return;
        }

        try {
            StringBuilder psbBuilder = new StringBuilder();
            List<PreStepBuilderPackageManagerError> result = preStepBuilderResult.getResult();
            // Exactly 50 entries triggers the too-many-results notice; 49 or 51 do not.
            if (result.size() == 50) {
                psbBuilder.append(":warning: Too many results to display, please contact Acme Support to get full logs")
                            .append("\n------------------\n");
            }
            for (PreStepBuilderPackageManagerError preStepBuilderPackageManagerError : result) {
                try {
                    // Only failed steps are kept from each of the three step lists; successful
                    // steps never reach the output.
                    List<PreStepBuilderStep> connectivityErrors = preStepBuilderPackageManagerError.getConnectivity().stream().filter(x -> !x.isSuccess()).collect(Collectors.toList());
                    List<PreStepBuilderStep> configErrors = preStepBuilderPackageManagerError.getRegistryConfig().stream().filter(x -> !x.isSuccess()).collect(Collectors.toList());
                    List<PreStepBuilderStep> preStepErrors = preStepBuilderPackageManagerError.getPreStep().stream().filter(x -> !x.isSuccess()).collect(Collectors.toList());
                    // Warning-type steps are moved out of the three error lists in place, so the
                    // error sections below do not repeat them.
                    List<PreStepBuilderStep> warnings = buildPsbWarnings(connectivityErrors, configErrors, preStepErrors);

                    // A package manager whose steps all succeeded gets no heading at all.
                    if (!connectivityErrors.isEmpty() || !configErrors.isEmpty() || !preStepErrors.isEmpty() || !warnings.isEmpty()) {
                        psbBuilder.append("## ").append(preStepBuilderPackageManagerError.getPm()).append("\n------------------\n");

                        // Order of output within a package manager: warnings, connectivity errors,
                        // dependency-fetch errors, then config errors.
                        getPSBWarningMessage(psbBuilder, warnings);
                        this.getPSBErrorMessage(psbBuilder, connectivityErrors, CONNECTIVITY);
                        this.getPSBErrorMessage(psbBuilder, preStepErrors, DEPENDENCIES_FETCH);
                        this.getConfigErrorMessages(psbBuilder, configErrors);

                        psbBuilder.append("\n");
                    }
                } catch (Exception ex) {
                    // Per-package-manager failures are caught here so the remaining package
                    // managers still render; the name falls back to NA for the log.
                    logger.error(logContext, String.format("Failed while adding partial failure message in 'checkForPsbErrors' method for package manager: %s",
                        preStepBuilderPackageManagerError != null ? preStepBuilderPackageManagerError.getPm() : "NA"), ex);
                }
            }

            builder.append(psbBuilder);
        } catch (Exception ex) {
            logger.error(logContext, "Failed while adding partial failure message in 'checkForPsbErrors' method", ex);
        }
    }

    /**
     * The move order (config, connectivity, pre-step) sets the order of registries under each
     * warning message.
     */
    private List<PreStepBuilderStep> buildPsbWarnings(List<PreStepBuilderStep> connectivityErrors, List<PreStepBuilderStep> configErrors, List<PreStepBuilderStep> preStepErrors) {
        List<PreStepBuilderStep> warnings = new ArrayList<>();

        movePsbWarnings(configErrors, warnings);
        movePsbWarnings(connectivityErrors, warnings);
        movePsbWarnings(preStepErrors, warnings);

        return warnings;
    }

    /**
     * Iterator.remove is used because removing through the list inside a for-each loop would throw
     * ConcurrentModificationException. If an exception is caught, steps already moved stay moved.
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
     * Groups warnings by display text so each message is printed once with all its registries;
     * warnings that resolve to UNKNOWN are dropped.
     */
    private void getPSBWarningMessage(StringBuilder builder, List<PreStepBuilderStep> warnings) {
        // Early return if warnings list is empty
        if (warnings.isEmpty()) {
            return;
        }

        try {
            // HashMap iteration order is unspecified, so message order in the output can vary
            // between runs.
            Map<String, List<String>> psbWarningMessagesMap = new HashMap<>();

            // Group registries of known warnings by their message
            warnings.stream()
                .filter(warning -> !PreStepBuilderWarning.UNKNOWN.equals(PreStepBuilderWarning.getValue(warning.getErrorType())))
                .forEach(w -> {
                    // Two warnings of different types that map to the same text share one entry.
                    String warningMessage = PreStepBuilderErrorMap.warningMessages.get(PreStepBuilderWarning.getValue(w.getErrorType()));

                    // Reuse the registry list for this message or create one
                    List<String> existingWarningRegistries = psbWarningMessagesMap.containsKey(warningMessage)
                        ? psbWarningMessagesMap.get(warningMessage)
                        : new ArrayList<>();

                    // Add to map if it's a new warning type
                    if (!psbWarningMessagesMap.containsKey(warningMessage)) {
                        psbWarningMessagesMap.put(warningMessage, existingWarningRegistries);
                    }

                    // Add registry if not blank
                    if (StringUtils.isNotBlankOrWhitespace(w.getRef())) {
                        // Blank refs are skipped but repeated refs are kept, so a message can
                        // appear with no registry list or with duplicates.
                        existingWarningRegistries.add(w.getRef());
                    }
                });

            // Build warning message
            psbWarningMessagesMap.forEach((key, value) -> {
                // E.g. two warnings with refs r1 and r2 for one message give "⚠ msg", "Registries:
                // ", "- r1", "- r2" and a blank line.
                builder.append("⚠ ").append(key).append("\n");
                if (!value.isEmpty()) {
                    builder.append("Registries: \n")
                        .append(value.stream()
                            .map(s -> "- " + s)
                            .collect(Collectors.joining("\n")))
                        .append("\n\n");
                }
            });
        } catch (Exception ex) {
            logger.error(logContext, "Failed while adding partial failure message in 'getPSBWarningMessage' method", ex);
        }
    }

    /**
     * Groups error messages of known config error types and formats one line per type; UNKNOWN
     * types are dropped, and if every error is unknown the heading is omitted.
     */
    private void getConfigErrorMessages(StringBuilder builder, List<PreStepBuilderStep> errors) {
        // Early return if errors list is empty
        if (errors.isEmpty()) {
            return;
        }

        try {
            // LinkedList keeps the messages of one type in encounter order; the HashMap makes the
            // order across types unspecified.
            Map<PreStepBuilderError, List<String>> fileErrors = new HashMap<>();

            // Group error messages by known error type
            errors.stream()
                .filter(error -> !PreStepBuilderError.UNKNOWN.equals(PreStepBuilderError.getValue(error.getErrorType())))
                .forEach(error ->
                    fileErrors.computeIfAbsent(
                        PreStepBuilderError.getValue(error.getErrorType()),
                        k -> new LinkedList<>()
                    ).add(error.getErrorMessage())
                );

            // Build error messages
            List<String> configErrorMessage = new LinkedList<>();
            // Each template receives the messages of its type joined with commas as one argument;
            // e.g. messages a and b give format(template, "a,b").
            fileErrors.forEach((k, v) ->
                configErrorMessage.add(
                    String.format(PreStepBuilderErrorMap.errorMessages.get(k), String.join(",", v))
                )
            );

            // Append error messages to builder if not empty
            if (!configErrorMessage.isEmpty()) {
                builder.append("### config Errors: \n" + String.join("\n", configErrorMessage)).append("\n");
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed while adding partial failure message in 'getConfigErrorMessages' method", ex);
        }
    }

    /**
     * Each template gets two arguments: the step's ref and a detail suffix, which is empty unless
     * the step has a non-blank error message and errorType is one of the two labels.
     */
    private void getPSBErrorMessage(StringBuilder builder, List<PreStepBuilderStep> errors, String errorType) {
        // Early return if errors list is empty
        if (errors.isEmpty()) {
            return;
        }

        // The pattern matches both <b> and </b>, so each becomes ** and the bold survives in
        // markdown.
        try {
            // Matches HTML bold tags, which are converted to markdown bold
            String htmlBoldRegex = "<\\/?b>";

            List<String> errorMessages = errors.stream()
                .filter(error -> !PreStepBuilderError.UNKNOWN.equals(PreStepBuilderError.getValue(error.getErrorType())))
                .map(error -> {
                    // The template is looked up by the step's known error type; unknown types were
                    // filtered out just above.
                    String displayMessage = PreStepBuilderErrorMap.errorMessages.get(PreStepBuilderError.getValue(error.getErrorType()))
                        .replaceAll(htmlBoldRegex, "**");

                    if (StringUtils.isNotBlank(error.getErrorMessage())) {
                        if (errorType.equals(CONNECTIVITY)) {
                            // E.g. ref r with message timeout gives format(template, "r",
                            // "\n**Server Response:** timeout\n").
                            return String.format(displayMessage, error.getRef(), "\n**Server Response:** " + error.getErrorMessage() + "\n");
                        } else if (errorType.equals(DEPENDENCIES_FETCH)) {
                            return String.format(displayMessage, error.getRef(), "\n**Error Description:** " + error.getErrorMessage() + "\n");
                        }
                    }

                    return String.format(displayMessage, error.getRef(), "");
                })
                .collect(Collectors.toList());

            // Append error messages if not empty
            if (!errorMessages.isEmpty()) {
                // The heading reads "<label> errors", e.g. "### Connectivity errors".
                builder.append("\n### ").append(errorType).append(" errors \n").append(String.join("\n", errorMessages)).append("\n");
            }
        } catch (Exception ex) {
            logger.error(logContext, String.format("Failed while adding partial failure message in 'getPSBErrorMessage' method error type: %s", errorType), ex);
        }
    }

    /**
     * Precedence: failing package managers first, then any WARN level, then any INFO level; with
     * none of these nothing is appended. The caller has already checked that results is not null.
     */
    private void appendScaResultsHeaderMessage(ScaRepoResults results, StringBuilder builder, String partialErrorPms) {
        if (hasPartialScaScanErrors()) {
            // A missing RESOLUTION entry counts as zero, giving the "wasn't completed" text; e.g.
            // RESOLUTION mapped to 3 gives the partial-failure text instead.
            if (results.getTotalSuccess().getOrDefault("RESOLUTION", 0) == 0){
                builder.append("❗\uFE0FThe scan wasn’t completed due to the issues encountered while retrieving or scanning dependencies for the following package managers: ")
                        .append(partialErrorPms).append(".\n");
            }else {
                builder.append("❗\uFE0FScan Incomplete: The scan completed with partial failure. The integration encountered issues with one or more projects in this repository, preventing their scan. The errors occurred in the following package managers: ")
                        .append(partialErrorPms)
                        .append(". Consequently, there may be gaps in the coverage of open-source dependencies used in the repository.\n");
            }
         } else if (ScaResultsBuilderUtils.isLevelInScaResults(results, "WARN")) {
            builder.append("❗\uFE0FScan Warnings: The scan completed with warnings. The integration encountered issues with one or more projects in this repository. Consequently, there may be gaps in the coverage of open-source dependencies used in the repository.\n");
        } else if (ScaResultsBuilderUtils.isLevelInScaResults(results, "INFO")) {
            builder.append("Scan Successful: While the scan completed successfully, additional details and messages were generated during the process.\n");
        }
    }

    /**
     * The general section is always rendered first, and the loop below skips it so it does not
     * appear twice; other sections follow the results map's iteration order.
     */
    private void mapScaResults(StringBuilder builder, ScaRepoResults scaRepoResults, Map<String, Map<String, List<String>>> stagesHeaderMap, ScaTypes scaTypes) {
        if (scaRepoResults.getLimited() > 0) {
            builder.append(":warning: Too many results to display, please contact Acme Support to get full logs")
                    .append("\n------------------\n");
        }
        List<Map<String, Map<String, List<RepoResult>>>> generalSection = scaRepoResults.getResults().get(SCA_RESULTS_GENERAL_SECTION_NAME);
        if (generalSection != null) {
            mapScaSectionResults(builder, SCA_RESULTS_GENERAL_SECTION_NAME, generalSection, stagesHeaderMap, scaTypes);
        }

        scaRepoResults.getResults().forEach((sectionKey, sectionValue) -> {
            if (!SCA_RESULTS_GENERAL_SECTION_NAME.equals(sectionKey)) {
                mapScaSectionResults(builder, sectionKey, sectionValue, stagesHeaderMap, scaTypes);
            }
        });
    }

    /**
     * Each section is a list of maps from path to a map of stage header to results. An exception
     * anywhere ends the whole section, including any paths not yet rendered, and is logged; the
     * rows already appended stay in the builder.
     */
    private void mapScaSectionResults(StringBuilder builder, String sectionKey, List<Map<String, Map<String, List<RepoResult>>>> sectionValue, Map<String, Map<String, List<String>>> stagesHeaderMap, ScaTypes detectionTypes) {
        Map<String, ScaStage> scaStages = detectionTypes.getStages();
        Map<String, Map<String, String>> responseMessages = detectionTypes.getResTypes();
        try {
            builder.append("### ").append(sectionKey);

            sectionValue.forEach(pathList -> pathList.forEach((pathName, pathValue) -> {
                builder.append("\n\n#### ").append(pathName).append("\n\n");
                // Stage headers for this path, empty when the section or path is missing
                List<String> pathStageHeaders = Optional.ofNullable(stagesHeaderMap.get(sectionKey))
                    .map(map -> map.getOrDefault(pathName, new ArrayList<>()))
                    .orElse(new ArrayList<>());

                // Check if any stage header has a non-null description
                boolean hasDescription = pathStageHeaders.stream()
                    .anyMatch(stageHeader -> {
                        // Every header listed for this path must be a key of pathValue; otherwise
                        // get returns null and the exception ends the section through the catch
                        // below.
                        List<RepoResult> pathValues = pathValue.get(stageHeader);
                        return pathValues.stream()
                            .anyMatch(repoResult ->
                                Optional.ofNullable(responseMessages.get(repoResult.getResType()))
                                    .map(levelMap -> levelMap.get(repoResult.getLevel()))
                                    .isPresent()
                            );
                    });

                // Base table header and separator
                String columns = "| Step    | Level           ";
                String headerSeparators = "| ------- | ------------- ";

                // Add description column if needed
                if (hasDescription) {
                    columns += "| Description ";
                    headerSeparators += "| ----------- ";
                }
                // With a description column the header row reads "| Step | Level | Description |
                // Details", and the separator row closes with a trailing pipe.
                columns += "| Details \n";
                headerSeparators += "| --------- |\n";
                builder.append(columns).append(headerSeparators);

                // Rows follow the order of pathStageHeaders, and results within a stage keep their
                // list order.
                pathStageHeaders.forEach(stageHeader -> {
                    ScaStage stage = scaStages.get(stageHeader);
                    pathValue.get(stageHeader).forEach(repoResult -> {
                        String level = repoResult.getLevel();
                        // E.g. WARN becomes Warn; a blank or null level gives an empty label.
                        String formattedLevel = StringUtils.isNotBlankOrWhitespace(level) ?
                            level.substring(0, 1).toUpperCase() + level.substring(1).toLowerCase() :
                            "";

                        // The stage header comes from the stage map; a header with no matching
                        // stage throws and ends the section.
                        builder.append("| ").append(stage.getHeader())
                            .append(" | ")
                            .append(getIconByLevel(level))
                            .append(formattedLevel).append(" | ");

                        // The description is filled only in tables that have the column; "%s" in
                        // the message is replaced by the stage name, and an unmatched type or
                        // level leaves the cell empty.
                        if (hasDescription) {
                            // Description for this result type and level, with the stage name filled in
                            String description = Optional.ofNullable(responseMessages.get(repoResult.getResType()))
                                .map(levelMap -> levelMap.get(repoResult.getLevel()))
                                .map(msg -> msg.replaceAll("%s", stage.getName()))
                                .orElse("");

                            builder.append(description).append(" | ");
                        }
                        // Flattened so a multi-line message stays within one table cell.
                        String formattedRepoResult = formatResultMessage(repoResult.getResMsg());
                        builder.append(formattedRepoResult).append("\n");
                    });
                });
                builder.append("\n\n");
            }));
        } catch (Exception ex) {
            logger.error(logContext, "Failed while mapping sca results in 'mapScaSectionResults' method", ex);
        }
    }

    /**
     * Drops one trailing newline, then replaces each remaining newline with a comma and space;
     * e.g. "a\nb\n" becomes "a, b". A null message throws.
     */
    protected String formatResultMessage(String resMsg) {
        if (resMsg.endsWith("\n")) {
            resMsg = resMsg.substring(0, resMsg.length() - 1);
        }
        return resMsg.replaceAll("\n", ", ");
    }

    /**
     * Matching is exact and case-sensitive, so warn gets no icon even though its label displays as
     * Warn. A null level maps to an empty string first, because switching on null throws.
     */
    private String getIconByLevel(String level){
        return  switch(level == null ? "" : level){
            case "ERROR" -> "❌";
            case "WARN" -> "⚠";
            case "INFO" -> "ℹ️";
            default -> "";
        };
    }

    /**********************************************************************************************
     * Getters/Setters
     **********************************************************************************************/
    public CheckRunPublishModel getCheckRunPublishModel() {
        return checkRunPublishModel;
    }

    /**
     * Replaces the model used by every helper, but logContext keeps the support token of the model
     * given at construction.
     */
    public void setCheckRunPublishModel(CheckRunPublishModel checkRunPublishModel) {
        this.checkRunPublishModel = checkRunPublishModel;
    }
}
